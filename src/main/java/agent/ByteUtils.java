/*
 * Converts between the server's bytes and Java values. If windows-1251 is unsupported, text falls
 * back to the platform's default charset.
 */
package agent;

import java.io.UnsupportedEncodingException;

/**
 * The server's numbers (32-bit little-endian) and text (windows-1251)
 */
public class ByteUtils {

	private static final String ENCODING = "windows-1251";

	public static int readInt(byte[] data, int pos) {
		// The top byte is not masked, so its sign becomes the int's sign: bytes FF FF FF FF give
		// -1.
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
			| data[pos + 3] << 24;
	}

	public static String readString(byte[] data, int pos, int len) {
		try {
			return new String(data, pos, len, ENCODING);
		}
		catch (UnsupportedEncodingException e) {
			return new String(data, pos, len);
		}
	}

	static byte[] toBytes(String s) {
		try {
			return s.getBytes(ENCODING);
		}
		catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
