/*
 * Generates one RSA-2048 key pair. For SHA256withRSA and then SHA256withRSASSA-PSS, it signs a
 * text and verifies the signature, then requires a one-bit change in the text to make verification
 * fail.
 */
package defaults;

import java.security.*;

/** Signs a text with SHA256withRSA and SHA256withRSASSA-PSS and an RSA-2048 key pair made on the device, and verifies it. */
public class sign_RSA {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			for (String name : new String[] { "SHA256withRSA", "SHA256withRSASSA-PSS" }) {
				// The text is rebuilt on each pass because the previous pass flipped its first
				// byte.
				byte[] text = "Hello World".getBytes();
				Signature sig = Signature.getInstance(name, provider);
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
					throw new Exception("sign_RSA: " + name + " verify gave " + ok + " for the text, true for a changed text");
				// Only the first 16 of the 256 signature bytes are printed.
				System.out.println(name + " signature: " + java.util.HexFormat.of().formatHex(s, 0, 16) + "...");
			}
		} finally {
			provider.logoff();
		}
	}
}
