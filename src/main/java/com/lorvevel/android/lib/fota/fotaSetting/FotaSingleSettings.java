/*
 * Same option fields and defaults as the dual settings, plus one action field.
 */
package com.lorvevel.android.lib.fota.fotaSetting;

import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;

public class FotaSingleSettings {
    public PartitionType partitionType = PartitionType.Fota;
    public int programSlidingWindow = 4;
    public int eraseSlidingWindow = 4;
    public boolean enableResumable = true;
    public boolean enableNormalPowerMode = true;
    public boolean enableActiveFota = false;
    public int batteryThreshold = 70;
    public int programInterval = 0;

    /**
     * Has no default, so it stays null until a caller assigns one.
     */
    public SingleActionEnum actionEnum;
}
