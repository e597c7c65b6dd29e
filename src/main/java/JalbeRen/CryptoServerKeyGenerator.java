/*
 * Produces secret keys whose material stays on the CryptoServer. The algorithm name fixes a
 * default size, engineInit(int) may change it within the allowed sizes, and engineGenerateKey
 * sends the size with the provider's export flags and usage to the device and wraps the returned
 * handle.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates AES (128, 192, 256 bits, default 256), DES (56) and DESede (168) keys on the
 * CryptoServer.
 */
public class CryptoServerKeyGenerator extends KeyGeneratorSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	private int keySize;

	CryptoServerKeyGenerator(CryptoServerProvider provider, String algorithm) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
		// Defaults: AES 256, DES 56, anything else, i.e. DESede, 168.
		keySize = algorithm.equals("AES") ? 256 : algorithm.equals("DES") ? 56 : 168;
	}

	/**
	 * The SecureRandom is not used and the size stays as it is.
	 */
	@Override
	protected void engineInit(SecureRandom random) {
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(algorithm + " key generation takes no parameters");
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		// AES takes 128, 192 or 256; DES and DESede accept only their default, e.g. 112 for DESede
		// is rejected.
		if (algorithm.equals("AES") ? keysize != 128 && keysize != 192 && keysize != 256 : keysize != keySize)
			throw new InvalidParameterException("Unsupported key size " + keysize);
		keySize = keysize;
	}

	@Override
	protected SecretKey engineGenerateKey() {
		Log.log("T: enter...");
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		// DESede shares the DES algorithm code, and the size, 56 or 168, tells the two apart.
		attr.setAlgo(algorithm.equals("AES") ? CryptoServerCXI_2.KEY_ALGO_AES : CryptoServerCXI_2.KEY_ALGO_DES);
		attr.setSize(keySize);
		attr.setType(CryptoServerCXI_2.KEY_TYPE_SECRET);
		attr.setExport(provider.export);
		attr.setUsage(provider.usage);
		try {
			return new CryptoServerSecretKey(provider, algorithm, provider.cs.generateKey(attr));
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new ProviderException(e);
		}
	}
}
