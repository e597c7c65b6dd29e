package JalbeRen;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * An EC curve for key generation, given by this provider's curve name or by its parameters.
 */
public class CryptoServerECKeyGenParameterSpec implements AlgorithmParameterSpec {

	final String name;
	final ECParameterSpec ecParameter;

	public CryptoServerECKeyGenParameterSpec(String name) {
		this.name = name;
		this.ecParameter = null;
	}

	public CryptoServerECKeyGenParameterSpec(ECParameterSpec ecParameter) {
		this.name = null;
		this.ecParameter = ecParameter;
	}
}
