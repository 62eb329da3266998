package com.lorvevel.android.lib.peq;

/**
 * One equaliser band: centre frequency in Hz, Q, gain in dB and the filter type byte.
 */
public class PeqBandInfo {
	private final float mFreq;
	private final float mQ;
	private final float mGain;
	private final byte mFilterType;

	public PeqBandInfo(float freq, float q, float gain, byte filterType) {
		mFreq = freq;
		mQ = q;
		mGain = gain;
		mFilterType = filterType;
	}

	public float getFreq() {
		return mFreq;
	}

	public float getQ() {
		return mQ;
	}

	public float getGain() {
		return mGain;
	}

	public byte getFilterType() {
		return mFilterType;
	}
}
