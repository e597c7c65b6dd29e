/*
 * Marks a CryptoServerKey as a SecretKey; the package-private constructor passes provider,
 * algorithm and Key to the superclass unchanged.
 */
package JalbeRen;

import javax.crypto.SecretKey;

/**
 * Secret key held by the CryptoServer.
 */
public class CryptoServerSecretKey extends CryptoServerKey implements SecretKey {

	CryptoServerSecretKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.CryptoServerCXI_2.Key key) {
		super(provider, algorithm, key);
	}
}
