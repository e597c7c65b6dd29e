/*
 * Tries AES-256 key generation with one KeyGenerator in three steps: before login, logged in, and
 * after logoff. Steps 0 and 2 must fail with a ProviderException caused by a
 * CryptoServerException, and step 1 must succeed. The finally block logs off right after step 1.
 */
package defaults;

import java.security.ProviderException;
import javax.crypto.KeyGenerator;

/** Shows that key creation is refused before login and after logoff, and works when logged in. */
public class prov_Login {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
		for (int step = 0; step < 3; step++) {
			if (step == 1)
				provider.loginPassword("JCE", "123456");
			try {
				kg.init(256);
				String r = "created " + kg.generateKey().getAlgorithm() + " key";
				// This plain Exception is not a ProviderException, so the catch below lets it
				// propagate.
				if (step != 1)
					throw new Exception("prov_Login: key created without login (step " + step + ")");
				System.out.println("logged in: " + r);
			} catch (ProviderException e) {
				if (step == 1 || !(e.getCause() instanceof CryptoServerAPI.CryptoServerException))
					throw new Exception("prov_Login: step " + step + ": " + e, e);
				System.out.println((step == 0 ? "before login" : "after logoff") + ": refused, " + e.getCause().getMessage());
			} finally {
				if (step == 1)
					provider.logoff();
			}
		}
	}
}
