/*
 * Runs a firmware-over-the-air update for a left/right pair of devices. It watches each side's
 * battery LiveData and folds the two readings into single-use and low-battery flags, which go into
 * the argument bundle for the update and warning dialogs. It also drives a modal transfer dialog.
 * Progress, firmware state, transfer/update error and update-end LiveData are observed against the
 * activity's lifecycle. An error or the end of the update dismisses the transfer dialog,
 * re-enables the action bar's up button and is reported through isError or isComplete. Callers
 * must create a dialog and the bundle before showing it, and call destroy when finished.
 */
package com.zennolor.audioconnect.manager;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareUpdateDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareWarningDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FotaTransferDialogFragment;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class FotaManager {

    /**
     * Bundle keys written by createFirmwareUpdateDialogBundle and read by the update and warning
     * dialogs through their arguments.
     */
    public static final String SINGLE_USE = "isSingleUse";
    public static final String LOW_BATTERY = "isLowBattery";

    /**
     * Each side's observer sets its flag when a reading arrives, and checkBattery clears both
     * flags. This way isLowBattery is only posted once both sides have reported since the last
     * reset.
     */
    private boolean isBatteryLeftCheck = false;
    private boolean isBatteryRightCheck = false;

    /**
     * Starts at 2, which matches none of the -1/0/1 cases in checkBattery. A side that has not
     * reported yet therefore counts as neither single-use nor low.
     */
    private int LState = 2;
    private int RState = 2;

    /**
     * Readings below this value count as low. The constructor sets it to 40, so a reading of 39
     * gives state 0 and a reading of 40 gives state 1.
     */
    private int batteryThreshold;

    private BaseActivity baseActivity;
    private DeviceMmiLorvevel deviceMmi;
    private ActionBar actionBar;
    private DataStore dataStore;
    private FirmwareUpdateDialogFragment firmwareUpdateDialogFragment;
    private FirmwareWarningDialogFragment firmwareWarningDialogFragment;
    private FotaTransferDialogFragment fotaTransferDialogFragment;
    private MutableLiveData<Boolean> isSingleUse;
    private MutableLiveData<Boolean> isLowBattery;
    private MutableLiveData<Integer> batteryL;
    private MutableLiveData<Integer> batteryR;
    private MutableLiveData<Boolean> isShowVoiceTransferAcceptDialogFlg;
    private MutableLiveData<Boolean> isTransferStartFlg;
    private MutableLiveData<Integer> fwState;
    private MutableLiveData<Integer> transferProgress;
    private MutableLiveData<Boolean> firmTransferError;
    private MutableLiveData<Boolean> firmUpdateError;
    private MutableLiveData<Boolean> isUpdateEnd;
    private MutableLiveData<Boolean> isComplete;
    private MutableLiveData<Boolean> isError;
    /**
     * Kept as a field so setFotaObserver can remove the previous observer before adding a new one.
     */
    private Observer fotaObserver;
    private AlertDialog transferErrDialog;
    private AlertDialog updateErrDialog;
    private Bundle firmwareUpdateDialogBundle;

    /**
     * Makes only the first transfer or update error in a transfer session show a dialog and reset
     * the device state. It is cleared again in showModalFotaTransferDialog.
     */
    private boolean isFotaError = false;

    public FotaManager(BaseActivity activity, DeviceMmiLorvevel deviceMmiLorvevel) {
        this.baseActivity = activity;
        actionBar = baseActivity.getSupportActionBar();
        dataStore = new DataStore(baseActivity);
        isSingleUse = new MutableLiveData<>();
        // postValue delivers on the main thread later, so getValue can still return null right
        // after construction. createFirmwareUpdateDialogBundle allows for this by defaulting null
        // to true.
        isSingleUse.postValue(false);
        isLowBattery = new MutableLiveData<>();
        // Null means the low-battery state is not known yet, which is different from a confirmed
        // false.
        isLowBattery.postValue(null);
        deviceMmi = deviceMmiLorvevel;
        batteryL = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_LEFT);
        batteryR = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_RIGHT);
        isShowVoiceTransferAcceptDialogFlg = new MutableLiveData<>();
        isShowVoiceTransferAcceptDialogFlg.postValue(null);
        fwState = deviceMmi.getFwState();
        transferProgress = deviceMmi.getTransferProgress();
        setTransferProgressObserver();
        firmTransferError = deviceMmiLorvevel.getTransferError();
        setFirmTransferErrorObserver();
        firmUpdateError = deviceMmiLorvevel.getUpdateError();
        setFirmUpdateErrorObserver();
        isUpdateEnd = new MutableLiveData<>();
        isUpdateEnd.postValue(false);
        setIsUpdateEndObserver();
        isComplete = new MutableLiveData<>();
        isComplete.postValue(false);
        isError = new MutableLiveData<>();
        isError.postValue(false);

        // The threshold must be set before the battery observers are registered, because their
        // callbacks compare readings against it.
        batteryThreshold = 40;
        setBatteryObserver();

        createAlertDialog();
    }

    private void setBatteryObserver() {
        setBatteryLObserver();
        setBatteryRObserver();
    }

    private void setBatteryLObserver() {
        batteryL.observe(baseActivity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer leftBattery) {
                if (leftBattery != null) {
                    // -1 is tested before the threshold because it is also below 40 and would
                    // otherwise be classed as low.
                    if (leftBattery == -1)
                        LState = -1;
                    else if (leftBattery < batteryThreshold)
                        LState = 0;
                    else
                        LState = 1;

                    // Marks the left side as reported for the pairing rule in checkBattery.
                    isBatteryLeftCheck = true;
                    checkBattery(LState, RState);
                }
            }
        });
    }

    private void setBatteryRObserver() {
        batteryR.observe(baseActivity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer rightBattery) {
                if (rightBattery != null) {
                    if (rightBattery == -1)
                        RState = -1;
                    else if (rightBattery < batteryThreshold)
                        RState = 0;
                    else
                        RState = 1;

                    isBatteryRightCheck = true;
                    checkBattery(LState, RState);
                }
            }
        });
    }

    // LState/RState : -1: 接続されていない、0: 十分でない、1: 十分
    private void checkBattery(int LState, int RState) {
        MyLogger.getInstance().debugLog(10, "FotaManager checkBattery");
        // Example: L=-1 and R=1 give single-use true and low false. L=2 (not yet reported) and R=0
        // give single-use false and low true.
        boolean isSingleUseValue = LState == -1 || RState == -1 ? true : false;
        boolean lowBatteryValue = LState == 0 || RState == 0 ? true : false;
        MyLogger.getInstance().debugLog(10, "FotaManager checkBattery: isSingleUse is " + isSingleUseValue + ", batteryNotSufficient is " + lowBatteryValue);
        // Single-use is posted on every reading of either side, unlike isLowBattery, which waits
        // for both.
        isSingleUse.postValue(isSingleUseValue);
        if (isSingleUseValue && isTransferStartFlg != null)
            isTransferStartFlg.postValue(false);
        MyLogger.getInstance().debugLog(10, "FotaManager checkBattery: isBatteryLeftCheck is " + isBatteryLeftCheck + ", isBatteryRightCheck is " + isBatteryRightCheck);
        // The flags are reset before posting, so the next isLowBattery needs a fresh reading from
        // both sides. A second left reading on its own posts nothing.
        if (isBatteryLeftCheck && isBatteryRightCheck) {
            MyLogger.getInstance().debugLog(10, "FotaManager checkBattery: post isLowBattery : " + lowBatteryValue);
            resetBatteryCheck();
            isLowBattery.postValue(lowBatteryValue);
        }
    }

    /**
     * Removing the old observer first stops repeated calls to showModalFotaTransferDialog from
     * stacking callbacks on fwState.
     */
    private void setFotaObserver() {
        MyLogger.getInstance().debugLog(10, "FotaManager fotaObserver():");
        if (fotaObserver != null)
            fwState.removeObserver(fotaObserver);
        fotaObserver = new Observer() {
            @Override
            public void onChanged(Object dataChange) {
                MyLogger.getInstance().debugLog(10, "FotaManager fotaObserver observe onChanged: fwState = " + fwState.getValue());
                // The current value is read from fwState itself instead of the callback argument.
                Integer state = fwState.getValue();
                if (state != null) {
                    // Only the updating state is handled; every other state is ignored here.
                    switch (DeviceFotaLorvevel.getState(state)) {
                        case FIRM_STATE_UPDATING:
                            if (fotaTransferDialogFragment != null)
                                fotaTransferDialogFragment.createCheckFotaUpdate();
                            break;
                    }
                }
            }
        };
        fwState.observe(baseActivity, fotaObserver);
    }

    private void setTransferProgressObserver() {
        transferProgress.observe(baseActivity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Progress values that arrive while no transfer dialog is open are dropped.
                if (fotaTransferDialogFragment != null && integer != null)
                    fotaTransferDialogFragment.setProgress(integer);
            }
        });
    }

    private void setFirmTransferErrorObserver() {
        firmTransferError.observe(baseActivity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                MyLogger.getInstance().debugLog(10, "FotaManager firmTransferError observe onChanged:");
                if (aBoolean != null && aBoolean) {
                    // The stored current update device is cleared on every true error, even
                    // repeated ones that the guard below skips.
                    setUpdateAddress("");
                    if (!isFotaError) {
                        isFotaError = true;
                        // A transfer error posts isError at once and again when OK is pressed. An
                        // update error posts it only on OK.
                        isError.postValue(true);
                        deviceMmi.fotaInfo();
                        // The device is told about the failure and its firmware state is set back
                        // to the transfer state id.
                        deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                        // The isShowing check keeps a second error from opening the same dialog
                        // again.
                        if (!transferErrDialog.isShowing())
                            transferErrDialog.show();
                        if (actionBar != null)
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        // Closing the transfer dialog also makes isShowModalFotaTransferDialog
                        // return false.
                        dismissModalFotaTransfer();
                    }
                } else
                    MyLogger.getInstance().debugLog(40, "FotaManager firmTransferError observe onChanged: aBoolean was null or false.");
            }
        });
    }

    private void setFirmUpdateErrorObserver() {
        firmUpdateError.observe(baseActivity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean dataChecks) {
                // The same handling as a transfer error, except isError is not posted until the
                // user presses OK on updateErrDialog.
                if (dataChecks != null && dataChecks) {
                    setUpdateAddress("");
                    if (!isFotaError) {
                        isFotaError = true;
                        deviceMmi.fotaInfo();
                        deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                        if (!updateErrDialog.isShowing())
                            updateErrDialog.show();
                        if (actionBar != null)
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        dismissModalFotaTransfer();
                    }
                }
            }
        });
    }

    /**
     * isUpdateEnd is handed to the transfer dialog in showModalFotaTransferDialog, and that is how
     * the end of the update reaches this observer.
     */
    private void setIsUpdateEndObserver() {
        isUpdateEnd.observe(baseActivity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean dataChecks) {
                if (dataChecks != null && dataChecks) {
                    isComplete.postValue(true);
                    if (actionBar != null)
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    dismissModalFotaTransfer();
                }
            }
        });
    }

    /**
     * Both dialogs are built once and reused. setCancelable(false) means they close only through
     * OK, which posts isError.
     */
    private void createAlertDialog() {
        transferErrDialog = new AlertDialog.Builder(baseActivity)
                .setMessage(R.string.pref_message_device_info_interruption)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isError.postValue(true);
                    }
                })
                .setCancelable(false)
                .create();

        updateErrDialog = new AlertDialog.Builder(baseActivity)
                .setMessage(R.string.pref_message_device_info_commit_failure)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isError.postValue(true);
                    }
                })
                .setCancelable(false)
                .create();
    }

    public MutableLiveData<Boolean> getIsSingleUse() {
        return isSingleUse;
    }

    public MutableLiveData<Boolean> getIsLowBattery() {
        return isLowBattery;
    }

    /**
     * Public so a caller can force the next isLowBattery post to wait for a new reading from both
     * sides.
     */
    public void resetBatteryCheck() {
        isBatteryLeftCheck = false;
        isBatteryRightCheck = false;
    }

    public MutableLiveData<Boolean> getIsComplete() {
        return isComplete;
    }

    public MutableLiveData<Boolean> getIsError() {
        return isError;
    }

    public void setUpdateAddress(String address) {
        dataStore.setCurrentUpdateDevice(address);
    }

    /**
     * Created lazily and reused until dismissFwUpdateDialog sets the field to null, so repeated
     * calls keep the same fragment.
     */
    public void createFwUpdateDialog() {
        if (firmwareUpdateDialogFragment == null)
            firmwareUpdateDialogFragment = new FirmwareUpdateDialogFragment();
    }

    public FirmwareUpdateDialogFragment getFirmwareUpdateDialogFragment() {
        return firmwareUpdateDialogFragment;
    }

    /**
     * A null flag is stored as true. An unknown battery or connection state is therefore treated
     * as low battery and single use.
     */
    public void createFirmwareUpdateDialogBundle() {
        firmwareUpdateDialogBundle = new Bundle();
        firmwareUpdateDialogBundle.putBoolean(LOW_BATTERY, isLowBattery.getValue() != null ? isLowBattery.getValue() : true);
        firmwareUpdateDialogBundle.putBoolean(SINGLE_USE, isSingleUse.getValue() != null ? isSingleUse.getValue() : true);
    }

    public void showFwUpdateDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager showFwUpdateDialog");
        // Requires createFwUpdateDialog to have run first, because the fragment is used without a
        // null check. The bundle is whatever createFirmwareUpdateDialogBundle last built.
        firmwareUpdateDialogFragment.setArguments(firmwareUpdateDialogBundle);
        firmwareUpdateDialogFragment.show(baseActivity.getSupportFragmentManager(), "");
    }

    private void dismissFwUpdateDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager dismissFwUpdateDialog");
        if (firmwareUpdateDialogFragment != null) {
            firmwareUpdateDialogFragment.onDismiss(firmwareUpdateDialogFragment.getDialog());
            // Setting the field to null makes the next createFwUpdateDialog build a new fragment.
            firmwareUpdateDialogFragment = null;
        }
    }

    public void createFwWarningDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager createFwWarningDialog");
        if (firmwareWarningDialogFragment == null)
            firmwareWarningDialogFragment = new FirmwareWarningDialogFragment();
    }

    public FirmwareWarningDialogFragment getFirmwareWarningDialogFragment() {
        MyLogger.getInstance().debugLog(10, "FotaManager getFirmwareWarningDialogFragment");
        return firmwareWarningDialogFragment;
    }

    public void showFwWaringDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager showFwWaringDialog()");
        // The warning dialog is given the same bundle as the update dialog, so the bundle must be
        // built before this is called.
        firmwareWarningDialogFragment.setArguments(firmwareUpdateDialogBundle);
        firmwareWarningDialogFragment.show(baseActivity.getSupportFragmentManager(), "");
    }

    private void dismissFwWarningDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager dismissFwWarningDialog()");
        if (firmwareWarningDialogFragment != null) {
            firmwareWarningDialogFragment.onDismiss(firmwareWarningDialogFragment.getDialog());
            firmwareWarningDialogFragment = null;
        }
    }

    public void showModalFotaTransferDialog() {
        MyLogger.getInstance().debugLog(10, "FotaManager showModalFotaTransferDialog()");
        // The error guard is reset and any earlier transfer dialog is closed before a new one is
        // created. The new dialog is given the device object and the isUpdateEnd LiveData, and the
        // firmware-state observer is registered after it exists.
        isFotaError = false;
        dismissModalFotaTransfer();
        fotaTransferDialogFragment = FotaTransferDialogFragment.newInstance();
        fotaTransferDialogFragment.setDeviceMmi(deviceMmi);
        fotaTransferDialogFragment.setIsUpdateEnd(isUpdateEnd);
        fotaTransferDialogFragment.show(baseActivity.getSupportFragmentManager(), "fotaTransfer");
        setFotaObserver();
    }

    private void dismissModalFotaTransfer() {
        MyLogger.getInstance().debugLog(10, "FotaManager dismissModalFotaTransfer");
        if (fotaTransferDialogFragment != null) {
            fotaTransferDialogFragment.onDismiss(fotaTransferDialogFragment.getDialog());
            fotaTransferDialogFragment = null;
        }
    }

    /**
     * The field is set to null whenever the transfer dialog is dismissed, so a non-null value
     * means it is open.
     */
    public boolean isShowModalFotaTransferDialog() {
        return fotaTransferDialogFragment != null;
    }

    /**
     * Closes both error dialogs and all three fragment dialogs, then clears the stored update
     * device address.
     */
    public void destroy() {
        MyLogger.getInstance().debugLog(10, "FotaManager destroy");
        if (transferErrDialog != null)
            transferErrDialog.dismiss();

        if (updateErrDialog != null)
            updateErrDialog.dismiss();

        dismissFwUpdateDialog();
        dismissFwWarningDialog();
        dismissModalFotaTransfer();
        setUpdateAddress("");
    }
}
