/*
 * Encrypts an 11-byte text with the public half of a fresh RSA-2048 key pair under PKCS#1 padding,
 * then decrypts it with the private half. One Cipher object is re-initialized for each mode.
 */
package defaults;

import java.security.*;
import java.util.Arrays;
import javax.crypto.Cipher;

/** Encrypts a text with RSA/ECB/PKCS1Padding and a new RSA-2048 public key, decrypts it with the private key; compares. */
public class crypt_RSA {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			byte[] text = "Hello World".getBytes();
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
			c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			byte[] enc = c.doFinal(text);
			c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			byte[] dec = c.doFinal(enc);
			// A 2048-bit modulus gives 2048 / 8 = 256 ciphertext bytes, whatever the length of the
			// text.
			if (enc.length != 256 || !Arrays.equals(dec, text))
				throw new Exception("crypt_RSA: decrypted text differs, or the ciphertext is not 256 bytes");
			System.out.println("crypt_RSA: RSA-2048 ciphertext " + java.util.HexFormat.of().formatHex(enc));
		} finally {
			provider.logoff();
		}
	}
}
