/*
 * Returns the 32-byte SHA-256 digest of the whole array; a missing algorithm is rethrown as an
 * unchecked IllegalStateException.
 */
package com.lorvevel.android.lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {
	public static byte[] calculate(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
