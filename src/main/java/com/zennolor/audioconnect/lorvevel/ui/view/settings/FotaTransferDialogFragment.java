/*
 * Shows a non-cancelable progress dialog for a firmware transfer to a Bluetooth audio device, then
 * waits for that device to reconnect. During the transfer, setProgress scales the reported 0-100
 * value into 0-90 and re-arms a 180 s fail-safe that cancels the dual update through the
 * DeviceMmi. Once createCheckFotaUpdate is called, the fragment acts as its own Runnable: it ticks
 * once a second to show elapsed time and moves the bar from 90 toward 100. An A2DP listener
 * registered at that point hands a reconnect of the updated device to the hosting activity, and
 * running out of ticks asks the activity to review the selected device. maxLoops doubles as the
 * phase flag, with zero meaning the transfer phase.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.view.AddNewDeviceActivity;
import com.zennolor.audioconnect.ui.view.InformationListActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.math.BigDecimal;

/**
 * Hosts must call setDeviceMmi and setIsUpdateEnd before the fail-safe or the data-acquisition
 * path can run, because both dereference those fields without a null check.
 */
public class FotaTransferDialogFragment extends DialogFragment implements Runnable {
    private Dialog dialog;

    private DeviceMmi deviceMmi;
    private MutableLiveData<Boolean> isUpdateEnd;

    private TextView progressText;
    private ProgressBar progressBar;
    private TextView progressMessageText;
    private TextView timmerText;
    /**
     * Share of the bar given to the transfer itself; the remaining 10 points, PROGRESS_MAX_VALUE
     * minus this value, are filled by the timer while waiting for reconnection.
     */
    private final int TRANSFER_THRESHOLD = 90;
    private final int PROGRESS_MAX_VALUE = 100;
    /**
     * Copied into maxLoops; with one tick every TIME_OUT_OVSERVE_MILLI_SECONDES this allows about
     * 180 s of waiting before run takes its timeout branch.
     */
    private final int TIME_OUT_SEC = 180;
    private final int TIME_OUT_OVSERVE_MILLI_SECONDES = 1000;
    /**
     * Ticks between each one-point increase in the wait phase, set to 18 by createCheckFotaUpdate.
     */
    private int progressUpdateSec = 0;
    private int progressVal = 0;
    private final String PERCENTAGE_STR_VAL = "%";
    private final String NEW_LINE_CHARACTER = System.getProperty("line.separator");

    /**
     * Wall-clock start of the wait phase; the timer text is derived from it rather than from
     * loopCnt, so late ticks do not skew the displayed time.
     */
    private long startTime;
    private Runnable runnable;
    private Handler handler = new Handler();

    /**
     * Restarted on every setProgress call, so it only fires after 180 s with no new progress
     * report.
     */
    private final int FOTA_TRANSFER_FAIL_SAFE_TIME = 180000; // 180sec
    private Handler fotaTransferFailSafeHandler;
    private Runnable fotaTransferFailSafeRunnable;

    /**
     * Zero while the transfer runs; set nonzero by createCheckFotaUpdate, which blocks further
     * setProgress updates and a second start of the wait phase.
     */
    private int maxLoops = 0;
    private int loopCnt = 0;
    private final String TIMER_FORMAT = "%02d:%02d:%02d";

    public static FotaTransferDialogFragment newInstance() {
        return new FotaTransferDialogFragment();
    }

    /**
     * ダイアログ生成
     * @param savedInstanceState savedInstanceState
     * @return Dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onCreateDialog:");

        // ダイアログボタン操作を無効化
        dialog = new Dialog(getActivity());
        // The plain Dialog gets its content only in onActivityCreated; making the fragment
        // non-cancelable keeps the back key and outside touches from dismissing it mid-update.
        this.setCancelable(false);

        return dialog;
    }

    /**
     * onActivityCreated
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onActivityCreated:");
        super.onActivityCreated(savedInstanceState);

        // The content view is set here rather than in onCreateDialog, so every findViewById below
        // depends on this line coming first.
        dialog.setContentView(R.layout.fragment_fota_transfer_dialog);

        // ダイアログのサイズを設定
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // Sizes the window to 90% of each screen dimension, e.g. 1080x2340 px gives 972x2106,
        // since intValue truncates the product with the double 0.9.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = new BigDecimal(metrics.widthPixels).multiply(new BigDecimal(0.9)).intValue();
        int height = new BigDecimal(metrics.heightPixels).multiply(new BigDecimal(0.9)).intValue();

        params.width = width;
        params.height = height;
        this.getDialog().getWindow().setAttributes(params);

        // ビューを取得
        progressText = dialog.findViewById(R.id.progressText);
        progressBar = dialog.findViewById(R.id.progressBar);
        progressMessageText = dialog.findViewById(R.id.fotaInfomationText);
        timmerText = dialog.findViewById(R.id.timerText);

        // Tints the indeterminate drawable with a fixed RGB colour under SRC_IN, so only the
        // drawable's own shape takes the colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                new PorterDuffColorFilter(Color.rgb(0x59, 0x82, 0xd5), PorterDuff.Mode.SRC_IN));

        // Initial message joins four string resources, each separated by a blank line built from
        // the platform line separator.
        progressMessageText.setText(
                getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_1) + NEW_LINE_CHARACTER +
                        NEW_LINE_CHARACTER +
                        getString(R.string.pref_dialog_message_device_info_message_1) + NEW_LINE_CHARACTER +
                        NEW_LINE_CHARACTER +
                        getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_5) + NEW_LINE_CHARACTER +
                        NEW_LINE_CHARACTER +
                        getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_2));

        // 転送率の上限を設定
        progressBar.setMax(PROGRESS_MAX_VALUE);
        // Shows 0% because progressVal starts at zero; every later setProgressView call relies on
        // the views bound just above.
        setProgressView();
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        // onStart, onResume, onPause and onStop only log and delegate to the superclass.
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }
    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
        // Dropping the dialog reference makes later run ticks and listener callbacks, which all
        // check dialog, skip their UI updates.
        if (dialog != null) {
            dialog = null;
        }
        // Cancels a pending fail-safe so cancelDualFota cannot fire after the fragment is gone.
        if (fotaTransferFailSafeHandler != null) {
            MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] ] onDestroy() fotaTransferFailSafeHandler stop");
            fotaTransferFailSafeHandler.removeCallbacks(fotaTransferFailSafeRunnable);
            fotaTransferFailSafeHandler = null;
            fotaTransferFailSafeRunnable = null;
        }

        if ( runnable != null ) {
            handler.removeCallbacks(runnable);
            runnable = null;
            handler = null;
        }
        // Only the field is cleared; nothing here calls BluetoothStateReceiver about the
        // registration made in setBtA2dpListener.
        if (btA2dpListener != null){
            btA2dpListener = null;
        }
    }

    /**
     * DeviceMmiのセット
     *
     * @param _deviceMmi deviceMmi
     */
    public void setDeviceMmi(DeviceMmi _deviceMmi) {
        // Used only by the fail-safe runnable to cancel the dual update.
        this.deviceMmi = _deviceMmi;
    }

    /**
     * 更新終了通知用LiveDataのセット
     *
     * @param _isUpdateEnd _isUpdateEnd
     */
    public void setIsUpdateEnd(MutableLiveData<Boolean> _isUpdateEnd) {
        // Receives true once data acquisition completes after a reconnect on the
        // AddNewDeviceActivity path.
        this.isUpdateEnd = _isUpdateEnd;
    }

    /**
     * 進捗表示用処理
     * @param _progressValue 進捗値(0-100)
     */
    public void setProgress(int _progressValue) {
        // Ignored once the wait phase has started, so late transfer reports cannot pull the bar
        // back below 90.
        if(maxLoops == 0) {
            // Scales into 0-90, e.g. 50 gives 45, and 33 gives 2970/100 = 29.7, truncated to 29;
            // dividing by 100 always terminates, so BigDecimal.divide does not throw here.
            this.progressVal = new BigDecimal(_progressValue).multiply(new BigDecimal(this.TRANSFER_THRESHOLD)).divide(new BigDecimal(this.PROGRESS_MAX_VALUE)).intValue();
            setProgressView();

            // Cancels the previous fail-safe before arming a new one, so at most one is pending
            // and the 180 s count runs from the latest report.
            if (fotaTransferFailSafeHandler != null) {
                MyLogger.getInstance().debugLog(10, "[class] FotaTransferDialogFragment [method] setProgress fotaTransferFailSafeHandler stop");
                fotaTransferFailSafeHandler.removeCallbacks(fotaTransferFailSafeRunnable);
                fotaTransferFailSafeHandler = null;
                fotaTransferFailSafeRunnable = null;
            }
            fotaTransferFailSafeHandler = new Handler();
            fotaTransferFailSafeRunnable = new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "[class] FotaTransferDialogFragment [method] fotaTransferFailSafeRunnable fotaTransferFailSafeHandler run()");
                    // When it fires, it drops the listener field and cancels the dual update
                    // through the field deviceMmi, which setDeviceMmi must have supplied.
                    if (btA2dpListener != null) {
                        btA2dpListener = null;
                    }
                    deviceMmi.cancelDualFota();
                }
            };
            MyLogger.getInstance().debugLog(10, "[class] FotaTransferDialogFragment [method] setProgress fotaTransferFailSafeHandler start");
            fotaTransferFailSafeHandler.postDelayed(fotaTransferFailSafeRunnable, FOTA_TRANSFER_FAIL_SAFE_TIME);
        }
    }

    /**
     * Mirrors progressVal in both the percentage label and the bar; it must only run after
     * onActivityCreated has bound those views.
     */
    private void setProgressView() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " progressVal:" + this.progressVal);
        this.progressText.setText(this.progressVal + this.PERCENTAGE_STR_VAL);
        this.progressBar.setProgress(this.progressVal);
    }

    /**
     * 一定時間後にBDアドレスを取得できなった場合にメッセージにより処理を変更
     */
    public void createCheckFotaUpdate() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " createCheckFotaUpdate()");
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " maxLoops:" + maxLoops);

        // Runs once: maxLoops is set to 180 below, so repeat calls do nothing.
        if(maxLoops == 0) {
            // The transfer is over, so the fail-safe is cancelled and the wait is governed by
            // run's timeout instead.
            if (fotaTransferFailSafeHandler != null) {
                MyLogger.getInstance().debugLog(10, "[class] FotaTransferDialogFragment [method] ] createCheckFotaUpdate() fotaTransferFailSafeHandler stop");
                fotaTransferFailSafeHandler.removeCallbacks(fotaTransferFailSafeRunnable);
                fotaTransferFailSafeHandler = null;
                fotaTransferFailSafeRunnable = null;
            }

            this.loopCnt = 0;
            this.maxLoops = TIME_OUT_SEC;
            // 180 / (100 - 90) = 18 exactly, giving one point every 18 ticks, so ten increments
            // reach 100 at tick 180.
            this.progressUpdateSec = new BigDecimal(this.TIME_OUT_SEC).divide(new BigDecimal(this.PROGRESS_MAX_VALUE - this.TRANSFER_THRESHOLD)).intValue();
            MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " progressUpdateSec:" + this.progressUpdateSec);
            startTime = System.currentTimeMillis();

            // Reconnect detection starts only with the wait phase, since the listener is created
            // here and nowhere else.
            setBtA2dpListener();

            // First tick one second from now; run reposts itself after each tick.
            handler.postDelayed(this, TIME_OUT_OVSERVE_MILLI_SECONDES);

            // After onDestroy the dialog is null; the phase state and timer still start, but the
            // UI is left untouched.
            if (dialog != null) {
                progressVal = TRANSFER_THRESHOLD;
                setProgressView();

                progressMessageText.setText(
                        getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_3) + NEW_LINE_CHARACTER +
                                NEW_LINE_CHARACTER +
                                getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_4));

                // Switches the layout to wait mode: the info panel weight becomes 0.4, the timer
                // row is shown and the bottom spacer is hidden.
                LinearLayout informationPanel = dialog.findViewById(R.id.infomationPanel);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) informationPanel.getLayoutParams();
                params.weight = 0.4f;
                informationPanel.setLayoutParams(params);

                LinearLayout timerTextPanel = dialog.findViewById(R.id.timerTextPanel);
                timerTextPanel.setVisibility(View.VISIBLE);

                LinearLayout bottomBlankPanel = dialog.findViewById(R.id.bottomBlankPanel);
                bottomBlankPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 一定時間後に処理を中断する処理
     */
    @Override
    public void run() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " run()");
        this.loopCnt++;
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " loopCnt:" + this.loopCnt);

        // Times out when loopCnt exceeds maxLoops, i.e. on tick 181; this branch does not repost,
        // so ticking stops, and the review call depends on the host type, with SettingsActivity
        // using its delayed variant.
        if(this.maxLoops < this.loopCnt) {
            MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " LoopMax");
            if (getActivity() instanceof SettingsActivity) {
                SettingsActivity settingsActivity = (SettingsActivity) this.getActivity();
                if (settingsActivity != null) {
                    settingsActivity.reviewSelectDeviceDelay();
                } else {
                    MyLogger.getInstance().debugLog(30,this.getClass().getSimpleName() + " SettingsActivity is null");
                }
            } else if (getActivity() instanceof AddNewDeviceActivity) {
                AddNewDeviceActivity addNewDeviceActivity = (AddNewDeviceActivity) this.getActivity();
                if (addNewDeviceActivity != null) {
                    addNewDeviceActivity.reviewSelectDevice();
                } else {
                    MyLogger.getInstance().debugLog(30,this.getClass().getSimpleName() + " AddNewDeviceActivity is null");
                }
            } else if (getActivity() instanceof InformationListActivity) {
                ((InformationListActivity) getActivity()).reviewSelectDevice();
            }
        } else {
            // Reposting happens only inside this check, so ticks stop once the dialog reference
            // has been cleared.
            if (dialog != null) {
                if (progressVal < PROGRESS_MAX_VALUE) {
                    MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " (this.progressUpdateSec < this.loopCnt):" + (progressUpdateSec < loopCnt));
                    MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " (this.loopCnt % this.progressUpdateSec):" + (loopCnt % progressUpdateSec));
                    // Increments at ticks 18, 36 and so on up to 180; the progressVal < 100 guard
                    // caps the bar if another path already set it to 100.
                    if (this.loopCnt % this.progressUpdateSec == 0) {
                        this.progressVal++;
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " progressVal:" + this.progressVal);

                        setProgressView();
                    }
                }

                // isRemoving is true once the fragment is being removed, and then no further tick
                // is scheduled.
                if (!isRemoving()) {
                    long pastTime = System.currentTimeMillis() - this.startTime;

                    long seconds = pastTime / 1000;
                    // Formats the elapsed seconds as hours, minutes and seconds, e.g. 3725 s shows
                    // 01:02:05; the hour field wraps every 24 hours.
                    this.timmerText.setText(String.format(this.TIMER_FORMAT, seconds % (24 * 60 * 60) / (60 * 60), seconds % (60 * 60) / 60, seconds % 60));
                    handler.postDelayed(this, TIME_OUT_OVSERVE_MILLI_SECONDES);
                }
            }
        }
    }

    /**
     * A non-null value means a listener has already been created and registered; setBtA2dpListener
     * checks this before creating another.
     */
    private BluetoothStateReceiver.BluetoothA2dpListener btA2dpListener;

    private void setBtA2dpListener() {
        MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " setBtA2dpListener()");

        if (btA2dpListener == null){
            btA2dpListener = new BluetoothStateReceiver.BluetoothA2dpListener() {
                private DataStore dataStore = new DataStore(MyApplication.getAppContext());

                @Override
                // 今アップデートされたデバイスと同じデバイスの再接続になるかどうかの判断
                public void btA2dpOn(BluetoothDevice _device) {
                    MyLogger.getInstance().debugLog(10,this.getClass().getSimpleName() + " btA2dpOn:");
                    // Acts only when the connecting device's address equals the address DataStore
                    // holds as the current update device; any other device is ignored.
                    if (_device.getAddress() != null && _device.getAddress() != "" && _device.getAddress().equals(dataStore.getCurrentUpdateDevice())) {
                        FragmentActivity activity = getActivity();
                        // SettingsActivity gets a full bar and the device at once,
                        // AddNewDeviceActivity first waits for data acquisition, and
                        // InformationListActivity gets the device directly.
                        if (activity instanceof SettingsActivity) {
                            SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                            if (dialog != null) {
                                progressVal = PROGRESS_MAX_VALUE;
                                setProgressView();
                            }
                            settingsActivity.moveToConnectedView(_device);
                        } else if(activity instanceof AddNewDeviceActivity) {
                            setAllDataAcquiredObserver(activity, _device);
                        } else if(activity instanceof  InformationListActivity){
                            InformationListActivity informationListActivity = (InformationListActivity) getActivity();
                            informationListActivity.moveToConnectedView(_device);
                        } else {
                            MyLogger.getInstance().debugLog(30, "SettingsActivity is null");
                        }
                    }
                }

                @Override
                public void btA2dpOff(BluetoothDevice _device) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " btA2dpOff:");
                }
            };

            // Registered under the fragment's simple class name as its key.
            BluetoothStateReceiver.setBtA2dpListener(btA2dpListener, this.getClass().getSimpleName());
        }
    }

    /**
     * Observe end of data acquisition.
     *
     * @param activity The activity
     * @param eventDevice device of onA2dp event.
     */
    private void setAllDataAcquiredObserver(FragmentActivity activity, BluetoothDevice eventDevice) {
        // Completes the AddNewDeviceActivity path: it resets chipset sessions, then waits until
        // the reconnected device's data has all been read before it reports the update as
        // finished.
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: argument activity was " + activity.getLocalClassName() + ", bdAddress was " + eventDevice.getAddress());

        // Clear all sessions before creating.
        DeviceManager.getInstance().clearAllChipSetSession();

        // Generate required information for data acquisition.
        final DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(eventDevice.getAddress());
        // This local deviceMmi, taken from DeviceManager for the reconnected address, shadows the
        // field set through setDeviceMmi.
        if ( deviceMmi != null ) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: success create deviceMmi.");

            // The observer is bound to the activity's lifecycle; null and false values are
            // ignored, so only a true value drives the checks below.
            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(activity, new Observer<Boolean>() {
                @Override public void onChanged(Boolean allDataAcquired) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: getAllDataAcquired onChanged to " + allDataAcquired);

                    if ( allDataAcquired != null ) {
                        if ( allDataAcquired ) {
                            DeviceMmiConstants modelId = deviceMmi.getModelId().getValue();
                            // Both rejection paths remove every observer the activity holds on
                            // this LiveData and clear DeviceManager's DeviceMmi; the dialog stays
                            // up, so run's timeout still applies.
                            if ( modelId == null ) {
                                // If modelId was null, data acquisition was not normal state.
                                MyLogger.getInstance().debugLog(30, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: modelId was null, so remove observer.");
                                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(activity);
                                DeviceManager.getInstance().clearDeviceMmi();
                                return;
                            }
                            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: modelId was " + modelId.getInt());

                            // Confirm whether current deviceMmi address and broadcasterd deviceMmi address are the same.
                            String currentDeviceMmiBdAddress = deviceMmi.getBDAddess();
                            // Guards against acquisition having run for a different device than
                            // the one whose A2DP connection triggered this path.
                            if ( ! eventDevice.getAddress().equals(currentDeviceMmiBdAddress) ) {
                                // If A2DPon deviceMmi address was not equal to currentDeviceMmi address, data acquisition may have failed.
                                MyLogger.getInstance().debugLog(30, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: A2DPon device address was not equal to currentDeviceMmiBdAddress " +  currentDeviceMmiBdAddress + ", so remove observer.");
                                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(activity);
                                DeviceManager.getInstance().clearDeviceMmi();
                                return;
                            }

                            DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(eventDevice, true));

                            // Data acquisition is all completed.

                            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: check all completed, so progress changed to max, and close dialog.");

                            // progressVal is set to 100 without refreshing the view, and true is
                            // posted to isUpdateEnd only while the dialog reference exists.
                            if (dialog != null) {
                                progressVal = PROGRESS_MAX_VALUE;
                                isUpdateEnd.postValue(true);
                            }
                            // Removed after success so later true values do not repeat the
                            // selection and the notification.
                            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(activity);
                        }
                    }
                }
            });
        } else {
            // With no DeviceMmi, nothing is observed, and the wait phase ends only through run's
            // timeout.
            MyLogger.getInstance().debugLog(30, this.getClass().getSimpleName() + " setAllDataAcquiredObserver: failed to create deviceMmi.");
        }
    }
}
