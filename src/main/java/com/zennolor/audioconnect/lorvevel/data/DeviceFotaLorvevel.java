package com.zennolor.audioconnect.lorvevel.data;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.OnLorvevelFotaStatusClientAppListener;
import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.android.lib.fota.fotaInfo.SingleFotaInfo;
import com.lorvevel.android.lib.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FOTA handling via the Lorvevel library.
 */
public class DeviceFotaLorvevel {
    private static final String TAG = "DeviceFotaLorvevel";
    /**
     * LorvevelLink Instance
     */
    private LorvevelLink mLorvevelLink = null;
    /*
     * OTA Manager
     * */
    private LorvevelRaceOtaMgr mLorvevelOtaMgr = null;
    /**
     * FotaDualSettings
     */
    private FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    /**
     * Receives every version reported through onVersionReceived, together with the role byte.
     */
    private DeviceMmiLorvevel.FwVersionGetListener listener = null;

    /**
     * Context
     */
    private Context mCtx = null;

    /**
     * DualFotaActionEnum Object
     */
    private DualActionEnum mDualActionEnum = null;

    /**
     * FOTA-transferred firmware data storage path
     */
    private String mFilePath = null;

    /**
     * FOTA transfer state
     */
    private boolean isTransfer = false;

    /**
     * FOTA update state
     */
    private boolean isUpdating = false;

    /**
     * FOTA dual state
     */
    private boolean doRoleSwitch = false;

    /**
     * FOTA latest state of firmware
     */
    private MutableLiveData<FirmwareStateEnum> firmwareState ;

    private boolean isFwGetFirst = false;

    /**
     * Set when TwsCommit becomes available and consumed by the next TWS query completion, which
     * starts the commit. clearValue also resets it.
     */
    private boolean updatePossible = false;

    /**
     * Each constant carries an id equal to its CONST_FIRM_STATE_* value. setFwState takes these
     * ids, as in notifyCompleted.
     */
    public static enum FirmwareStateEnum {
        FIRM_STATE_LATEST(CONST_FIRM_STATE_LATEST),
        FIRM_STATE_DOWNLOADING(CONST_FIRM_STATE_DOWNLOADING),
        FIRM_STATE_DO_TRANSFER(CONST_FIRM_STATE_DO_TRANSFER),
        FIRM_STATE_TRANSFERRING(CONST_FIRM_STATE_TRANSFERRING),
        FIRM_STATE_DO_UPDATE(CONST_FIRM_STATE_DO_UPDATE),
        FIRM_STATE_UPDATING(CONST_FIRM_STATE_UPDATING),
        ;


        private final Integer id;

        private FirmwareStateEnum(Integer id) {
            this.id = id;
        }

        public Integer getId(){
            return id;
        }

    }

    /**
     * Builds a new list on each call, in declaration order; getState scans it.
     */
    public static List<FirmwareStateEnum> firmwareStateEnumList(){
        List<FirmwareStateEnum> list = new ArrayList<>();
        list.add(FirmwareStateEnum.FIRM_STATE_LATEST);
        list.add(FirmwareStateEnum.FIRM_STATE_DOWNLOADING);
        list.add(FirmwareStateEnum.FIRM_STATE_DO_TRANSFER);
        list.add(FirmwareStateEnum.FIRM_STATE_TRANSFERRING);
        list.add(FirmwareStateEnum.FIRM_STATE_DO_UPDATE);
        list.add(FirmwareStateEnum.FIRM_STATE_UPDATING);
        return list;
    }

    /**
     * Returns null for an id outside 0-5.
     */
    public static FirmwareStateEnum getState(int id){
        for (FirmwareStateEnum fse: firmwareStateEnumList()) {
            // getId() returns an Integer; comparing it with the int parameter unboxes it, so this
            // compares values.
            if (fse.getId() == id) return fse;
        }
        return null;
    }




    /**
     * Firmware state ids
     */
    public static final int CONST_FIRM_STATE_LATEST = 0;
    /**
     * The ids must stay distinct, because getState returns the first match.
     */
    public static final int CONST_FIRM_STATE_DOWNLOADING = 1;
    public static final int CONST_FIRM_STATE_DO_TRANSFER = 2;
    public static final int CONST_FIRM_STATE_TRANSFERRING = 3;
    public static final int CONST_FIRM_STATE_DO_UPDATE = 4;
    public static final int CONST_FIRM_STATE_UPDATING = 5;


    /*
     * Fota battery threshold
     * */
    public static final int FOTA_BATTERY_THRESHOLD = 40;

    /**
     * Secondary battery , Keep zero
     */
    public static final int FOTA_BATTERY_THRESHOLD_SECOND = 0;


    /**
     * FOTA battery threshold when execute commit
     */
    public static final int FOTA_COMMIT_BATTERY_THRESHOLD = 20;

    /**
     * Fota firmware low battery event
     */
    private MutableLiveData<Boolean> batteryLowError;

    /**
     * FOTA transfer error event
     */
    private MutableLiveData<Boolean> transferError;

    /**
     * FOTA update error event
     */
    private MutableLiveData<Boolean> updateError;

    /**
     * FOTA download progress event
     */
    private MutableLiveData<Integer> transferProgress;

    /**
     * Flag of FOTA transfer possible
     */
    private MutableLiveData<Boolean> doTransferPossible;

    /**
     * Flag of FOTA update possible
     */
    private MutableLiveData<Boolean> doUpdatePossible;

    private String promoteStr = null;

    private Integer latestVersionFromPromoteXml = null;

    /**
     * Registered on the link under "DeviceFotaLorvevel" in the constructor.
     */
    private OnLorvevelRespTimeoutListener mOnLorvevelRespTimeoutListener = new OnLorvevelRespTimeoutListener() {

        /**
         * Called when a response is not returned within the timeout.
         */
        @Override
        public void OnRespTimeout() {
            MyLogger.getInstance().debugLog(10,"[class] DeviceFotaLorvevel [method]OnRespTimeout()");
            // A timeout takes the same path as a library error and is charged to whichever phase
            // is running.
            failureFota("Timeout");

        }
    };

    /**
     * These library callbacks drive the phase flags isTransfer, doRoleSwitch, updatePossible and
     * isUpdating.
     */
    private OnLorvevelFotaStatusClientAppListener mAppListener = new OnLorvevelFotaStatusClientAppListener() {

        /**
         * Overridden method (Error notification )
         * Notify App the error.
         *
         * @param err String
         */
        @Override
        public void notifyError(String err) {
            MyLogger.getInstance().debugLog(40, "[class] DeviceFotaLorvevel [Method] notifyError error: " + err);

            failureFota(err);
        }


        /**
         * Overridden method (Status notification)
         * Notify App the status.
         *
         * @param status String
         */
        @Override
        public void notifyStatus(String status) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] notifyStatus status:  " + status);

        }

        /**
         * Overridden method (Finish notification)
         * When FOTA stage has executed successfully, this will be invoked.
         *
         * @param stage String
         */
        @Override
        public void notifyCompleted(String stage) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] notifyCompleted" + stage);

            // Any stage completing during a transfer marks a role switch as pending. Only
            // afterRoleswith and clearValue reset it.
            if (isTransfer) {
                doRoleSwitch = true;
            }

            // Stage names are matched as exact strings reported by the library.
            if (stage.equals("Completed:FotaStage_00_TwsQueryState")) {

                // A pending role switch takes precedence. The commit starts on a later query
                // completion, once updatePossible is set and no switch is pending.
                if (doRoleSwitch) {
                    try {
                        mLorvevelOtaMgr.doRoleSwitch();
                        MyLogger.getInstance().debugLog(10, "doRoleSwitch");
                    } catch (Exception e) {
                        // A role-switch failure is logged and then handled like a library error.
                        MyLogger.getInstance().debugLog(40, e.getMessage());
                        failureFota("RoleSwitch: " + e.getMessage());
                    }
                }else if(updatePossible){
                    MyLogger.getInstance().debugLog(10, "updatePossible");
                    // Cleared before committing so a further query completion cannot start the
                    // commit twice.
                    updatePossible = false;
                    DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
                    // Without a DeviceMmi the state is not published, but the commit still starts.
                    if(deviceMmi == null) {
                        MyLogger.getInstance().debugLog(40, "DeviceFotaLorvevel notifyCompleted: deviceMmi was null.");
                    }else{
                        deviceMmi.setFwState(FirmwareStateEnum.FIRM_STATE_UPDATING.getId());
                    }
                    commitFotaFirm();
                }
            } else if (stage.equals("Completed:FotaStageTwsCommit")) {
                // This ends the update phase; no success flag is posted here.
                isUpdating = false;
            }
        }

        /**
         * Overridden method (Interrupt notification )
         * Notify interrupt.
         *
         * @param stage String
         */
        @Override
        public void notifyInterrupted(String stage) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] notifyInterrupted() msg:" + stage);
            failureFota(stage);
        }


        /**
         * Overridden method (BLE Connecting, disconnecting notification )
         * Notify disconnecting role.
         *
         * @param role byte
         * @param state String
         */
        @Override
        public void notifyStateEnum(byte role, String state) {
            MyLogger.getInstance().debugLog(10, "notifyStateEnum : role:" + role + " state:" + state);
        }


        /**
         * Override (Notify: insufficient battery )
         * Notify facility has not enough battery capacity.
         */
        @Override
        public void notifyBatterLevelLow() {
            MyLogger.getInstance().debugLog(40, "[class] DeviceFotaLorvevel [Method] notifyBatterLevelLow()");
            failureFota("Battery\u00a0Too\u00a0Low");
            // This is posted after failureFota, whose clearValue posts false. postValue keeps only
            // the last pending value, so swapping these two lines would leave the flag false.
            batteryLowError.postValue(true);
        }


        /**
         * Override (Notify: Clienet exists )
         * Notify client exist state.
         *
         * @param isClientExist Boolean
         */
        @Override
        public void notifyClientExistence(boolean isClientExist) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] notifyClientExistence :" + isClientExist);

        }


        /**
         * Override (Update: Active option changes )
         * when Active option changes
         *
         * @param dualActionEnum DualActionEnum
         */
        @Override
        public void onAvailableDualActionUpdated(DualActionEnum dualActionEnum) {
            // Posts only when StartFota newly becomes available, so repeated StartFota reports do
            // not post again. afterRoleswith nulls mDualActionEnum, so the second pass posts
            // again.
            if (DualActionEnum.StartFota == dualActionEnum && mDualActionEnum != DualActionEnum.StartFota) {
                doTransferPossible.postValue(true);
                MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onAvailableDualActionUpdated() Executable fota transfer");
            }
            // TwsCommit availability closes the transfer phase. The commit itself starts from
            // notifyCompleted on the next TWS query completion.
            if (DualActionEnum.TwsCommit == dualActionEnum) {
                doTransferPossible.postValue(false);
                isTransfer = false;
                updatePossible = true;
                MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onAvailableDualActionUpdated() [Action Enum] DualActionEnum.TwsCommit ");
            }


            // Stored after the checks above so that they compare against the previous action.
            mDualActionEnum = dualActionEnum;
        }


        /**
         * Override (Update: Active option changes )
         * when Active option changes
         *
         * @param singleActionEnum SingleActionEnum
         */
        @Override
        public void onAvailableSingleActionUpdated(SingleActionEnum singleActionEnum) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onAvailableSingleActionUpdated()");
        }


        /**
         * Override (Acquire : single FOTA information )
         * To acquire single payload fota information
         *
         * @param singleFotaInfo SingleFotaInfo
         */
        @Override
        public void onSingleFotaInfoUpdated(SingleFotaInfo singleFotaInfo) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onSingleFotaInfoUpdated()");
        }

        /**
         * Override (Acquire : dual fota information)
         * To acquire duplex fota information
         *
         * @param dualFotaInfo DualFotaInfo
         */
        @Override
        public void onDualFotaInfoUpdated(DualFotaInfo dualFotaInfo) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onDualFotaInfoUpdated()");
        }

        /**
         * Override (Acquire : FOTA proceeding status )
         * To notify FOTA proceeding current stage
         *
         * @param current_stage String
         * @param stage int
         * @param total_stage int
         * @param task int
         * @param total_task int
         * @param percentage int
         */
        @Override
        public void onProgressUpdated(String current_stage, int stage, int total_stage, int task, int total_task, int percentage) {
            // Transfer progress is mapped to 0-50; a second pass after role switch adds 50
            int num = 5;
            // Counts only while a transfer runs with no role switch pending (isTransfer &&
            // !doRoleSwitch). Stages 0-13 map to 1-5, so stage 13 gives 13/13*4+1 = 5. Stage 14
            // adds task/total_task*44 to 5, so task 5 of 10 gives 27. Stages 15-16 give 49, and
            // stage 17 onward gives 50.
            if(!(!isTransfer || doRoleSwitch)) {
                MyLogger.getInstance().debugLog(10, "current_stage" + current_stage + "stage" + stage + "/" + total_stage + " task" + task + "/" + total_task);
                if (stage < 14) {
                    num = ((int) ((stage / ((float) 13)) * 4) + 1);
                } else if (stage == 14) {
                    // With fewer than ten tasks, stage 14 stays at 5 for the whole stage.
                    if(total_task >= 10) num = num + (int) ((task / ((float) total_task)) * 44);
                } else if (stage < 17) {
                    num = 49;
                } else {
                    num = 50;
                }
                // getValue() returns the last dispatched value, not one still queued by postValue.
                if(transferProgress.getValue() == num) return;
                // Within a pass, progress only moves forward. A value past 49 means the first pass
                // is done, so a smaller num belongs to the second pass and is shifted up: num 27
                // after 50 posts 77. A smaller num during the first pass is dropped.
                if (num > transferProgress.getValue()) {
                    transferProgress.postValue(num);
                } else if (transferProgress.getValue() > 49){
                    transferProgress.postValue(num + 50);
                } else {
                    return;
                }
                MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onProgressUpdated [value] zentai:" + transferProgress.getValue() + "% ima" + num);
            }
        }

        /**
         * Override (Acquire : model number)
         * when acquire model number
         *
         * @param modelName String
         */
        @Override
        public void onModelNameReceived(String modelName) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onModelNameReceived() model_name:" + modelName);
        }


        /**
         * Acquire: Battery
         * To acquire facility battery
         *
         * @param role byte
         * @param battery int
         */
        @Override
        public void onBatteryStatusReceived(byte role, int battery) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onBatteryStatusReceived() role:" + role + " batteryStatus:" + battery);
        }

        /**
         * Override (Acquire : version)
         * When the firmware version is received.
         *
         * @param role   byte
         * @param version String
         */
        @Override
        public void onVersionReceived(byte role, String version) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onVersionReceived() : role:" + role + " version:" + version);
            listener.fwGet(version, role);

        }


        /**
         * Receive Agent SPP Channel Info
         *
         * @param isRightDevice boolean
         */
        @Override
        public void onAgentChannelReceived(boolean isRightDevice) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] onAgentChannelReceived :isRightSide" + isRightDevice);

        }
    };


    /**
     * Constructor
     *
     * @param lorvevelLink LorvevelLink
     */
    public DeviceFotaLorvevel(LorvevelLink lorvevelLink, DeviceMmiLorvevel.FwVersionGetListener listener) {


        // Get Applicatino Context
        mCtx = MyApplication.getAppContext();
        // Save LorvevelLink
        mLorvevelLink = lorvevelLink;

        // Register timeout Listener
        mLorvevelLink.registerOnRespTimeoutListener("DeviceFotaLorvevel", mOnLorvevelRespTimeoutListener);

        // Initialize OTA Manager
        mLorvevelOtaMgr = new LorvevelRaceOtaMgr(mLorvevelLink);

        // register notification callback for receiving Fota's related message
        mLorvevelOtaMgr.registerListener("DeviceFotaLorvevel", mAppListener);

        // Initiate transfer available flag
        doTransferPossible = new MutableLiveData<>();
        // postValue delivers later on the main thread, so getValue() on these stays null until
        // that task runs, even when this constructor runs on the main thread.
        doTransferPossible.postValue(false);

        // Initiate update available flag
        doUpdatePossible = new MutableLiveData<>();
        doUpdatePossible.postValue(false);

        // Initiate low battery flag
        batteryLowError = new MutableLiveData<>();
        batteryLowError.postValue(false);

        // Initiate update error flag
        updateError = new MutableLiveData<>();
        updateError.postValue(false);

        // Initiate transfer error flag
        transferError = new MutableLiveData<>();
        transferError.postValue(false);

        // Initiate transfer precentage
        transferProgress = new MutableLiveData<>();
        transferProgress.postValue(0);

        this.listener = listener;
    }


    /**
     * FOTA Send firmware (FOTA)
     */
    public void sendFotaFirm(DeviceMmiConstants model) {
        String filename = Constants.getBinDownlodedName(model);
        // An empty name starts nothing and leaves every flag untouched.
        if(filename.isEmpty()){
            return;
        }
        MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [Method] sendFotaFirm()");
        Context context = MyApplication.getAppContext();
        File dir = context.getFilesDir();
        dir = new File(dir.getAbsolutePath());
        File file = new File(dir, filename);
        mFilePath = file.getAbsolutePath();

        // Set before startDualFota so callbacks from this start count as transfer: progress is
        // tracked and failures post transferError.
        isTransfer = true;

        // The first pass uses FOTA_BATTERY_THRESHOLD (40). afterRoleswith lowers it to
        // FOTA_BATTERY_THRESHOLD_SECOND, and commitFotaFirm uses FOTA_COMMIT_BATTERY_THRESHOLD.
        mFotaDualSettings.batteryThreshold = FOTA_BATTERY_THRESHOLD;
        // The same path is passed for both file arguments; the second pass in afterRoleswith
        // passes null for the second one.
        mLorvevelOtaMgr.startDualFota(mFilePath, mFilePath, mFotaDualSettings);

        // Reset transfer flags
        doTransferPossible.postValue(false);

    }


    public void fotaInfo() {
        // Reset update error
        transferError.postValue(false);
        // Error flags are cleared before a new query so observers do not keep seeing the previous
        // failure.
        updateError.postValue(false);
        MyLogger.getInstance().debugLog(10,"[class] DeviceFotaLorvevel [method] fotaInfo()");
        mLorvevelOtaMgr.queryDualFotaInfo();
    }

    public void doGetFwVersion(LorvevelRaceOtaMgr.GetFWClient fwClient) {
        mLorvevelOtaMgr.getFwVersion(fwClient);
        isFwGetFirst = true;
    }

    /**
     * Get the FOTA transfer availability flag
     *
     * @return
     */
    public MutableLiveData<Boolean> getDoTransferPossible() {
        return doTransferPossible;
    }

    /**
     * Get the FOTA update availability flag
     *
     * @return
     */
    public MutableLiveData<Boolean> getDoUpdatePossible() {
        return doUpdatePossible;
    }

    /**
     * Get the progress of transfer
     *
     * @return
     */
    public MutableLiveData<Integer> getTransferProgress() {
        return transferProgress;
    }

    /**
     * Get the error status of transfer
     *
     * @return
     */
    public MutableLiveData<Boolean> getTransferError() {
        return transferError;
    }

    /**
     * Get the error status of update
     *
     * @return
     */
    public MutableLiveData<Boolean> getUpdateError() {
        return updateError;
    }


    public void commitFotaFirm() {

        MyLogger.getInstance().debugLog(10, "[class]DeviceFotaLorvevel [method]commitFotaFirm()");

        // The commit threshold is set on the manager before startTwsCommit.
        mLorvevelOtaMgr.setmBatteryThrd(FOTA_COMMIT_BATTERY_THRESHOLD);
        mLorvevelOtaMgr.startTwsCommit();

        // Reset the transfer/update possible flag
        doTransferPossible.postValue(false);
        doUpdatePossible.postValue(false);

        // Reset FOTA status
        isTransfer = false;
        // isUpdating routes later failures to updateError. notifyCompleted clears it when the
        // commit stage completes.
        isUpdating = true;
    }


    public void cancelFota() {

        MyLogger.getInstance().debugLog(10, "[class]DeviceFotaLorvevel [method]cancelFota()");

        if (mLorvevelOtaMgr != null) {
            MyLogger.getInstance().debugLog(10, "[class]DeviceFotaLorvevel [method]cancelFota(): LorvevelOtaMgr was not null.");
            mLorvevelOtaMgr.cancelDualFota();
        }else{
            MyLogger.getInstance().debugLog(10, "[class]DeviceFotaLorvevel [method]cancelFota(): LorvevelOtaMgr was null.");
        }
    }


    /**
     * Starts the second transfer pass after the role switch, reusing mFilePath set by
     * sendFotaFirm.
     */
    public void afterRoleswith() {
        MyLogger.getInstance().debugLog(10, "[class]DeviceFotaLorvevel [method]afterRoleswith()");
        // Clearing this lets the next StartFota report post doTransferPossible again.
        mDualActionEnum = null;

        // Reset the battery threshold for Secondary battery
        mFotaDualSettings.batteryThreshold = FOTA_BATTERY_THRESHOLD_SECOND;

        mLorvevelOtaMgr.startDualFota(mFilePath, null, mFotaDualSettings);
        // Cleared after the start; onProgressUpdated skips counting while this is set, so
        // second-pass progress begins once it is false.
        doRoleSwitch = false;
    }

    public boolean isDoRoleSwitch() {
        return doRoleSwitch;
    }

    public MutableLiveData<Boolean> isLowBattery(){
        return batteryLowError;
    }

    public void failureFota(String err_msg) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [method] failureFota() err_msg : " + err_msg);
        // Transfer errors take precedence. A failure outside both phases posts no error flag but
        // still resets the state.
        if (isTransfer) {
            transferError.postValue(true);
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [method] failureFota() transfer error");
        } else if (isUpdating) {
            updateError.postValue(true);
            MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [method] failureFota() commit error");
        }

        //Initialize the status/flags
        clearValue();
    }

    /**
     * Resets phase flags, availability flags, the battery flag and progress (to 0). transferError
     * and updateError stay set until fotaInfo clears them; mDualActionEnum and mFilePath are kept.
     */
    private void clearValue() {
        MyLogger.getInstance().debugLog(10, "[class] DeviceFotaLorvevel [method] clearValue()");
        isTransfer = false;
        isUpdating = false;
        doRoleSwitch = false;
        updatePossible = false;
        doTransferPossible.postValue(false);
        doUpdatePossible.postValue(false);
        batteryLowError.postValue(false);
        transferProgress.postValue(0);
    }

    public boolean getIsTransfer() {
        return isTransfer;
    }

    public boolean getIsUpdating() {
        return isUpdating;
    }

    public void setPromoteStr(String promoteStr){
        this.promoteStr = promoteStr;
    }

    public String getPromoteStr(){
        return this.promoteStr;
    }

    public void setLatestVersionFromPromoteXml(Integer latestVersion){
        this.latestVersionFromPromoteXml = latestVersion;
    }

    public Integer getLatestVersionFromPromoteXml(){
        return this.latestVersionFromPromoteXml;
    }
}
