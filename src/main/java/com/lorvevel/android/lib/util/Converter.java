package com.lorvevel.android.lib.util;

/**
 * Byte and hex conversions for RACE fields, which are all little endian (low byte first).
 */
public class Converter {

	public static byte[] shortToBytes(short value) {
		return new byte[] {(byte) value, (byte) (value >> 8)};
	}

	public static byte[] ShortToBytes(short value) {
		return shortToBytes(value);
	}

	public static short BytesToShort(byte hi, byte lo) {
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	public static int bytesToInt32(byte[] bytes) {
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

	public static byte[] intToByteArray(int value) {
		return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	public static String byte2HexStr(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * Hex pairs separated by a space, e.g. "05 5A 02 00".
	 */
	public static String byte2HexStr(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(byte2HexStr(bytes[i]));
		}
		return sb.toString();
	}

	public static String byte2HexStrWithoutSeperator(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byte2HexStr(b));
		}
		return sb.toString();
	}

	/**
	 * The bytes as ASCII text, stopping at the first 0x00 (names are zero padded).
	 */
	public static String hexToAsciiString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b == 0) {
				break;
			}
			sb.append((char) (b & 0xFF));
		}
		return sb.toString();
	}
}
