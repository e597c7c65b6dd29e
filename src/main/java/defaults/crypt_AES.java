/*
 * Round-trips a text through AES/CBC/PKCS5Padding with a fresh AES-256 key made on the device.
 * Separate Cipher objects encrypt and decrypt, and the key's bit length and the ciphertext are
 * printed.
 */
package defaults;

import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.IvParameterSpec;

/** Encrypts and decrypts a text with AES/CBC/PKCS5Padding and a new AES-256 key; compares. */
public class crypt_AES {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
			kg.init(256);
			SecretKey key = kg.generateKey();
			byte[] text = "Hello World, sent through the device.".getBytes();
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] enc = c.doFinal(text);
			Cipher d = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
			// Encryption chose its own IV, and CBC decryption needs that IV passed back in. The
			// 37-byte text pads to 48 bytes, three AES blocks.
			d.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c.getIV()));
			byte[] dec = d.doFinal(enc);
			// The check also fails when the ciphertext begins with the plaintext bytes themselves.
			if (Arrays.equals(Arrays.copyOf(enc, text.length), text) || !Arrays.equals(dec, text))
				throw new Exception("crypt_AES: decrypted text differs, or the ciphertext is the text");
			System.out.println("crypt_AES: " + key.getAlgorithm() + "-" + ((JalbeRen.CryptoServerKey) key).length()
					+ " ciphertext " + java.util.HexFormat.of().formatHex(enc));
		} finally {
			provider.logoff();
		}
	}
}
