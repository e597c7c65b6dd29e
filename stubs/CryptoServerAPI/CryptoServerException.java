/*
 * Stand-in for the CryptoServer client library, which can't be had here: the error a device
 * command answers with. Written from its callers only.
 */
package CryptoServerAPI;

public class CryptoServerException extends Exception {

	/** The device's error code. */
	public final int ErrorCode;

	public CryptoServerException(int errorCode, String message) {
		super(String.format("0x%08X: %s", errorCode, message));
		ErrorCode = errorCode;
	}
}
