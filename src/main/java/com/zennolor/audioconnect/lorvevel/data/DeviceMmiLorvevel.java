/*
 * Connects to one earbud pair at a Bluetooth address, reads its settings into LiveData and sends
 * setting changes back, while also steering a firmware-over-the-air object on the same link.
 * setConnection builds fresh LiveData and managers and opens the link. Once the SPP profile
 * connects, the MMI and PEQ managers are created and three "top" items are requested: model id,
 * agent channel and partner existence. When DataAcquisitionManager reports all three, every other
 * setting is requested and a ten-minute battery poll starts. Device replies come back through the
 * two listener objects, which post values and mark the upload and acquisition managers.
 * Disconnect-cause flags, fotaError and isrole carry state from one connection to the next
 * reconnect.
 */
package com.zennolor.audioconnect.lorvevel.data;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.OnLorvevelMmiClientAppListener;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr.Action;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr.OnPeqStatusUiListener;
import com.lorvevel.android.lib.peq.LorvevelPeqMgr.TargetDeviceEnum;
import com.lorvevel.android.lib.peq.PeqBandInfo;
import com.lorvevel.android.lib.peq.PeqUiDataStru;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Keymap;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataAcquisitionManager;
import com.zennolor.audioconnect.manager.DataAcquisitionManager.AcquiredData;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.DataUploadManager.AsyncDataType;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.FwUpdatePromoteManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects to one earbud pair over an LorvevelLink. It exposes the device settings as LiveData and
 * drives the FOTA object for the same link. One instance serves one address at a time, set by
 * setConnection.
 */
public class DeviceMmiLorvevel implements DeviceMmi {

    /**
     * Also used as the registration key for the connection listener on the link and the client
     * listener on the MMI manager.
     */
    private static final String TAG = "DeviceMmiLorvevel";
    /**
     * Created anew by each setConnection and set to null by disConnect. OnConnected and
     * createDeviceFota check it for null before building anything on it.
     */
    private LorvevelLink mLorvevelLink = null;
    /**
     * Only assigned once SPP connects, so the setters and getters that call it directly need a
     * connected device first.
     */
    private LorvevelMmiMgr mMmiMgr;
    /**
     * Built together with mMmiMgr in OnConnected; it sends and answers the sound mode and
     * equalizer requests through mOnPeqStatusUiListener.
     */
    private LorvevelPeqMgr mPeqMgr = null;
    /**
     * Made once by createDeviceFota and reused when SPP connects again, for example after a role
     * switch. Only disConnect drops it, so FOTA state survives a reconnect inside one session.
     */
    private DeviceFotaLorvevel deviceFotaLorvevel = null;

    /**
     * True when the agent (the earbud the phone talks to) is the right one. It maps agent and
     * partner replies for battery, firmware version and keymap onto the left and right fields.
     */
    private boolean agentIsRight = false;
    /**
     * Whether the second earbud is linked to the agent. It decides whether partner battery,
     * firmware and keymap are requested, and its value at disconnect marks the disconnect as an
     * agent change.
     */
    private boolean partnerIsExist = false;
    /**
     * Every LiveData field below is replaced by initVariable on each setConnection, so an observer
     * attached before that call keeps watching the old object.
     */
    private MutableLiveData<DeviceMmiConstants> modelId;
    private MutableLiveData<DeviceMmiConstants> color;
    private MutableLiveData<DeviceMmiConstants> lang;
    private MutableLiveData<AutoPowerOff> autoPwrOff;
    private MutableLiveData<DeviceMmiConstants> assistant;
    private MutableLiveData<OutsideCtrl> outsideCtrl;
    private MutableLiveData<DeviceMmiConstants> soundMode;
    private MutableLiveData<DeviceMmiConstants> a2dpOptionCodec;
    private MutableLiveData<Integer> codecInfo;
    /**
     * Battery fields hold the unsigned percentage from the device, or -1 when it is unknown or
     * that side is absent.
     */
    private MutableLiveData<Integer> batteryLeft;
    private MutableLiveData<Integer> batteryRight;
    /**
     * Five equalizer band gains, in the band order that genRealTimeUiData uses.
     */
    private MutableLiveData<float[]> gains;
    /**
     * This field and the two after it hold -1 until the device answers; 'outsideToggleSetting'
     * then holds a bitmask of the modes the toggle cycles through.
     */
    private MutableLiveData<Integer> ledFlashSetting;
    private MutableLiveData<Integer> outsideToggleSetting;
    private MutableLiveData<Integer> keyEnableSetting;
    /**
     * Set true by any failed keymap get, set or init reply and false by a successful get that
     * carries data.
     */
    private MutableLiveData<Boolean> isGetKeyMapError;
    private MutableLiveData<Keymap> musicFeaturesLeft;
    private MutableLiveData<Keymap> musicFeaturesRight;
    private MutableLiveData<Keymap> incomingCallLeft;
    private MutableLiveData<Keymap> incomingCallRight;
    private MutableLiveData<Keymap> talkingLeft;
    private MutableLiveData<Keymap> talkingRight;
    /**
     * Becomes true once a keymap for that side has been received in this session; initVariable
     * resets both sides to false.
     */
    private MutableLiveData<Boolean> isSetKeyMapLeft;
    private MutableLiveData<Boolean> isSetKeyMapRight;
    /**
     * Result of the update-promote lookup, or null while none is known; clearFwUpdatePromote
     * resets it to null.
     */
    private MutableLiveData<Boolean> isGetFwUpdatePromote;
    /**
     * Timer and task for the periodic battery read. They are created by regularExecution and
     * cancelled and cleared when the link disconnects.
     */
    private Timer timer;
    private TimerTask task;

    /**
     * Address given to setConnection. It is the key for the stored firmware state and the
     * current-update-device check.
     */
    private String bdAddress = "";
    /**
     * Per-side firmware strings. A side that goes missing is reset to "00.00" and fwGet fills them
     * from replies.
     */
    private String fwRightVersion = "00.00";
    private String fwLeftVersion = "00.00";
    /**
     * The firmware version shown to the user; it stays "" until fwGet receives the first valid
     * string.
     */
    private MutableLiveData<String> fwVersion;
    /**
     * Holds the id of a DeviceFotaLorvevel.FirmwareStateEnum value. It starts from the state
     * stored in DataStore for this address and setFwState keeps the two in step.
     */
    private MutableLiveData<Integer> fwState;
    /**
     * Set when the link dropped during a transfer or update that was not a role switch. The next
     * OnGetModelId reports the failure to the FOTA object and clears it.
     */
    private boolean fotaError = false;

    /**
     * These three flags record why the last disconnect happened. OnDisconnected sets them and
     * OnGetModelId reads and clears them, and any true flag stops the service notification on that
     * reconnect.
     */
    private boolean isDisconnectedByModeChanging = false;
    private boolean isDisconnectedByRoleSwitch = false;
    private boolean isDisconnectedByChangingAgent = false;
    /**
     * Set in OnConnected when the FOTA object exists, no role switch is running and no FOTA error
     * is pending. OnGetModelId consumes it to mark the firmware as latest when the device version
     * is not below the downloaded one.
     */
    private boolean isrole = false;
    /**
     * Capability flags taken from single bits of the model id option byte. They start as
     * NOT_AVAILABLE, so a feature stays off when the model reply has fewer than four bytes;
     * initVariable does not reset them.
     */
    private int iLedFlashSettingAvailable = DeviceMmiConstants.LED_FLASH_SETTING_NOT_AVAILABLE.getInt();
    private int iOutsideToggleSettingAvaillable = DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_NOT_AVAILABLE.getInt();
    private int isKeyEnableSettingAvailable = DeviceMmiConstants.KEY_ENABLE_SETTING_NOT_AVAILABLE.getInt();
    private int isKeyCustomizeSettingAvailable = DeviceMmiConstants.KEY_CUSTOMIZE_SETTING_NOT_AVAILABLE.getInt();
    /**
     * Both managers are created in setConnection before the link connects. The listeners use them
     * without null checks, so no callback may arrive before setConnection.
     */
    private DataUploadManager duManager = null;
    private DataAcquisitionManager daManager = null;
    /**
     * Last gain set sent in real time or loaded from the device. The SaveCoef completion saves
     * these values as UI data, so it needs five entries by then.
     */
    private float[] lastUpdateGains;

    /**
     * Non-null only while an update-promote request is running. Its callback sets it back to null,
     * and this blocks a second request from starting in between.
     */
    private FwUpdatePromoteManager fwUpdatePromoteManager;

    /**
     * Reacts to link state changes. Only the SPP connection starts work here; the other callbacks
     * besides OnDisconnected only log.
     */
    private final OnLorvevelConnStateListener mSppStateListener = new OnLorvevelConnStateListener() {

        @Override
        public void OnConnected(String profile) {

            // Any profile other than "SPP" is ignored, so the managers are built once per SPP
            // connection.
            if (profile.equals("SPP")) {
                MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                        "[Method]OnLorvevelConnStateListener() [call] OnConnected()");

                // A pending firmware update notification from an earlier session is removed as
                // soon as the device is reachable again.
                notificationManager.cancelNotification(Constants.NotificationId.FW_UPDATE_NOTIFICATION_ID.getNotificationId());

                if (mLorvevelLink != null) {
                    // Initialize LorvevelMmiMgr
                    mMmiMgr = new LorvevelMmiMgr(mLorvevelLink);
                    // The listener is registered before any request goes out, so replies to
                    // getTopData already reach mMmiClientAppListener.
                    mMmiMgr.registerMmiClientAppListener(TAG, mMmiClientAppListener);
                    mPeqMgr = new LorvevelPeqMgr(mLorvevelLink, mOnPeqStatusUiListener);
                } else {
                    MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                            "[Method]OnLorvevelConnStateListener() [call] OnConnected(): LorvevelLink was null, so could not create LorvevelMmiMgr and LorvevelPeqMgr.");
                }
                // Starts the acquisition chain with the three top requests. It calls mMmiMgr, so
                // it relies on the branch above having created it.
                getTopData();

                // Keeps the existing FOTA object when there is one, so a transfer state from
                // before the disconnect is still visible here.
                createDeviceFota();
                if (deviceFotaLorvevel != null) {
                    // A reconnect caused by the FOTA role switch hands control back to the FOTA
                    // object to continue, and isrole is not set.
                    if (deviceFotaLorvevel.isDoRoleSwitch()) {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                                + "[Method]OnConnected() deviceFotaLorvevel != null,deviceFotaLorvevel.isDoRoleSwitch is true");
                        deviceFotaLorvevel.afterRoleswith();
                    } else if (!fotaError) {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                                + "[Method]OnConnected() deviceFotaLorvevel != null,fotaError is false");
                        // Later read and cleared in OnGetModelId, once the model is known and the
                        // downloaded firmware version for it can be looked up.
                        isrole = true;
                    }
                } else {
                    MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                            + "[Method]OnConnected() deviceFotaLorvevel = null");
                    // Without a FOTA object no version check can run, so the state is set to
                    // latest; this happens only when the link was null.
                    setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId());
                }
            }
        }

        @Override
        public void OnConnectionTimeout() {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnConnectionTimeout()");
        }

        @Override
        public void OnDisconnected() {
            // Stops the ten-minute battery poll so it does not call a manager on a dropped link.
            // getSubordinateData starts a new timer on the next connection.
            if (timer != null) {
                timer.cancel();
                timer = null;
                task = null;
            }

            // A disconnect during a mode change counts as expected and suppresses the service
            // notification when the device comes back.
            boolean isModeChanging = dataStore.isModeChanging();
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnDisconnected(): isModeChanging was " + isModeChanging);
            isDisconnectedByModeChanging = isModeChanging;

            if (deviceFotaLorvevel != null) {
                boolean isRoleSwitch = deviceFotaLorvevel.isDoRoleSwitch();
                MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                        "[Method]OnLorvevelConnStateListener() [call] OnDisconnected(): isRoleSwitch was " + isRoleSwitch);
                isDisconnectedByRoleSwitch = isRoleSwitch;
                // When the FOTA flow did not ask for this disconnect but a transfer or update was
                // running, the FOTA is cancelled and fotaError reports it after the reconnect.
                if (!isRoleSwitch) {
                    if (deviceFotaLorvevel.getIsUpdating() || deviceFotaLorvevel.getIsTransfer()) {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                                "[Method]OnLorvevelConnStateListener() [call] OnDisconnected(): isDoRoleSwitch was false, so cleared deviceFotaLorvevel.");
                        deviceFotaLorvevel.cancelFota();
                        fotaError = true;
                    }
                } else {
                    MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                            "[Method]OnLorvevelConnStateListener() [call] OnDisconnected(): isDoRoleSwitch was true.");
                }
            } else {
                // Without a FOTA object there can be no role switch, so a stale true from an
                // earlier disconnect is cleared.
                isDisconnectedByRoleSwitch = false;
            }
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener(): partnerIsExist was " + partnerIsExist);
            // If a partner was present, the drop is taken as an agent change between earbuds,
            // which also suppresses the next service notification.
            isDisconnectedByChangingAgent = partnerIsExist;
            // Resets the acquisition flags, so after reconnection the top data must be gathered
            // again before any other setting is requested.
            daManager.init();

            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnDisconnected()");
        }

        @Override
        public void OnConnecting() {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnConnecting()");
        }

        @Override
        public void OnDisConnecting() {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnDisConnecting()");
        }

        @Override
        public void OnUnexpectedDisconnected() {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]OnLorvevelConnStateListener() [call] OnUnexpectedDisconnected()");
        }
    };


    private OnLorvevelMmiClientAppListener mMmiClientAppListener = new OnLorvevelMmiClientAppListener() {

        // Maps the reply to a side from the source and agentIsRight. For example, with
        // agentIsRight true and agentOrClient 1 the value goes to the left field; a byte of -56 is
        // stored as 200 through the 0xFF mask. Sources other than 0 and 1 are ignored.
        @Override
        public void OnBattery(byte agentOrClient, final byte battery) {
            // agentOrClient 0 is the agent, 1 is the partner
            if (agentOrClient == 0) {
                if (agentIsRight) {
                    batteryRight.postValue(battery & 0xFF);
                    duManager.setAsyncDataReceiveFrag(AsyncDataType.BatteryRight);
                    daManager.setAcquiredData(AcquiredData.BATTERY_RIGHT);
                } else {
                    batteryLeft.postValue(battery & 0xFF);
                    duManager.setAsyncDataReceiveFrag(AsyncDataType.BatteryLeft);
                    daManager.setAcquiredData(AcquiredData.BATTERY_LEFT);
                }
            } else if (agentOrClient == 1) {
                if (agentIsRight) {
                    batteryLeft.postValue(battery & 0xFF);
                    duManager.setAsyncDataReceiveFrag(AsyncDataType.BatteryLeft);
                    daManager.setAcquiredData(AcquiredData.BATTERY_LEFT);
                } else {
                    batteryRight.postValue(battery & 0xFF);
                    duManager.setAsyncDataReceiveFrag(AsyncDataType.BatteryRight);
                    daManager.setAcquiredData(AcquiredData.BATTERY_RIGHT);
                }
            }
        }

        @Override
        public void notifyAgentIsRight(boolean isRight) {
            // One of the three top items; whichever top reply comes last triggers the subordinate
            // requests through checkAcquiredTopData.
            agentIsRight = isRight;
            daManager.setAgentChannelAcquired();
            checkAcquiredTopData();
        }

        @Override
        public void notifyPartnerIsExisting(boolean isExisting) {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                    "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: argument was " + isExisting);
            // Before top data is complete this is the first report of the session. After that it
            // is a change of partner presence during the connection.
            if (!daManager.isTopDataAcquired()) {
                if (!isExisting) {
                    // The missing side shows -1 battery and firmware "00.00" until a partner
                    // reports in.
                    if (agentIsRight) {
                        batteryLeft.postValue(-1);
                        fwLeftVersion = "00.00";
                    } else {
                        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                                "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: agentIsLeft.");
                        batteryRight.postValue(-1);
                        fwRightVersion = "00.00";
                    }
                }
                // Set before the request, whose answer (on the main thread) reads it to store one
                // place or both.
                partnerIsExist = isExisting;
                // A one-shot location request follows each partner report; the comment above
                // explains why partnerIsExist is set first.
                GPSManager.getInstance().requestGetLocationOnce();
                daManager.setPartnerExistenceAcquired();
                checkAcquiredTopData();
            } else {
                // A partner that joins later gets its acquired flags reset and its battery,
                // firmware version and (if supported) keymap requested, choosing the side opposite
                // the agent.
                if ((!partnerIsExist) && (isExisting)) {
                    MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                            "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: partner not existing changed to partner existing.");
                    daManager.setPartnerExistsResetAcquiredData(agentIsRight);
                    mMmiMgr.getBattery((byte) 1);
                    // No version request is sent during a firmware transfer; the FOTA object is
                    // used without a null check in this branch.
                    if (!deviceFotaLorvevel.getIsTransfer()) {
                        deviceFotaLorvevel.doGetFwVersion(LorvevelRaceOtaMgr.GetFWClient.Client);
                    }
                    if (isKeyCustomizeSettingAvailable()) {
                        if (agentIsRight) {
                            getKeymap(DeviceMmiConstants.DEVICE_LEFT.getInt());
                        } else {
                            getKeymap(DeviceMmiConstants.DEVICE_RIGHT.getInt());
                        }
                    }
                } else if (!isExisting) {
                    MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                            "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: partner only existed.");
                    if (agentIsRight) {
                        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                                "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: agentIsRight.");
                        batteryLeft.postValue(-1);
                        fwLeftVersion = "00.00";
                    } else {
                        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                                "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: agentIsLeft.");
                        batteryRight.postValue(-1);
                        fwRightVersion = "00.00";
                    }

                    daManager.setPartnerNotExistsAcquiredData(agentIsRight);
                    if (isKeyCustomizeSettingAvailable()) {
                        daManager.setNoFunctionAcquiredData(agentIsRight ?
                                AcquiredData.KEY_MAP_LEFT : AcquiredData.KEY_MAP_RIGHT);
                    }
                    // A running transfer or update on a dual setup is stopped and reported as
                    // failed, unless the FOTA object is in a role switch, which is expected to
                    // drop the partner.
                    if ((deviceFotaLorvevel == null) || (deviceFotaLorvevel.isDoRoleSwitch())) {
                        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                                "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: deviceFotaLorvevel was null or isDoRoleSwitch was true.");
                    } else {
                        if (deviceFotaLorvevel.getIsTransfer() || deviceFotaLorvevel.getIsUpdating()) {
                            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                                    "OnLorvevelMmiClientAppListener notifyPartnerIsExisting: call DeviceFotaLorvevel.failureFota for stopping fota.");
                            deviceFotaLorvevel.cancelFota();
                            deviceFotaLorvevel.failureFota("agent or partner was lost.");
                        }
                    }
                }
                // Set after the checks above so the transition test still sees the previous value.
                partnerIsExist = isExisting;
                GPSManager.getInstance().requestGetLocationOnce();
            }
        }

        @Override
        public void OnGetModelId(byte[] model) {
            // Model id is the first two bytes, little endian
            int getModelId = model[0] + (model[1] << 8);
            // Ids that match none of the known models leave UNSET. For example bytes {0x05, 0x01}
            // give 5 + 256 = 261.
            DeviceMmiConstants modelName = DeviceMmiConstants.MODEL_NAME_UNSET;
            if (getModelId == DeviceMmiConstants.MODEL_NAME_RP_HD610N_J.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RP_HD610N_J;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RP_HD610N.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RP_HD610N;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_EAH_AZ70W.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_EAH_AZ70W;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_EAH_AZ70WE.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_EAH_AZ70WE;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_EAH_AZ70WPP.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_EAH_AZ70WPP;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S50W.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S50W;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S500WE.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S500WE;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S500WPP.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S500WPP;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S500WGE.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S500WGE;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S30W.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S30W;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S300WE.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S300WE;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S300WPP.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S300WPP;
            } else if (getModelId == DeviceMmiConstants.MODEL_NAME_RZ_S300WGE.getInt()) {
                modelName = DeviceMmiConstants.MODEL_NAME_RZ_S300WGE;
            }
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                    "OnGetModelId: getModelId was " + modelName.getInt());

            // The causes of the last disconnect decide the service notification below; they are
            // cleared here for the next one.
            boolean isReconnectedAfterChange = isDisconnectedByModeChanging || isDisconnectedByRoleSwitch || isDisconnectedByChangingAgent;
            isDisconnectedByModeChanging = false;
            isDisconnectedByRoleSwitch = false;
            isDisconnectedByChangingAgent = false;

            // Consumes the flag set in OnConnected. With version "01.23" on the device and "01.20"
            // downloaded, the parsed values 123 and 120 make the state latest; a lower device
            // version leaves the state alone.
            if (isrole) {
                isrole = false;
                if (!fotaError) {
                    MyLogger.getInstance().debugLog(10,
                            "[class] DeviceMmiLorvevel OnGetModelId: deviceFotaLorvevel != null,fotaError is false");
                    if ((getFwVersion().getValue() != null) &&
                            (!getFwVersion().getValue().equals(""))) {
                        int getFwVersionValue = parseVersionStringToInt(getFwVersion().getValue());
                        int downloadedFwVersionValue = parseVersionStringToInt(dataStore.getDownloadedFirmwareVersion(modelName));
                        if (getFwVersionValue >= downloadedFwVersionValue) {
                            setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId());
                        }
                    }

                }
            }

            // Reports the FOTA failure recorded at disconnect only now that the device is back;
            // the FOTA object is used without a null check here.
            if (fotaError) {
                deviceFotaLorvevel.failureFota("[method]OnGetModelId : occurred fota error.");
                fotaError = false;
            }

            // Byte 3 is the option byte; setKeyCustomizeSettingAvailable describes how each flag
            // takes one of its bits.
            if (3 < model.length) {
                setLedFlashSettingAvailable(model[3]);
                setKeyEnableSettingAvailable(model[3]);
                // For these four models the outside toggle flag is not read from the option byte
                // and keeps its current value.
                if ((modelName == DeviceMmiConstants.MODEL_NAME_RZ_S30W)
                        || (modelName == DeviceMmiConstants.MODEL_NAME_RZ_S300WE)
                        || (modelName == DeviceMmiConstants.MODEL_NAME_RZ_S300WPP)
                        || (modelName == DeviceMmiConstants.MODEL_NAME_RZ_S300WGE)) {
                    MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                            "OnGetModelId: this device is low mode, so did not analyze setOutsideToggleSettingAvailable.");
                } else {
                    setOutsideToggleSettingAvailable(model[3]);
                }
                setKeyCustomizeSettingAvailable(model[3]);
            } else {
                MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                        "OnGetModelId: getModelId count was under 4, so did not analyze.");
            }


            // The model is published before the acquisition flag is set, so the subordinate
            // requests triggered below happen after observers get the model.
            modelId.postValue(modelName);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.ModelName);

            daManager.setAcquiredData(AcquiredData.MODEL_ID);
            daManager.setModelIdAcquired();
            checkAcquiredTopData();

            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                    "OnGetModelId: isDisconnetedByModeChanging was " + isDisconnectedByModeChanging);
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                    "OnGetModelId: isDisconnectedByRoleSwitch was " + isDisconnectedByRoleSwitch);
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " +
                    "OnGetModelId: isDisconnectedByChangingAgent was " + isDisconnectedByChangingAgent);

            // The service notification appears only for a fresh connection of a known model other
            // than the two HD610N variants; after a mode change, role switch or agent change
            // nothing is shown.
            if (isReconnectedAfterChange) {
                // Nothing
            } else if ((modelName != DeviceMmiConstants.MODEL_NAME_RP_HD610N_J)
                    && (modelName != DeviceMmiConstants.MODEL_NAME_RP_HD610N)
                    && (modelName != DeviceMmiConstants.MODEL_NAME_UNSET)) {
                // The display name is read from the system Bluetooth adapter for the stored
                // address.
                String devName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bdAddress).getName();
                DeviceManager.getInstance().changeDispServiceNotification(true, bdAddress, devName, modelName);
            }
        }

        @Override
        public void OnGetColor(byte color) {
            // Unknown color codes leave UNSET.
            DeviceMmiConstants colorName = DeviceMmiConstants.MODEL_COLOR_UNSET;
            if (color == DeviceMmiConstants.MODEL_COLOR_A_BULE.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_A_BULE;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_D_ORANGE.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_D_ORANGE;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_G_GREEN.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_G_GREEN;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_H_GRAY.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_H_GRAY;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_K_BLACK.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_K_BLACK;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_N_GOLD.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_N_GOLD;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_P_PINK.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_P_PINK;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_R_RED.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_R_RED;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_S_SILVER.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_S_SILVER;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_T_BROWN.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_T_BROWN;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_V_VIOLET.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_V_VIOLET;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_W_WHITE.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_W_WHITE;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_Y_YELLOW.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_Y_YELLOW;
            } else if (color == DeviceMmiConstants.MODEL_COLOR_Z_OTHER.getInt()) {
                colorName = DeviceMmiConstants.MODEL_COLOR_Z_OTHER;
            }
            DeviceMmiLorvevel.this.color.postValue(colorName);
        }

        // A set reply of any status is followed by a read, so the LiveData always reflects what
        // the device actually holds; the other setter replies below follow the same pattern.
        @Override
        public void OnSetColor(byte status) {
            // Got color
            mMmiMgr.getColor();
        }

        @Override
        public void OnGetLang(byte lang) {
            // Codes other than the four listed fall back to English.
            DeviceMmiConstants langName = DeviceMmiConstants.LANGUAGE_ENGLISH;
            if (lang == DeviceMmiConstants.LANGUAGE_JAPANEASE.getInt()) {
                langName = DeviceMmiConstants.LANGUAGE_JAPANEASE;
            } else if (lang == DeviceMmiConstants.LANGUAGE_DEUTSCH.getInt()) {
                langName = DeviceMmiConstants.LANGUAGE_DEUTSCH;
            } else if (lang == DeviceMmiConstants.LANGUAGE_FRANCIS.getInt()) {
                langName = DeviceMmiConstants.LANGUAGE_FRANCIS;
            } else if (lang == DeviceMmiConstants.LANGUAGE_FRANICIS_CANADIAN.getInt()) {
                langName = DeviceMmiConstants.LANGUAGE_FRANICIS_CANADIAN;
            }
            DeviceMmiLorvevel.this.lang.postValue(langName);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.Language);

            daManager.setAcquiredData(AcquiredData.LANGUAGE);
        }

        @Override
        public void OnSetLang(byte status) {
            // Got lang
            mMmiMgr.getLang();
        }

        @Override
        public void OnGetAutoPowerOff(byte powerOff, byte time) {
            // The AutoPowerOff object is changed in place and posted again. Right after
            // initVariable the posted object may not have landed yet, and then this reply is
            // dropped.
            AutoPowerOff target = autoPwrOff.getValue();
            if (target == null) {
                MyLogger.getInstance().debugLog(10, "[class] DeiceMmiLorvevel "
                        + "[Method] mMmiClientAppListener [call] OnGetAutoPowerOff: AutoPowerOff is null");
                return;
            }

            // An unknown mode counts as off and an unknown time as five minutes.
            DeviceMmiConstants power = DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF;
            DeviceMmiConstants time2 = DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES;
            if (powerOff == DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON.getInt()) {
                power = DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON;
            }
            if (time == DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES.getInt()) {
                time2 = DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES;
            } else if (time == DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES.getInt()) {
                time2 = DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES;
            } else if (time == DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES.getInt()) {
                time2 = DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES;
            }
            target.setAll(power, time2);

            autoPwrOff.postValue(target);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.AutoPowerOff);

            daManager.setAcquiredData(AcquiredData.AUTO_POWER_OFF);
        }

        @Override
        public void OnSetAutoPowerOff(byte status) {
            // Got AutoPowerOff
            mMmiMgr.getAutoPwrOff();
        }

        @Override
        public void OnGetAssistant(byte assistantValue) {
            // Alexa is compared with the raw signed byte and Disable with its unsigned value; any
            // other code, Google included, is shown as UNSET.
            DeviceMmiConstants assistantName = DeviceMmiConstants.ASSISTANT_UNSET;
            if (assistantValue == DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA.getInt()) {
                assistantName = DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA;
            } else if ((assistantValue & 0xFF) == DeviceMmiConstants.ASSISTANT_DISABLE.getInt()) {
                assistantName = DeviceMmiConstants.ASSISTANT_DISABLE;
            }
            assistant.postValue(assistantName);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.VoiceAssistant);

            daManager.setAcquiredData(AcquiredData.VOICE_ASSISTANT);
        }

        @Override
        public void OnSetAssistant(byte status) {
            // Got assistant
            mMmiMgr.getAssistant();
        }

        @Override
        public void OnGetOutsideCtrl(byte mode, byte nc, byte voice) {
            // Like auto power off, the object is mutated in place. An unknown mode leaves its old
            // mode and levels unchanged but is still posted.
            OutsideCtrl target = outsideCtrl.getValue();
            if (target == null) {
                MyLogger.getInstance().debugLog(10, "[class] DeiceMmiLorvevel "
                        + "[Method] mMmiClientAppListener [call] OnGetOutsideCtrl: outside is null");
                return;
            }

            if (mode == DeviceMmiConstants.OUTSIDE_CTRL_UNSET.getInt()) {
                target.setAll(DeviceMmiConstants.OUTSIDE_CTRL_UNSET, nc & 0xFF, voice & 0xFF);
            } else if (mode == DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING.getInt()) {
                target.setAll(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING, nc & 0xFF, voice & 0xFF);
            } else if (mode == DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT.getInt()) {
                target.setAll(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT, nc & 0xFF, voice & 0xFF);
            }
            outsideCtrl.postValue(target);
            // One reply carries three upload items: noise cancelling level, ambient level and
            // sound mode.
            duManager.setAsyncDataReceiveFrag(AsyncDataType.NoiseCancellingLevel);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.AmbientSoundLevel);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.SoundMode);

            daManager.setAcquiredData(AcquiredData.OUTSIDE_CONTROL);
        }

        @Override
        public void OnSetOutsideCtrl(byte status) {
            // Got outside
            mMmiMgr.getOutsideCtrl();
        }

        @Override
        public void OnGetA2DPOption(byte a2dpOption) {
            MyLogger.getInstance().debugLog(10, "[class] DeiceMmiLorvevel " +
                    "[Method] mMmiClientAppListener [call] OnGetA2DPOption");
            // Only the sound quality code is recognised; anything else shows as connection
            // priority.
            DeviceMmiConstants a2dpOptionName = DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY;
            if (a2dpOption == DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY.getInt()) {
                a2dpOptionName = DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY;
            }
            a2dpOptionCodec.postValue(a2dpOptionName);
            duManager.setAsyncDataReceiveFrag(AsyncDataType.ConnectionMode);

            daManager.setAcquiredData(AcquiredData.CONNECTION_MODE);
        }

        @Override
        public void OnSetA2DPOption(byte status) {
            // Got A2DP
            mMmiMgr.getA2DP();
        }

        @Override
        public void OnCodecInfo(byte codecType, byte samplingRate, byte channelConfig, byte[] bitRate, byte frameSize) {
            // Only the exact bitrate 328000 counts as the high-rate SBC case; any other SBC rate
            // is low-rate. AAC has its own value, and any other codec keeps the no-connection
            // value.
            int bitRate_int = bitrateByteToInt(bitRate);
            int codecInfo_int = DeviceMmiConstants.A2DP_CODEC_MODE_NO_CONNECTION.getInt();
            if (codecType == DeviceMmiConstants.CODEC_TYPE_SBC.getInt()) {
                if (bitRate_int == 328000) {
                    codecInfo_int = DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY_HIGH_RATE_SBC.getInt();
                } else {
                    codecInfo_int = DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY_LOW_RATE_SBC.getInt();
                }
            } else if (codecType == DeviceMmiConstants.CODEC_TYPE_AAC.getInt()) {
                codecInfo_int = DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY_AAC.getInt();
            }
            codecInfo.postValue(codecInfo_int);

            daManager.setAcquiredData(AcquiredData.CODEC_INFO);
        }

        // Events from here on that have an empty body change no state in this class.
        @Override
        public void OnRespSuccess(String stageName) {
        }

        @Override
        public void OnFindMeState(byte state) {

        }

        @Override
        public void OnGameModeStateChanged(boolean isEnabled) {

        }

        @Override
        public void OnFindMeAlarm(byte status) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                    + "[method] onFindMeAlarm [status]" + status);

        }

        @Override
        public void OnFixOutsideCtrl(byte status) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "fixOutsidectrl()"
                    + " [propriety] " + "success");
        }

        @Override
        public void OnGetLedFlash(byte ledFlash) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnGetLedFlash()"
                    + " [ledFlash]" + ledFlash);

            // An unknown value is logged and shown as off.
            int value = DeviceMmiConstants.LED_FLASH_OFF.getInt();
            if (ledFlash == DeviceMmiConstants.LED_FLASH_OFF.getInt()) {
                value = DeviceMmiConstants.LED_FLASH_OFF.getInt();
            } else if (ledFlash == DeviceMmiConstants.LED_FLASH_ON.getInt()) {
                value = DeviceMmiConstants.LED_FLASH_ON.getInt();
            } else {
                MyLogger.getInstance().debugLog(40, "[class] DeviceMmiLorvevel "
                        + "[method]OnGetLedFlash(): argument was inValid.");
            }
            ledFlashSetting.postValue(value);

            daManager.setAcquiredData(AcquiredData.LED_FLASH);
        }

        @Override
        public void OnSetLedFlash(byte status) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnGetLedFlash()"
                    + " [status]" + status);

            mMmiMgr.getLedFlash();
        }

        @Override
        public void OnGetOutsideToggle(byte outsideToggle) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnGetOutsideToggle()"
                    + " [outsideToggle]" + outsideToggle);

            // The raw byte is posted as an int bitmask; the isOutsideToggle...Available helpers
            // test its bits.
            outsideToggleSetting.postValue((int) outsideToggle);
            daManager.setAcquiredData(AcquiredData.OUTSIDE_TOGGLE);
        }

        @Override
        public void OnSetOutsideToggle(byte status) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnSetOutsideToggle()"
                    + " [status]" + status);

            mMmiMgr.getOutsideToggle();
        }

        @Override
        public void OnGetKeyEnable(byte keyEnable) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnGetKeyEnable()"
                    + " [enable]" + keyEnable);

            // An unknown value is logged and shown as on.
            int value = DeviceMmiConstants.KEY_ENABLE_ON.getInt();
            if (keyEnable == DeviceMmiConstants.KEY_ENABLE_ON.getInt()) {
                value = DeviceMmiConstants.KEY_ENABLE_ON.getInt();
            } else if (keyEnable == DeviceMmiConstants.KEY_ENABLE_OFF.getInt()) {
                value = DeviceMmiConstants.KEY_ENABLE_OFF.getInt();
            } else {
                MyLogger.getInstance().debugLog(40, "[class] DeviceMmiLorvevel "
                        + "[method]OnGetKeyEnable(): argument was inValid.");
            }
            keyEnableSetting.postValue(value);

            daManager.setAcquiredData(AcquiredData.KEY_ENABLE_SETTING);
        }

        @Override
        public void OnSetKeyEnable(byte status) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnSetKeyEnable()"
                    + " [status]" + status);

            mMmiMgr.getKeyEnable();
        }

        @Override
        public void OnGetKeymap(byte status, int raceType, byte leftOrRight, byte reserved, Keymap musicFeatures, Keymap incomingCall, Keymap talking) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnGetKeymap()");
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnSetKeymap()" + " raceType:" + raceType);

            // leftOrRight is read unsigned. A side that is neither left nor right only clears the
            // error flag.
            int value = getByteToInt(leftOrRight);
            // A success reply with all three keymaps null changes nothing, including the error
            // flag.
            if (DeviceMmiConstants.STATUS_SUCCESS.getInt() != status) {
                isGetKeyMapError.postValue(true);
            } else {
                if (musicFeatures != null || incomingCall != null || talking != null) {
                    if (DeviceMmiConstants.DEVICE_LEFT.getInt() == value) {
                        isSetKeyMapLeft.postValue(true);
                        musicFeaturesLeft.postValue(musicFeatures);
                        incomingCallLeft.postValue(incomingCall);
                        talkingLeft.postValue(talking);

                        daManager.setAcquiredData(AcquiredData.KEY_MAP_LEFT);
                    } else if (DeviceMmiConstants.DEVICE_RIGHT.getInt() == value) {
                        isSetKeyMapRight.postValue(true);
                        musicFeaturesRight.postValue(musicFeatures);
                        incomingCallRight.postValue(incomingCall);
                        talkingRight.postValue(talking);

                        daManager.setAcquiredData(AcquiredData.KEY_MAP_RIGHT);
                    }
                    isGetKeyMapError.postValue(false);
                }
            }
        }

        @Override
        public void OnSetKeymap(byte status, int raceType, byte leftOrRight) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnSetKeymap()"
                    + " [status]" + status);
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnSetKeymap()" + " raceType:" + raceType);

            // A direct response re-reads the keymap of the same side so the LiveData shows what
            // the device stored; an indication only logs.
            if (DeviceMmiConstants.STATUS_SUCCESS.getInt() != status) {
                isGetKeyMapError.postValue(true);
            } else {
                if (RacePacket.TYPE_RESPONSE == raceType) {
                    MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                            + "[method]" + "OnSetKeymap()" + " RaceType.RESPONSE");
                    mMmiMgr.getKeymap(leftOrRight);
                } else if (RacePacket.TYPE_INDICATION == raceType) {
                    MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                            + "[method]" + "OnSetKeymap()" + " RaceType.INDICATION");
                }
            }
        }

        @Override
        public void OnInitKeymap(byte status, int raceType, byte leftOrRight) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnInitKeymap()"
                    + " [status]" + status);
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method]" + "OnInitKeymap()" + " raceType:" + raceType);

            // Same flow as OnSetKeymap: after a successful reset the side is read again.
            if (DeviceMmiConstants.STATUS_SUCCESS.getInt() != status) {
                isGetKeyMapError.postValue(true);
            } else {
                if (RacePacket.TYPE_RESPONSE == raceType) {
                    MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                            + "[method]" + "OnInitKeymap()" + " RaceType.RESPONSE");

                    mMmiMgr.getKeymap(leftOrRight);
                } else if (RacePacket.TYPE_INDICATION == raceType) {
                    MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                            + "[method]" + "OnInitKeymap()" + " RaceType.INDICATION");
                }
            }
        }

        @Override
        public void onAudioPathChanged(byte audioPath) {

        }

        @Override
        public void notifySetAudioPath(byte audioPath) {

        }

        @Override
        public void notifyGetVaIndex(byte isRelay, byte index) {

        }

        @Override
        public void notifySetVaIndex(byte isRelay, boolean isSuccess) {

        }

        @Override
        public void notifyGetVpIndex(byte lang) {

        }

        @Override
        public void notifyQueryVpLanguage(List<String> vpLangCodeList) {

        }

        @Override
        public void notifySetVpIndex(boolean isSuccess) {

        }

        @Override
        public void notifyGetKeyMapNv(byte isRelay, byte[] keyMap) {

        }

        @Override
        public void notifySetKeyMapNv(byte isRelay, boolean isSuccess) {

        }

        @Override
        public void notifyReloadNv(byte isRelay, boolean isSuccess) {

        }

        @Override
        public void notifyGetPassThruGain(short digitalGain) {

        }

        @Override
        public void notifySetPassThruGain(short digitalGain) {

        }

        @Override
        public void notifyGameModeState(byte enable) {

        }

        @Override
        public void notifyAncStatus(byte level) {

        }

        @Override
        public void OnPassThrough(byte status) {

        }

        @Override
        public void OnAncTurnOn(byte status) {

        }

        @Override
        public void OnAncTurnOff(byte status) {

        }

    };


    /**
     * Drives two chains. Setting a group index leads to a read of the index, which posts the sound
     * mode and may load gains. Saving coefficients leads to saving UI data and then to loading it
     * again, which posts the gains.
     */
    private OnPeqStatusUiListener mOnPeqStatusUiListener = new OnPeqStatusUiListener() {

        @Override
        public void OnActionCompleted(Action action) {
            MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                    + "[method] OnActionCompleted(): " + "LorvevelPeqMgr.Action = " + action);

            //LoadUiData
            if (action == Action.LoadUiData) {
                MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                        + "[method]" + "LoadUiData" + " [propriety] " + "success");
            }
            //SaveUiData
            if (action == Action.SaveUiData) {
                MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                        + "[method]" + "saveUiData" + " [propriety] " + "success");
                // Reloads the saved group 1 UI data from the agent, which ends in OnLoadPeqUiData
                // posting the gains.
                mPeqMgr.loadPeqUiData(1, TargetDeviceEnum.AGENT);
            }
            //RealTimeCompleted
            if (action == Action.RealTimeUpdate) {
                MyLogger.getInstance();
                MyLogger.getInstance().debugLog(10, "RealTimeCompleted");
            }
            //GetPEQIdx
            if (action == Action.GetPEQGroupIdx) {
                MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                        + "[method]" + "GetPEQGroupIdx" + " [propriety] " + "success");
                // Index values other than the three known modes show as UNSET.
                byte getIndex = mPeqMgr.getPEQIdx();
                DeviceMmiConstants soundMode = DeviceMmiConstants.SOUNDE_MODE_UNSET;
                if (DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER.getInt() == getIndex) {
                    soundMode = DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER;
                } else if (DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE.getInt() == getIndex) {
                    soundMode = DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE;
                } else if (DeviceMmiConstants.SOUNDE_MODE_CUSTOM.getInt() == getIndex) {
                    soundMode = DeviceMmiConstants.SOUNDE_MODE_CUSTOM;
                }
                DeviceMmiLorvevel.this.soundMode.postValue(soundMode);
                duManager.setAsyncDataReceiveFrag(AsyncDataType.AmbientSoundControl);

                daManager.setAcquiredData(AcquiredData.SOUND_MODE);
                // Gains are loaded only when the all-acquired flag exists and is false, so a later
                // mode change does not reload them once acquisition is complete.
                Boolean allDataAcquired = daManager.getAllDataAcquired().getValue();
                if (allDataAcquired != null) {
                    if (!allDataAcquired) {
                        getPeqUiData();
                    }
                }
            }
            //SaveCoef
            if (action == Action.SaveCoef) {
                MyLogger.getInstance().debugLog(20, "[class] DeviceMmiLorvevel "
                        + "[method]" + "saveCoef" + " [propriety] " + "success");

                // Saves the last real-time or loaded gains as group 1 UI data to both earbuds;
                // lastUpdateGains must already hold five values here.
                mPeqMgr.savePeqUiData(1, genRealTimeUiData(lastUpdateGains), TargetDeviceEnum.DUAL);
            }
            //SetPEQGroupIdx
            if (action == Action.SetPEQGroupIdx) {
                mPeqMgr.getPeqGroupIdx();
            }
        }

        @Override
        public void OnActionError(Action action) {

        }

        @Override
        public void OnLoadPeqUiData(PeqUiDataStru uiData) {
            if (uiData != null) {
                MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                        + "[Method] OnLoadPeqUiData [status] success");
                // Only the first five bands are read, so the list must have at least five entries.
                List<PeqBandInfo> bandInfoList = uiData.getPeqBandInfoList();
                float[] gainTemp = new float[5];
                for (int i = 0; i < 5; i++) {
                    gainTemp[i] = bandInfoList.get(i).getGain();
                }
                // The posted array and the stored copy are separate, so changing one does not
                // change the other.
                gains.postValue(Arrays.copyOf(gainTemp, 5));
                lastUpdateGains = Arrays.copyOf(gainTemp, gainTemp.length);

                duManager.setAsyncDataReceiveFrag(AsyncDataType.Equalizer);

                daManager.setAcquiredData(AcquiredData.EQUALIZER);
            }
        }
    };

    /**
     * Created along with the object from the application context; dataStore and
     * notificationManager live as long as this instance.
     */
    private Context mContext = MyApplication.getAppContext();
    private DataStore dataStore = new DataStore(mContext);
    private NotificationManager notificationManager = new NotificationManager();


    @Override
    public DataUploadManager getDataUploadManager() {
        return duManager;
    }

    @Override
    public DataAcquisitionManager getDataAcquisitionManager() {
        return daManager;
    }


    /**
     * The order matters: LiveData and managers are rebuilt first, then the link is created, its
     * listener registered and the connection started. Replies arrive later through
     * mSppStateListener.
     */
    @Override
    public void setConnection(String bdAddress) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method]setConnection(String  bdAddress) bdAddress:" + bdAddress);

        this.bdAddress = bdAddress;
        initVariable();
        // The link's listeners use both managers on its own thread, so they exist before it connects.
        duManager = new DataUploadManager(mContext);
        daManager = new DataAcquisitionManager();
        // Initialize LorvevelLink
        mLorvevelLink = new LorvevelLink(mContext);
        mLorvevelLink.registerOnConnStateListener(TAG, mSppStateListener);
        mLorvevelLink.connect(bdAddress);
    }

    /**
     * Only the link and FOTA state are cleared here. LiveData values, managers and the partner and
     * agent flags stay until the next setConnection, and the battery timer is stopped by
     * OnDisconnected.
     */
    @Override
    public void disConnect() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " + "[Method]disConnect()");
        if (mLorvevelLink != null) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " +
                    "[Method]disConnect(): disconnected and cleared LorvevelLink.");
            mLorvevelLink.disconnect();
            mLorvevelLink = null;
        }
        deviceFotaLorvevel = null;
        fotaError = false;
        isrole = false;
    }

    @Override
    public String getBDAddess() {
        return bdAddress;
    }

    /**
     * Values are set with postValue, so they land on the main thread later and getValue can still
     * return null just after this call; only fwVersion has its "" at once from the constructor.
     */
    private void initVariable() {
        modelId = new MutableLiveData<>();
        color = new MutableLiveData<>();
        lang = new MutableLiveData<>();
        autoPwrOff = new MutableLiveData<>();
        assistant = new MutableLiveData<>();
        outsideCtrl = new MutableLiveData<>();
        soundMode = new MutableLiveData<>();
        a2dpOptionCodec = new MutableLiveData<>();
        codecInfo = new MutableLiveData<>();
        batteryRight = new MutableLiveData<>();
        batteryLeft = new MutableLiveData<>();
        gains = new MutableLiveData<>();
        fwVersion = new MutableLiveData<>("");
        fwState = new MutableLiveData<>();
        ledFlashSetting = new MutableLiveData<>();
        outsideToggleSetting = new MutableLiveData<>();
        keyEnableSetting = new MutableLiveData<>();
        isGetKeyMapError = new MutableLiveData<>();
        musicFeaturesLeft = new MutableLiveData<>();
        musicFeaturesRight = new MutableLiveData<>();
        incomingCallLeft = new MutableLiveData<>();
        incomingCallRight = new MutableLiveData<>();
        talkingLeft = new MutableLiveData<>();
        talkingRight = new MutableLiveData<>();
        isSetKeyMapLeft = new MutableLiveData<>();
        isSetKeyMapRight = new MutableLiveData<>();
        isGetFwUpdatePromote = new MutableLiveData<>();

        modelId.postValue(DeviceMmiConstants.MODEL_NAME_UNSET);
        color.postValue(DeviceMmiConstants.MODEL_COLOR_UNSET);
        lang.postValue(DeviceMmiConstants.LANGUAGE_ENGLISH);
        autoPwrOff.postValue(new AutoPowerOff());
        assistant.postValue(DeviceMmiConstants.ASSISTANT_UNSET);
        outsideCtrl.postValue(new OutsideCtrl());
        soundMode.postValue(DeviceMmiConstants.SOUNDE_MODE_UNSET);
        fwVersion.postValue("");
        // The stored state for this address is shown until the device reports again.
        fwState.postValue(dataStore.getFirmwareState(bdAddress));
        float[] equals = new float[5];
        equals[0] = 0;
        equals[1] = 0;
        equals[2] = 0;
        equals[3] = 0;
        equals[4] = 0;
        gains.postValue(equals);
        a2dpOptionCodec.postValue(DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY);
        codecInfo.postValue(-1);
        batteryLeft.postValue(-1);
        batteryRight.postValue(-1);
        ledFlashSetting.postValue(-1);
        outsideToggleSetting.postValue(-1);
        keyEnableSetting.postValue(-1);
        isGetKeyMapError.postValue(false);
        musicFeaturesLeft.postValue(new Keymap());
        musicFeaturesRight.postValue(new Keymap());
        incomingCallLeft.postValue(new Keymap());
        incomingCallRight.postValue(new Keymap());
        talkingLeft.postValue(new Keymap());
        talkingRight.postValue(new Keymap());
        isSetKeyMapLeft.postValue(false);
        isSetKeyMapRight.postValue(false);
        isGetFwUpdatePromote.postValue(null);

        // Only the references are cleared; a timer still running is cancelled in OnDisconnected.
        timer = null;
        task = null;

        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " + "[Method]initVariable()");
    }

    /**
     * The three replies come back through the client listener, and each one calls
     * checkAcquiredTopData.
     */
    private void getTopData() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " + "[Method] getTopData()");

        mMmiMgr.getModelId();
        mMmiMgr.checkAgentChannel();
        mMmiMgr.checkPartnerExistence();
    }

    private void checkAcquiredTopData() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " + "[Method] checkAcquiredTopData()");
        // Runs the subordinate requests once all top items are marked; before that the call does
        // nothing.
        if (daManager.isTopDataAcquired()) {
            getSubordinateData();
        }
    }

    /**
     * Every request here is answered through a listener that marks its item in daManager. Features
     * the device lacks are marked directly, so the acquisition state can reach complete.
     */
    private void getSubordinateData() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel " + "[Method] getSubordinateData()");

        // With no partner, the partner's items are marked up front so they do not block
        // completion.
        if (!partnerIsExist) {
            daManager.setPartnerNotExistsAcquiredData(agentIsRight);
        }

        getSubordinateFirmwareVersion();

        getSubordinateDataBattery();

        mMmiMgr.getCodecInfo();

        mMmiMgr.getOutsideCtrl();

        // The sound mode goes through the PEQ manager; its reply also starts the gain load.
        mPeqMgr.getPeqGroupIdx();

        mMmiMgr.getColor();

        mMmiMgr.getLang();

        mMmiMgr.getAutoPwrOff();

        mMmiMgr.getAssistant();

        mMmiMgr.getA2DP();

        getSubordinateDataLedFlashSettingLib();
        getSubordinateDataKeyEnableSetting();
        getSubordinateDataOutsideToggleSetting();

        getSubordinateDataKeyMap();

        // The battery poll starts only after a complete top-data round.
        regularExecution();
    }


    /**
     * The task runs on the Timer's own thread, not the main thread. The partner battery is read
     * only while a partner is present.
     */
    private void regularExecution() {
        task = new TimerTask() {
            @Override
            public void run() {
                // 10m
                mMmiMgr.getBattery((byte) 0);
                if (isPartnerExist()) {
                    mMmiMgr.getBattery((byte) 1);
                }
                MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                        + "[Method]regularExecution() [call] mMmiMgr.getBattery()");
            }
        };
        timer = new Timer();
        // 2 * 5 * 60 * 1000 is 600000 ms, used both as the first delay and as the period.
        timer.scheduleAtFixedRate(task, 2 * 5 * 60 * 1000, 2 * 5 * 60 * 1000);
    }

    private void getSubordinateDataBattery() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateDataLedFlashSettingLib()");
        // Agent battery is always requested; the partner's only when present.
        mMmiMgr.getBattery((byte) 0);
        if (partnerIsExist) {
            mMmiMgr.getBattery((byte) 1);
        }
    }

    private void getSubordinateDataLedFlashSettingLib() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateDataLedFlashSettingLib()");

        // Features the option byte marks as missing are marked as acquired without data rather
        // than requested; the next two methods do the same.
        if (isLedFlashSettingAvailable()) {
            getLedFlashSettingLib();
        } else {
            daManager.setNoFunctionAcquiredData(AcquiredData.LED_FLASH);
        }
    }

    private void getSubordinateDataKeyEnableSetting() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateDataKeyEnableSetting()");

        if (isKeyEnableSettingAvailable()) {
            getKeyEnableSettingLib();
        } else {
            daManager.setNoFunctionAcquiredData(AcquiredData.KEY_ENABLE_SETTING);
        }
    }

    private void getSubordinateDataOutsideToggleSetting() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateDataOutsideToggleSetting()");

        if (isOutsideToggleSettingAvailable()) {
            getOutsideToggleSettingLib();
        } else {
            daManager.setNoFunctionAcquiredData(AcquiredData.OUTSIDE_TOGGLE);
        }
    }

    private void getSubordinateDataKeyMap() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateDataKeyMap()");

        // The agent side is read first and the partner side only when present. Without key
        // customisation both sides are marked so acquisition can still complete.
        if (isKeyCustomizeSettingAvailable()) {
            if (agentIsRight) {
                getKeymap(DeviceMmiConstants.DEVICE_RIGHT.getInt());

                if (partnerIsExist) {
                    getKeymap(DeviceMmiConstants.DEVICE_LEFT.getInt());
                }
            } else {
                getKeymap(DeviceMmiConstants.DEVICE_LEFT.getInt());

                if (partnerIsExist) {
                    getKeymap(DeviceMmiConstants.DEVICE_RIGHT.getInt());
                }
            }
        } else {
            daManager.setNoFunctionAcquiredData(AcquiredData.KEY_MAP_RIGHT);
            daManager.setNoFunctionAcquiredData(AcquiredData.KEY_MAP_LEFT);
        }
    }

    private void getSubordinateFirmwareVersion() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[Method] getSubordinateFirmwareVersion()");
        // No FOTA object or a transfer in progress means no version request, and the item is
        // marked as done without data.
        if (deviceFotaLorvevel == null || deviceFotaLorvevel.getIsTransfer()) {
            MyLogger.getInstance().debugLog(30, "[class] DeviceMmiLorvevel "
                    + "[Method] fwGet(): DeviceFotaLorvevel was null, so could not execute DeviceFotaLorvevel.doGetFwVersion().");
            daManager.setNoFunctionAcquiredData(AcquiredData.FIRMWARE_VERSION);
        } else {
            // With a partner the request passes null, and fwGet is later called per side; alone,
            // only the agent version is asked.
            if (partnerIsExist) {
                deviceFotaLorvevel.doGetFwVersion(null);
            } else {
                deviceFotaLorvevel.doGetFwVersion(LorvevelRaceOtaMgr.GetFWClient.Agent);
            }
        }
    }

    /**
     * Treats the bytes as little endian. For {0x40, 0x01, 0x05} the string becomes "050140", which
     * parses as 328000. An empty array or a value above Integer.MAX_VALUE makes parseInt throw
     * NumberFormatException.
     */
    private int bitrateByteToInt(byte[] bitRate) {
        StringBuffer byteStr = new StringBuffer(bitRate.length * 2);
        int i = bitRate.length;
        while (i > 0) {
            int v = bitRate[i - 1] & 0xFF;
            // Pads each byte to two hex digits so 0x01 becomes "01" and does not shift the digits
            // of the others.
            if (v < 0x10) {
                byteStr.append("0");
            }
            byteStr.append(Integer.toHexString(v));
            --i;
        }
        return Integer.parseInt(byteStr.toString(), 16);
    }

    /**
     * Does nothing without a FOTA object.
     */
    public void fotaInfo() {
        if (deviceFotaLorvevel != null) {
            deviceFotaLorvevel.fotaInfo();
        }
    }

    public void getPeqUiData() {
        if (mPeqMgr != null) {
            // Loads UI data group 1 from the agent; the reply arrives in OnLoadPeqUiData.
            mPeqMgr.loadPeqUiData(1, LorvevelPeqMgr.TargetDeviceEnum.AGENT);
        } else {
            MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel "
                    + "getPeqUiData : mPeqMgr was null, so mPeqMgr.loadPeqUiData was not executed.");
        }
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getModelId() {
        return modelId;
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getColor() {
        return color;
    }

    /**
     * Returns 0 when the command was sent and -1 for any other value. The device reply is handled
     * by OnSetColor, which re-reads the color.
     */
    @Override
    public Integer setColor(DeviceMmiConstants colorEnum) {
        if (colorEnum == DeviceMmiConstants.MODEL_COLOR_UNSET
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_A_BULE
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_D_ORANGE
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_G_GREEN
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_H_GRAY
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_K_BLACK
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_N_GOLD
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_P_PINK
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_R_RED
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_S_SILVER
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_T_BROWN
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_V_VIOLET
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_W_WHITE
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_Y_YELLOW
                || colorEnum == DeviceMmiConstants.MODEL_COLOR_Z_OTHER) {
            mMmiMgr.setColor((byte) (colorEnum.getInt() & 0xFF));
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getLang() {
        return lang;
    }

    /**
     * Same pattern as setColor; the enum code is cut to its low byte before sending.
     */
    @Override
    public Integer setLang(DeviceMmiConstants langEnum) {
        if (langEnum == DeviceMmiConstants.LANGUAGE_JAPANEASE
                || langEnum == DeviceMmiConstants.LANGUAGE_ENGLISH
                || langEnum == DeviceMmiConstants.LANGUAGE_DEUTSCH
                || langEnum == DeviceMmiConstants.LANGUAGE_FRANCIS
                || langEnum == DeviceMmiConstants.LANGUAGE_FRANICIS_CANADIAN) {
            mMmiMgr.setLang((byte) (langEnum.getInt() & 0xFF));
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<AutoPowerOff> getAutoPwroff() {
        return autoPwrOff;
    }

    /**
     * Both arguments must be valid, otherwise nothing is sent and -1 is returned.
     */
    @Override
    public Integer setAutoPwrOff(DeviceMmiConstants powerOff, DeviceMmiConstants time) {
        if (powerOff == DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF
                || powerOff == DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON) {
            if (time == DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES
                || time == DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES
                || time == DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES
                || time == DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES) {
                mMmiMgr.setAutoPwrOff((byte) (powerOff.getInt() & 0xFF), (byte) (time.getInt() & 0xFF));
                return 0;
            } else {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getAssistant() {
        return assistant;
    }

    /**
     * Google can be sent here, though OnGetAssistant shows that code as UNSET when read back.
     */
    @Override
    public Integer setAssistant(DeviceMmiConstants assistantEnum) {
        if (assistantEnum == DeviceMmiConstants.ASSISTANT_UNSET
                || assistantEnum == DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA
                || assistantEnum == DeviceMmiConstants.ASSISTANT_GOOGLE
                || assistantEnum == DeviceMmiConstants.ASSISTANT_DISABLE) {
            mMmiMgr.setAssistant((byte) (assistantEnum.getInt() & 0xFF));
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<OutsideCtrl> getOutsideCtrl() {
        return outsideCtrl;
    }

    /**
     * The level that is not being changed is resent from the current LiveData. For example, with
     * noise cancelling 3 and ambient 7, setting AMBIENT to 10 sends 3 and 10; UNSET sends both
     * current levels. It needs outsideCtrl to hold a value.
     */
    @Override
    public Integer setOutsideCtrl(DeviceMmiConstants mode, Integer value) {
        if (mode == DeviceMmiConstants.OUTSIDE_CTRL_UNSET
                || mode == DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT
                || mode == DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING) {

            byte byteNC = (byte) (outsideCtrl.getValue().getNoiseCancelLevel() & 0xFF);
            byte byteAmbient = (byte) (outsideCtrl.getValue().getAmbientLevel() & 0xFF);
            if (mode == DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING) {
                byteNC = (byte) (value & 0xFF);
            } else if (mode == DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT) {
                byteAmbient = (byte) (value & 0xFF);
            }
            mMmiMgr.setOutsideCtrl(outsideCtrl.getValue().getModeByte(mode), byteNC, byteAmbient);
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getSoundMode() {
        return soundMode;
    }

    /**
     * The device answer comes through SetPEQGroupIdx, which reads the index back and posts the new
     * mode.
     */
    @Override
    public Integer setSoundMode(DeviceMmiConstants soundMode) {
        if (soundMode == null) {
            return -1;
        }
        if (soundMode == DeviceMmiConstants.SOUNDE_MODE_UNSET
                || soundMode == DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER
                || soundMode == DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE
                || soundMode == DeviceMmiConstants.SOUNDE_MODE_CUSTOM) {
            mPeqMgr.setPeqGroupIdx((byte) (soundMode.getInt() & 0xFF));
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<DeviceMmiConstants> getA2dpOptionCodec() {
        return a2dpOptionCodec;
    }

    @Override
    public Integer setA2dpOptionCodec(DeviceMmiConstants codecValue) {
        if (codecValue == DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY
                || codecValue == DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY) {
            // The reply arrives in OnSetA2DPOption, which reads the option back.
            mMmiMgr.setA2DP((byte) (codecValue.getInt() & 0xFF));
            return 0;
        }
        return -1;
    }

    @Override
    public MutableLiveData<Integer> getCodecInfo() {
        return codecInfo;
    }

    /**
     * Always returns -1 and sends nothing.
     */
    @Override
    public Integer findmeAlarm() {
        return -1;
    }

    @Override
    public Integer fixOutsidectrl() {
        // The outcome is only logged in OnFixOutsideCtrl.
        mMmiMgr.fixOutsideCtrl();
        return 0;
    }

    @Override
    public Integer fixSoundmode() {
        // Starts the save chain: the coefficients of group 1 are saved to both earbuds, then
        // SaveCoef saves the UI data.
        mPeqMgr.savePeqCoef(1, TargetDeviceEnum.DUAL);
        return 0;
    }

    @Override
    public boolean isAgentRightDevice() {
        return agentIsRight;
    }

    /**
     * A side other than right or left gets a new empty LiveData that nothing ever updates.
     */
    @Override
    public MutableLiveData<Integer> getBattery(DeviceMmiConstants side) {
        if (side == DeviceMmiConstants.DEVICE_RIGHT) {
            return batteryRight;
        } else if (side == DeviceMmiConstants.DEVICE_LEFT) {
            return batteryLeft;
        }
        return new MutableLiveData<>();
    }

    /**
     * Both ambient enhancer methods return a new empty LiveData and send nothing.
     */
    @Override
    public MutableLiveData<Integer> getAmbientEnhancerSetting() {
        return new MutableLiveData<>();
    }

    @Override
    public MutableLiveData<Integer> setAmbientEnhancerSetting(DeviceMmiConstants onOff) {
        return new MutableLiveData<>();
    }

    /**
     * An empty array returns -1. The values are copied for the later SaveCoef step and sent as
     * real-time band data, which reads five entries.
     */
    @Override
    public Integer setRealtimePeq(float[] gains) {
        if (gains.length == 0) {
            return -1;
        }
        for (float gain : gains) {
            double gain1 = gain;
            if ((gain1 <= -6 && gain1 >= 6)) {
                return -1;
            }
        }
        lastUpdateGains = Arrays.copyOf(gains, gains.length);
        mPeqMgr.startRealtimeUpdate(genRealTimeUiData(gains));
        return 0;
    }

    @Override
    public MutableLiveData<String> getFwVersion() {
        return fwVersion;
    }

    @Override
    public MutableLiveData<Integer> getFwState() {
        return fwState;
    }

    /**
     * An id that DeviceFotaLorvevel.getState does not know returns -1 and changes nothing. The old
     * state is read before the new one is saved, so showFwNotification receives both.
     */
    @Override
    public Integer setFwState(Integer state) {
        MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel "
                + "setFwState : bdAddress was " + bdAddress);
        int oldFwState = dataStore.getFirmwareState(bdAddress);

        DeviceFotaLorvevel.FirmwareStateEnum newState = DeviceFotaLorvevel.getState(state);
        if (newState == null) {
            MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " +
                    "setFwState : failed to get FirmwareStateEnum, state was " + state);
            return -1;
        }

        // The new state is posted and saved only after the id proved valid.
        fwState.postValue(state);
        dataStore.setFirmwareState(bdAddress, newState);

        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                        + "[method]" + "setFwState()"
                        + " oldState is " + oldFwState + ", newState is " + state);

        showFwNotification(oldFwState, state);
        return 0;
    }

    /**
     * Each argument must be one of its two or three allowed values, otherwise -1 is returned and
     * nothing is sent.
     */
    @Override
    public Integer findMe(DeviceMmiConstants blink, DeviceMmiConstants ring, DeviceMmiConstants target) {
        if (blink != DeviceMmiConstants.FIND_ME_BLINK_OFF && blink != DeviceMmiConstants.FIND_ME_BLINK_ON) {
            return -1;
        } else if (ring != DeviceMmiConstants.FIND_ME_RING_OFF && ring != DeviceMmiConstants.FIND_ME_RING_ON) {
            return -1;
        } else if (target != DeviceMmiConstants.FIND_ME_AGENT && target != DeviceMmiConstants.FIND_ME_PARTNER && target != DeviceMmiConstants.FIND_ME_BOTH) {
            return -1;
        }
        mMmiMgr.findMe((byte) (blink.getInt() & 0xFF), (byte) (ring.getInt() & 0xFF), (byte) (target.getInt() & 0xFF));
        return 0;
    }

    @Override
    public boolean isPartnerExist() {
        return partnerIsExist;
    }

    /**
     * This and the other FOTA getters below call the FOTA object directly, so they need it to
     * exist.
     */
    @Override
    public MutableLiveData<Boolean> isLowBattery() {
        return deviceFotaLorvevel.isLowBattery();
    }

    @Override
    public MutableLiveData<float[]> getPeqGain() {
        return gains;
    }

    /**
     * The state is set to transferring before the send, so the stored state and the notification
     * change first; the current model id picks the firmware.
     */
    @Override
    public void fotaDoTransfer() {
        if (deviceFotaLorvevel != null) {
            setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_TRANSFERRING.getId());
            deviceFotaLorvevel.sendFotaFirm(modelId.getValue());
        }
    }

    @Override
    public void fotaDoUpdate() {
        if (deviceFotaLorvevel != null) {
            // Same order for the update step: the state is stored first, then the commit is sent.
            setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_UPDATING.getId());
            deviceFotaLorvevel.commitFotaFirm();
        }
    }

    @Override
    public MutableLiveData<Boolean> getdoTransferPossible() {
        return deviceFotaLorvevel.getDoTransferPossible();
    }

    @Override
    public MutableLiveData<Boolean> getdoUpdatePossible() {
        return deviceFotaLorvevel.getDoUpdatePossible();
    }

    @Override
    public String getLeftFwVersion() {
        return fwLeftVersion;
    }

    @Override
    public String getRightFwVersion() {
        return fwRightVersion;
    }

    /**
     * Builds the version listener on every call, though it is used only when a new FOTA object is
     * made here.
     */
    @Override
    public void createDeviceFota() {
        FwVersionGetListener versionGet = new FwVersionGetListener() {
            @Override
            public void fwGet(String version, byte agent) {
                int versionSize = version.length();

                // Strings shorter than five characters are ignored, because
                // parseVersionStringToInt reads the last five.
                if (versionSize < 5) {
                    MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " + "FwVersionGetListener fwGet execute, but firmware String length need 5. Firmware String got From Headphone was :"
                            + version + " this String length was :" + versionSize);
                    return;
                }

                // Record SW version; agent 0 is the agent side
                if (agent == 0) {
                    // Agent and partner replies map to a side through agentIsRight, in the same
                    // way as for battery.
                    if (agentIsRight) {
                        fwRightVersion = version;
                    } else {
                        fwLeftVersion = version;
                    }
                } else {
                    if (agentIsRight) {
                        fwLeftVersion = version;
                    } else {
                        fwRightVersion = version;
                    }
                }
                // Until the first version is posted, fwVersion holds the "" initVariable
                // starts it with, so the first reported version is taken as it is. postValue only
                // lands on the main thread later, so a second fwGet that arrives before then can
                // still read the old value here.
                if (fwVersion.getValue() == "") {
                    MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                            + "[Method] fwGet() : version:" + version);
                    fwVersion.postValue(version);
                    // With a single earbud no second version will come, so the promote lookup
                    // starts at once; with a partner it starts after the second version.
                    if (!isPartnerExist()) {
                        startGetFwUpdatePromote();
                    }
                } else {
                    //current version
                    int currentVersion = parseVersionStringToInt(fwVersion.getValue());
                    //obtained version
                    int versionfw = parseVersionStringToInt(version);
                    MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                            + "[Method] fwGet() : currentVersion:" + currentVersion + "  obtainedVersion:" + versionfw);
                    if (currentVersion > versionfw) {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                                + "[Method] fwGet() : change the version, first getFw > the later getFw.");
                        fwVersion.postValue(version);

                    } else if (currentVersion < versionfw) {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                                + "[Method] fwGet() : , first getFw < the later getFw.");
                        fwVersion.postValue(fwVersion.getValue());
                    } else {
                        fwVersion.postValue(version);
                        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                                + "[Method] fwGet(): fwVersion match");
                        // When both versions match and the state is already latest, DeviceManager
                        // is asked to check the stored firmware file for this model.
                        if (DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId().equals(getFwState().getValue())) {

                            DeviceManager.getInstance().checkDeleteBin(modelId.getValue());
                        }
                    }
                    startGetFwUpdatePromote();
                }
                duManager.setAsyncDataReceiveFrag(AsyncDataType.DeviceVersion);

                // The version item is marked once per valid reply.
                daManager.setAcquiredData(AcquiredData.FIRMWARE_VERSION);
            }

        };
        // An existing FOTA object is kept, so this is safe to call again on a reconnect without
        // losing its transfer flags.
        if (deviceFotaLorvevel == null) {
            if (mLorvevelLink != null) {
                deviceFotaLorvevel = new DeviceFotaLorvevel(mLorvevelLink, versionGet);
            } else {
                MyLogger.getInstance().debugLog(30, "[class] DeviceMmiLorvevel "
                        + "[Method] fwGet(): LorvevelLink was null, so could not create DeviceFotaLorvevel.");
            }
        } else {
            MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                    + "[Method] fwGet(): DeviceFotaLorvevel was not null, so did not create new DeviceFotaLorvevel.");
        }
    }

    @Override
    public MutableLiveData<Boolean> getTransferError() {
        return deviceFotaLorvevel.getTransferError();
    }

    @Override
    public MutableLiveData<Boolean> getUpdateError() {
        return deviceFotaLorvevel.getUpdateError();
    }

    /**
     * Lets callers test for the FOTA object before using the getters that need it.
     */
    public boolean existDeviceForaLorvevel() {
        return deviceFotaLorvevel != null;
    }

    @Override
    public MutableLiveData<Integer> getTransferProgress() {
        return deviceFotaLorvevel.getTransferProgress();
    }

    /**
     * The flag is cleared again by OnGetModelId, so it is true only between the disconnect and the
     * model reply.
     */
    @Override
    public boolean getIsModeChanging() {
        return isDisconnectedByModeChanging;
    }

    /**
     * Builds five bands at fixed frequencies with Q equal to half the frequency, so 1000 gets Q
     * 500 and 315 gets 157.5, all with filter type 0x01. gains must have at least five values.
     */
    private PeqUiDataStru genRealTimeUiData(float[] gains) {
        PeqBandInfo[] bandInfos = new PeqBandInfo[5];
        float[] frequency = new float[]{100, 315, 1000, 3150, 10000};
        byte filterType = 0x01;
        for (int index = 0; index < 5; index++) {
            float qValue = frequency[index] / 2;
            float gain = gains[index];

            bandInfos[index] = new PeqBandInfo(frequency[index], qValue, gain, filterType);
            MyLogger.getInstance().debugLog(10, "gain[" + index + "]" + gain);
        }
        return new PeqUiDataStru(bandInfos);
    }

    /**
     * Uses the last five characters and removes dots: "V01.23" becomes "0123", which gives 123.
     * Non-numeric text yields 0, while a string shorter than five characters throws
     * StringIndexOutOfBoundsException, which is not caught.
     */
    public int parseVersionStringToInt(String version) {
        String versionNumbers = version.substring(version.length() - 5);
        int versionInt;
        try {
            versionNumbers = versionNumbers.replace(".", "");
            versionInt = Integer.parseInt(versionNumbers);

        } catch (NumberFormatException e) {
            versionInt = 0;
            MyLogger.getInstance().debugLog(40, e.getLocalizedMessage());
        }
        MyLogger.getInstance().debugLog(10, "[class] DeviceMmiLorvevel "
                + "[method] parseVersionStringToInt() " + "[return]" + versionInt);
        return versionInt;
    }

    public void showFwNotification(int oldFwState, int newFwState) {
        // Only state id 2 shows a notification. A battery is low below 40 and missing at -1 or
        // null.
        if (newFwState == 2) {
            // Battery level: -1 none, 0 low, 1 high
            int batteryLeftLevelInt = -1;
            if (batteryLeft.getValue() != null) {
                if (batteryLeft.getValue() != -1) {
                    if (batteryLeft.getValue() < 40) {
                        batteryLeftLevelInt = 0;
                    } else {
                        batteryLeftLevelInt = 1;
                    }
                }
            }
            int batteryRightLevelInt = -1;
            if (batteryRight.getValue() != null) {
                if (batteryRight.getValue() != -1) {
                    if (batteryRight.getValue() < 40) {
                        batteryRightLevelInt = 0;
                    } else {
                        batteryRightLevelInt = 1;
                    }
                }
            }
            // For example left 35 and right 80 give low battery and not single; left -1 and right
            // 80 give single and not low; both at 40 or more give both false.
            boolean isLowBattery = false;
            boolean isSingle = false;
            if ((batteryLeftLevelInt == 1) && (batteryRightLevelInt == 1)) {
                isLowBattery = false;
            } else {
                if ((batteryLeftLevelInt == 0) || (batteryRightLevelInt == 0)) {
                    isLowBattery = true;
                }
                if ((batteryLeftLevelInt == -1) || (batteryRightLevelInt == -1)) {
                    isSingle = true;
                }
            }
            // This value only goes into the log; the notification uses isLowBattery and isSingle.
            boolean isEnable = isTransferOrUpdate();

            if ((batteryLeftLevelInt != 1) || (batteryRightLevelInt != 1)) {
                MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel "
                        + "showFwNotification firmwareState was :"
                        + newFwState + ", isEnable was :" + isEnable + ", isSingle was :"
                        + isSingle + ", isLowBattery was :" + isLowBattery);
            } else {
                MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                        + "showFwNotification firmwareState was :"
                        + newFwState + ", isEnable was :" + isEnable);
            }
            notificationManager.dispNotificationDownloadedNewFW(bdAddress, isLowBattery, isSingle);

        } else if (newFwState == 0) {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                    + "showFwNotification firmwareState was :"
                    + newFwState + ", but oldFwState was not FIRM_STATE_UPDATING, was ; " + oldFwState);
        } else if (newFwState == 4 || newFwState == 5) {
            // No notification for these states
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                    + "showFwNotification firmwareState was :"
                    + newFwState + ", this firmwareState has no notification.");
        }
    }

    /**
     * The stored state counts as old and the LiveData as new, with latest when the LiveData is
     * empty. The notification is shown when they differ or when the caller forces it.
     */
    @Override
    public void reloadFwNotification(boolean isNewFwNotification) {
        int oldFwSate = dataStore.getFirmwareState(bdAddress);
        int newFwState = fwState.getValue() != null ? fwState.getValue()
                : DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST.getId();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                + "reloadFwNotification: oldFwSate was " + oldFwSate);
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                + "reloadFwNotification: newFwState was " + newFwState);
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel "
                + "reloadFwNotification: showWhenNotChanged was " + isNewFwNotification);
        if ((oldFwSate != newFwState) || isNewFwNotification) {
            showFwNotification(oldFwSate, newFwState);

        }
    }

    @Override
    public void reloadFwNotification() {
        // Default true
        reloadFwNotification(true);
    }

    /**
     * True only when both battery values are known, both are at least 40 and a partner exists; a
     * missing side at -1 is below 40 and gives false.
     */
    private boolean isTransferOrUpdate() {
        // Check only left and right battery level.

        // check battery
        if (batteryLeft.getValue() == null) {
            // null
            return false;
        }

        // check battery
        if (batteryRight.getValue() == null) {
            // null
            return false;
        }

        // check partner
        if ((batteryLeft.getValue() < 40) || (batteryRight.getValue() < 40)) {
            return false;
        }
        if (!isPartnerExist()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isLedFlashSettingAvailable() {
        // The flag bits come from the model option byte; see setKeyCustomizeSettingAvailable.
        return iLedFlashSettingAvailable == DeviceMmiConstants.LED_FLASH_SETTING_AVAILABLE.getInt();
    }

    @Override
    public void setLedFlashSettingAvailable(byte modelIdOption) {
        int res[] = getByteToBitIntArray(modelIdOption);
        // Index 5 of the bit array is bit 2 of the byte. For 0x04, "00000100" gives res[5] = 1.
        iLedFlashSettingAvailable = res[5];
    }

    @Override
    public MutableLiveData<Integer> getLedFlashSetting() {
        return ledFlashSetting;
    }

    @Override
    public boolean isLedFlashSetting() {
        // False while the setting is unread, because -1 is not the on value.
        return ledFlashSetting != null
                && ledFlashSetting.getValue() != null
                && ledFlashSetting.getValue() == DeviceMmiConstants.LED_FLASH_ON.getInt();
    }

    @Override
    public void getLedFlashSettingLib() {
        mMmiMgr.getLedFlash();
    }

    @Override
    public void setLedFlashSettingLib(DeviceMmiConstants type) {
        if (type == DeviceMmiConstants.LED_FLASH_OFF
                || type == DeviceMmiConstants.LED_FLASH_ON) {
            // Values other than off and on are ignored without any reply.
            byte v = getIntToByte(type.getInt());
            mMmiMgr.setLedFlash(v);
        }
    }

    @Override
    public boolean isOutsideToggleSettingAvailable() {
        boolean result = iOutsideToggleSettingAvaillable == DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_AVAILABLE.getInt();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleSettingAvailable: returned " + result + ".");
        return result;
    }

    private void setOutsideToggleSettingAvailable(byte modelIdOption) {
        int res[] = getByteToBitIntArray(modelIdOption);
        // Index 4 is bit 3 of the option byte.
        iOutsideToggleSettingAvaillable = res[4];
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setOutsideToggleSettingAvailable: set value was " + iOutsideToggleSettingAvaillable + ".");
    }

    @Override
    public MutableLiveData<Integer> getOutsideToggleSetting() {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getOutsideToggleSetting: returned " + outsideToggleSetting.getValue() + ".");
        return outsideToggleSetting;
    }

    @Override
    public boolean[] getOutsideToggleSettingBooleanArray() {
        // The order is off, noise cancelling, ambient, the same order that
        // setOutsideToggleSettingLib expects.
        boolean[] res = {false, false, false};

        res[0] = isOutsideToggleSettingOffAvailable();
        res[1] = isOutsideToggleNoiseCancelingAvailable();
        res[2] = isOutsideToggleAmbientAvailable();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getOutsideToggleSettingBooleanArray: returned " + Arrays.toString(res) + ".");

        return res;
    }

    /**
     * Returned true if OutsideToggle function "off" is available.
     *
     * @return true if OutsideToggle is "off".
     */
    private boolean isOutsideToggleSettingOffAvailable() {
        // if can not get current value
        if (outsideToggleSetting == null || outsideToggleSetting.getValue() == null) {
            return false;
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleSettingOffAvailable: outsideToggleSetting.getValue was " + outsideToggleSetting.getValue() + ".");
        }
        // True only when every bit of the constant is set in the low byte of the current mask; the
        // other two helpers work the same way.
        byte logicalAnd = getLogicalAndFromTwoInt(
                outsideToggleSetting.getValue(), DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_OFF_AVAILABLE.getInt());
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleSettingOffAvailable: logicalAnd result was " + logicalAnd + ".");
        boolean result = logicalAnd == DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_OFF_AVAILABLE.getInt();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getOutsideToggleSetting: returned " + result + ".");
        return result;
    }

    /**
     * Returned true if OutsideToggle function "Noise Canceling" is available.
     *
     * @return true if OutsideToggle is "Noise Canceling".
     */
    private boolean isOutsideToggleNoiseCancelingAvailable() {
        // if can not get current value
        if (outsideToggleSetting == null || outsideToggleSetting.getValue() == null) {
            return false;
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleNoiseCancelingAvailable: outsideToggleSetting.getValue was " + outsideToggleSetting.getValue() + ".");
        }
        byte logicalAnd = getLogicalAndFromTwoInt(
                outsideToggleSetting.getValue(), DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_NOISE_CANCELING_AVAILABLE.getInt());
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleNoiseCancelingAvailable: logicalAnd result was " + logicalAnd + ".");
        boolean result = logicalAnd == DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_NOISE_CANCELING_AVAILABLE.getInt();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleNoiseCancelingAvailable: returned " + result + ".");
        return result;
    }

    /**
     * Returned true if OutsideToggle function "Ambient" is available.
     *
     * @return true if OutsideToggle is "Ambient".
     */
    private boolean isOutsideToggleAmbientAvailable() {
        // if can not get current value
        if (outsideToggleSetting == null || outsideToggleSetting.getValue() == null) {
            return false;
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleAmbientAvailable: outsideToggleSetting.getValue was " + outsideToggleSetting.getValue() + ".");
        }

        byte logicalAnd = getLogicalAndFromTwoInt(
                outsideToggleSetting.getValue(), DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_AMBIENT_AVAILABLE.getInt());
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleAmbientAvailable: logicalAnd result was " + logicalAnd + ".");
        boolean result = logicalAnd == DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_AMBIENT_AVAILABLE.getInt();
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "isOutsideToggleAmbientAvailable: returned " + result + ".");
        return result;
    }

    @Override
    public void getOutsideToggleSettingLib() {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getOutsideToggleSettingLib:");
        mMmiMgr.getOutsideToggle();
    }

    @Override
    public boolean setOutsideToggleSettingLib(boolean[] onoff) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setOutsideToggleSettingLib: argument was " + Arrays.toString(onoff) + ".");
        // The array must have three entries and at least two of them true, otherwise nothing is
        // sent and false is returned.
        if (onoff.length != 3) {
            MyLogger.getInstance().debugLog(30, "DeviceMmiLorvevel " + "setOutsideToggleSettingLib: argument array length was not 3.");
            return false;
        } else {
            int trueCount = 0;
            for (boolean bool : onoff) {
                if (bool) {
                    trueCount++;
                }
            }
            if (trueCount < 2) {
                MyLogger.getInstance().debugLog(30, "DeviceMmiLorvevel " + "setOutsideToggleSettingLib: argument array had \"true\" under 2.");
                return false;
            }
        }
        // Starting from 0, each chosen mode XORs its constant into the mask, and the result is
        // sent as one byte. OnSetOutsideToggle then reads it back.
        byte offOn = 0;
        if (onoff[0]) {
            offOn = (byte) (DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_OFF_AVAILABLE.getInt() ^ offOn);
        }
        if (onoff[1]) {
            offOn = (byte) (DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_NOISE_CANCELING_AVAILABLE.getInt() ^ offOn);
        }
        if (onoff[2]) {
            offOn = (byte) (DeviceMmiConstants.OUTSIDE_TOGGLE_SETTING_KEY_AMBIENT_AVAILABLE.getInt() ^ offOn);
        }
        mMmiMgr.setOutsideToggle(offOn);
        return true;
    }

    @Override
    public boolean isKeyEnableSettingAvailable() {
        return isKeyEnableSettingAvailable == DeviceMmiConstants.KEY_ENABLE_SETTING_AVAILABLE.getInt();
    }

    @Override
    public void setKeyEnableSettingAvailable(byte modelIdOption) {
        int res[] = getByteToBitIntArray(modelIdOption);
        // Index 3 is bit 4 of the option byte.
        isKeyEnableSettingAvailable = res[3];
    }

    @Override
    public MutableLiveData<Integer> getKeyEnableSetting() {
        return keyEnableSetting;
    }

    @Override
    public boolean isKeyEnableSetting() {
        return keyEnableSetting != null
                && keyEnableSetting.getValue() != null
                && keyEnableSetting.getValue() == DeviceMmiConstants.KEY_ENABLE_ON.getInt();
    }

    /**
     * Bit array index 2: 0: key customize not supported, 1: key customize supported.
     *
     * @param modelIdOption option byte of the model id
     */
    public void setKeyCustomizeSettingAvailable(byte modelIdOption) {
        int res[] = getByteToBitIntArray(modelIdOption);
        // Index 2 is bit 5, so an option byte of 0x24 turns on both key customisation and LED
        // flash.
        isKeyCustomizeSettingAvailable = res[2];
    }

    @Override
    public boolean isKeyCustomizeSettingAvailable() {
        return isKeyCustomizeSettingAvailable == DeviceMmiConstants.KEY_CUSTOMIZE_SETTING_AVAILABLE.getInt();
    }

    @Override
    public void getKeyEnableSettingLib() {
        mMmiMgr.getKeyEnable();
    }

    @Override
    public void setKeyEnableSettingLib(DeviceMmiConstants type) {
        if (type == DeviceMmiConstants.KEY_ENABLE_OFF
                || type == DeviceMmiConstants.KEY_ENABLE_ON) {
            byte v = getIntToByte(type.getInt());
            // As with the LED setting, other values are ignored.
            mMmiMgr.setKeyEnable(v);
        }
    }

    @Override
    public MutableLiveData<Boolean> isGetKeyMapError() {
        return isGetKeyMapError;
    }

    @Override
    public MutableLiveData<Boolean> getIsSetKeyMapLeft() {
        return isSetKeyMapLeft;
    }

    @Override
    public boolean isSetKeyMapLeft() {
        // Returns false while the flag has no value.
        return isSetKeyMapLeft != null && isSetKeyMapLeft.getValue() != null ? isSetKeyMapLeft.getValue() : false;
    }

    @Override
    public MutableLiveData<Boolean> getIsSetKeyMapRight() {
        return isSetKeyMapRight;
    }

    @Override
    public boolean isSetKeyMapRight() {
        return isSetKeyMapRight != null && isSetKeyMapRight.getValue() != null ? isSetKeyMapRight.getValue() : false;
    }

    @Override
    public MutableLiveData<Keymap> getMusicFeaturesLeft() {
        return musicFeaturesLeft;
    }

    @Override
    public MutableLiveData<Keymap> getMusicFeaturesRight() {
        return musicFeaturesRight;
    }

    @Override
    public MutableLiveData<Keymap> getIncomingCallLeft() {
        return incomingCallLeft;
    }

    @Override
    public MutableLiveData<Keymap> getIncomingCallRight() {
        return incomingCallRight;
    }

    @Override
    public MutableLiveData<Keymap> getTalkingLeft() {
        return talkingLeft;
    }

    @Override
    public MutableLiveData<Keymap> getTalkingRight() {
        return talkingRight;
    }

    public void getKeymap(int leftOrRight) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getKeymap(): leftOrRight = " + leftOrRight);
        // The side code is cut to its low byte; the reply arrives in OnGetKeymap.
        mMmiMgr.getKeymap(getIntToByte(leftOrRight));
    }

    @Override
    public void setKeymap(int leftOrRight, Keymap musicFeatures, Keymap incomingCall, Keymap talking) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setKeymap().");
        // The reply arrives in OnSetKeymap, which reads the side again on success.
        mMmiMgr.setKeymap(getIntToByte(leftOrRight), musicFeatures, incomingCall, talking);
    }

    @Override
    public void initKeymap(int leftOrRight) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "initKeymap(): leftOrRight = " + leftOrRight);
        // Resets the keymap of one side; OnInitKeymap then reads it back.
        mMmiMgr.initKeymap(getIntToByte(leftOrRight));
    }

    /**
     * Convert int value to one byte and return its bit array.
     *
     * @param val value to convert to bit array
     * @return its bit array
     */
    private int[] getByteToBitIntArray(byte val) {

        // The unsigned value is padded to eight binary digits, so res[0] is bit 7 and res[7] is
        // bit 0. For example 5 becomes "00000101", and a byte of -1 becomes "11111111".
        String integerValue = Integer.toBinaryString(getByteToInt(val));
        integerValue = String.format("%8s", integerValue).replace(" ", "0");
        int[] res = new int[integerValue.length()];
        for (int i = 0; i < integerValue.length(); i++) {
            // int[B7 B6 B5 B4 ... B1 B0]
            res[i] = Integer.parseInt(integerValue.substring(i, i + 1));
        }

        return res;
    }

    /**
     * Returns return the result of taking the elements of the same bit
     * in two int as a one byte and performing logical AND operations. (Bit operation)
     *
     * @param val1 int1
     * @param val2 int2
     * @return logical AND operation result
     */
    private byte getLogicalAndFromTwoInt(int val1, int val2) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getIntToLogicalAnd: argument val1 was " + val1 + " val2 was " + val2 + ".");
        // Both ints are cut to their low byte before the AND, so 0x1FF and 0x0F give 0x0F.
        byte result = (byte) (getIntToByte(val1) & getIntToByte(val2));
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getIntToLogicalAnd: result was " + result + ".");

        return result;
    }

    @Override
    public void cancelDualFota() {
        // Needs the FOTA object; the failure is reported right after cancelling.
        deviceFotaLorvevel.cancelFota();
        deviceFotaLorvevel.failureFota("agent or partner was lost timeout");
    }

    @Override
    public String getPromoteString() {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getPromoteString: called.");
        String promoteStr = "";
        // Returns "" when there is no FOTA object.
        if (deviceFotaLorvevel != null) {
            promoteStr = deviceFotaLorvevel.getPromoteStr();
        } else {
            MyLogger.getInstance().debugLog(30, "DeviceMmiLorvevel " + "getPromoteString: called, but deviceFotaLorvevel was null.");
        }

        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getPromoteString: returned promoteStr was " + promoteStr);

        return promoteStr;
    }

    @Override
    public void setPromoteString(String value) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setPromoteString: called, argument was " + value);
        if (deviceFotaLorvevel != null) {
            deviceFotaLorvevel.setPromoteStr(value);
        } else {
            MyLogger.getInstance().debugLog(30, "DeviceMmiLorvevel " + "setPromoteString: called, but deviceFotaLorvevel was null.");
        }
    }

    @Override
    public int getLatestVersionFromPromoteXml() {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getLatestVersionFromPromoteXml: called.");
        // Returns 0 when there is no FOTA object.
        int result = 0;
        if (deviceFotaLorvevel != null) {
            result = deviceFotaLorvevel.getLatestVersionFromPromoteXml();
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getLatestVersionFromPromoteXml: called, but deviceFOtaLorvevel was null.");
        }
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "getLatestVersionFromPromoteXml: returned was " + result);

        return result;
    }

    @Override
    public void setLatestVersionFromPromoteXml(Integer value) {
        MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setLatestVersionFromPromoteXml: called.");
        if (deviceFotaLorvevel != null) {
            deviceFotaLorvevel.setLatestVersionFromPromoteXml(value);
        } else {
            MyLogger.getInstance().debugLog(10, "DeviceMmiLorvevel " + "setLatestVersionFromPromoteXml: called, but deviceFOtaLorvevel was null.");
        }
    }

    @Override
    public MutableLiveData<Boolean> getIsGetFwUpdatePromote() {
        return isGetFwUpdatePromote;
    }

    @Override
    public void startGetFwUpdatePromote() {
        MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " + "startGetFwUpdatePromote:");
        // Nothing starts when a promote string is already known or a request is already running. A
        // finished request posts its result, then releases and clears the manager, so a later call
        // can start again.
        if ((deviceFotaLorvevel != null) && (deviceFotaLorvevel.getPromoteStr() != null)) {
            MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " + "startGetFwUpdatePromote: promoteStr was not null, do not start getFwUpdatePromote.");
        } else if (fwUpdatePromoteManager != null) {
            MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " + "startGetFwUpdatePromote: already start getFwUpdatePromote.");
        } else {
            fwUpdatePromoteManager = new FwUpdatePromoteManager();
            fwUpdatePromoteManager.setPromoteManagerListener(new FwUpdatePromoteManager.PromoteManagerListener() {
                @Override
                public void OnGetUpdatePromote(boolean isUpdatePromote) {
                    isGetFwUpdatePromote.postValue(isUpdatePromote);

                    fwUpdatePromoteManager.setPromoteManagerListener(null);
                    fwUpdatePromoteManager.releaseAllResource();
                    fwUpdatePromoteManager = null;
                }
            });

            // Marks the request as after a firmware update when this address is the device
            // recorded as being updated.
            if (bdAddress.equals(dataStore.getCurrentUpdateDevice())) {
                fwUpdatePromoteManager.setIsAfterFirmwareUpdate(true);
            }

            fwUpdatePromoteManager.startGetFwUpdatePromote();
        }
    }

    @Override
    public void clearFwUpdatePromote() {
        MyLogger.getInstance().debugLog(40, "DeviceMmiLorvevel " + "clearFwUpdatePromote:");
        // Clears the posted result and both promote values on the FOTA object, which must exist.
        isGetFwUpdatePromote.postValue(null);
        deviceFotaLorvevel.setPromoteStr(null);
        deviceFotaLorvevel.setLatestVersionFromPromoteXml(null);
    }

    /**
     * Converts a byte to its unsigned int value.
     *
     * @param val byte value
     * @return int value
     */
    private int getByteToInt(byte val) {
        // For example a byte of -56 gives 200.
        return 0x00FF & (int) val;
    }

    /**
     * Keeps only the low eight bits, so 300 becomes 44.
     */
    private byte getIntToByte(int val) {
        return (byte) (val & 0xFF);
    }

    /**
     * Implemented in createDeviceFota and handed to DeviceFotaLorvevel, which calls it once for
     * each version reply.
     */
    public interface FwVersionGetListener {
        public void fwGet(String version, byte agent);
    }

}
