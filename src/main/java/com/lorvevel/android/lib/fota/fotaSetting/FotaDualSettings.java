/*
 * Mutable FOTA options with defaults: Fota partition, program and erase sliding windows of 4,
 * resumable and normal power on, active FOTA off, battery threshold 70.
 */
package com.lorvevel.android.lib.fota.fotaSetting;

public class FotaDualSettings {

    public PartitionType partitionType = PartitionType.Fota;
    public int programSlidingWindow =4;
    public int eraseSlidingWindow = 4;
    public boolean enableResumable = true;
    public boolean enableNormalPowerMode = true;
    public boolean enableActiveFota = false;
    public int batteryThreshold = 70;
    public int programInterval = 0;

}
