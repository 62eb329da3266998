package com.lorvevel.android.lib.util;

public class ContentChecker {
	/**
	 * True when every byte is 0xFF, i.e. erased flash that needs no programming.
	 */
	public static boolean isAllDummyHexFF(byte[] data) {
		for (byte b : data) {
			if (b != (byte) 0xFF) {
				return false;
			}
		}
		return true;
	}
}
