/*
 * Adapts the CryptoServer's block-cipher and RSA operations to the CipherSpi contract. Mode and
 * padding are set first, engineInit checks the key, settles the IV and empties the buffer, update
 * calls only append to that buffer, and doFinal sends all of it at once with the key handle, a
 * "mode/padding" string and the IV. Wrap and unwrap use the same init key, mode, padding and IV,
 * so engineInit must run before any of them.
 */
package JalbeRen;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES, DES and DESede in ECB and CBC mode with NoPadding or PKCS5Padding, and RSA in ECB mode
 * with PKCS1Padding, done by the CryptoServer. The input is collected and sent to the device in
 * doFinal. Keys are wrapped and unwrapped on the device.
 */
public class CryptoServerCipher extends CipherSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	/**
	 * 16 for AES, 8 for DES and DESede, 0 for RSA; the zero is also what bars CBC and NoPadding
	 * for RSA.
	 */
	private final int blockSize;
	private String mode = "ECB";
	private String padding;
	private CryptoServerKey key;
	private int opmode;
	/**
	 * Null in ECB; in CBC either the caller's IV or a freshly drawn one, sent along with every
	 * device call.
	 */
	private byte[] iv;
	/**
	 * Holds all input since the last init or doFinal; both of them empty it.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	CryptoServerCipher(CryptoServerProvider provider, String algorithm) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
		blockSize = algorithm.equals("AES") ? 16 : algorithm.equals("RSA") ? 0 : 8;
		// RSA starts with PKCS1Padding and can keep only that, so the NoPadding length check in
		// doFinal never divides by RSA's zero block size.
		padding = algorithm.equals("RSA") ? "PKCS1Padding" : "PKCS5Padding";
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// CBC is refused when blockSize is 0, which means RSA; the mode is stored upper-cased
		// because it is compared with "CBC" and goes into the device string.
		if (!mode.equalsIgnoreCase("ECB") && !(mode.equalsIgnoreCase("CBC") && blockSize > 0))
			throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		this.mode = mode.toUpperCase();
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Matching ignores case but keeps the canonical spelling, e.g. "nopadding" is stored as
		// "NoPadding", which the equals check in doFinal relies on.
		for (String known : blockSize > 0 ? new String[] { "NoPadding", "PKCS5Padding" } : new String[] { "PKCS1Padding" })
			if (known.equalsIgnoreCase(padding)) {
				this.padding = known;
				return;
			}
		throw new NoSuchPaddingException("Unsupported padding " + padding);
	}

	@Override
	protected int engineGetBlockSize() {
		return blockSize;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Block ciphers answer buffered plus new bytes plus one block, e.g. AES with 10 buffered
		// and 5 new gives 10+5+16 = 31; RSA answers key.length() divided by 8, so it needs an
		// initialised key.
		return blockSize > 0 ? buffer.size() + inputLen + blockSize : key.length() / 8;
	}

	@Override
	protected byte[] engineGetIV() {
		return iv == null ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (iv == null)
			return null;
		try {
			// Looked up by name among all installed providers; any failure is logged and reported
			// as no parameters.
			AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
			params.init(new IvParameterSpec(iv));
			return params;
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// Passes no parameter spec, so CBC decryption and unwrapping fail on this path; the
			// parameter error is rethrown as a key error to fit this signature.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/**
	 * The key must be a key of this provider for this algorithm. CBC takes an IvParameterSpec;
	 * encrypting or wrapping without one gets a random IV.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		// A CryptoServerKey of another provider instance is refused too, because each provider
		// holds its own device connection.
		if (!(key instanceof CryptoServerKey) || ((CryptoServerKey) key).provider != provider
				|| !key.getAlgorithm().equals(algorithm))
			throw new InvalidKeyException("Key must be a " + algorithm + " key of this provider");
		// Cleared first so an IV from an earlier CBC init never carries over into a later ECB one.
		iv = null;
		// Decrypt and unwrap must be given the IV, while encrypt and wrap without a spec draw
		// blockSize random bytes, from the caller's SecureRandom when there is one; a spec of any
		// other type is refused.
		if (mode.equals("CBC")) {
			if (params instanceof IvParameterSpec)
				iv = ((IvParameterSpec) params).getIV();
			else if (params != null || opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
				throw new InvalidAlgorithmParameterException("CBC needs an IvParameterSpec");
			else
				(random == null ? new SecureRandom() : random).nextBytes(iv = new byte[blockSize]);
		} else if (params != null)
			throw new InvalidAlgorithmParameterException("ECB takes no parameters");
		// Key and opmode are stored only once the IV checks pass; input buffered before this init
		// is dropped.
		this.key = (CryptoServerKey) key;
		this.opmode = opmode;
		buffer.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			// The IV is read out of the AlgorithmParameters as an IvParameterSpec; parameters that
			// cannot give one become InvalidAlgorithmParameterException.
			engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
		} catch (java.security.spec.InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Input is only buffered; the device sees it in doFinal, so nothing is output before then.
		buffer.write(input, inputOffset, inputLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		Log.log("T: enter...");
		// Null input is allowed so a doFinal without arguments just sends the buffer.
		if (input != null)
			buffer.write(input, inputOffset, inputLen);
		byte[] data = buffer.toByteArray();
		// Emptied before the device call, so the input of a failed operation does not carry into
		// the next one.
		buffer.reset();
		// Only NoPadding needs whole blocks, e.g. 20 bytes with AES fail since 20 % 16 = 4.
		if (padding.equals("NoPadding") && data.length % blockSize != 0)
			throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize);
		try {
			// Mode value 1 for encryption and 0 for any other opmode; the whole input goes in one
			// call.
			return provider.cs.crypt(opmode == Cipher.ENCRYPT_MODE ? 1 : 0, key.key, mode + "/" + padding, iv, data);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			// Every device failure surfaces as BadPaddingException, one of the two checked errors
			// this signature allows.
			throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// The result is computed before the output room is checked, so a ShortBufferException
		// still uses up the buffered input.
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		if (output.length - outputOffset < result.length)
			throw new ShortBufferException("Need " + result.length + " bytes");
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	/** The device wraps the key out; it refuses a key without export flag 1. */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		Log.log("T: enter...");
		if (!(key instanceof CryptoServerKey) || ((CryptoServerKey) key).provider != provider)
			throw new InvalidKeyException("Key must be a key of this provider");
		try {
			// The init key wraps the given key under the same mode, padding and IV.
			return provider.cs.wrapKey(this.key.key, mode + "/" + padding, iv, ((CryptoServerKey) key).key);
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/** Unwraps a secret key (AES, DES, DESede) into a new device key. */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Log.log("T: enter...");
		if (wrappedKeyType != Cipher.SECRET_KEY || !wrappedKeyAlgorithm.matches("AES|DES|DESede"))
			throw new NoSuchAlgorithmException("Only AES, DES and DESede secret keys can be unwrapped");
		CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
		// DESede also gets the DES algorithm code; the returned key keeps the requested name.
		attr.setAlgo(wrappedKeyAlgorithm.equals("AES") ? CryptoServerCXI_2.KEY_ALGO_AES : CryptoServerCXI_2.KEY_ALGO_DES);
		attr.setType(CryptoServerCXI_2.KEY_TYPE_SECRET);
		attr.setExport(provider.export);
		attr.setUsage(provider.usage);
		try {
			return new CryptoServerSecretKey(provider, wrappedKeyAlgorithm, provider.cs.unwrapKey(key.key, mode + "/" + padding, iv, attr, wrappedKey));
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}
}
