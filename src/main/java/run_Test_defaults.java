/*
 * Runs each sample's main in a fixed order, passing every one the same one-element argument array
 * that names the CryptoServerDefaults.cfg configuration. Nothing catches exceptions here, so the
 * first sample that throws ends the run and the later samples are skipped.
 */
import defaults.bench_RSA;
import defaults.cert_Import;
import defaults.crypt_AES;
import defaults.crypt_DES;
import defaults.hash;
import defaults.hmac_AES;
import defaults.hmac_DES;
import defaults.key_Delete;
import defaults.key_Generate;
import defaults.key_Import;
import defaults.key_List;
import defaults.key_Wrap_AES;
import defaults.key_Wrap_RSA;
import defaults.mac_AES;
import defaults.mac_DES;
import defaults.prov_Info;
import defaults.prov_Login;
import defaults.sign_DSA;
import defaults.sign_EC;
import defaults.sign_RSA;

public class run_Test_defaults {
	public static void main(String[] args) throws Exception {
		
		// The single array instance is handed to every call below.
		String[] arguments = new String[] {"CryptoServerDefaults.cfg"};

		bench_RSA.main(arguments);
		cert_Import.main(arguments);
		crypt_AES.main(arguments);
		crypt_DES.main(arguments);
		hash.main(arguments);
		hmac_AES.main(arguments);
		hmac_DES.main(arguments);
		key_Generate.main(arguments);
		key_Import.main(arguments);
		key_List.main(arguments);
		key_Delete.main(arguments);		
		key_Wrap_AES.main(arguments);
		key_Wrap_RSA.main(arguments);
		mac_AES.main(arguments);
		mac_DES.main(arguments);
		sign_DSA.main(arguments);
		sign_EC.main(arguments);
		sign_RSA.main(arguments);
		prov_Login.main(arguments);
		prov_Info.main(arguments);
		
	}
}
