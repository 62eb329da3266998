package com.lorvevel.android.lib.fota.fotaSetting;

/**
 * The partition a FOTA run writes.
 */
public enum PartitionType {
	Fota
}
