/*
 * Produces RSA, DSA and EC key pairs on the CryptoServer. RSA and DSA keep a size; for EC both
 * initialize methods go through this provider's EC AlgorithmParameters, whose DER encoding is
 * stored as the curve. generateKeyPair sends size, curve, export flags and usage to the device and
 * wraps the one returned handle as both the public and the private key.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ECKeySizeParameterSpec;

/**
 * Generates RSA, DSA and EC key pairs on the CryptoServer. EC curves are resolved through
 * AlgorithmParameters "EC" of this provider.
 */
public class CryptoServerKeyPairGenerator extends KeyPairGeneratorSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	private int keySize;
	private byte[] curve;

	CryptoServerKeyPairGenerator(CryptoServerProvider provider, String algorithm) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
		// Defaults: 256 for EC, 2048 for RSA and DSA.
		keySize = algorithm.equals("EC") ? 256 : 2048;
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		Log.log("T: enter...");
		if (!algorithm.equals("EC")) {
			// RSA and DSA sizes are stored without any check here.
			keySize = keysize;
			return;
		}
		try {
			// EC sizes are turned into a curve through ECKeySizeParameterSpec; a size with no
			// curve becomes InvalidParameterException.
			initialize(new ECKeySizeParameterSpec(keysize), random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/** EC only: an ECGenParameterSpec, ECParameterSpec or CryptoServerECKeyGenParameterSpec. */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		if (!algorithm.equals("EC"))
			throw new InvalidAlgorithmParameterException("No parameters for " + algorithm);
		try {
			AlgorithmParameters ecParams = AlgorithmParameters.getInstance("EC", provider);
			ecParams.init(params);
			curve = ecParams.getEncoded();
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	@Override
	public KeyPair generateKeyPair() {
		Log.log("T: enter...");
		if (algorithm.equals("EC") && curve == null)
			initialize(keySize, null);
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		attr.setAlgo(algorithm.equals("RSA") ? CryptoServerCXI_2.KEY_ALGO_RSA
				: algorithm.equals("DSA") ? CryptoServerCXI_2.KEY_ALGO_DSA : CryptoServerCXI_2.KEY_ALGO_EC);
		attr.setSize(keySize);
		// Null for RSA and DSA.
		attr.setCurve(curve);
		attr.setExport(provider.export);
		attr.setUsage(provider.usage);
		try {
			CryptoServerCXI_2.Key key = provider.cs.generateKey(attr);
			return new KeyPair(new CryptoServerPublicKey(provider, algorithm, key), new CryptoServerPrivateKey(provider, algorithm, key));
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new ProviderException(e);
		}
	}
}
