/*
 * Round-trips a 32-byte text through DESede/CBC/NoPadding with a fresh DESede-168 device key. The
 * encryptor's IV is passed to a separate decrypting Cipher, and the run fails if the decrypted
 * text differs or the ciphertext begins with the text.
 */
package fips140se;

import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.IvParameterSpec;

/** Encrypts and decrypts whole blocks with DESede/CBC/NoPadding and a new DESede-168 key; compares. */
public class crypt_DES_FIPS140SE {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyGenerator kg = KeyGenerator.getInstance("DESede", provider);
			kg.init(168);
			SecretKey key = kg.generateKey();
			// NoPadding accepts only whole blocks. This text is exactly 32 bytes, four 8-byte
			// DESede blocks, so the ciphertext is also 32 bytes.
			byte[] text = "Hello World, four DESede blocks.".getBytes();
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] enc = c.doFinal(text);
			Cipher d = Cipher.getInstance("DESede/CBC/NoPadding", provider);
			// CBC decryption must be given the IV that encryption chose.
			d.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c.getIV()));
			byte[] dec = d.doFinal(enc);
			if (Arrays.equals(Arrays.copyOf(enc, text.length), text) || !Arrays.equals(dec, text))
				throw new Exception("crypt_DES_FIPS140SE: decrypted text differs, or the ciphertext is the text");
			System.out.println("crypt_DES_FIPS140SE: " + key.getAlgorithm() + "-" + ((JalbeRen.CryptoServerKey) key).length()
					+ " ciphertext " + java.util.HexFormat.of().formatHex(enc));
		} finally {
			provider.logoff();
		}
	}
}
