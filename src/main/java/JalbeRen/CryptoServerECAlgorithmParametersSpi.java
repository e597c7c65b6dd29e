/*
 * Resolves elliptic-curve domain parameters, given as one of several AlgorithmParameterSpec kinds
 * or as a DER-encoded named-curve OID, into a single curve name held in curveName. Specs and
 * encodings are later rebuilt from that name. Standard aliases and dotted OIDs are translated
 * through curveNameAliases before the name is looked up, either as a resource under /ecurves/ or
 * in CertBuilder.curves. An engineInit call must succeed before the getters can return anything
 * useful, and explicit parameters are matched against the curve resources rather than kept.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import sun.security.util.ECKeySizeParameterSpec;

public class CryptoServerECAlgorithmParametersSpi extends AlgorithmParametersSpi {
	/**
	 * The only instance state, null until an engineInit succeeds. It may hold an alias key such as
	 * secp256r1 or a dotted OID string, so readers resolve it with curveNameAliases.getOrDefault
	 * before use.
	 */
	private String curveName = null;
	/**
	 * Maps standard curve names and dotted OIDs to the names used for /ecurves/ resources and
	 * CertBuilder.curves. Several keys share a value, e.g. secp256r1 and 1.2.840.10045.3.1.7 both
	 * give NIST-P256. Its distinct values are also the only candidates
	 * getCurveName(ECParameterSpec) tries.
	 */
	private static final HashMap<String, String> curveNameAliases = new HashMap<String, String>();
	private static final String ECURVE_DIR = "/ecurves/";
	static {
		curveNameAliases.put("secp192r1", "NIST-P192");
		curveNameAliases.put("secp224r1", "NIST-P224");
		curveNameAliases.put("secp256r1", "NIST-P256");
		curveNameAliases.put("secp384r1", "NIST-P384");
		curveNameAliases.put("secp521r1", "NIST-P521");

		curveNameAliases.put("1.2.840.10045.3.1.1", "NIST-P192");
		curveNameAliases.put("1.2.840.10045.3.1.7", "NIST-P256");

		curveNameAliases.put("1.3.132.0.1", "sect163k1");
		curveNameAliases.put("1.3.132.0.4", "sect113r1");
		curveNameAliases.put("1.3.132.0.6", "secp112r1");
		curveNameAliases.put("1.3.132.0.7", "secp112r2");
		curveNameAliases.put("1.3.132.0.8", "secp160r1");
		curveNameAliases.put("1.3.132.0.9", "secp160k1");
		curveNameAliases.put("1.3.132.0.10", "secp256k1");
		curveNameAliases.put("1.3.132.0.15", "sect163r2");
		curveNameAliases.put("1.3.132.0.16", "sect283k1");
		curveNameAliases.put("1.3.132.0.17", "sect283r1");
		curveNameAliases.put("1.3.132.0.26", "sect233k1");
		curveNameAliases.put("1.3.132.0.27", "sect233r1");
		curveNameAliases.put("1.3.132.0.28", "secp128r1");
		curveNameAliases.put("1.3.132.0.29", "secp128r2");
		curveNameAliases.put("1.3.132.0.30", "secp160r2");
		curveNameAliases.put("1.3.132.0.31", "secp192k1");
		curveNameAliases.put("1.3.132.0.32", "secp224k1");
		curveNameAliases.put("1.3.132.0.33", "NIST-P224");
		curveNameAliases.put("1.3.132.0.34", "NIST-P384");
		curveNameAliases.put("1.3.132.0.35", "NIST-P521");
		curveNameAliases.put("1.3.132.0.36", "sect409k1");
		curveNameAliases.put("1.3.132.0.37", "sect409r1");
		curveNameAliases.put("1.3.132.0.38", "sect571k1");
		curveNameAliases.put("1.3.132.0.39", "sect571r1");

		curveNameAliases.put("1.3.36.3.3.2.8.1.1.1", "brainpoolP160r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.2", "brainpoolP160t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.3", "brainpoolP192r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.4", "brainpoolP192t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.5", "brainpoolP224r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.6", "brainpoolP224t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.8", "brainpoolP256t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.9", "brainpoolP320r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.10", "brainpoolP320t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.12", "brainpoolP384t1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1");
		curveNameAliases.put("1.3.36.3.3.2.8.1.1.14", "brainpoolP512t1");
	}

	/**
	 * A null format counts as ASN.1, so callers passing null take the same path as the no-format
	 * overloads.
	 */
	protected boolean isASN1FormatString(String format) {
		return (format == null || format.equals("ASN.1"));
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (paramSpec == null) {
			throw new InvalidParameterSpecException("paramSpec must not be null");
		} else if (paramSpec instanceof CryptoServerECKeyGenParameterSpec) {
			// A name in the key-generation spec wins; its explicit ecParameter is matched against
			// the resources only when the name is null.
			if (((CryptoServerECKeyGenParameterSpec) paramSpec).name == null)
				curveName = getCurveName(((CryptoServerECKeyGenParameterSpec) paramSpec).ecParameter);
			else
				curveName = ((CryptoServerECKeyGenParameterSpec) paramSpec).name;
		} else if (paramSpec instanceof ECParameterSpec) {
			curveName = getCurveName((ECParameterSpec) paramSpec);
		} else if (paramSpec instanceof ECGenParameterSpec) {
			// The name is kept exactly as given, alias or not; a null name is caught by the check
			// at the end.
			curveName = ((ECGenParameterSpec) paramSpec).getName();
		} else if (paramSpec instanceof ECKeySizeParameterSpec) {
			// Sizes outside the fixed table make getCurveName throw the unchecked
			// InvalidParameterException, which passes through this method unwrapped.
			curveName = getCurveName(((ECKeySizeParameterSpec) paramSpec).getKeySize());
		} else {
			throw new InvalidParameterSpecException(
					"AlgorithmParameterSpec class not recognized: " + paramSpec.getClass().getName());
		}
		if (curveName == null)
			throw new InvalidParameterSpecException("Not a supported curve: " + paramSpec);
	}

	/**
	 * Reads each distinct alias value's resource under /ecurves/, parses it and returns the first
	 * whose order, curve, generator and cofactor all equal the request. Missing resources are
	 * skipped, and read or parse errors are swallowed so the next candidate is tried. A spec that
	 * matches none throws instead of returning null, and HashSet order decides which name wins if
	 * two resources hold equal parameters.
	 */
	private String getCurveName(ECParameterSpec requestedSpec) throws InvalidParameterSpecException {
		for (String curveName : new HashSet<String>(curveNameAliases.values())) {
			InputStream is = this.getClass().getResourceAsStream(ECURVE_DIR + curveName);
			if (is == null)
				continue;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Copies the resource in 512-byte chunks until read reports the end.
			byte[] data = new byte[512];
			int len;
			try {
				while ((len = is.read(data)) > 0)
					baos.write(data, 0, len);
				is.close();
				CryptoServerCXI_2.ECParameter ecParameter = new CryptoServerCXI_2.ECParameter(baos.toByteArray());
				ECParameterSpec spec = ecParameter.getSpec();
				// we assume p, a, b, Gx, Gy and cofactor uniquely identify a curve
				if (spec.getOrder().equals(requestedSpec.getOrder()) && spec.getCurve().equals(requestedSpec.getCurve())
						&& spec.getGenerator().equals(requestedSpec.getGenerator())
						&& spec.getCofactor() == requestedSpec.getCofactor())
					return curveName;
			} catch (Exception e) {
			}
		}
		throw new InvalidParameterSpecException("Unsupported parameters in AlgorithmParameterSpec");
	}

	/**
	 * Fixed size-to-curve table, e.g. 256 gives NIST-P256 and 320 gives brainpoolP320r1; unlisted
	 * sizes such as 163 throw.
	 */
	private String getCurveName(int keysize) {
		switch (keysize) {
		case 192:
			return "NIST-P192";
		case 224:
			return "NIST-P224";
		case 256:
			return "NIST-P256";
		case 384:
			return "NIST-P384";
		case 521:
			return "NIST-P521";
		case 160:
			return "secp160k1";
		case 320:
			return "brainpoolP320r1";
		case 512:
			return "brainpoolP512r1";
		}
		throw new InvalidParameterException();
	}

	@Override
	protected void engineInit(byte[] ecParameters) throws IOException {
		engineInit(ecParameters, "ASN.1");
	}

	@Override
	protected void engineInit(byte[] ecParameters, String format) throws IOException {
		if (isASN1FormatString(format)) {
			// Only a bare OID is accepted. Its bytes are compared with each CertBuilder.curves
			// entry and the entry's name is stored, so explicit parameters, an unknown OID or a
			// ParseException all end in the IOException below.
			AsnBuffer buf = new AsnBuffer(ecParameters);
			byte[] oid;
			try {
				oid = buf.getOID();
				for (CertBuilder.ECCurve curve : CertBuilder.curves)
					if (Arrays.equals(oid, curve.oid)) {
						curveName = curve.name;
						return;
					}
			} catch (ParseException e) {
			}
		}
		throw new IOException("Only named ECParameters supported");
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		// isAssignableFrom asks whether the requested class is the listed class or a supertype of
		// it. Branch order therefore matters: a type accepted by several branches is served by the
		// first.
		if (paramSpec.isAssignableFrom(CryptoServerECKeyGenParameterSpec.class) || paramSpec == AlgorithmParameterSpec.class) {
			return new CryptoServerECKeyGenParameterSpec(curveName);
		} else if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
			try {
				// Builds the named-curve encoding for the resolved name, parses it and returns its
				// explicit spec; any failure falls through to the exception at the end.
				return new CryptoServerCXI_2.ECParameter(CryptoServerCXI_2.ECParameter.getEncoded(this, curveNameAliases.getOrDefault(curveName, curveName))).getSpec();
			} catch (Exception e) {
			}
		} else if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
			return new ECGenParameterSpec(curveName);
		} else if (paramSpec.isAssignableFrom(ECKeySizeParameterSpec.class)) {
			try {
				CryptoServerCXI_2.ECParameter ecParameter = new CryptoServerCXI_2.ECParameter(CryptoServerCXI_2.ECParameter.getEncoded(
						this, curveNameAliases.getOrDefault(curveName, curveName)));
				// The reported key size is the field size in bits, e.g. 521 for NIST-P521.
				return new ECKeySizeParameterSpec(ecParameter.getSpec().getCurve().getField().getFieldSize());
			} catch (Exception e) {
			}
		}
		throw new InvalidParameterSpecException("EC AlgorithmParameters cannot convert to " + paramSpec.getName());
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return engineGetEncoded("ASN.1");
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		if (isASN1FormatString(format)) {
			byte[] oid = null;
			for (CertBuilder.ECCurve curve : CertBuilder.curves)
				if (curve.name.equals(curveNameAliases.getOrDefault(curveName, curveName))) {
					oid = curve.oid;
					break;
				}
			if (oid == null)
				throw new IOException("Unsupported EC parameter: " + curveName);

			try {
				// The result is a single OID item, the same form engineInit(byte[], String) reads
				// back.
				AsnBuffer buf = new AsnBuffer();
				// tag 6: OBJECT IDENTIFIER
				buf.addItem(6, oid);
				return buf.getData();
			} catch (ParseException e) {
				throw new IOException(e);
			}
		}
		throw new IOException("Unknown parameters format in AlgorithmParameters object: " + format);
	}

	@Override
	protected String engineToString() {
		if (curveName == null)
			return "Not initialized";
		else
			return curveName;
	}

}
