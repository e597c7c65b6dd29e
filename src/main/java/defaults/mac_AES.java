/*
 * Sets up AESCMAC with a fresh AES-256 device key and checks three things: the tag is 16 bytes,
 * one AES block; one call and two updates over the same text agree; and one added character
 * changes the tag.
 */
package defaults;

import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.*;

/** AESCMAC with a new AES-256 key: one call and two updates agree, a changed text differs. */
public class mac_AES {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
			kg.init(256);
			Mac mac = Mac.getInstance("AESCMAC", provider);
			mac.init(kg.generateKey());
			byte[] m1 = mac.doFinal("Hello World".getBytes());
			// doFinal resets the Mac but keeps its key, so these updates start a new message.
			mac.update("Hello ".getBytes());
			mac.update("World".getBytes());
			byte[] m2 = mac.doFinal();
			byte[] m3 = mac.doFinal("Hello World!".getBytes());
			if (m1.length != 16 || !Arrays.equals(m1, m2) || Arrays.equals(m1, m3))
				throw new Exception("mac_AES: one call and two updates differ, or a changed text gives the same MAC");
			System.out.println("mac_AES: AESCMAC " + HexFormat.of().formatHex(m1) + ", changed text " + HexFormat.of().formatHex(m3));
		} finally {
			provider.logoff();
		}
	}
}
