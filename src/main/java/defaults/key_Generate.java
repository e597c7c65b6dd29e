/*
 * Generates an AES-256 key and a DESede-168 key on the device. Each is stored under key_Generate_
 * plus its algorithm name, then read back to check its algorithm and bit length.
 */
package defaults;

import java.security.Key;
import java.security.KeyStore;
import javax.crypto.KeyGenerator;

/** Generates AES-256 and DESede keys and stores them in the KeyStore by name. */
public class key_Generate {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyStore ks = KeyStore.getInstance("CryptoServer", provider);
			ks.load(null, null);
			String[] algs = { "AES", "DESede" };
			int[] sizes = { 256, 168 };
			for (int i = 0; i < 2; i++) {
				KeyGenerator kg = KeyGenerator.getInstance(algs[i], provider);
				kg.init(sizes[i]);
				String alias = "key_Generate_" + algs[i];
				// Both the password and the certificate chain are null; getKey below also reads
				// the entry with a null password.
				ks.setKeyEntry(alias, kg.generateKey(), null, null);
				Key k = ks.getKey(alias, null);
				int len = ((JalbeRen.CryptoServerKey) k).length();
				// For example, the DESede key must read back with algorithm DESede and a length()
				// of 168.
				if (!algs[i].equals(k.getAlgorithm()) || len != sizes[i])
					throw new Exception("key_Generate: " + alias + " read back as " + k.getAlgorithm() + " " + len);
				System.out.println("key_Generate: stored " + alias + " (" + k.getAlgorithm() + ", " + len + " bits)");
			}
		} finally {
			provider.logoff();
		}
	}
}
