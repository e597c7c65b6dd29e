/*
 * Turns an ECPublicKeySpec into a public key held on the CryptoServer and refuses every other
 * conversion. The curve is DER-encoded through this provider's EC AlgorithmParameters and the
 * point through the JDK's ECUtil, and both go to the device as a clear key import carrying the
 * provider's export flags and usage.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import sun.security.util.ECUtil;

/**
 * Imports EC public keys (key algorithm 3) into the CryptoServer.
 */
public class CryptoServerKeyFactory extends KeyFactorySpi {

	private final CryptoServerProvider provider;

	CryptoServerKeyFactory(CryptoServerProvider provider, String name, int keyAlgo) throws NoSuchAlgorithmException {
		Log.log("T: enter...");
		// Only key algorithm code 3 is accepted; any other code fails construction with the given
		// name as the message.
		if (keyAlgo != 3)
			throw new NoSuchAlgorithmException(name);
		this.provider = provider;
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		Log.log("T: enter...");
		if (!(keySpec instanceof ECPublicKeySpec))
			throw new InvalidKeySpecException("Only ECPublicKeySpec supported");
		ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC", provider);
			// The encoding of these parameters becomes the curve attribute, so the spec's curve
			// must be one this provider's EC parameters can encode.
			params.init(spec.getParams());
			CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
			attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_EC);
			attr.setCurve(params.getEncoded());
			attr.setExport(provider.export);
			attr.setUsage(provider.usage);
			byte[] point = ECUtil.encodePoint(spec.getW(), spec.getParams().getCurve());
			// The result wraps the device's handle for the imported key under the name "EC"; any
			// failure on the way becomes InvalidKeySpecException.
			return new CryptoServerPublicKey(provider, "EC", provider.cs.importClearKey(attr, point));
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		throw new InvalidKeySpecException("Private keys cannot be imported");
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		throw new InvalidKeySpecException("Keys of the CryptoServer have no key spec");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		throw new InvalidKeyException("Keys cannot be translated");
	}
}
