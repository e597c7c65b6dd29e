/*
 * Measures RSA signing speed on the device. One RSA-2048 key pair is generated, 100 SHA256withRSA
 * signatures over the same text are timed, and only the last signature is verified before the rate
 * is printed.
 */
package defaults;

import java.security.*;

/** Times 100 SHA256withRSA signatures with an RSA-2048 key pair made on the device. */
public class bench_RSA {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			byte[] text = "Hello World".getBytes(), s = null;
			Signature sig = Signature.getInstance("SHA256withRSA", provider);
			long t = System.nanoTime();
			for (int i = 0; i < 100; i++) {
				// initSign runs inside the loop, so its cost is counted in the timed figure.
				sig.initSign(kp.getPrivate());
				sig.update(text);
				s = sig.sign();
			}
			t = System.nanoTime() - t;
			sig.initVerify(kp.getPublic());
			sig.update(text);
			if (!sig.verify(s))
				throw new Exception("bench_RSA: signature does not verify");
			// Nanoseconds become milliseconds and a rate: t = 500,000,000 prints 500.0 ms and
			// 200.0 signatures/s.
			System.out.printf("100 SHA256withRSA signatures in %.1f ms: %.1f signatures/s%n", t / 1e6, 100 / (t / 1e9));
		} finally {
			provider.logoff();
		}
	}
}
