/*
 * Generates two AES-256 device keys and wraps one under the other with AES/ECB/NoPadding. The
 * result is unwrapped into a new key, and both keys encrypt the same block to show that they
 * agree. One Cipher object is re-initialized for each mode.
 */
package defaults;

import java.security.Key;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/** Wraps an AES key with another AES key, unwraps it to a new device key; both encrypt a block alike. */
public class key_Wrap_AES {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
			kg.init(256);
			Key kek = kg.generateKey(), key = kg.generateKey();
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding", provider);
			c.init(Cipher.WRAP_MODE, kek);
			byte[] wrapped = c.wrap(key);
			c.init(Cipher.UNWRAP_MODE, kek);
			Key back = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
			// 16 bytes is one AES block, as NoPadding requires. Matching ciphertexts show that the
			// unwrapped key acts like the original.
			byte[] block = new byte[16];
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] e1 = c.doFinal(block);
			c.init(Cipher.ENCRYPT_MODE, back);
			if (!Arrays.equals(e1, c.doFinal(block)))
				throw new Exception("key_Wrap_AES: unwrapped key encrypts differently");
			System.out.println("key_Wrap_AES: wrapped " + wrapped.length + " bytes, both keys encrypt to "
					+ HexFormat.of().formatHex(e1));
		} finally {
			provider.logoff();
		}
	}
}
