/*
 * Stand-in for the CryptoServer device and its client library (CryptoServerCXI), which can't be
 * had here. It runs in-process: one object is one connection, the keys live in a per-JVM table,
 * and the crypto is computed with the JDK and Bouncy Castle. Written from its callers only.
 */
package CryptoServerCXI;

import CryptoServerAPI.CryptoServerException;
import CryptoServerAPI.CryptoServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

public class CryptoServerCXI_2 {

	public static final int KEY_ALGO_RAW = 0, KEY_ALGO_DES = 1, KEY_ALGO_AES = 2, KEY_ALGO_RSA = 3, KEY_ALGO_DSA = 4, KEY_ALGO_EC = 5;
	public static final int KEY_TYPE_SECRET = 8, KEY_TYPE_DATA = 16;
	private static final int ERR_AUTH = 0xB0680101, ERR_KEY = 0xB0680102, ERR_EXPORT = 0xB0680103, ERR_USAGE = 0xB0680110;
	/** Digest names by the device hash id (bits 0xf0 of a mechanism). */
	private static final String[] HASHES = { null, "SHA-1", "RIPEMD160", "SHA-224", "SHA-256", "MD5", "SHA-384", "SHA-512",
			"SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" };
	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom random = new SecureRandom();
	/** Every key the device holds, named or not. */
	private static final List<Key> table = new ArrayList<Key>();

	private final String device;
	private String user;

	public CryptoServerCXI_2(String device) {
		this.device = device;
	}

	public String getDevice() {
		return device;
	}

	public void logonPassword(String user, String password) throws CryptoServerException {
		if (user == null || password == null || password.isEmpty())
			throw new CryptoServerException(ERR_AUTH, "authentication failed");
		this.user = user;
	}

	public void logoff() {
		user = null;
	}

	private void checkLogon() throws CryptoServerException {
		if (user == null)
			throw new CryptoServerException(ERR_AUTH, "no user logged on");
	}

	private static Key add(Key key) {
		if (key.attr.name != null)
			table.removeIf(k -> key.attr.name.equals(k.attr.name));
		table.add(key);
		return key;
	}

	public Key generateKey(KeyAttributes attr) throws CryptoServerException, IOException {
		checkLogon();
		Key key = new Key(attr);
		try {
			if (attr.algo >= KEY_ALGO_RSA) {
				KeyPairGenerator gen;
				if (attr.algo == KEY_ALGO_EC) {
					gen = KeyPairGenerator.getInstance("EC", BC);
					gen.initialize(new ECGenParameterSpec(new ECParameter(attr.curve).oid));
				} else {
					gen = KeyPairGenerator.getInstance(attr.algo == KEY_ALGO_RSA ? "RSA" : "DSA");
					gen.initialize(attr.size);
				}
				KeyPair pair = gen.generateKeyPair();
				key.priv = pair.getPrivate();
				key.pub = pair.getPublic();
				if (attr.algo == KEY_ALGO_EC) {
					attr.ecPub = ((org.bouncycastle.jce.interfaces.ECPublicKey) key.pub).getQ().getEncoded(false);
					attr.size = new ECParameter(attr.curve).getSpec().getCurve().getField().getFieldSize();
				}
			} else {
				key.value = new byte[attr.algo == KEY_ALGO_DES ? (attr.size == 56 ? 8 : 24) : attr.size / 8];
				random.nextBytes(key.value);
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
		return add(key);
	}

	/**
	 * Imports a clear value: the bytes of a secret key or data object, or for EC the public point.
	 * The size follows from the value. A named key replaces the one of the same name.
	 */
	public Key importClearKey(KeyAttributes attr, byte[] value) throws CryptoServerException, IOException {
		checkLogon();
		Key key = new Key(attr);
		if (attr.algo == KEY_ALGO_EC) {
			attr.ecPub = value;
			attr.size = new ECParameter(attr.curve).getSpec().getCurve().getField().getFieldSize();
		} else {
			key.value = value.clone();
			attr.size = attr.algo == KEY_ALGO_DES ? (value.length == 8 ? 56 : 168) : value.length * 8;
		}
		return add(key);
	}

	/** Stores a copy of the key under the name, replacing a key of that name. */
	public Key storeKey(Key key, String name) throws CryptoServerException {
		checkLogon();
		Key copy = new Key(key.getAttributes().copy());
		copy.attr.name = name;
		copy.value = key.value;
		copy.priv = key.priv;
		copy.pub = key.pub;
		return add(copy);
	}

	public Key findKey(String name) {
		for (Key key : table)
			if (name.equals(key.attr.name))
				return key;
		return null;
	}

	public List<KeyAttributes> listKeys() {
		List<KeyAttributes> list = new ArrayList<KeyAttributes>();
		for (Key key : table)
			if (key.attr.name != null)
				list.add(key.attr);
		return list;
	}

	public void deleteKey(Key key) throws CryptoServerException {
		checkLogon();
		if (!table.remove(key))
			throw new CryptoServerException(ERR_KEY, "key not found");
	}

	/** Without full, the curve and public point are left out. */
	public KeyAttributes getKeyAttributes(Key key, boolean full) throws CryptoServerException, IOException {
		KeyAttributes attr = key.getAttributes().copy();
		if (!full)
			attr.curve = attr.ecPub = null;
		return attr;
	}

	/** Binds the key to a usage and, for RSA, to a padding mechanism. */
	public void bindKey(Key key, int usage, int mech) throws CryptoServerException {
		checkLogon();
		key.getAttributes().usage = usage;
		key.attr.mech = mech;
	}

	/**
	 * The usage check that sign and verify make, and for a key bound to an RSA padding the
	 * padding check. Returns the signer for PSS, DSA and ECDSA, or null for RSA with PKCS#1 v1.5
	 * or no padding.
	 */
	private Signature signer(Key key, int mech, byte[] param) throws CryptoServerException, GeneralSecurityException {
		if (key.getAttributes().usage == 0)
			throw new CryptoServerException(ERR_USAGE, "key usage not set");
		if (key.attr.algo == KEY_ALGO_RSA && key.attr.mech != 0 && key.attr.mech != (mech & 0xf000))
			throw new CryptoServerException(ERR_USAGE, "key is bound to another padding");
		if (key.attr.algo != KEY_ALGO_RSA)
			return Signature.getInstance(key.attr.algo == KEY_ALGO_EC ? "NONEwithECDSA" : "NONEwithDSA", BC);
		if ((mech & 0xf000) != 0x6000)
			return null;
		Signature pss = Signature.getInstance("RAWRSASSA-PSS", BC);
		pss.setParameter(new PSSParameterSpec(HASHES[CryptoServerUtil.load_int4(param, 0) >> 4], "MGF1",
				new MGF1ParameterSpec(HASHES[CryptoServerUtil.load_int4(param, 4) >> 4]), CryptoServerUtil.load_int4(param, 8), 1));
		return pss;
	}

	/** PKCS#1 v1.5 (0x4000) signs the DigestInfo of the hash id in mech, no padding the data itself. */
	private static byte[] rsaPayload(int mech, byte[] data) throws IOException {
		if ((mech & 0xf000) != 0x4000)
			return data;
		return new DigestInfo(new AlgorithmIdentifier(DigestFactory.getOID(HASHES[(mech >> 4) & 0xf]), DERNull.INSTANCE), data).getEncoded();
	}

	private static Cipher rsaCipher(int mech) throws GeneralSecurityException {
		return Cipher.getInstance((mech & 0xf000) == 0x4000 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
	}

	public byte[] sign(int flags, Key key, int mech, byte[] param, byte[] data, ByteArray out) throws CryptoServerException, IOException {
		try {
			Signature signer = signer(key, mech, param);
			if (signer == null) {
				Cipher cipher = rsaCipher(mech);
				cipher.init(Cipher.ENCRYPT_MODE, key.priv);
				return cipher.doFinal(rsaPayload(mech, data));
			}
			signer.initSign(key.priv);
			signer.update(data);
			return signer.sign();
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	public boolean verify(int flags, Key key, int mech, byte[] param, byte[] data, byte[] signature, ByteArray info) throws CryptoServerException, IOException {
		try {
			Signature signer = signer(key, mech, param);
			if (signer == null) {
				Cipher cipher = rsaCipher(mech);
				cipher.init(Cipher.DECRYPT_MODE, key.pub);
				try {
					return new BigInteger(1, cipher.doFinal(signature)).equals(new BigInteger(1, rsaPayload(mech, data)));
				} catch (GeneralSecurityException e) {
					return false;
				}
			}
			signer.initVerify(key.pub);
			signer.update(data);
			return signer.verify(signature);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	/** The point d(priv) * Q: uncompressed (04||X||Y), or its X alone. */
	private static byte[] sharedPoint(Key priv, byte[] point, boolean xOnly) throws CryptoServerException {
		try {
			ECPoint q = ECNamedCurveTable.getParameterSpec(new ECParameter(priv.getAttributes().curve).oid).getCurve().decodePoint(point);
			ECPoint p = q.multiply(((ECPrivateKey) priv.priv).getS()).normalize();
			return xOnly ? p.getAffineXCoord().getEncoded() : p.getEncoded(false);
		} catch (IOException | RuntimeException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	/** Answers "DA", the 4-byte length and the shared point. */
	public byte[] agreeSecret(int flags, Key priv, Key pub, int mech, byte[] param) throws CryptoServerException, IOException {
		if (!Arrays.equals(priv.getAttributes().curve, pub.getAttributes().curve))
			throw new CryptoServerException(ERR_KEY, "keys on different curves");
		byte[] z = sharedPoint(priv, pub.attr.ecPub, false);
		ByteArray answer = new ByteArray();
		answer.append(new byte[] { 'D', 'A', 0, 0 });
		answer.appendInt2(z.length);
		answer.append(z);
		return answer.getBytes();
	}

	/**
	 * ECDH with a KDF: params are the 2-byte length and the shared info, then the 2-byte length
	 * and the public point. mech 0x5... is ANSI X9.63, 0x6... NIST SP 800-56A concatenation, the
	 * hash is in bits 0xf0 (none: Z truncated), 0x200 takes X alone as Z.
	 */
	public Key deriveKey(int flags, Key base, KeyAttributes attr, int mech, byte[] params) throws CryptoServerException, IOException {
		checkLogon();
		int infoLen = (params[0] & 0xff) << 8 | (params[1] & 0xff);
		byte[] info = CryptoServerUtil.copyOf(params, 2, infoLen);
		byte[] z = sharedPoint(base, CryptoServerUtil.copyOf(params, 4 + infoLen, params.length - 4 - infoLen), (mech & 0x200) != 0);
		int len = attr.algo == KEY_ALGO_DES ? (attr.size == 56 ? 8 : 24) : attr.size / 8;
		String hash = HASHES[(mech >> 4) & 0xf];
		if (hash == null)
			return importClearKey(attr, Arrays.copyOf(z, len));
		try {
			MessageDigest md = MessageDigest.getInstance(hash, BC);
			ByteArray out = new ByteArray();
			byte[] counter = new byte[4];
			for (int i = 1; out.buffer.size() < len; i++) {
				CryptoServerUtil.store_int4(i, counter, 0);
				md.update((mech >>> 28) == 5 ? z : counter);
				md.update((mech >>> 28) == 5 ? counter : z);
				out.append(md.digest(info));
			}
			return importClearKey(attr, Arrays.copyOf(out.getBytes(), len));
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	public byte[] hash(String algorithm, byte[] data) throws CryptoServerException {
		try {
			return MessageDigest.getInstance(algorithm, BC).digest(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	private static String jcaName(KeyAttributes attr) {
		switch (attr.algo) {
		case KEY_ALGO_DES:
			return attr.size == 56 ? "DES" : "DESede";
		case KEY_ALGO_AES:
			return "AES";
		case KEY_ALGO_RSA:
			return "RSA";
		default:
			return "RAW";
		}
	}

	/** flags 1 encrypts, 0 decrypts; mode is "ECB/NoPadding" and the like; iv is for CBC. */
	public byte[] crypt(int flags, Key key, String mode, byte[] iv, byte[] data) throws CryptoServerException {
		try {
			String name = jcaName(key.getAttributes());
			Cipher cipher = Cipher.getInstance(name + "/" + mode);
			int op = flags == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			java.security.Key k = key.attr.algo == KEY_ALGO_RSA ? (flags == 1 ? key.pub : key.priv) : new SecretKeySpec(key.value, name);
			if (iv == null)
				cipher.init(op, k);
			else
				cipher.init(op, k, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	public byte[] mac(Key key, String algorithm, byte[] data) throws CryptoServerException {
		try {
			Mac mac = Mac.getInstance(algorithm, BC);
			key.getAttributes(); // the key must still exist
			mac.init(new SecretKeySpec(key.value, algorithm));
			return mac.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoServerException(ERR_KEY, e.toString());
		}
	}

	/** Needs export flag 1 on the key. */
	public byte[] wrapKey(Key wrapper, String mode, byte[] iv, Key key) throws CryptoServerException {
		if ((key.getAttributes().export & 1) == 0 || key.value == null)
			throw new CryptoServerException(ERR_EXPORT, "key may not be exported wrapped");
		return crypt(1, wrapper, mode, iv, key.value);
	}

	public Key unwrapKey(Key unwrapper, String mode, byte[] iv, KeyAttributes attr, byte[] wrapped) throws CryptoServerException, IOException {
		checkLogon();
		return importClearKey(attr, crypt(0, unwrapper, mode, iv, wrapped));
	}

	/** Needs export flag 2 on the key, and type the key's type. */
	public ClearKey exportClearKey(Key key, int type) throws CryptoServerException, IOException {
		if ((key.getAttributes().export & 2) == 0 || key.attr.type != type)
			throw new CryptoServerException(ERR_EXPORT, "key may not be exported in clear");
		return new ClearKey(key.value.clone());
	}

	/** A handle to a key on the device. */
	public static class Key {
		private final KeyAttributes attr;
		private byte[] value;
		private PrivateKey priv;
		private PublicKey pub;

		private Key(KeyAttributes attr) {
			this.attr = attr;
		}

		public KeyAttributes getAttributes() throws CryptoServerException {
			if (!table.contains(this))
				throw new CryptoServerException(ERR_KEY, "key not found");
			return attr;
		}
	}

	public static class KeyAttributes implements Cloneable {
		private int algo, size, type, export, usage, mech;
		private String name;
		private byte[] curve, ecPub;

		public void setAlgo(int algo) {
			this.algo = algo;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setExport(int export) {
			this.export = export;
		}

		public void setUsage(int usage) {
			this.usage = usage;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** The curve as the DER namedCurve OID. */
		public void setCurve(byte[] curve) {
			this.curve = curve;
		}

		public int getAlgo() {
			return algo;
		}

		public int getSize() {
			return size;
		}

		public int getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public byte[] getCurveEncoded() {
			return curve;
		}

		public byte[] getECPub() {
			return ecPub;
		}

		private KeyAttributes copy() {
			try {
				return (KeyAttributes) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A named curve, given by its DER OID. */
	public static class ECParameter {
		private final String oid;

		public ECParameter(byte[] encoded) throws IOException {
			try {
				oid = ASN1ObjectIdentifier.getInstance(encoded).getId();
			} catch (RuntimeException e) {
				throw new IOException("not a named curve", e);
			}
		}

		public ECParameterSpec getSpec() throws IOException {
			try {
				AlgorithmParameters params = AlgorithmParameters.getInstance("EC", BC);
				params.init(new ECGenParameterSpec(oid));
				return params.getParameterSpec(ECParameterSpec.class);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		/** Reads resource /ecurves/name through the class of ref. */
		public static byte[] getEncoded(Object ref, String name) throws IOException {
			try (InputStream in = ref.getClass().getResourceAsStream("/ecurves/" + name)) {
				if (in == null)
					throw new IOException("unknown curve " + name);
				return in.readAllBytes();
			}
		}
	}

	public static class ByteArray {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		public void appendInt2(int value) {
			buffer.write(value >> 8);
			buffer.write(value);
		}

		public void append(byte[] data) {
			buffer.write(data, 0, data.length);
		}

		public byte[] getBytes() {
			return buffer.toByteArray();
		}
	}

	/** A key exported in clear. */
	public static class ClearKey {
		public final KeyComponents keyComponents;

		private ClearKey(byte[] value) {
			keyComponents = new KeyComponents(value);
		}
	}

	public static class KeyComponents {
		private final byte[] value;

		private KeyComponents(byte[] value) {
			this.value = value;
		}

		public byte[] getList() {
			return value;
		}
	}
}
