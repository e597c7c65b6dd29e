/*
 * Computes MACs on the CryptoServer: init checks the key and empties the buffer, update calls only
 * append, and doFinal sends the whole buffer with the key handle and algorithm name, then empties
 * it for the next MAC.
 */
package JalbeRen;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * HMAC (HmacSHA1 to HmacSHA512), AESCMAC and DESCMAC computed by the CryptoServer over the
 * collected input, with a secret key of this provider.
 */
public class CryptoServerMac extends MacSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	private CryptoServerKey key;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	CryptoServerMac(CryptoServerProvider provider, String algorithm) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
	}

	@Override
	protected int engineGetMacLength() {
		if (algorithm.equals("AESCMAC"))
			return 16;
		if (algorithm.equals("DESCMAC"))
			return 8;
		// Cuts the 7 characters "HmacSHA" and asks the local digest for its length, e.g. HmacSHA1
		// gives "SHA-1" and 20 bytes, HmacSHA384 gives 48.
		try {
			// HmacSHA256 -> SHA-256
			return MessageDigest.getInstance("SHA-" + algorithm.substring(7)).getDigestLength();
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		// The key must be a secret key of this very provider; its algorithm is not compared with
		// the MAC's.
		if (!(key instanceof CryptoServerSecretKey) || ((CryptoServerKey) key).provider != provider)
			throw new InvalidKeyException("Key must be a secret key of this provider");
		if (params != null)
			throw new InvalidAlgorithmParameterException(algorithm + " takes no parameters");
		this.key = (CryptoServerKey) key;
		buffer.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		buffer.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		buffer.write(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal() {
		Log.log("T: enter...");
		try {
			return provider.cs.mac(key.key, algorithm, buffer.toByteArray());
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new ProviderException(e);
		} finally {
			// Emptied even when the device call fails, so that input never reaches the next MAC.
			buffer.reset();
		}
	}

	@Override
	protected void engineReset() {
		buffer.reset();
	}
}
