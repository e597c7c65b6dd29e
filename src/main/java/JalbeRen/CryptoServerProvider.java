/*
 * Registers the CryptoServer's algorithms as JCE services and owns the device connection that
 * every engine reaches through the provider. The constructor reads the config file, opens the
 * connection and adds each service with a factory lambda; engines later read cs, export and usage
 * from here. Login and logoff act on that same connection, and setFipsUsage binds an existing key
 * on the device.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;

import CryptoServerCXI.CryptoServerCXI_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Properties;

/**
 * The JCE provider "CryptoServer". Its config file (java.util.Properties) names the device
 * (Device) and gives new keys their export flags (KeyExport) and usage (KeyUsage, 0 = not yet
 * bound).
 */
public class CryptoServerProvider extends Provider {

	/** Provider of the digests that signatures compute locally. */
	public static final String PROVIDER_HASH = "SUN";

	/** Usages a key can be bound to on a FIPS device. */
	public enum FipsUsage {
		USAGE_SIGN_VERIFY(0x3);

		final int usage;

		FipsUsage(int usage) {
			this.usage = usage;
		}
	}

	/** The connection to the device. */
	final CryptoServerCXI_2 cs;
	/**
	 * Given to each key the generators, key factory, cipher unwrap and key-store secret import
	 * create; certificate entries use their own export flag.
	 */
	final int export;
	final int usage;

	/**
	 * A supplier that may throw checked exceptions, which add() turns into
	 * NoSuchAlgorithmException.
	 */
	private interface Factory {
		Object create() throws Exception;
	}

	public CryptoServerProvider(String configFile) throws IOException {
		super("CryptoServer", "1.0", "JCE provider for the CryptoServer hardware security module");
		Log.log("T: enter...");
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(configFile)) {
			config.load(in);
		}
		cs = new CryptoServerCXI_2(config.getProperty("Device"));
		// Integer.decode takes decimal, 0x hex or leading-0 octal, e.g. "0x3" and "3" both give 3;
		// spaces around the value are trimmed first.
		export = Integer.decode(config.getProperty("KeyExport", "0").trim());
		usage = Integer.decode(config.getProperty("KeyUsage", "0").trim());

		// hash ids 10..19 in this order
		String[] hashes = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };
		String[] digests = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };
		for (int i = 0; i < hashes.length; i++) {
			// Fresh locals each pass, because the lambdas may capture only effectively final
			// values and not i; e.g. SHA256 at index 2 gets hash id 12.
			int hash = 10 + i;
			String h = hashes[i], digest = digests[i];
			add("Signature", h + "withRSA", () -> new CryptoServerSignature(this, h + "withRSA", 1, hash));
			add("Signature", h + "withDSA", () -> new CryptoServerSignature(this, h + "withDSA", 2, hash));
			add("Signature", h + "withECDSA", () -> new CryptoServerSignature(this, h + "withECDSA", 4, hash));
			// Ids up to 14 are SHA1 to SHA512, so MD5 and the SHA3 family get no PSS signature and
			// no HMAC.
			if (hash <= 14)
				add("Signature", h + "withRSASSA-PSS", () -> new CryptoServerSignature(this, h + "withRSASSA-PSS", 1, hash));
			for (String tr : new String[] { "", "-TR03111" }) {
				// The -TR03111 name differs only in the last flag.
				add("KeyAgreement", "ECDHwith" + h + "KDF" + tr, () -> new CryptoServerKeyAgreement(this, "ECDH", 35, hash, !tr.isEmpty()));
				add("KeyAgreement", "ECDHwith" + h + "ConcatKDF" + tr, () -> new CryptoServerKeyAgreement(this, "ECDH", 36, hash, !tr.isEmpty()));
			}
			add("MessageDigest", digest, () -> new CryptoServerMessageDigest(this, digest));
			if (hash <= 14)
				add("Mac", "Hmac" + h, () -> new CryptoServerMac(this, "Hmac" + h));
		}
		add("Signature", "NONEwithRSA", () -> new CryptoServerSignature(this, "NONEwithRSA", 1, 0));
		add("Signature", "NONEwithDSA", () -> new CryptoServerSignature(this, "NONEwithDSA", 2, 0));
		add("Signature", "NONEwithECDSA", () -> new CryptoServerSignature(this, "NONEwithECDSA", 4, 0));
		add("Signature", "RSASSA-PSS", () -> new CryptoServerSignature(this, "RSASSA-PSS", 1, 0));
		add("KeyAgreement", "ECDH", () -> new CryptoServerKeyAgreement(this, "ECDH", 34, 0, false));
		add("KeyAgreement", "ECDH-TR03111", () -> new CryptoServerKeyAgreement(this, "ECDH", 34, 0, true));
		add("AlgorithmParameters", "EC", () -> new CryptoServerECAlgorithmParametersSpi());
		for (String algorithm : new String[] { "RSA", "DSA", "EC" })
			add("KeyPairGenerator", algorithm, () -> new CryptoServerKeyPairGenerator(this, algorithm));
		for (String algorithm : new String[] { "AES", "DES", "DESede" }) {
			add("Cipher", algorithm, () -> new CryptoServerCipher(this, algorithm));
			add("KeyGenerator", algorithm, () -> new CryptoServerKeyGenerator(this, algorithm));
		}
		add("Cipher", "RSA", () -> new CryptoServerCipher(this, "RSA"));
		add("Mac", "AESCMAC", () -> new CryptoServerMac(this, "AESCMAC"));
		add("Mac", "DESCMAC", () -> new CryptoServerMac(this, "DESCMAC"));
		add("KeyStore", "CryptoServer", () -> new CryptoServerKeyStore(this));
	}

	private void add(String type, String algorithm, Factory factory) {
		// The class name only satisfies Service; newInstance ignores its parameter and builds a
		// new engine from the factory on each call.
		putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				try {
					return factory.create();
				} catch (Exception e) {
					Log.log("E: " + e.getMessage());
					throw new NoSuchAlgorithmException(algorithm, e);
				}
			}
		});
	}

	public CryptoServerCXI_2 getCryptoServer() {
		return cs;
	}

	public void loginPassword(String user, String password) throws CryptoServerException {
		Log.log("T: enter...");
		cs.logonPassword(user, password);
	}

	public void logoff() {
		Log.log("T: enter...");
		cs.logoff();
	}

	/**
	 * Binds a key of this provider to the usage and, for RSA, to the padding mechanism mech, and
	 * returns the key read again, of the same class.
	 */
	public Key setFipsUsage(Key key, FipsUsage fipsUsage, int mech) throws IOException, CryptoServerException {
		Log.log("T: enter...");
		// A key of another provider fails here with ClassCastException; the key is bound on the
		// device and a new wrapper of the same kind, tested as private, then public, else secret,
		// is returned around the same handle.
		CryptoServerKey csKey = (CryptoServerKey) key;
		cs.bindKey(csKey.key, fipsUsage.usage, mech);
		if (key instanceof PrivateKey)
			return new CryptoServerPrivateKey(this, csKey.algorithm, csKey.key);
		if (key instanceof PublicKey)
			return new CryptoServerPublicKey(this, csKey.algorithm, csKey.key);
		return new CryptoServerSecretKey(this, csKey.algorithm, csKey.key);
	}
}
