/*
 * Buffers all update input in memory and, on engineDigest, sends it in one call with the digest
 * name to the CryptoServer; the buffer is emptied afterwards whether or not the call succeeds.
 */
package JalbeRen;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;
import java.security.ProviderException;

/**
 * Message digest computed by the CryptoServer over the collected input.
 */
public class CryptoServerMessageDigest extends MessageDigestSpi {

	private final CryptoServerProvider provider;
	private final String algorithm;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	CryptoServerMessageDigest(CryptoServerProvider provider, String algorithm) {
		Log.log("T: enter...");
		this.provider = provider;
		this.algorithm = algorithm;
	}

	@Override
	protected void engineUpdate(byte input) {
		buffer.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		buffer.write(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		Log.log("T: enter...");
		try {
			return provider.cs.hash(algorithm, buffer.toByteArray());
		} catch (Exception e) {
			Log.log("E: " + e.getMessage());
			// Device failures surface unchecked, since engineDigest declares no checked exception.
			throw new ProviderException(e);
		} finally {
			buffer.reset();
		}
	}

	@Override
	protected void engineReset() {
		buffer.reset();
	}
}
