/*
 * Checks the provider's SHA-224 and SHA3-256 digests of one text against those of the JDK's SUN
 * provider. It prints each digest in hex.
 */
package defaults;

import java.security.MessageDigest;
import java.util.Arrays;

/** Computes SHA-224 and SHA3-256 with the provider and compares them with the SUN provider's. */
public class hash {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			byte[] text = "Hello World".getBytes();
			for (String alg : new String[] { "SHA-224", "SHA3-256" }) {
				byte[] h = MessageDigest.getInstance(alg, provider).digest(text);
				// A second MessageDigest from SUN is the reference; the loop stops at the first
				// algorithm whose digest differs.
				if (!Arrays.equals(h, MessageDigest.getInstance(alg, "SUN").digest(text)))
					throw new Exception("hash: " + alg + " differs from the SUN provider's");
				System.out.println("hash: " + alg + " " + java.util.HexFormat.of().formatHex(h));
			}
		} finally {
			provider.logoff();
		}
	}
}
