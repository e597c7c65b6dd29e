package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Shared info for the KDF of an ECDH key agreement.
 */
public class CryptoServerSharedInfoParameterSpec implements AlgorithmParameterSpec {

	private final byte[] data;

	public CryptoServerSharedInfoParameterSpec(byte[] data) {
		this.data = data.clone();
	}

	public byte[] getData() {
		return data.clone();
	}
}
