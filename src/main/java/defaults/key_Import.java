/*
 * Imports a known clear AES-128 key into the KeyStore as key_Import. One block is encrypted on the
 * device with the stored key and in SunJCE with the same clear bytes, and the run fails if the two
 * results differ.
 */
package defaults;

import java.security.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Imports a known clear AES-128 key by name; a block it encrypts on the device equals SunJCE's. */
public class key_Import {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			SecretKeySpec clear = new SecretKeySpec(HexFormat.of().parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
			KeyStore ks = KeyStore.getInstance("CryptoServer", provider);
			ks.load(null, null);
			ks.setKeyEntry("key_Import", clear, null, null);
			// The text is exactly 16 bytes, one AES block, because NoPadding rejects any other
			// length.
			byte[] block = "sixteen byte blk".getBytes();
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding", provider);
			c.init(Cipher.ENCRYPT_MODE, ks.getKey("key_Import", null));
			byte[] dev = c.doFinal(block);
			// SunJCE, using the clear key spec, is the reference the device result must match.
			c = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
			c.init(Cipher.ENCRYPT_MODE, clear);
			if (!Arrays.equals(dev, c.doFinal(block)))
				throw new Exception("key_Import: device and SunJCE encryptions differ");
			System.out.println("key_Import: imported key_Import, block encrypts to " + HexFormat.of().formatHex(dev));
		} finally {
			provider.logoff();
		}
	}
}
