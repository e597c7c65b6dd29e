/*
 * Lists every alias in the provider's KeyStore. Key entries are printed with their algorithm and
 * bit length; any other entry is printed with its certificate's public-key algorithm. The run then
 * checks that the count matches size().
 */
package defaults;

import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;

/** Lists every KeyStore alias with its entry kind, algorithm and size. */
public class key_List {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyStore ks = KeyStore.getInstance("CryptoServer", provider);
			ks.load(null, null);
			int n = 0;
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					// Key entries are read with a null password and cast to CryptoServerKey to get
					// length() in bits.
					Key k = ks.getKey(alias, null);
					System.out.println("key_List: " + alias + ": key " + k.getAlgorithm() + " "
							+ ((JalbeRen.CryptoServerKey) k).length() + " bits");
				} else
					System.out.println("key_List: " + alias + ": certificate "
							+ ks.getCertificate(alias).getPublicKey().getAlgorithm());
				n++;
			}
			if (n != ks.size())
				throw new Exception("key_List: listed " + n + " entries, size() says " + ks.size());
			System.out.println("key_List: " + n + " entries");
		} finally {
			provider.logoff();
		}
	}
}
