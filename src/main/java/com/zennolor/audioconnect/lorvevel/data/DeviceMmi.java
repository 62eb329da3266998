/*
 * Declares what the app uses to control a connected earbud pair: connecting, sound and ambient
 * settings, key mapping, toggles, LED, find-me and the firmware update flow. Most state is exposed
 * as MutableLiveData for observers to watch. DeviceFotaLorvevel gets an instance from
 * DeviceManager and calls setFwState with the FIRM_STATE_UPDATING id (5) when the TWS query stage
 * completes while a commit is pending. It then starts the commit. The FOTA getters near the end
 * have the same types as the ones DeviceFotaLorvevel exposes.
 */
package com.zennolor.audioconnect.lorvevel.data;

import androidx.lifecycle.MutableLiveData;

import com.lorvevel.android.lib.util.Keymap;
import com.zennolor.audioconnect.manager.DataAcquisitionManager;
import com.zennolor.audioconnect.manager.DataUploadManager;

/**
 * Facility MMI model class
 * Operation: packet, facility, transfer, receive/give
 */
public interface DeviceMmi {


    public abstract void createDeviceFota() ;
    /**
     * DeviceFotaLorvevel's own cancelFota calls the library's cancelDualFota only when its OTA
     * manager is not null, and otherwise just logs.
     */
    public abstract void cancelDualFota();
    public abstract void setConnection(String bdAddress);

    public abstract void disConnect();

    // schemes for facility
    public abstract Integer setSoundMode(DeviceMmiConstants mode);
    public abstract Integer setOutsideCtrl(DeviceMmiConstants mode, Integer param);
    public abstract MutableLiveData<Integer> getBattery(DeviceMmiConstants role);

    public abstract Integer setRealtimePeq(float[] gains);

    // Homeapp property system
    public abstract Integer setFwState(Integer state);
    public abstract void clearFwUpdatePromote();
    public abstract MutableLiveData<AutoPowerOff> getAutoPwroff();
    /**
     * Holds the same ids. DeviceFotaLorvevel.getState maps them back to the enum and returns null
     * for any other value.
     */
    public abstract MutableLiveData<Integer> getFwState();
    public abstract MutableLiveData<Integer> getLedFlashSetting();

    // new feature
    public abstract boolean isAgentRightDevice();
    public abstract void startGetFwUpdatePromote();
    public abstract void reloadFwNotification();
    public abstract void reloadFwNotification(boolean force);
    public MutableLiveData<Boolean> getIsGetFwUpdatePromote();

    public abstract Integer fixSoundmode();

    public abstract Integer fixOutsidectrl();

    public abstract Integer setAutoPwrOff(DeviceMmiConstants primary,DeviceMmiConstants secondary);

    public abstract MutableLiveData<OutsideCtrl> getOutsideCtrl();

    public abstract MutableLiveData<Integer> getAmbientEnhancerSetting();

    public abstract MutableLiveData<DeviceMmiConstants> getAssistant();

    public abstract MutableLiveData<DeviceMmiConstants> getSoundMode();

    public abstract MutableLiveData<DeviceMmiConstants> getColor();
    public abstract MutableLiveData<DeviceMmiConstants> getModelId();
    public abstract MutableLiveData< DeviceMmiConstants> getLang();
    public abstract MutableLiveData<DeviceMmiConstants> getA2dpOptionCodec();
    public abstract MutableLiveData<Integer> getCodecInfo();

    public abstract MutableLiveData<Integer> setAmbientEnhancerSetting(DeviceMmiConstants ambient);

    public abstract Integer setLang(DeviceMmiConstants lang);

    public abstract Integer setA2dpOptionCodec(DeviceMmiConstants codec);

    public abstract Integer setAssistant(DeviceMmiConstants assistant);

    public abstract Integer setColor(DeviceMmiConstants color);

    // for keycustomize
    public abstract MutableLiveData<Keymap> getIncomingCallLeft();
    public abstract MutableLiveData<Keymap> getIncomingCallRight();
    public abstract MutableLiveData<Keymap> getTalkingLeft();
    public abstract MutableLiveData<Keymap> getTalkingRight();
    public abstract MutableLiveData<Keymap> getMusicFeaturesLeft();
    public abstract MutableLiveData<Keymap> getMusicFeaturesRight();
    public abstract MutableLiveData<Boolean> getIsSetKeyMapLeft();
    public abstract MutableLiveData<Boolean> getIsSetKeyMapRight();
    public abstract void setKeymap(int leftOrRight, Keymap musicFeatures, Keymap incomingCall, Keymap talking);
    public abstract void initKeymap(int leftOrRight);
    public abstract boolean isSetKeyMapLeft();
    public abstract boolean isSetKeyMapRight();
    public abstract MutableLiveData<Boolean> isGetKeyMapError();

    // outside toggle
    public abstract void getOutsideToggleSettingLib();
    public abstract MutableLiveData<Integer> getOutsideToggleSetting();
    public abstract boolean[] getOutsideToggleSettingBooleanArray();
    public abstract boolean setOutsideToggleSettingLib(boolean[] status);
    public abstract boolean isOutsideToggleSettingAvailable();

    // key_enable
    public abstract void getKeyEnableSettingLib();
    public abstract MutableLiveData<Integer> getKeyEnableSetting();
    public abstract boolean isKeyEnableSetting();
    public abstract void setKeyEnableSettingLib(DeviceMmiConstants mode);
    public abstract boolean isKeyEnableSettingAvailable();
    public abstract void setKeyEnableSettingAvailable(byte flag);
    public abstract boolean isKeyCustomizeSettingAvailable();

    // led flash
    public abstract void getLedFlashSettingLib();
    public abstract void setLedFlashSettingLib(DeviceMmiConstants flag);
    public abstract boolean isLedFlashSetting();
    public abstract boolean isLedFlashSettingAvailable();
    public abstract void setLedFlashSettingAvailable(byte flag);

    public DataAcquisitionManager getDataAcquisitionManager();
    public abstract Integer findMe(DeviceMmiConstants blink, DeviceMmiConstants ring, DeviceMmiConstants target);
    public abstract Integer findmeAlarm();

    /**
     * In DeviceFotaLorvevel the transfer flag is posted true only when the library first offers
     * StartFota, meaning the previous action was something else. It is posted false on TwsCommit,
     * after sendFotaFirm, after commitFotaFirm and on every failure.
     */
    public abstract MutableLiveData<Boolean> getdoTransferPossible();
    public abstract MutableLiveData<Boolean> getdoUpdatePossible();
    /**
     * failureFota posts transferError while a transfer is running, or else updateError while a
     * commit is running, and neither flag otherwise. fotaInfo posts both back to false before it
     * queries the device.
     */
    public abstract MutableLiveData<Boolean> getTransferError();
    public abstract MutableLiveData<Boolean> getUpdateError();
    /**
     * On a low-battery notice DeviceFotaLorvevel calls failureFota, whose reset posts false, and
     * then posts true. The last value posted is therefore true.
     */
    public abstract MutableLiveData<Boolean> isLowBattery();

    public abstract void fotaDoTransfer();
    public abstract void fotaDoUpdate();
    public abstract MutableLiveData<String> getFwVersion();
    public abstract String getLeftFwVersion() ;
    public abstract String getRightFwVersion();
    public String getBDAddess();
    /**
     * DeviceFotaLorvevel counts each transfer pass as 0 to 50. Stages below 14 map to 1 to 5. In
     * stage 14 with at least 10 tasks the value is 5 plus task/total times 44, so task 5 of 10
     * gives 5 + 22 = 27. Stages 15 and 16 give 49, and later stages give 50. Once the stored value
     * is above 49, a smaller pass value is posted with 50 added. A failure resets the value to 0.
     */
    public MutableLiveData<Integer> getTransferProgress();
    boolean getIsModeChanging();

    public abstract MutableLiveData<float[]> getPeqGain();
    public abstract void setPromoteString(String promoteString);
    /**
     * Returns a primitive int, while setLatestVersionFromPromoteXml and DeviceFotaLorvevel keep the
     * value as an Integer that starts as null.
     */
    public abstract int getLatestVersionFromPromoteXml();
    public abstract String getPromoteString();
    public abstract boolean isPartnerExist();
    public abstract DataUploadManager getDataUploadManager();
    public abstract void setLatestVersionFromPromoteXml(Integer version);
}
