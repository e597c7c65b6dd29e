/*
 * Wraps a device AES key with the public half of a fresh RSA-2048 key pair under PKCS#1 padding,
 * then unwraps it with the private half. It checks that the original key and the unwrapped key
 * encrypt a block the same way.
 */
package defaults;

import java.security.*;
import java.util.*;
import javax.crypto.*;

/** Wraps an AES key with RSA-2048 (PKCS#1), unwraps it to a new key; both encrypt a block alike. */
public class key_Wrap_RSA {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			// init is never called, so this AES key has the provider's default size.
			Key key = KeyGenerator.getInstance("AES", provider).generateKey();
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
			c.init(Cipher.WRAP_MODE, kp.getPublic());
			byte[] wrapped = c.wrap(key);
			c.init(Cipher.UNWRAP_MODE, kp.getPrivate());
			Key back = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
			// A new AES/ECB/NoPadding Cipher replaces the RSA one for the comparison; each key
			// encrypts one 16-byte block.
			c = Cipher.getInstance("AES/ECB/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] e1 = c.doFinal(new byte[16]);
			c.init(Cipher.ENCRYPT_MODE, back);
			if (!Arrays.equals(e1, c.doFinal(new byte[16])))
				throw new Exception("key_Wrap_RSA: unwrapped key encrypts differently");
			System.out.println("key_Wrap_RSA: " + wrapped.length + " bytes wrapped, both encrypt to " + HexFormat.of().formatHex(e1));
		} finally {
			provider.logoff();
		}
	}
}
