/*
 * Runs a two-party elliptic-curve key agreement with a CryptoServer private key. engineInit checks
 * the key and clears state; engineDoPhase is then called once with lastPhase true to store the
 * peer's public point as bytes, and only then can a secret be generated. Agreement algorithm 34
 * returns the raw agreed value from agreeSecret, while 35 and 36 derive a secret key on the device
 * through deriveKey with mechanism word mech. For those two, the byte-array form exports a Generic
 * raw key in clear. Generating a secret does not reset the stored point, so another doPhase needs
 * a fresh init.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;
import CryptoServerAPI.CryptoServerUtil;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import sun.security.util.ECUtil;

public class CryptoServerKeyAgreement extends KeyAgreementSpi {
	private final CryptoServerProvider provider;
	private final String keyAlgo;
	private final int agreementAlgo;
	/**
	 * Set by engineInit; null means not initialized.
	 */
	private CryptoServerPrivateKey skey;
	/**
	 * Encoded peer point from engineDoPhase; non-null means the single phase has already run.
	 */
	private byte[] publicValue;
	private byte[] sharedData = null;
	/**
	 * Private key size in bits, rounded up to whole bytes.
	 */
	private int secretLen;
	/**
	 * Stays 0 for algorithm 34. For 35 and 36 it combines a base word, hash bits and flag 0x200,
	 * e.g. 35 with hashAlgo 12 and tr03111FormatX gives 0x50000000 | 64 | 0x200 = 0x50000240.
	 */
	private int mech;
	/**
	 * Read only on the algorithm 34 path, where it selects which part of the agreed value is
	 * returned; 35 and 36 fold it into mech instead.
	 */
	private boolean tr03111FormatX = false;

	private static final String OID_AES = "2.16.840.1.101.3.4.1";

	public CryptoServerKeyAgreement(Provider provider, String algo, int agreementAlgorithm, int hashAlgo,
			boolean tr03111FormatX) throws NoSuchAlgorithmException {
		Log.log("T: enter...");
		this.provider = (CryptoServerProvider) provider;
		this.agreementAlgo = agreementAlgorithm;
		switch (agreementAlgorithm) {
		case 34:
			keyAlgo = "EC";
			this.tr03111FormatX = tr03111FormatX;
			break;
		case 35:
			keyAlgo = "EC";
			mech = 0x50000000;
			mech |= getHashMechanism(hashAlgo);
			if (tr03111FormatX)
				mech |= 0x200;
			break;
		case 36:
			keyAlgo = "EC";
			mech = 0x60000000;
			mech |= getHashMechanism(hashAlgo);
			if (tr03111FormatX)
				mech |= 0x200;
			break;
		default:
			throw new NoSuchAlgorithmException();
		}
	}

	// maps a hash algorithm id to the KDF hash bits of the mechanism
	private int getHashMechanism(int hashAlgo) {
		// Unlisted ids give 0, which leaves the hash bits of mech empty. Callers then refuse
		// parameters and cap derived key length at secretLen.
		int result = 0;
		switch (hashAlgo) {
		case 10:
			result = 16;
			break;
		case 11:
			result = 48;
			break;
		case 12:
			result = 64;
			break;
		case 13:
			result = 96;
			break;
		case 14:
			result = 112;
			break;
		case 15:
			result = 80;
			break;
		case 16:
			result = 128;
			break;
		case 17:
			result = 144;
			break;
		case 18:
			result = 160;
			break;
		case 19:
			result = 176;
			break;
		}
		return result;
	}

	@Override
	public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		try {
			if (!(key instanceof CryptoServerPrivateKey))
				throw new InvalidKeyException();
			if (((CryptoServerPrivateKey) key).provider != provider || !keyAlgo.equals(key.getAlgorithm()))
				throw new InvalidKeyException();
			skey = (CryptoServerPrivateKey) key;
			// Only algorithm 36 sets this top nibble, so the binary-field check applies to it
			// alone.
			if ((mech & 0xf0000000) == 0x60000000) {
				byte[] ec = provider.getCryptoServer().getKeyAttributes(skey.key, true).getCurveEncoded();
				if (new CryptoServerCXI_2.ECParameter(ec).getSpec().getCurve().getField() instanceof ECFieldF2m)
					throw new InvalidKeyException("Binary field curves not supported");
			}
			// Rounds the bit size up to a byte multiple, e.g. 521 gives 528 and 256 stays 256.
			secretLen = (skey.key.getAttributes().getSize() + 7) >> 3 << 3;
			// Clearing publicValue makes every re-init require a new doPhase; shared info of an earlier init
			// is dropped too.
			publicValue = null;
			sharedData = null;
		} catch (CryptoServerException | IOException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	public void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Log.log("T: enter...");
		if (params != null) {
			if (!(params instanceof CryptoServerSharedInfoParameterSpec))
				throw new InvalidAlgorithmParameterException("Unsupported parameter type");
			// Algorithm 34, and any hash id mapped to 0, leaves these bits clear, so shared info
			// is refused.
			if ((mech & 0xf0) == 0)
				throw new InvalidAlgorithmParameterException("Algorithm does not support parameters");

		}
		// Must run before sharedData is set, because engineInit(Key, SecureRandom) clears it.
		engineInit(key, random);
		sharedData = params != null ? ((CryptoServerSharedInfoParameterSpec) params).getData() : null;
	}

	@Override
	public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (skey == null)
			throw new IllegalStateException("Not initialized");
		if (publicValue != null)
			throw new IllegalStateException("Phase already executed");
		// Only one peer is supported, so the single phase must also be the last.
		if (!lastPhase)
			throw new IllegalStateException("Only key agreement between 2 parties allowed");
		if (!(key instanceof PublicKey))
			throw new InvalidKeyException("Key must be a PublicKey");
		if (keyAlgo.equalsIgnoreCase("EC")) {
			try {
				byte[] ec = provider.getCryptoServer().getKeyAttributes(skey.key, true).getCurveEncoded();
				// A standard EC public key is checked against the private key's curve field by
				// field, then its point W is encoded for the device.
				if ((key instanceof ECPublicKey) && (key.getAlgorithm().equalsIgnoreCase("EC") || key.getAlgorithm().equalsIgnoreCase("ECDH"))) {
						ECParameterSpec spec = new CryptoServerCXI_2.ECParameter(ec).getSpec();
						ECParameterSpec p = ((ECPublicKey) key).getParams();
						if (!(spec.getCurve().equals(p.getCurve()) && spec.getGenerator().equals(p.getGenerator())
								&& spec.getOrder().equals(p.getOrder()) && spec.getCofactor() == p.getCofactor()))
							throw new InvalidKeyException("PublicKey EC parameters must match PrivateKey EC parameters");
						publicValue = ECUtil.encodePoint(((ECPublicKey) key).getW(), p.getCurve());
				} else if ((key instanceof CryptoServerPublicKey) && key.getAlgorithm().equalsIgnoreCase("EC")) {
					CryptoServerCXI_2.KeyAttributes pkAttrs = provider.getCryptoServer().getKeyAttributes(((CryptoServerPublicKey) key).key, true);
					if (!Arrays.equals(pkAttrs.getCurveEncoded(), ec))
						throw new InvalidKeyException("PublicKey EC parameters must match PrivateKey EC parameters");
					publicValue = pkAttrs.getECPub();
				} else
					throw new InvalidKeyException("Key must be a PublicKey with algorithm " + keyAlgo);
			} catch (CryptoServerException | IOException e) {
				Log.log("E: " + e.getMessage());
				e.printStackTrace();
				throw new InvalidKeyException(e);
			}
		}
		// With two parties there is no intermediate key to return.
		return null;
	}

	@Override
	public byte[] engineGenerateSecret() throws IllegalStateException {
		if (agreementAlgo == 34) {
			if (skey == null || publicValue == null)
				throw new IllegalStateException("Not initialized correctly");
			try {
				byte[] ec = skey.key.getAttributes().getCurveEncoded();
				ECParameterSpec spec = new CryptoServerCXI_2.ECParameter(ec).getSpec();
				// The stored point is turned back into a device public key because agreeSecret
				// takes a key handle.
				CryptoServerKeyFactory kf = new CryptoServerKeyFactory(provider, null, 3);
				ECPoint point = ECUtil.decodePoint(publicValue, spec.getCurve());
				PublicKey pub = kf.engineGeneratePublic(new ECPublicKeySpec(point, spec));
				byte[] result = provider.cs.agreeSecret(0, skey.key, ((CryptoServerPublicKey) pub).key, 0, null);
				// The reply starts with the characters D and A, then a 4-byte length at offset 2,
				// then the value from offset 6.
				if (result[0] != 'D' || result[1] != 'A')
					throw new IllegalStateException();
				int len = CryptoServerUtil.load_int4(result, 2);
				// With tr03111FormatX, len/2 bytes starting at offset 7 are returned, e.g. len 65
				// gives 32 bytes from offset 7.
				if (tr03111FormatX)
					return CryptoServerUtil.copyOf(result, 7, len / 2);
				else
					return CryptoServerUtil.copyOf(result, 6, len);
			} catch (IOException | CryptoServerException | NoSuchAlgorithmException | InvalidKeySpecException e) {
				Log.log("E: " + e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		} else {
			try {
				// For 35 and 36 the byte form derives a raw Generic key with export setting 2 and
				// exports its components in clear.
				CryptoServerSecretKey shared = (CryptoServerSecretKey) engineGenerateSecret("Generic");
				return provider.cs.exportClearKey(shared.key, CryptoServerCXI_2.KEY_TYPE_SECRET).keyComponents.getList();
			} catch (InvalidKeyException | NoSuchAlgorithmException | IOException | CryptoServerException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		byte[] key = engineGenerateSecret();
		// The secret is computed before the space check, so a short buffer still costs a
		// derivation. For example, 32 bytes at offset 10 of a 40-byte array reports 32 needed and
		// 30 available.
		if (offset + key.length > sharedSecret.length)
			throw new ShortBufferException(
					"Need " + key.length + " bytes, only " + (sharedSecret.length - offset) + " available");
		System.arraycopy(key, 0, sharedSecret, offset, key.length);
		return key.length;
	}

	@Override
	public SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		if (algorithm == null)
			throw new NoSuchAlgorithmException("Algorithm must not be null");
		if (skey == null || publicValue == null)
			throw new IllegalStateException("Not initialized correctly");
		// Algorithm 34 has no mech, so only the byte-array forms work for it.
		if (agreementAlgo == 34)
			throw new NoSuchAlgorithmException("Key agreement service does not have a KDF");
		try {
			CryptoServerCXI_2.KeyAttributes attr = new CryptoServerCXI_2.KeyAttributes();
			int keyLen;
			if (algorithm.equalsIgnoreCase("DES")) {
				keyLen = 56;
				attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_DES);
				attr.setExport(provider.export);
			} else if (algorithm.equalsIgnoreCase("DESede")) {
				keyLen = 168;
				attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_DES);
				attr.setExport(provider.export);
			} else if (algorithm.equalsIgnoreCase("AES") || algorithm.equals(OID_AES)) {
				keyLen = 256;
				attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_AES);
				attr.setExport(provider.export);
			} else if (algorithm.startsWith(OID_AES)) {
				String[] tokens = algorithm.split("\\.");
				if (tokens.length != 9)
					throw new NoSuchAlgorithmException("Unknown algorithm " + algorithm);
				try {
					int id = Integer.parseInt(tokens[8]);
					if (id < 20) // AES128, AES128-CBC, AES128-CBC-PAD
						keyLen = 128;
					else if (id < 40) // AES192,AES192-CBC, AES192-CBC-PAD
						keyLen = 192;
					else
						keyLen = 256;
				} catch (NumberFormatException e) {
					throw new NoSuchAlgorithmException("Unknown algorithm " + algorithm);
				}
				attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_AES);
				attr.setExport(provider.export);
			} else if (algorithm.equalsIgnoreCase("Generic")) {
				// Generic takes exactly the rounded private key size, so it never trips the length
				// check below.
				keyLen = secretLen;
				attr.setAlgo(CryptoServerCXI_2.KEY_ALGO_RAW);
				attr.setExport(2);
			} else
				throw new NoSuchAlgorithmException("Unknown algorithm " + algorithm);
			// Without hash bits in mech, a key may not exceed secretLen. For example, AES at 256
			// fails on a 224-bit curve, while DESede at 168 passes.
			if (keyLen > secretLen && (mech & 0xf0) == 0)
				throw new InvalidKeyException("Could only generate secret keys with length <=" + secretLen);
			attr.setSize(keyLen);
			attr.setUsage(provider.usage);
			attr.setType(CryptoServerCXI_2.KEY_TYPE_SECRET);
			CryptoServerCXI_2.ByteArray params = new CryptoServerCXI_2.ByteArray();
			// Parameter block: a 2-byte shared-info length (0 when none) and its bytes, then a
			// 2-byte point length and the point. For example, no shared info and a 65-byte point
			// give 69 bytes.
			if (sharedData == null)
				params.appendInt2(0);
			else {
				params.appendInt2(sharedData.length);
				params.append(sharedData);
			}
			params.appendInt2(publicValue.length);
			params.append(publicValue);
			CryptoServerCXI_2.Key sharedKey = provider.cs.deriveKey(2, skey.key, attr,
					mech, params.getBytes());
			return new CryptoServerSecretKey(provider, algorithm, sharedKey);
		} catch (IOException | CryptoServerException e) {
			Log.log("E: " + e.getMessage());
			e.printStackTrace();
			throw new InvalidKeyException(e);
		}
	}
}
