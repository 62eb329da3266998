package com.lorvevel.android.lib.fota;

/**
 * Why an OTA run failed, as LorvevelRaceOtaListener.onFailed reports it.
 */
public enum LorvevelRaceOtaError {
	BATERY_LEVEL_LOW, DISCONNECTED
}
