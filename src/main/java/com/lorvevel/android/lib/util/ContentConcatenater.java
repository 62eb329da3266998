/*
 * Returns a new array holding a's bytes followed by b's bytes.
 */
package com.lorvevel.android.lib.util;

public class ContentConcatenater {
	public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
