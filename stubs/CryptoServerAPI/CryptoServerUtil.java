/*
 * Stand-in for the CryptoServer client library, which can't be had here: byte helpers for the
 * device's big-endian messages. Written from its callers only.
 */
package CryptoServerAPI;

import java.util.Arrays;

public class CryptoServerUtil {

	public static int load_int4(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
	}

	public static void store_int4(int value, byte[] data, int offset) {
		for (int i = 0; i < 4; i++)
			data[offset + i] = (byte) (value >>> (24 - 8 * i));
	}

	public static byte[] copyOf(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
