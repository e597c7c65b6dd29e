/*
 * Wraps a device key handle with a JCA algorithm name so it can pass through Key-based APIs;
 * getEncoded exposes no encoding. Its bit length comes from the handle's attributes, with a
 * provider query as fallback.
 */
package JalbeRen;

import CryptoServerAPI.CryptoServerException;

import java.security.Key;

import sun.security.util.Length;

public class CryptoServerKey implements Key, Length {

	final String algorithm;
	final String format = "CryptoServerKey";
	final CryptoServerProvider provider;
	final CryptoServerCXI.CryptoServerCXI_2.Key key;

	/**
	 * Zero means not yet known; getKeyLength repeats the provider query on every call while it
	 * stays zero.
	 */
	private int keyLength = 0;

	CryptoServerKey(CryptoServerProvider provider, String algorithm, CryptoServerCXI.CryptoServerCXI_2.Key key) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
		this.key = key;
		try {
			keyLength = this.key.getAttributes().getSize();
		} catch (CryptoServerException e) {
			Log.log("E: " + e.getMessage());
			e.printStackTrace();
		}
		// Tries the provider query at once if the attribute read failed or reported zero. Failures
		// are only logged, leaving 0.
		getKeyLength();
	}

	public String getAlgorithm() {
		Log.log("T: enter...");
		return algorithm;
	}

	public String getFormat() {
		Log.log("T: enter...");
		return format;
	}

	public byte[] getEncoded() {
		Log.log("T: enter...");
		return null;
	}

	public int length() {
		return getKeyLength();
	}

	private int getKeyLength() {
		if (keyLength == 0) {
			try {
				keyLength = provider.cs.getKeyAttributes(key, false).getSize();
			} catch (Exception e) {
				Log.log("E: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return keyLength;
	}
}
