/*
 * Plain mutable holder with no checks. PacketParser.keymap fills it from four consecutive frame
 * bytes in the order short click, double click, triple click, long press, and a field never set
 * reads as 0.
 */
package com.lorvevel.android.lib.util;

/**
 * The function bytes assigned to the four gestures of one key context.
 */
public class Keymap {
	private byte mShortClick;
	private byte mDoubleClick;
	private byte mTripleClick;
	private byte mLongPress;

	public byte getShortClick() {
		return mShortClick;
	}

	public void setShortClick(byte shortClick) {
		mShortClick = shortClick;
	}

	public byte getDoubleClick() {
		return mDoubleClick;
	}

	public void setDoubleClick(byte doubleClick) {
		mDoubleClick = doubleClick;
	}

	public byte getTripleClick() {
		return mTripleClick;
	}

	public void setTripleClick(byte tripleClick) {
		mTripleClick = tripleClick;
	}

	public byte getLongPress() {
		return mLongPress;
	}

	public void setLongPress(byte longPress) {
		mLongPress = longPress;
	}
}
