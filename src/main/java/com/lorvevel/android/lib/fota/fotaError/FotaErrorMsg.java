/*
 * String constants for two FOTA errors, each valued as its own name.
 */
package com.lorvevel.android.lib.fota.fotaError;

public class FotaErrorMsg {
    public static final String WrongPartitionAddr = "WrongPartitionAddr";
    public static final String BatteryLow = "BatteryLow";

}
