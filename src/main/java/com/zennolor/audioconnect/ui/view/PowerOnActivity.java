/*
 * Screen that asks the user to power on a headset and, on the next button, connects to the
 * Bluetooth device whose address arrived in the launch intent. A tap shows a spinner, marks the
 * screen busy and starts run() on a new thread, which blocks in connect() while an executor polls
 * the connection, then branches on the device model. TWS models move to the main thread to observe
 * library LiveData until checkAndGotoMain can navigate; Gaia models go straight to the connected
 * Gaia view. connectionComplete and connectionFailed post dialog cleanup or the failure dialog
 * onto the main handler. The shared buttonPowerOnNextEnable flag blocks repeated taps, the home
 * arrow and the back key while busy.
 */
package com.zennolor.audioconnect.ui.view;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.AddNewViewManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Its Runnable body, run(), is the worker started from the next button.
 */
public class PowerOnActivity extends BaseActivity implements Runnable {

    /**
     * Target address from the DEVICE_ADDRESS extra; used by run, connectThread and
     * checkAndGotoMain, and passed on to MainActivity.
     */
    private String address;
    /**
     * With the wait below this bounds the connection poll to 10 checks of 1000 ms each, about 10
     * seconds after the connect request.
     */
    private final int CONNECTION_RETRY_COUNT = 10;
    private final int CONNECTION_RETRY_WAIT_MSEC = 1000;
    /**
     * From the DATA_EXISTS extra, default false; picks MainActivity over the add-new flow, and in
     * the Gaia path whether dialog cleanup is posted.
     */
    private Boolean dataExists;
    /**
     * Set only in connectionTWS, so it stays null on the Gaia and early failure paths;
     * connectionComplete and connectionFailed check it before removing observers.
     */
    private DeviceMmi deviceMmi;
    /**
     * Forwarded unchanged to MainActivity as DEVICE_UPDATED.
     */
    private Boolean updated = false;
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Guard in connect() against a second concurrent call.
     */
    private Boolean running = false;
    /**
     * False while a connection is in progress; the button, home arrow and back key all check it,
     * and closeConnectFailedDialog sets it back to true.
     */
    private Boolean buttonPowerOnNextEnable = true;
    private Button buttonPowerOnNext;
    private ImageView image_view_poweron_anime;
    private DeviceManager deviceManager;
    /**
     * Non-null only while shown; the show methods return early when set, so at most one of each
     * dialog exists.
     */
    private ProgressDialog connectingDialog = null;
    private AlertDialog connectingAlertDialog = null;
    private DataStore dataStore;
    private String deviceName;
    private TextView description;
    /**
     * View state saved before connecting; failure paths in run() write it back over
     * STATE_CHANGING_CONNECT.
     */
    private ViewState.ViewStateEnum oldViewState = ViewState.ViewStateEnum.STATE_NONE;
    private BaseActivity baseActivity;

    /**
     * Built during construction on the main thread, so runnables posted from the worker thread run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private final String NEW_LINE_CHARACTER = System.getProperty("line.separator");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String logMsg;

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_power_on);

        /* Initialize ActionBar */
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        dataStore = new DataStore(this);
        // Read before anything below changes the stored view state, so it is the value to restore
        // on failure.
        oldViewState = ViewState.ViewStateEnum.getViewStateEnum(dataStore.getViewState());

        /*
         * If the Bluetooth permission was denied, stop initializing this view.
         */
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            logMsg = "onCreate: Bluetooth Permission was denied.";
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " " + logMsg);
            return;
        }

        deviceManager = DeviceManager.getInstance();

        Intent intent = getIntent();
        // DATA_EXISTS and DEVICE_UPDATED default to false when absent.
        address = intent.getStringExtra("DEVICE_ADDRESS");
        deviceName = intent.getStringExtra("DEVICE_NAME");
        dataExists = intent.getBooleanExtra("DATA_EXISTS", false);
        updated = intent.getBooleanExtra("DEVICE_UPDATED", false);

        buttonPowerOnNext = findViewById(R.id.buttonPowerOnNext);
        image_view_poweron_anime = findViewById(R.id.image_view_poweron_anime);

        description = findViewById(R.id.powerOn_description);

        // Uses deviceName, so it must run after the extras are read.
        setDescription();

        buttonPowerOnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while a previous attempt is still running.
                if (!buttonPowerOnNextEnable) {
                    return;
                }

                // The spinner and busy flag are set on the UI thread before the worker starts, so
                // they cover the whole blocking wait in run().
                showConnectingDialog();
                disableBackKey();

                new Thread(PowerOnActivity.this).start();
            }
        });

    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // Same test on the name as setDescription: names containing 610 get one animation, all
        // others the TWS one.
        if (image_view_poweron_anime != null) {
            if (deviceName != null && deviceName.contains("610")) {
                Glide.with(this.getApplicationContext())
                        .load(R.raw.anime_power_pac_head)
                        .into(image_view_poweron_anime);
            } else {
                Glide.with(this.getApplicationContext())
                        .load(R.raw.anime_power_pac_tws)
                        .into(image_view_poweron_anime);
            }
        }
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
        // Clears the view's request and Glide's memory cache; onResume loads the animation again.
        if (image_view_poweron_anime != null) {
            Glide.with(this.getApplicationContext()).clear(image_view_poweron_anime);
            Glide.get(this.getApplicationContext()).clearMemory();
        }
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        // Dismisses any dialog still showing and resets the busy flag before the window goes away.
        closeConnectingDialog();
        closeConnectFailedDialog();
        enableBackKey();
        super.onDestroy();
    }

    /**
     * Names containing 610 get a single label; others get the TWS title, a blank line, then three
     * lines joined with the system line separator.
     */
    private void setDescription() {
        String message = "";
        if (deviceName.contains("610")) {
            description.setText(R.string.label_power_on_gaia);
        } else {
            message = getString(R.string.label_power_on_tws)
                    + NEW_LINE_CHARACTER
                    + NEW_LINE_CHARACTER
                    + getString(R.string.label_power_on_tws_1)
                    + NEW_LINE_CHARACTER
                    + getString(R.string.label_power_on_tws_2)
                    + NEW_LINE_CHARACTER
                    + getString(R.string.label_power_on_tws_3);

            description.setText(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // BackIkonタップ時の処理
            if (buttonPowerOnNextEnable) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While busy the back key returns false without reaching the superclass handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!buttonPowerOnNextEnable)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Despite the name, this clears the shared busy flag that also gates the button and home
     * arrow.
     */
    private void enableBackKey() {
        buttonPowerOnNextEnable = true;
    }

    private void disableBackKey() {
        buttonPowerOnNextEnable = false;
    }

    /**
     * Runs on the worker thread, so UI work below goes through handler posts or the main looper.
     */
    @Override
    public void run() {

        String logMsg;

        // Posts the failure dialog without touching the stored view state.
        if (address == null || address.isEmpty()) {
            logMsg = "PowerOnActivity run : address was null or was empty.";
            MyLogger.getInstance().debugLog(40, logMsg);
            connectionFailed();
            return;
        }

        BluetoothDevice curDevice = btAdapter.getRemoteDevice(address);
        // The model is looked up from the name the adapter reports for the address; an unknown
        // name fails.
        Constants.DeviceModel model = Constants.getDeviceModel(curDevice.getName());
        if (model == null) {
            logMsg = "PowerOnActivity run : deviceModel was null.";
            MyLogger.getInstance().debugLog(10, logMsg);
            connectionFailed();
            return;
        }

        // Set before the blocking connect; both failure branches below restore oldViewState.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_CHANGING_CONNECT);
        try {
            // Blocks this thread until connectThread finishes, about 10 seconds at most in the
            // polling loop.
            if (connect()) {
                String modelList_tws = Constants.DeviceModelListTws().toString();
                // Membership is tested against the string form of the model list.
                if (modelList_tws.contains(model.toString())) {
                    // Posted to the main looper because LiveData observers must be registered on
                    // the main thread with this activity as owner.
                    new Handler(Looper.getMainLooper()).post(() -> connectionTWS());
                } else {
                    String modelList_gaia = Constants.DeviceModelListGaia().toString();
                    if (modelList_gaia.contains(model.toString())) {
                        // Gaia handling runs directly on this worker thread.
                        connectionGaia();
                    } else {
                        logMsg = "PowerOnActivity run dataExists " + dataExists +
                                ": modelId of connecting device was incorrect for this app.";
                        MyLogger.getInstance().debugLog(40, logMsg);
                        connectionFailed();
                    }
                }
            } else {
                // The failure dialog for this path was already posted by connectThread on timeout
                // or error.
                if (!isFinishing()) {
                    // Skipped when the activity is finishing, so the stored state is left as is.
                    dataStore.setViewState(oldViewState);
                }

                logMsg = "PowerOnActivity run : DeviceManager isBTConnected was false.";
                MyLogger.getInstance().debugLog(40, logMsg);
            }
        } catch (Exception exc) {
            // Any exception from the lookup or connection restores the state and posts the failure
            // dialog.
            if (!isFinishing()) {
                dataStore.setViewState(oldViewState);
            }
            connectionFailed();
            MyLogger.getInstance().debugLog(40, exc.getMessage());
        }
    }

    /**
     * Runs on the main thread. Both observers call checkAndGotoMain, which reads both values
     * itself, so whichever value arrives last drives navigation; each observer removes itself once
     * its value is usable.
     */
    private void connectionTWS() {
        String logMsg;
        logMsg = "PowerOnActivity run dataExists " + dataExists + ": chipset of connecting was lorvevel.";
        MyLogger.getInstance().debugLog(10, logMsg);

        // Clear current connection and register new connection
        DeviceManager.getInstance().clearAllChipSetSession();

        // The library object for this address, kept in the field so later cleanup can remove
        // observers.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);
        baseActivity = this;

        deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean allDataAcquired) {
                String logMsg;
                logMsg = getClass().getSimpleName() + " PowerOnActivity run dataExists = " +
                        dataExists + " : allDataAcquired onChanged " +
                        "allDataAcquired = " + allDataAcquired;
                MyLogger.getInstance().debugLog(40, logMsg);

                // Null or false means data is still arriving; the observer stays registered.
                if (allDataAcquired != null && allDataAcquired) {
                    checkAndGotoMain(deviceMmi);
                    deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                } else {
                    logMsg = getClass().getSimpleName() + " run dataExists " + dataExists +
                            " : allDataAcquired onChanged" +
                            " : wait for all data acquired from library.";
                    MyLogger.getInstance().debugLog(10, logMsg);
                }
            }
        });

        deviceMmi.getIsGetFwUpdatePromote().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isGetFwUpdatePromote) {
                // Any non-null value, true or false, counts as received.
                if (isGetFwUpdatePromote != null) {
                    checkAndGotoMain(deviceMmi);
                    deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                }
            }
        });

        logMsg = getClass().getSimpleName() + " run dataExists " + dataExists +
                ": wait for observing modelId from library.";
        MyLogger.getInstance().debugLog(10, logMsg);
    }

    private void connectionGaia() {
        String logMsg;
        logMsg = "PowerOnActivity run dataExists " + dataExists + ": chipset of connecting was gaia.";
        MyLogger.getInstance().debugLog(10, logMsg);

        // Clears existing sessions before moving to the Gaia view.
        BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(address);
        // Clear current connection
        DeviceManager.getInstance().clearAllChipSetSession();

        logMsg = "PowerOnActivity run dataExists " + dataExists + ".";
        MyLogger.getInstance().debugLog(10, logMsg);

        // Without dataExists no dialog cleanup is posted from here.
        if (dataExists) {
            connectionComplete();
        }
        BaseActivity.moveToConnectedGaiaView(PowerOnActivity.this, bluetoothDevice);
    }

    /**
     * Posted because callers may be on the worker thread. Closing the failure dialog also resets
     * the busy flag through closeConnectFailedDialog.
     */
    private void connectionComplete() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceMmi != null) {
                    deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(PowerOnActivity.this);
                }
                closeConnectingDialog();
                closeConnectFailedDialog();
            }
        });
    }

    /**
     * Posted to the UI thread; the busy flag stays false until the user taps OK on the failure
     * dialog.
     */
    private void connectionFailed() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceMmi != null) {
                    deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(PowerOnActivity.this);
                }
                closeConnectingDialog();
                showConnectFailedDialog();
            }
        });
    }

    private void moveToMainView() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("DEVICE_ADDRESS", address);
        intent.putExtra("DEVICE_UPDATED", updated);
        // NEW_TASK with CLEAR_TASK removes the existing task's activities so MainActivity becomes
        // its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAssumedAsync(intent, PowerOnActivity.this);
        finish();
    }

    private void addToMainView(DeviceMmiConstants modelId) {
        AddNewViewManager manager = new AddNewViewManager();

        // Passes the model id as its int form.
        manager.moveToFirstAddNewView(this, manager.getFirstAddNewView(address, null, false), modelId.getInt());
    }

    @Override
    protected void moveToConnectedView(BluetoothDevice bluetoothDevice) {
        buttonPowerOnNextEnable = false;
        closeConnectingDialog();
        closeConnectFailedDialog();

        super.moveToConnectedView(bluetoothDevice);
    }

    /**
     * Returns true at once if the device is already connected; otherwise asks for a connection and
     * checks once a second. Example: checks happen at 1000, 2000 up to 10000 ms, then it times
     * out.
     */
    public class connectThread implements Callable<Boolean> {
        @Override
        public Boolean call() {
            if (deviceManager.isBTConnected(btAdapter.getRemoteDevice(address))) {
                MyLogger.getInstance().debugLog(10, "PowerOnActivity run waited connecting isBTConnected.");
                return true;
            }

            try {
                deviceManager.connectionBluetooth(btAdapter.getRemoteDevice(address));
                for (int i = 0; i < CONNECTION_RETRY_COUNT; i++) {
                    Thread.sleep(CONNECTION_RETRY_WAIT_MSEC);
                    MyLogger.getInstance().debugLog(10, "PowerOnActivity run waited connecting isBTConnected try count = " + (i + 1));
                    if (deviceManager.isBTConnected(btAdapter.getRemoteDevice(address))) {
                        return true;
                    }
                }

                MyLogger.getInstance().debugLog(10, "PowerOnActivity run waited connecting timeout.");
                // This timeout path and the error path below post the failure dialog. When
                // connect() returns false, run() only restores the view state and logs, so it does
                // not show the dialog a second time.
                connectionFailed();
                return false;
            } catch (Exception exc) {
                // Covers an InterruptedException from the sleep as well as connection errors; the
                // failure dialog is posted here.
                MyLogger.getInstance().debugLog(40, exc.getMessage());
                connectionFailed();
            }
            return false;
        }
    }

    private void showConnectingDialog() {
        if (connectingDialog != null) {
            return;
        }

        // No dialog is created for an activity that is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        connectingDialog = new ProgressDialog(PowerOnActivity.this,
                R.style.ProgressDialogStyle);
        connectingDialog.setMessage(getString(R.string.label_connecting_with_headphones));
        connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so only closeConnectingDialog removes it.
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }

    private void closeConnectingDialog() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    private void showConnectFailedDialog() {

        if (connectingAlertDialog != null) {
            return;
        }

        // Same guard as the spinner, so a failure posted after the activity starts finishing shows
        // nothing.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(PowerOnActivity.this,
                        R.style.AlertDialogStyle);
        builder.setMessage(R.string.label_failed_connect);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The OK button is the only way out of this dialog and ends the busy state.
                enableBackKey();
                closeConnectFailedDialog();
            }
        });
        builder.setCancelable(false);
        connectingAlertDialog = builder.show();
    }

    private void closeConnectFailedDialog() {
        if (connectingAlertDialog != null) {
            connectingAlertDialog.dismiss();
            connectingAlertDialog = null;
        }

        // Runs even when no dialog was showing, so callers use it to end the busy state.
        enableBackKey();
    }

    /**
     * This method connects to the bluetooth device with a thread having timeout.
     *
     * @return true : device was connected, false : device was not connected
     */
    private boolean connect() {

        String logMsg;

        // A call made while another is marked running returns false without connecting.
        if (running) {
            return false;
        }

        running = true;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executorService.submit(new connectThread());
        // shutdown lets the executor's thread exit after the task finishes; it does not cancel the
        // task.
        executorService.shutdown();

        running = false;

        try {
            // Blocks the caller until call() returns; an interruption or execution error is logged
            // and yields false.
            return future.get();
        } catch (Exception exc) {
            logMsg = exc.getMessage();
            MyLogger.getInstance().debugLog(40, logMsg);
            return false;
        }
    }

    private void checkAndGotoMain(DeviceMmi deviceMmi) {

        String logMsg;
        logMsg = getClass().getSimpleName() + " checkAndGotoMain:";
        MyLogger.getInstance().debugLog(10, logMsg);

        // Reads both current values directly, so either observer's callback sees the full state.
        Boolean isGetFwUpdatePromote = deviceMmi.getIsGetFwUpdatePromote().getValue();
        Boolean allDataAcquired = deviceMmi.getDataAcquisitionManager().getAllDataAcquired().getValue();

        logMsg = getClass().getSimpleName() + " checkAndGotoMain: " +
                "isGetFwUpdatePromote was " + isGetFwUpdatePromote +
                ", allDataAcquired was " + allDataAcquired;
        MyLogger.getInstance().debugLog(10, logMsg);

        // Navigation needs a non-null firmware-promote value, allDataAcquired true, and a model id
        // that is set and not UNSET. Otherwise the method waits for the next observer callback,
        // except that a missing model id reports failure.
        if (isGetFwUpdatePromote != null && allDataAcquired != null) {

            if (allDataAcquired) {

                MutableLiveData<DeviceMmiConstants> deviceMmiConstants = deviceMmi.getModelId();
                // If the library returns no model LiveData nothing happens and no callback will
                // retry.
                if (deviceMmiConstants != null) {

                    DeviceMmiConstants modelId = deviceMmiConstants.getValue();

                    if (modelId != null && modelId != DeviceMmiConstants.MODEL_NAME_UNSET) {

                        // Create BluetoothDevice instance
                        BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(address);

                        String deviceBDAddress = DeviceManager.getInstance().getDeviceMmiBDAddress();
                        // Reports failure if the library's current device address
                        // differs from the one this screen is connecting.
                        if (!deviceBDAddress.equals(bluetoothDevice.getAddress())) {
                            logMsg = getClass().getSimpleName() + " run dataExists " + dataExists +
                                    ": modelId observer detected onChanged, but this device has been " +
                                    "disconnected yet.";
                            MyLogger.getInstance().debugLog(40, logMsg);

                            connectionFailed();
                            return;
                        }

                        logMsg = getClass().getSimpleName() + " run dataExists " + dataExists + ": modelId observer detected onChanged, " +
                                "modelId was " + modelId.getInt();
                        MyLogger.getInstance().debugLog(10, logMsg);

                        // After registering the selection the library address is read again and
                        // compared with the raw intent address; a mismatch clears the library
                        // object and fails.
                        DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(bluetoothDevice, true));

                        deviceBDAddress = DeviceManager.getInstance().getDeviceMmiBDAddress();
                        if (!deviceBDAddress.equals(address)) {
                            logMsg = getClass().getSimpleName() + " checkAndGotoMain: modelId onChanged, " +
                                    "but this device has been disconnected yet.";
                            MyLogger.getInstance().debugLog(40, logMsg);

                            DeviceManager.getInstance().clearDeviceMmi();
                            connectionFailed();
                            return;
                        }

                        // Dialogs are closed and observers removed before navigating.
                        connectionComplete();

                        // Known devices go to MainActivity; new ones go through the add-new flow
                        // with the model id.
                        if (dataExists) {
                            moveToMainView();
                        } else {
                            addToMainView(modelId);
                        }
                    } else {
                        logMsg = getClass().getSimpleName() + " run dataExists " + dataExists +
                                ": modelId observer detected onChanged, but receive modelId was null or UNSET.";
                        MyLogger.getInstance().debugLog(40, logMsg);
                        connectionFailed();
                    }
                }
            }
        }
    }
}
