/*
 * Opens the device provider with the configuration named by args[0] and logs in, then for an
 * RSA-PSS and an ECDSA signature generates a key pair, hands both keys to setFipsUsage for
 * sign/verify use, signs and verifies data with them. A failed verification throws, and logoff
 * runs in finally either way.
 */
package fips140se;

import java.security.*;
import java.security.spec.ECGenParameterSpec;
import JalbeRen.CryptoServerProvider.FipsUsage;

/** RSA-2048 and secp256r1 key pairs bound for sign/verify; their signature verifies. */
public class key_Generate_FIPS140SE {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			for (String alg : new String[] { "SHA256withRSASSA-PSS", "SHA256withECDSA" }) {
				// The substring picks the key type: "SHA256withRSASSA-PSS" gives RSA with 2048
				// bits, and "SHA256withECDSA" gives EC on secp256r1.
				boolean rsa = alg.contains("RSA");
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", provider);
				if (rsa)
					kpg.initialize(2048);
				else
					kpg.initialize(new ECGenParameterSpec("secp256r1"));
				KeyPair kp = kpg.generateKeyPair();
				// RSA keys are passed mechanism 0x6000 and EC keys 0, and the same value goes with
				// the private key and the public key.
				int mech = rsa ? 0x6000 : 0;
				Signature s = Signature.getInstance(alg, provider);
				s.initSign((PrivateKey) provider.setFipsUsage(kp.getPrivate(), FipsUsage.USAGE_SIGN_VERIFY, mech));
				// The data signed is the text of args[0], the same string that named the
				// configuration.
				s.update(args[0].getBytes());
				byte[] sig = s.sign();
				s.initVerify((PublicKey) provider.setFipsUsage(kp.getPublic(), FipsUsage.USAGE_SIGN_VERIFY, mech));
				s.update(args[0].getBytes());
				if (!s.verify(sig))
					throw new Exception("key_Generate_FIPS140SE: " + alg + " signature does not verify");
				System.out.println("key_Generate_FIPS140SE: bound keys, " + alg + " signature of " + sig.length + " bytes verifies");
			}
		} finally {
			provider.logoff();
		}
	}
}
