/*
 * Removes the aliases created by key_Generate, key_Import and cert_Import and skips any that are
 * absent. It checks that each alias is gone, then prints how many entries were deleted and how
 * many remain.
 */
package defaults;

import java.security.KeyStore;

/** Deletes the entries key_Generate, key_Import and cert_Import stored, where present. */
public class key_Delete {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyStore ks = KeyStore.getInstance("CryptoServer", provider);
			ks.load(null, null);
			int n = 0;
			for (String alias : new String[] { "key_Generate_AES", "key_Generate_DESede", "key_Import", "cert_Import" }) {
				// Only aliases that are present are counted, so a second run reports zero deleted.
				if (ks.containsAlias(alias)) {
					ks.deleteEntry(alias);
					n++;
				}
				if (ks.containsAlias(alias))
					throw new Exception("key_Delete: " + alias + " still present");
			}
			System.out.println("key_Delete: deleted " + n + " entries, " + ks.size() + " left");
		} finally {
			provider.logoff();
		}
	}
}
