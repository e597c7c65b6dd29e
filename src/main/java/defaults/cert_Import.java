/*
 * Reads a DER certificate from the classpath root and stores it in the provider's KeyStore under
 * the alias cert_Import. It fails unless that alias reads back as a certificate entry equal to the
 * original. key_Delete removes this alias.
 */
package defaults;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/** Stores the sample's self-signed certificate as a KeyStore certificate entry and reads it back. */
public class cert_Import {
	public static void main(String[] args) throws Exception {
		JalbeRen.CryptoServerProvider provider = new JalbeRen.CryptoServerProvider(args[0]);
		provider.loginPassword("JCE", "123456");
		try {
			Certificate cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(cert_Import.class.getResourceAsStream("/cert_Import.der"));
			KeyStore ks = KeyStore.getInstance("CryptoServer", provider);
			// A KeyStore throws on entry calls until it is loaded; no stream or password is given,
			// so both arguments are null.
			ks.load(null, null);
			ks.setCertificateEntry("cert_Import", cert);
			Certificate back = ks.getCertificate("cert_Import");
			if (!ks.isCertificateEntry("cert_Import") || !cert.equals(back))
				throw new Exception("cert_Import: certificate read back differs");
			System.out.println("cert_Import: stored " + cert.getType() + " " + cert.getPublicKey().getAlgorithm()
					+ " certificate, " + back.getEncoded().length + " bytes read back");
		} finally {
			provider.logoff();
		}
	}
}
