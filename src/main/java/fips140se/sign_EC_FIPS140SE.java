/*
 * Logs in to the device provider configured by args[0], makes a secp384r1 key pair there and signs
 * "Hello World" with SHA384withECDSA. It then checks that the signature verifies, and that it
 * fails once one bit of the text is flipped.
 */
package fips140se;

import java.security.*;

/** Signs a text with SHA384withECDSA and a secp384r1 key pair made on the device, and verifies it. */
public class sign_EC_FIPS140SE {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
			kpg.initialize(new java.security.spec.ECGenParameterSpec("secp384r1"));
			KeyPair kp = kpg.generateKeyPair();
			byte[] text = "Hello World".getBytes();
			Signature sig = Signature.getInstance("SHA384withECDSA", provider);
			sig.initSign(kp.getPrivate());
			sig.update(text);
			byte[] s = sig.sign();
			sig.initVerify(kp.getPublic());
			sig.update(text);
			boolean ok = sig.verify(s);
			text[0] ^= 1;
			sig.initVerify(kp.getPublic());
			sig.update(text);
			// The check throws if the genuine text fails or the altered text passes. Both checks
			// use the same signature bytes.
			if (!ok || sig.verify(s))
				throw new Exception("sign_EC_FIPS140SE: verify gave " + ok + " for the text, true for a changed text");
			System.out.println("SHA384withECDSA signature (" + s.length + " bytes): " + java.util.HexFormat.of().formatHex(s));
		} finally {
			provider.logoff();
		}
	}
}
