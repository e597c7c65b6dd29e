/*
 * Runs the FIPS140SE-specific samples together with several samples from the defaults package, all
 * given the CryptoServerFIPS140SE.cfg configuration name. Any exception propagates out of main and
 * stops the remaining samples.
 */
import defaults.key_List;
import defaults.key_Wrap_AES;
import defaults.key_Wrap_RSA;
import defaults.mac_DES;
import defaults.prov_Info;
import defaults.prov_Login;

import fips140se.crypt_AES_FIPS140SE;
import fips140se.crypt_DES_FIPS140SE;
import fips140se.hash_FIPS140SE;
import fips140se.hmac_DES_FIPS140SE;
import fips140se.key_Generate_FIPS140SE;
import fips140se.sign_EC_FIPS140SE;
import fips140se.sign_RSA_FIPS140SE;

public class run_Test_fips140se {
	public static void main(String[] args) throws Exception {

		String[] arguments = new String[] { "CryptoServerFIPS140SE.cfg" };
		crypt_AES_FIPS140SE.main(arguments);
		crypt_DES_FIPS140SE.main(arguments);
		hash_FIPS140SE.main(arguments);
		hmac_DES_FIPS140SE.main(arguments);
		key_Generate_FIPS140SE.main(arguments);
		// The defaults-package samples called from here receive the FIPS140SE configuration, not
		// CryptoServerDefaults.cfg.
		key_List.main(arguments);
		key_Wrap_AES.main(arguments);
		key_Wrap_RSA.main(arguments);
		mac_DES.main(arguments);
		sign_EC_FIPS140SE.main(arguments);
		sign_RSA_FIPS140SE.main(arguments);
		prov_Login.main(arguments);
		prov_Info.main(arguments);

	}
}
