package JalbeRen;

import java.util.HexFormat;

/**
 * The named EC curves of this provider, with the content of their OBJECT IDENTIFIERs. Each has a
 * resource /ecurves/&lt;name&gt; holding the DER OID.
 */
public class CertBuilder {

	public static class ECCurve {
		public final String name;
		public final byte[] oid;

		ECCurve(String name, String oid) {
			this.name = name;
			this.oid = HexFormat.of().parseHex(oid);
		}
	}

	public static final ECCurve[] curves = { new ECCurve("NIST-P192", "2a8648ce3d030101"), new ECCurve("NIST-P224", "2b81040021"),
			new ECCurve("NIST-P256", "2a8648ce3d030107"), new ECCurve("NIST-P384", "2b81040022"), new ECCurve("NIST-P521", "2b81040023"),
			new ECCurve("secp160k1", "2b81040009"), new ECCurve("brainpoolP320r1", "2b2403030208010109"),
			new ECCurve("brainpoolP512r1", "2b240303020801010d") };
}
