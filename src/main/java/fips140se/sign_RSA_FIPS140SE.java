/*
 * Logs in to the device provider configured by args[0], makes an RSA-2048 key pair there and signs
 * "Hello World" with SHA256withRSASSA-PSS. It then checks that the signature verifies, and that it
 * fails once one bit of the text is flipped.
 */
package fips140se;

import java.security.*;

/** Signs a text with SHA256withRSASSA-PSS and an RSA-2048 key pair made on the device, and verifies it. */
public class sign_RSA_FIPS140SE {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			byte[] text = "Hello World".getBytes();
			Signature sig = Signature.getInstance("SHA256withRSASSA-PSS", provider);
			sig.initSign(kp.getPrivate());
			sig.update(text);
			byte[] s = sig.sign();
			sig.initVerify(kp.getPublic());
			sig.update(text);
			boolean ok = sig.verify(s);
			text[0] ^= 1;
			sig.initVerify(kp.getPublic());
			sig.update(text);
			if (!ok || sig.verify(s))
				throw new Exception("sign_RSA_FIPS140SE: verify gave " + ok + " for the text, true for a changed text");
			// Only the first 16 of the 256 bytes of an RSA-2048 signature are printed.
			System.out.println("SHA256withRSASSA-PSS signature (" + s.length + " bytes): " + java.util.HexFormat.of().formatHex(s, 0, 16) + "...");
		} finally {
			provider.logoff();
		}
	}
}
