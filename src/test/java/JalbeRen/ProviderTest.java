/*
 * Drives the device provider through the JCA: RSA, DSA and EC key pairs, signatures, ECDH
 * agreements with and without a KDF, and EC parameter objects. One shared provider is logged in
 * before all tests. The helpers pair, sign and verify look up services on the provider that each
 * key records, so keys from the separate FIPS configuration stay with their own provider. agree
 * always uses the shared one. Each test pairs a working path with the exceptions the provider must
 * throw.
 */
package JalbeRen;

import static org.junit.Assert.*;

import CryptoServerAPI.CryptoServerException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.util.ECKeySizeParameterSpec;
import sun.security.util.ECUtil;

/** The provider core as the JCA hands it out: signatures, ECDH, EC parameters, keys. */
public class ProviderTest {

	/**
	 * Set by login before any test runs. Tests that need another configuration build their own
	 * provider instead.
	 */
	static CryptoServerProvider provider;
	/**
	 * The one message that every signature made by sign covers.
	 */
	static final byte[] text = "text to sign".getBytes();

	@BeforeClass
	public static void login() throws Exception {
		provider = new CryptoServerProvider("CryptoServerDefaults.cfg");
		provider.loginPassword("JCE", "123456");
	}

	/**
	 * EC gets the named curve secp256r1, and any other algorithm, here RSA or DSA, is initialised
	 * with 2048 bits.
	 */
	static KeyPair pair(CryptoServerProvider provider, String algorithm) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm, provider);
		if (algorithm.equals("EC"))
			gen.initialize(new ECGenParameterSpec("secp256r1"));
		else
			gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/**
	 * Finds the Signature on the provider stored in the public key, so the key must be a
	 * CryptoServerKey or the cast fails.
	 */
	static boolean verify(String algorithm, KeyPair pair, byte[] signature, byte[] data) throws Exception {
		Signature verifier = Signature.getInstance(algorithm, ((CryptoServerKey) pair.getPublic()).provider);
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		return verifier.verify(signature);
	}

	/**
	 * Always signs the class's text, using the provider stored in the private key.
	 */
	static byte[] sign(String algorithm, KeyPair pair) throws Exception {
		Signature signer = Signature.getInstance(algorithm, ((CryptoServerKey) pair.getPrivate()).provider);
		signer.initSign(pair.getPrivate());
		signer.update(text);
		return signer.sign();
	}

	@Test
	public void signaturesVerifyAndRejectAChangedText() throws Exception {
		KeyPair rsa = pair(provider, "RSA"), dsa = pair(provider, "DSA"), ec = pair(provider, "EC");
		// Each case must verify for the signed text and fail for "changed text" under the same
		// signature.
		Object[][] cases = { { "SHA256withRSA", rsa }, { "SHA256withRSASSA-PSS", rsa }, { "SHA3-256withRSA", rsa }, { "NONEwithRSA", rsa },
				{ "SHA256withDSA", dsa }, { "SHA256withECDSA", ec } };
		for (Object[] c : cases) {
			byte[] signature = sign((String) c[0], (KeyPair) c[1]);
			assertTrue((String) c[0], verify((String) c[0], (KeyPair) c[1], signature, text));
			assertFalse((String) c[0], verify((String) c[0], (KeyPair) c[1], signature, "changed text".getBytes()));
		}
		// length() reports bits: 2048 for the RSA key and 256 for a secp256r1 key.
		assertEquals(2048, ((CryptoServerKey) rsa.getPrivate()).length());
		assertEquals(256, ((CryptoServerKey) ec.getPublic()).length());
		assertEquals("CryptoServerKey", ec.getPrivate().getFormat());
	}

	@Test
	public void fipsSignatureBindsTheRefusedKeyAndRetries() throws Exception {
		// A second provider on the FIPS configuration, with its own login, whose keys come from
		// that configuration.
		CryptoServerProvider fips = new CryptoServerProvider("CryptoServerFIPS140SE.cfg");
		fips.loginPassword("JCE", "123456");
		KeyPair rsa = pair(fips, "RSA");
		try {
			// Calls the device connection directly, past the JCA. Mechanism 0x4040 asks for PKCS#1
			// v1.5 (0x4000) with hash id 4, and 32 bytes matches a SHA-256 hash length.
			fips.cs.sign(0, ((CryptoServerKey) rsa.getPrivate()).key, 0x4040, null, new byte[32], null);
			fail("unbound key signed");
		} catch (CryptoServerException e) {
			// The device must refuse with exactly this error code; any other code fails the
			// assertion.
			assertEquals(0xB0680110, e.ErrorCode);
		}
		// The same key the direct call could not use must still sign and verify through the JCA
		// Signature.
		assertTrue(verify("SHA256withRSA", rsa, sign("SHA256withRSA", rsa), text));
		fips.logoff();
	}

	@Test
	public void signatureRules() throws Exception {
		Signature pss = Signature.getInstance("RSASSA-PSS", provider);
		try {
			// The last argument is the trailer field, and 2 must be rejected when the parameters
			// are set, before any key is given.
			pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2));
			fail("trailer 2 accepted");
		} catch (InvalidAlgorithmParameterException expected) {
		}
		// A key pair from the JDK's default provider, which the device provider's Signature must
		// refuse in initSign.
		KeyPair jdk = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		try {
			Signature.getInstance("SHA256withRSA", provider).initSign(jdk.getPrivate());
			fail("key of another provider accepted");
		} catch (InvalidKeyException expected) {
		}
		try {
			// secp256k1 must fail at initialize, before any key is generated.
			KeyPairGenerator.getInstance("EC", provider).initialize(new ECGenParameterSpec("secp256k1"));
			fail("curve outside the tables accepted");
		} catch (InvalidAlgorithmParameterException expected) {
		}
	}

	/**
	 * Uses the shared provider whichever provider made the keys, with a single doPhase marked as
	 * the last phase.
	 */
	static byte[] agree(String algorithm, KeyPair own, PublicKey other) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance(algorithm, provider);
		agreement.init(own.getPrivate());
		agreement.doPhase(other, true);
		return agreement.generateSecret();
	}

	@Test
	public void ecdhAgreesWithDeviceAndJdkKeys() throws Exception {
		KeyPair a = pair(provider, "EC"), b = pair(provider, "EC");
		byte[] secret = agree("ECDH", a, b.getPublic());
		// Plain ECDH returns the whole uncompressed point: 1 format byte plus 32 bytes each of X
		// and Y on P-256 makes 65 bytes.
		assertEquals(65, secret.length);
		assertArrayEquals(secret, agree("ECDH", b, a.getPublic()));

		KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("EC");
		jdkGen.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair jdk = jdkGen.generateKeyPair();
		ECParameterSpec spec = ((ECPublicKey) jdk.getPublic()).getParams();
		// full=true is needed to get the public point. ECUtil decodes it on the JDK's curve, so
		// the JDK can use a's public key.
		byte[] point = provider.cs.getKeyAttributes(((CryptoServerKey) a.getPublic()).key, true).getECPub();
		PublicKey aForJdk = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(ECUtil.decodePoint(point, spec.getCurve()), spec));
		KeyAgreement jdkAgreement = KeyAgreement.getInstance("ECDH");
		jdkAgreement.init(jdk.getPrivate());
		jdkAgreement.doPhase(aForJdk, true);
		// The JDK's ECDH secret is the X coordinate alone, so ECDH-TR03111 must give those 32
		// bytes rather than the 65-byte point.
		assertArrayEquals(jdkAgreement.generateSecret(), agree("ECDH-TR03111", a, jdk.getPublic()));

		byte[][] secrets = new byte[2][], blocks = new byte[2][];
		for (int i = 0; i < 2; i++) {
			KeyAgreement kdf = KeyAgreement.getInstance("ECDHwithSHA256KDF", provider);
			// i = 0 runs a's private key against b's public key and i = 1 the reverse, both with
			// the same shared info, so both derived values must match.
			kdf.init((i == 0 ? a : b).getPrivate(), new CryptoServerSharedInfoParameterSpec("info".getBytes()));
			kdf.doPhase((i == 0 ? b : a).getPublic(), true);
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", provider);
			// generateSecret("AES") yields a provider key, which is compared by encrypting one
			// zero block.
			aes.init(Cipher.ENCRYPT_MODE, kdf.generateSecret("AES"));
			blocks[i] = aes.doFinal(new byte[16]);
			// A second generateSecret after the same doPhase, which the test needs the agreement
			// to answer as well.
			secrets[i] = kdf.generateSecret();
		}
		assertArrayEquals(secrets[0], secrets[1]);
		assertArrayEquals(blocks[0], blocks[1]);
	}

	@Test
	public void keyAgreementRules() throws Exception {
		KeyPair a = pair(provider, "EC"), b = pair(provider, "EC");
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
		try {
			// Plain ECDH has no KDF to take shared info, so it must reject the spec at init.
			agreement.init(a.getPrivate(), new CryptoServerSharedInfoParameterSpec(new byte[1]));
			fail("shared info accepted without KDF");
		} catch (InvalidAlgorithmParameterException expected) {
		}
		agreement.init(a.getPrivate());
		agreement.doPhase(b.getPublic(), true);
		try {
			// After a doPhase marked as the last phase, another doPhase must throw
			// IllegalStateException.
			agreement.doPhase(b.getPublic(), true);
			fail("second phase accepted");
		} catch (IllegalStateException expected) {
		}
		try {
			// 64 bytes is one short of the 65-byte point, so writing into it must throw
			// ShortBufferException.
			agreement.generateSecret(new byte[64], 0);
			fail("65-byte point written to 64 bytes");
		} catch (ShortBufferException expected) {
		}
		agreement = KeyAgreement.getInstance("ECDH-TR03111", provider);
		agreement.init(a.getPrivate());
		agreement.doPhase(b.getPublic(), true);
		// The X-only variant writes 32 bytes for P-256 and returns that count.
		assertEquals(32, agreement.generateSecret(new byte[32], 0));

		KeyAgreement kdf = KeyAgreement.getInstance("ECDHwithSHA256KDF", provider);
		kdf.init(a.getPrivate(), new CryptoServerSharedInfoParameterSpec("info".getBytes()));
		// The second init, without parameters, replaces the first. The result must therefore equal
		// agree's, which also passes no shared info.
		kdf.init(a.getPrivate());
		kdf.doPhase(b.getPublic(), true);
		assertArrayEquals(agree("ECDHwithSHA256KDF", a, b.getPublic()), kdf.generateSecret());
	}

	@Test
	public void ecParametersNameEncodeAndDecodeCurves() throws Exception {
		AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC");
		jdk.init(new ECGenParameterSpec("secp256r1"));
		// Three ways to give a curve: by name, by key size 384, and by the explicit parameters the
		// JDK builds for secp256r1. Each row holds the expected provider name and the DER encoding
		// in hex.
		Object[][] cases = { { new ECGenParameterSpec("secp256r1"), "NIST-P256", "06082a8648ce3d030107" },
				{ new ECKeySizeParameterSpec(384), "NIST-P384", "06052b81040022" },
				{ jdk.getParameterSpec(ECParameterSpec.class), "NIST-P256", "06082a8648ce3d030107" } };
		for (Object[] c : cases) {
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC", provider);
			params.init((java.security.spec.AlgorithmParameterSpec) c[0]);
			// The encoding must match byte for byte. It is then fed into a fresh parameters object
			// to test decoding.
			assertEquals(c[2], HexFormat.of().formatHex(params.getEncoded()));
			AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", provider);
			decoded.init(params.getEncoded());
			// Both toString and the ECGenParameterSpec view give the provider's curve name,
			// NIST-P256 for the secp256r1 rows.
			assertEquals(c[1], decoded.toString());
			assertEquals(c[1], decoded.getParameterSpec(ECGenParameterSpec.class).getName());
			ECParameterSpec spec = decoded.getParameterSpec(ECParameterSpec.class);
			// The explicit spec view must have a 256-bit or 384-bit field to match that name.
			assertEquals(c[1].equals("NIST-P256") ? 256 : 384, spec.getCurve().getField().getFieldSize());
		}
	}
}
