/*
 * Marks a CryptoServerKey as a PublicKey; the package-private constructor passes provider,
 * algorithm and Key to the superclass unchanged.
 */
package JalbeRen;

import java.security.PublicKey;

/**
 * Public key held by the CryptoServer.
 */
public class CryptoServerPublicKey extends CryptoServerKey implements PublicKey {

	CryptoServerPublicKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.CryptoServerCXI_2.Key key) {
		super(provider, algorithm, key);
	}
}
