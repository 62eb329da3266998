/*
 * Shows a waiting indicator while the selected device finishes data acquisition and returns its
 * firmware-update promote result, then moves to the main screen, the add-new flow, or a fallback
 * screen. onCreate picks the device, either the existing DeviceMmi or the one returned by
 * getDeviceConnectAndOnce, starts a 10-second fail-safe timer and calls setObserver. setObserver
 * watches two LiveData values and requests the promote result. checkAndGotoMain runs on each
 * change and proceeds once both values are non-null and all data is acquired. If no device can be
 * picked, or the timer fires first, a non-cancelable error dialog leads to getNextViewFromDialog
 * instead.
 */
package com.zennolor.audioconnect.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.AddNewViewManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.DownloadingIndicatorManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.NetworkEnableCheck;

public class LaunchByFwPushActivity extends BaseActivity {
    /**
     * Both listeners are kept in fields and also registered with BluetoothStateReceiver from
     * onCreate.
     */
    private BluetoothStateReceiver.BluetoothPairingListener btPairingListener = null;
    private BluetoothStateReceiver.BluetoothA2dpListener btA2dpListener = null;

    private DataStore dataStore;
    /**
     * Fail-safe delay in milliseconds: 10 * 1000 = 10000, so the error dialog appears 10 seconds
     * after createFailSafe if nothing has moved on by then.
     */
    private static int INDICATOR_TIME = 10 * 1000;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which for an
     * activity is the main thread, so the fail-safe runnable can safely touch dialogs.
     */
    private Handler handler = new Handler();
    /**
     * Non-null from createFailSafe until releaseFailSafe; it stays set after the runnable has
     * fired.
     */
    private Runnable runnable;
    private DownloadingIndicatorManager indicator;
    private Dialog dialog;
    /**
     * Address of the target device, used for nickname lookups and passed to MainActivity; stays
     * null on paths where no device was chosen.
     */
    private String bdAddress;
    private DeviceMmi deviceMmi = null;
    /**
     * Set once the success path has begun, so a second call into checkAndGotoMain cannot start
     * another transition.
     */
    private boolean isNextViewStarted = false;

    private static final String EXTRA_CHIPSET = "com.zennolor.audioconnect.ui.manager.StartupViewManager.EXTRA_CHIPSET";
    private static final int CHIPSET_LORVEVEL = 2;

    private static final int NO_CHIPSET= 0;

    /**
     * onCreateメソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_by_fw_push);

        dataStore = new DataStore(this);

        // Listeners are registered before the permission check, so they are active in every branch
        // below.
        setBtPairingListener();
        setBtA2dpListener();

        // Without Bluetooth permission nothing more happens here: no indicator, no timer and no
        // dialog.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
        } else if (DeviceManager.getInstance().isExistDeviceMmi() && !dataStore.isModeChanging()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate: ExistDeviceMmi");
            indicator = new DownloadingIndicatorManager();
            indicator.showDownloadingDialog(this, R.string.id_00700);
            // The timer is armed after the indicator is shown, so a timeout can close it.
            createFailSafe();
            deviceMmi = DeviceManager.getInstance().getDeviceMmi();
            bdAddress = deviceMmi.getBDAddess();
            setObserver();
        } else {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate: NotExistDeviceMmi");
            // With no paired devices, or no device returned by getDeviceConnectAndOnce, the error
            // dialog is shown at once with the not-connected line, plus the network line if
            // offline.
            if (DeviceManager.getInstance().getPairingBluetoothDeviceCount() != 0) {
                BluetoothDeviceInfo onceInfo = DeviceManager.getInstance().getDeviceConnectAndOnce();
                if (onceInfo != null) {
                    MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate: onceInfo");
                    bdAddress = onceInfo.getBluetoothDevice().getAddress();
                    indicator = new DownloadingIndicatorManager();
                    indicator.showDownloadingDialog(this, R.string.id_00700);
                    createFailSafe();
                    // Chipset sessions are cleared first, then the DeviceMmi for this address is
                    // fetched and the device selected before the observers attach.
                    DeviceManager.getInstance().clearAllChipSetSession();
                    deviceMmi = DeviceManager.getInstance().getDeviceMmi(bdAddress);
                    DeviceManager.getInstance().setSelectBluetoothDevice(onceInfo);
                    setObserver();
                } else {
                    showErrorDialog(false, NetworkEnableCheck.isEnableNetwork());
                }
            } else {
                showErrorDialog(false, NetworkEnableCheck.isEnableNetwork());
            }
        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
        // Cancels a pending fail-safe so it cannot show a dialog after destruction, and closes
        // both dialogs so no window is left attached to the finished activity.
        releaseFailSafe();
        dismissIndicatorDialog();
        dismissErrorDialog();
    }

    /**
     * Both observers are bound to this activity's lifecycle, so LiveData delivers values only
     * while it is started and drops the observers on destroy; nothing is done if deviceMmi is
     * null.
     */
    private void setObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " getAllData");
        if (deviceMmi != null) {
            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean allDataAcquired) {
                    MyLogger.getInstance().debugLog(10, "LaunchByFwPushActivity getAllData getAllDataAcquired: aBoolean was " + allDataAcquired);
                    // Only a true value counts; null or false keeps the observer waiting, and it
                    // removes itself after the first true.
                    if (allDataAcquired != null && allDataAcquired) {
                        deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                        checkAndGotoMain(deviceMmi);
                    }
                }
            });

            deviceMmi.getIsGetFwUpdatePromote().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isGetFwUpdatePromote) {
                    MyLogger.getInstance().debugLog(10, "LaunchByFwPushActivity getAllData getIsGetFwUpdatePromote: aBoolean was " + isGetFwUpdatePromote);
                    // Any non-null result, true or false, is enough to re-check, since
                    // checkAndGotoMain decides between success and the error dialog.
                    if (isGetFwUpdatePromote != null) {
                        checkAndGotoMain(deviceMmi);
                        deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                    }
                }
            });

            // Starts the promote request; its outcome comes back through getIsGetFwUpdatePromote.
            deviceMmi.startGetFwUpdatePromote();
        }
    }

    /**
     * Reads both current values instead of trusting the one that changed, because either observer
     * may call it. Example: the promote result arrives true while allDataAcquired is still null,
     * so nothing happens; when allDataAcquired later becomes true, the method proceeds. If
     * allDataAcquired is false, the method waits for the fail-safe.
     */
    private void checkAndGotoMain(DeviceMmi _deviceMmi) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " checkAndGotoMain:");
        Boolean isGetFwUpdatePromote = _deviceMmi.getIsGetFwUpdatePromote().getValue();
        Boolean allDataAcquired = _deviceMmi.getDataAcquisitionManager().getAllDataAcquired().getValue();
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName()
                + " checkAndGotoMain: isGetFwUpdatePromote was " + isGetFwUpdatePromote
                + ", allDataAcquired was " + allDataAcquired);
        if (isGetFwUpdatePromote != null && allDataAcquired != null) {
            // Both observers can reach this point with both values set, for example when they are
            // delivered together on start; the flag lets only the first through.
            if (allDataAcquired && !isNextViewStarted) {
                isNextViewStarted = true;
                // The timer and indicator are cleared before either branch, so the fail-safe
                // cannot fire on top of the next screen or the error dialog.
                releaseFailSafe();
                dismissIndicatorDialog();
                if (isGetFwUpdatePromote) {
                    // The not-shown promote flag is stored only for a device with a nickname and a
                    // non-empty promote string; getNickname and getPromoteString must not return
                    // null here. Navigation continues either way.
                    if (!dataStore.getNickname(bdAddress).isEmpty()) {
                        String promoteString = _deviceMmi.getPromoteString();
                        if (!promoteString.isEmpty()) {
                            dataStore.setNotShownFwPromoteDialog(bdAddress);
                        } else {
                            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " checkAndGotoMain: promoteString was Empty.");
                        }
                    } else {
                        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " checkAndGotoMain: connected device nickname was none.");
                    }
                    getNextView();
                } else {
                    // A false promote result gives the base message plus the id_01439 line; the
                    // not-connected line is left out because isConnected is true.
                    showErrorDialog(true, false);
                }
            }
        }
    }

    /**
     * Calling this again while a timer exists keeps the first deadline. Because runnable is not
     * cleared when it fires, it cannot be re-armed until releaseFailSafe runs.
     */
    private void createFailSafe() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createFailSafe: called.");
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createFailSafe: failSafe was fired.");
                    dismissIndicatorDialog();
                    showErrorDialog(false, NetworkEnableCheck.isEnableNetwork());
                }
            };
            handler.postDelayed(runnable, INDICATOR_TIME);
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createFailSafe: failSafe was already set..");
        }
    }

    private void releaseFailSafe() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " releaseFailSafe: called.");
        // Safe to call more than once: both checkAndGotoMain and onDestroy call it.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " releaseFailSafe: runnable was null, so did not remove failSafe.");
        }
    }
    private void showErrorDialog(boolean isConnected, boolean isNetworkEnable) {
        // The message starts with id_00054 and adds id_01439 when the network is off and id_02078
        // when not connected, each after a blank line. Example: (false, true) gives id_00054 and
        // then id_02078. The dialog cannot be cancelled, so only its button leads on.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showErrorDialog: isConnected was " + isConnected + ", isNetworkEnable was " + isNetworkEnable);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(getString(R.string.id_00054));
        if (!isNetworkEnable) {
            errorMsg.append("\n\n").append(getString(R.string.id_01439));
        }
        if (!isConnected) {
            errorMsg.append("\n\n").append(getString(R.string.id_02078));
        }
        // The field holds only the latest dialog, and that is the one onDestroy dismisses.
        dialog = new AlertDialog.Builder(LaunchByFwPushActivity.this)
                .setMessage(errorMsg.toString())
                .setPositiveButton(getString(R.string.id_00546), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getNextViewFromDialog();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    private void dismissErrorDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void dismissIndicatorDialog() {
        // Null when no indicator was created, as in the permission-denied and early error
        // branches.
        if (indicator != null) {
            indicator.closeDownloadingDialog();
        }
    }

    /**
     * 次画面遷移処理（共通）
     */
    private void getNextView(){
        // A stored nickname for bdAddress leads to MainActivity with the address and chipset 2.
        // Otherwise the add-new flow starts, with the first view chosen from the address and
        // whether the saved view state is STATE_CONNECT_DEVICE. That branch reads the model id
        // from deviceMmi, so deviceMmi and its model id value must be non-null.
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" getNextView called");
        if (!dataStore.getNickname(bdAddress).isEmpty()) {
            Intent intent = new Intent(this, MainActivity.class);
            // These flags clear the task, so Back does not return to this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DEVICE_ADDRESS", bdAddress);
            intent.putExtra(EXTRA_CHIPSET, CHIPSET_LORVEVEL);
            gotoNextView(intent);
        } else {
            AddNewViewManager addNewViewManager = new AddNewViewManager();
            addNewViewManager.moveToFirstAddNewView(this,
                    addNewViewManager.getFirstAddNewView(bdAddress, null, dataStore.getViewState() == ViewState.ViewStateEnum.STATE_CONNECT_DEVICE.getId()),
                    deviceMmi.getModelId().getValue().getInt());
        }
    }
    /**
     * 次画面遷移処理（異常時）
     */
    private void getNextViewFromDialog(){
        // Chooses the fallback screen: getNextView while a DeviceMmi exists, the device list when
        // paired devices exist, and otherwise the pairing start screen, each clearing the task.
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" getNextViewFromDialog called");
        Intent intent;
        if (DeviceManager.getInstance().isExistDeviceMmi()) {
            getNextView();
        } else if (DeviceManager.getInstance().getPairingBluetoothDeviceCount() != 0) {
            intent = new Intent(this, SelectDeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            gotoNextView(intent);
        } else {
            intent = new Intent(this, StartPairingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            gotoNextView(intent);
        }
    }

    /**
     * 取得したActivityへ遷移する
     *
     * @param intent アクティビティ
     */
    private void gotoNextView(Intent intent){
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" gotoNextView called");
        // Delegates the launch to the inherited startActivityAssumedAsync.
        startActivityAssumedAsync(intent, this);
    }

    /**
     * Bluetooth Pairingの状態
     */
    private void setBtPairingListener(){
        // Pairing changes are only logged here.
        btPairingListener = new BluetoothStateReceiver.BluetoothPairingListener() {
            @Override
            public void btPairingOn(BluetoothDevice btDevice) {
                MyLogger.getInstance().debugLog(10,"LaunchByFwPushActivity btPairingOn:");
            }
            @Override
            public void btPairingOff(BluetoothDevice btDevice) {
                MyLogger.getInstance().debugLog(10,"LaunchByFwPushActivity btPairingOff:");
            }
        };
        BluetoothStateReceiver.setBtPairingListener(btPairingListener);
    }

    /**
     * Bluetooth A2dpの状態を監視
     */
    private void setBtA2dpListener(){
        btA2dpListener = new BluetoothStateReceiver.BluetoothA2dpListener() {
            @Override
            public void btA2dpOn(BluetoothDevice btDevice) {
                    MyLogger.getInstance().debugLog(10,"LaunchByFwPushActivity btA2dpOn:");
            }
            @Override
            public void btA2dpOff(BluetoothDevice btDevice) {
                MyLogger.getInstance().debugLog(10,"LaunchByFwPushActivity btA2dpOff:");
                // On an A2DP disconnect, and only when the permission check passes, the device is
                // passed to the inherited disconnect handling and a delayed review of device
                // selection is scheduled.
                if (PermissionManager.getInstance().permissionCheck()) {
                    isDisconnectConnectingDevice(btDevice);
                    reviewSelectDeviceDelay();
                }
            }
        };
        BluetoothStateReceiver.setBtA2dpListener(btA2dpListener, "LaunchByFwPushActivity");
    }
}
