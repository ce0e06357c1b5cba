package com.u2.util;

/**
 * Byte helpers for the framed messages: integers are written big-endian ("normal" network order)
 * in a field of len bytes.
 */
public class HexFunc {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Reads len bytes from offset as a signed big-endian integer. A 4-byte field with the top bit
	 * set gives a negative value.
	 */
	public static int bytesToInt(byte[] buf, int offset, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes the low len bytes of value big-endian into dst starting at offset.
	 */
	public static void intToBytes(int value, int len, byte[] dst, int offset) {
		for (int i = len - 1; i >= 0; i--) {
			dst[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * The first len bytes as upper-case hex, two characters a byte, no separators.
	 */
	public static String byteArray2HexString(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(buf[i] >> 4) & 0x0F]).append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}
}
