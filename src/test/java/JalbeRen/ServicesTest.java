/*
 * Exercises the device provider's AES Cipher, HMAC, KeyStore and key wrapping through the JCA. One
 * provider is logged in before all tests, and a second one runs on a temporary configuration.
 * crypt builds a fresh Cipher on the shared provider for each call, so tests can compare
 * ciphertexts of one block under different keys. Most checks pair a working round trip with the
 * exception the provider must throw for a missing IV, a partial block, a key made by the JDK or a
 * key that may not be wrapped.
 */
package JalbeRen;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the cipher, MAC, KeyStore and wrapping samples rest on. */
public class ServicesTest {

	static CryptoServerProvider provider;
	/**
	 * Exactly 16 ASCII bytes, one AES block, so NoPadding modes accept it.
	 */
	static final byte[] block = "sixteen byte blk".getBytes();

	@BeforeClass
	public static void login() throws Exception {
		provider = new CryptoServerProvider("CryptoServerDefaults.cfg");
		provider.loginPassword("JCE", "123456");
	}

	static SecretKey aes(CryptoServerProvider provider) throws Exception {
		return KeyGenerator.getInstance("AES", provider).generateKey();
	}

	static byte[] crypt(int mode, String transformation, Key key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation, provider);
		// A null iv passes no parameters, which ECB needs and which makes CBC decryption fail.
		cipher.init(mode, key, iv == null ? null : new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	@Test
	public void cipherRefusesWrongKeyIvBlocksAndForeignKeys() throws Exception {
		SecretKey key = aes(provider);
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
		// No IV is given, so the cipher chooses one, read back through getIV.
		cbc.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = cbc.getIV(), encrypted = cbc.doFinal(block);
		assertArrayEquals(block, crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, encrypted));
		// Under CBC, flipping one IV bit changes only the first plaintext block. The padding lies
		// in the second block of the 32-byte ciphertext, so decryption succeeds but the result
		// differs.
		iv[0] ^= 1;
		assertFalse(Arrays.equals(block, crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, encrypted)));
		try {
			// Another fresh key either fails the padding check or yields other bytes, and both
			// outcomes pass.
			assertFalse(Arrays.equals(block, crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", aes(provider), iv, encrypted)));
		} catch (BadPaddingException expected) {
		}
		try {
			crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, null, encrypted);
			fail("CBC decryption without IV accepted");
		} catch (InvalidAlgorithmParameterException expected) {
		}
		try {
			// 17 bytes is one past a block, which NoPadding cannot process.
			crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, new byte[17]);
			fail("NoPadding accepted a partial block");
		} catch (IllegalBlockSizeException expected) {
		}
		// A key from the JDK's default provider, which both the Cipher and the Mac must refuse
		// with InvalidKeyException.
		SecretKey foreign = KeyGenerator.getInstance("AES").generateKey();
		try {
			crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", foreign, null, block);
			fail("cipher accepted a key of another provider");
		} catch (InvalidKeyException expected) {
		}
		try {
			Mac.getInstance("HmacSHA256", provider).init(foreign);
			fail("MAC accepted a key of another provider");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void keyStoreFindsStoredKeysAndForgetsDeletedOnes() throws Exception {
		KeyStore store = KeyStore.getInstance("CryptoServer", provider);
		// load(null, null) initialises the store, which KeyStore requires before any entry is set.
		store.load(null, null);
		SecretKey key = aes(provider);
		// No password and no certificate chain are given. The alias must give back a key that
		// encrypts block exactly as the original does.
		store.setKeyEntry("ServicesTest", key, null, null);
		Key found = store.getKey("ServicesTest", null);
		assertTrue(store.isKeyEntry("ServicesTest"));
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, block),
				crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", found, null, block));
		store.deleteEntry("ServicesTest");
		assertFalse(store.containsAlias("ServicesTest"));
		// After deleteEntry the alias is gone, and getKey answers null rather than throwing.
		assertNull(store.getKey("ServicesTest", null));
	}

	@Test
	public void unwrappedKeyEncryptsLikeTheOriginalAndExportFlagsHold() throws Exception {
		SecretKey kek = aes(provider), key = aes(provider);
		Cipher wrap = Cipher.getInstance("AES/ECB/NoPadding", provider);
		wrap.init(Cipher.WRAP_MODE, kek);
		// The unwrapped key is checked by encrypting the same block as the original key and
		// comparing.
		byte[] wrapped = wrap.wrap(key);
		wrap.init(Cipher.UNWRAP_MODE, kek);
		Key unwrapped = wrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, block),
				crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", unwrapped, null, block));

		Path config = Files.createTempFile("noexport", ".cfg");
		// Same device line but KeyExport = 0, so keys generated through this provider must be
		// refused by wrap.
		Files.writeString(config, "Device = 3001@127.0.0.1\nKeyExport = 0\nKeyUsage = 0xFF\n");
		CryptoServerProvider noExport = new CryptoServerProvider(config.toString());
		noExport.loginPassword("JCE", "123456");
		try {
			Cipher refusing = Cipher.getInstance("AES/ECB/NoPadding", noExport);
			refusing.init(Cipher.WRAP_MODE, aes(noExport));
			refusing.wrap(aes(noExport));
			fail("key without export flag 1 wrapped");
		} catch (InvalidKeyException expected) {
			// The refusal must be an InvalidKeyException with the device's CryptoServerException
			// as its cause.
			assertTrue(expected.getCause() instanceof CryptoServerAPI.CryptoServerException);
		} finally {
			// Runs whether or not the refusal came, so the temporary file does not outlive the
			// test.
			Files.delete(config);
		}
	}
}
