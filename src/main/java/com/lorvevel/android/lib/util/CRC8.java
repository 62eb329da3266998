package com.lorvevel.android.lib.util;

/**
 * CRC-8 with polynomial x^8 + x^2 + x + 1 (0x07), MSB first, from the given initial value.
 */
public class CRC8 {
	private int mCrc;

	public CRC8(byte init) {
		mCrc = init & 0xFF;
	}

	public void update(byte[] data) {
		for (byte b : data) {
			mCrc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				mCrc = ((mCrc & 0x80) != 0) ? ((mCrc << 1) ^ 0x07) & 0xFF : (mCrc << 1) & 0xFF;
			}
		}
	}

	public long getValue() {
		return mCrc;
	}
}
