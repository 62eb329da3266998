/*
 * Tracks which items of earphone data have arrived and posts true to a LiveData once every
 * AcquiredData entry is marked and the firmware and update-info flags also hold. A map holds one
 * Boolean per enum value, and all of them start false. Each setAcquiredData call marks one entry
 * and rescans the whole map. Only a fully marked map goes on to the final check. A separate set of
 * three flags gates isTopDataAcquired without touching the map. init resets this state and creates
 * a new LiveData instance, so observers must fetch it again through getAllDataAcquired after init.
 */
package com.zennolor.audioconnect.manager;

import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.util.MyLogger;

import java.util.HashMap;
import java.util.Map;

public class DataAcquisitionManager {
    /**
     * Each constant is one item that must be marked before the all-data notification; adding a
     * constant makes it required automatically, because initAcquiredData iterates values().
     */
    public enum AcquiredData {
        MODEL_ID,
        LANGUAGE,
        AUTO_POWER_OFF,
        CONNECTION_MODE,
        CODEC_INFO,
        VOICE_ASSISTANT,
        SOUND_MODE,
        OUTSIDE_CONTROL,
        OUTSIDE_TOGGLE,
        EQUALIZER,
        BATTERY_RIGHT,
        BATTERY_LEFT,
        LED_FLASH,
        KEY_ENABLE_SETTING,
        KEY_MAP_RIGHT,
        KEY_MAP_LEFT,
        FIRMWARE_VERSION
    }

    /**
     * A key that was never seeded would be skipped by the scan, so every enum value is put here as
     * false first.
     */
    private Map<AcquiredData, Boolean> acquiredDataMap;

    private boolean isModelIdAcquired;
    private boolean isAgentChannelAcquired;
    private boolean isPartnerExistenceAcquired;
    private boolean isTopDataAcquired;

    private boolean isEarphoneAllDataAcquired;
    /**
     * This flag and isUpdateInfoAcquired start true and init leaves them unchanged, so as the code
     * stands completion depends on the map alone.
     */
    private boolean isLatestFirmwareAcquired = true;
    private boolean isUpdateInfoAcquired = true;

    private MutableLiveData<Boolean> allDataAcquired;

    public DataAcquisitionManager() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager DataAcquisitionManager():");
        init();
    }

    /**
     * The order matters: the LiveData is rebuilt first, then the flags are cleared, then a fresh
     * map drops any earlier true marks.
     */
    public void init() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager init():");
        initNotification();
        initAcquiredFlg();
        initAcquiredData();
    }

    private void initAcquiredFlg() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager clearAcquiredFlg():");
        isModelIdAcquired = false;
        isAgentChannelAcquired = false;
        isPartnerExistenceAcquired = false;
        isTopDataAcquired = false;
    }

    private void initAcquiredData() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager initAcquiredData():");
        acquiredDataMap = new HashMap<>();

        // 全acquired dataをreset false
        for(AcquiredData data:
        AcquiredData.values()) {
            resetAcquiredData(data);
        }
    }

    private void initNotification() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager initNotification():");

        allDataAcquired = new MutableLiveData<>();
        // postValue hands the value over to the main thread later, so init may run on any thread,
        // but observers see false only after that dispatch.
        allDataAcquired.postValue(false);
    }

    private void resetAcquiredData(AcquiredData acquiredData) {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager resetAcquiredData(): acquiredData = " + acquiredData);
        acquiredDataMap.put(acquiredData, false);
    }

    /**
     * @param acquiredData 取得完了を通知するAcquiredData(enum)
     * @details あるtopic分のAcquiredData（enum）の各ステータスのmapをtrueに置き換え、すべて取得済みかどうかの判定を実行し<br>
     * すべて取得済みの場合はallDataAcquiredをtrue設定する
     */
    public void setAcquiredData(AcquiredData acquiredData) {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setAcquiredData(): acquiredData = " + acquiredData);
        // put overwrites the existing value, so marking the same item twice is harmless, and every
        // call triggers a full rescan.
        acquiredDataMap.put(acquiredData, true);
        // 全データ取得できたかどうかをチェックする
        checkEarphoneAllDataAcquired();
    }

    public void setPartnerNotExistsAcquiredData(boolean agentIsRight) {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setPartnerNotExistsAcquiredData(): agentIsRight = " + agentIsRight);
        // The partner's battery is the side opposite the agent; for example, agentIsRight=true
        // marks BATTERY_LEFT so it no longer blocks completion.
        AcquiredData targetData = agentIsRight ? AcquiredData.BATTERY_LEFT : AcquiredData.BATTERY_RIGHT;
        setAcquiredData(targetData);
    }

    public void setPartnerExistsResetAcquiredData(boolean agentIsRight) {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setPartnerExistsResetAcquiredData(): agentIsRight = " + agentIsRight);
        // Sets the partner's battery back to false so completion waits for it again; a true that
        // has already been posted is not withdrawn.
        AcquiredData targetData = agentIsRight ? AcquiredData.BATTERY_LEFT : AcquiredData.BATTERY_RIGHT;
        resetAcquiredData(targetData);
    }

    public void setNoFunctionAcquiredData(AcquiredData acquiredData) {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setNoFunctionAcquiredData(): acquiredData = " + acquiredData);
        // Behaves exactly like setAcquiredData; only the log line differs.
        setAcquiredData(acquiredData);
    }

    public void setModelIdAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setModelIdAcquired():");
        isModelIdAcquired = true;
        checkTopDataAcquired();
    }

    public void setAgentChannelAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setAgentChannelAcquired():");
        isAgentChannelAcquired = true;
        checkTopDataAcquired();
    }

    public void setPartnerExistenceAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setPartnerExistenceAcquired():");
        isPartnerExistenceAcquired = true;
        checkTopDataAcquired();
    }

    private void checkTopDataAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager checkTopDataAcquired():" +
                " isModelIdAcquired = " + isModelIdAcquired +
                ", isAgentChannelAcquired = " + isAgentChannelAcquired +
                " , isPartnerExistenceAcquired = " +isPartnerExistenceAcquired);
        // The three setters may arrive in any order; the last of them turns this true, and only
        // init clears it again.
        if(isModelIdAcquired
                && isAgentChannelAcquired
                && isPartnerExistenceAcquired) {
            isTopDataAcquired = true;
        }
    }

    public boolean isTopDataAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager isTopDataAcquired(): return was " + isTopDataAcquired + ".");
        return isTopDataAcquired;
    }

    private void setLatestFirmwareAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setLatestFirmwareAcquired():");
        isLatestFirmwareAcquired = true;
    }

    private void setUpdateInfoAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager setUpdateInfoAcquired():");
        isUpdateInfoAcquired = true;
    }

    private void checkEarphoneAllDataAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager checkEarphoneAllDataAcquired():");
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager checkEarphoneAllDataAcquired(): acquiredDataMap : " + acquiredDataMap.entrySet());
        boolean result = true;

        // HashMap iteration order is unspecified, but breaking early is still correct because any
        // single false makes the result false.
        for (Map.Entry<AcquiredData, Boolean> entry : acquiredDataMap.entrySet())
        {
            if(!entry.getValue()) {
                // falseがmapに一つでもあった場合即座にbreak
                result = false;
                break;
            }
        }

        // This is recomputed on each call, so it falls back to false after a reset followed by a
        // new mark.
        isEarphoneAllDataAcquired = result;
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager checkEarphoneAllDataAcquired(): checkEarphoneAllDataAcquired = " + isEarphoneAllDataAcquired + ".");

        if(isEarphoneAllDataAcquired)
            checkAllDataAcquired();
    }

    private void checkAllDataAcquired() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager checkAllDataAcquired():");
        // isEarphoneAllDataAcquired is already true when this is reached, so only the two extra
        // flags can still block the post.
        if(isEarphoneAllDataAcquired
                && isLatestFirmwareAcquired
                && isUpdateInfoAcquired) {
            postAllAsyncDataAcquiredNotify();
        }
    }

    public MutableLiveData<Boolean> getAllDataAcquired() {
        return allDataAcquired;
    }

    private void postAllAsyncDataAcquiredNotify() {
        MyLogger.getInstance().debugLog(10, "DataAcquisitionManager postAllAsyncDataAcquiredNotify(): post notify allDataAcquired.");
        // True is posted each time the map is found complete, so further marks after completion
        // post true again.
        allDataAcquired.postValue(true);
    }

}
