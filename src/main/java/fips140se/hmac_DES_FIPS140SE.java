/*
 * Sets up HmacSHA256 with a fresh DESede-168 device key and checks three things: the tag is 32
 * bytes, one call and two updates over the same text give the same tag, and one added character
 * changes the tag.
 */
package fips140se;

import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.*;

/** HmacSHA256 with a new DESede-168 key: one call and two updates agree, a changed text differs. */
public class hmac_DES_FIPS140SE {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyGenerator kg = KeyGenerator.getInstance("DESede", provider);
			kg.init(168);
			Mac mac = Mac.getInstance("HmacSHA256", provider);
			mac.init(kg.generateKey());
			byte[] m1 = mac.doFinal("Hello World".getBytes());
			// doFinal resets the Mac but keeps its key, so these updates start a new message.
			mac.update("Hello ".getBytes());
			mac.update("World".getBytes());
			byte[] m2 = mac.doFinal();
			byte[] m3 = mac.doFinal("Hello World!".getBytes());
			if (m1.length != 32 || !Arrays.equals(m1, m2) || Arrays.equals(m1, m3))
				throw new Exception("hmac_DES_FIPS140SE: one call and two updates differ, or a changed text gives the same MAC");
			System.out.println("hmac_DES_FIPS140SE: HmacSHA256 " + HexFormat.of().formatHex(m1) + ", changed text " + HexFormat.of().formatHex(m3));
		} finally {
			provider.logoff();
		}
	}
}
