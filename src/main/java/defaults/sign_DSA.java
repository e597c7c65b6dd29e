/*
 * Signs a text with SHA256withDSA using a DSA-2048 key pair generated on the device and verifies
 * the signature. It then flips one bit of the text and requires the same signature to fail.
 */
package defaults;

import java.security.*;

/** Signs a text with SHA256withDSA and a DSA-2048 key pair made on the device, and verifies it. */
public class sign_DSA {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			byte[] text = "Hello World".getBytes();
			Signature sig = Signature.getInstance("SHA256withDSA", provider);
			sig.initSign(kp.getPrivate());
			sig.update(text);
			byte[] s = sig.sign();
			sig.initVerify(kp.getPublic());
			sig.update(text);
			boolean ok = sig.verify(s);
			// Flipping the low bit turns the leading 'H' (0x48) into 'I' (0x49); the next
			// initVerify starts a fresh verification.
			text[0] ^= 1;
			sig.initVerify(kp.getPublic());
			sig.update(text);
			if (!ok || sig.verify(s))
				throw new Exception("sign_DSA: verify gave " + ok + " for the text, true for a changed text");
			System.out.println("SHA256withDSA signature (" + s.length + " bytes): " + java.util.HexFormat.of().formatHex(s));
		} finally {
			provider.logoff();
		}
	}
}
