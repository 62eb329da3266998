/*
 * Holds the device's outside-control state: a mode constant plus a noise-cancel level and an
 * ambient level, defaulting to unset, 0 and 10. Package code can change each value alone through
 * the protected setters, while setAll replaces all three at once. getModeByte turns a mode
 * constant into the byte code the class sends for it.
 */
package com.zennolor.audioconnect.lorvevel.data;

public class OutsideCtrl {
    private DeviceMmiConstants nowMode = DeviceMmiConstants.OUTSIDE_CTRL_UNSET;
    private Integer noiseCancelLevel = 0;
    private Integer ambientLevel = 10;

    public DeviceMmiConstants getNowMode() {
        return nowMode;
    }

    public Integer getNoiseCancelLevel() {
        return noiseCancelLevel;
    }

    public Integer getAmbientLevel() {
        return ambientLevel;
    }


    protected void setNowMode(DeviceMmiConstants nowMode) {
        this.nowMode = nowMode;
    }

    protected void setNoiseCancelLevel(Integer noiseCancelLevel) {
        this.noiseCancelLevel = noiseCancelLevel;
    }

    protected void setAmbientLevel(Integer ambientLevel) {
        this.ambientLevel = ambientLevel;
    }

    /**
     * Assigns all three fields with no checks, so null or out-of-range values are stored as given.
     */
    public void setAll(DeviceMmiConstants nowMode, Integer noiseCancelLevel, Integer ambientLevel) {
        this.nowMode = nowMode;
        this.noiseCancelLevel = noiseCancelLevel;
        this.ambientLevel = ambientLevel;
    }

    /**
     * Works only on the argument and never reads nowMode; any constant other than the two matched
     * ones, null included, falls through to the unset code. Each result is getInt() cast to byte,
     * which keeps only its low 8 bits.
     */
    public byte getModeByte(DeviceMmiConstants deviceMmiConstants) {
        if (deviceMmiConstants == DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING)
            return (byte) DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING.getInt();
        if (deviceMmiConstants == DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT)
            return (byte) DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT.getInt();
        return (byte) DeviceMmiConstants.OUTSIDE_CTRL_UNSET.getInt();
    }
}
