/*
 * Marks a CryptoServer key handle as private so the JCE accepts it as a PrivateKey.
 */
package JalbeRen;

import java.security.PrivateKey;

/**
 * Private key held by the CryptoServer.
 */
public class CryptoServerPrivateKey extends CryptoServerKey implements PrivateKey {

	CryptoServerPrivateKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.CryptoServerCXI_2.Key key) {
		super(provider, algorithm, key);
	}
}
