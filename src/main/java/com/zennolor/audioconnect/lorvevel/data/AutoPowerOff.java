/*
 * Holds the auto power-off mode and its minutes setting, defaulting to off and five minutes.
 * setAll replaces both together so they stay paired.
 */
package com.zennolor.audioconnect.lorvevel.data;

public class AutoPowerOff {

    private DeviceMmiConstants nowMode = DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF;
    private DeviceMmiConstants minutes = DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES;

    public DeviceMmiConstants getNowMode() {
        return nowMode;
    }

    public DeviceMmiConstants getMinutes() {
        return minutes;
    }

    public void setAll(DeviceMmiConstants mode, DeviceMmiConstants min) {
        this.nowMode = mode;
        this.minutes = min;
    }
}
