/*
 * Shows a spinner while a connected audio device changes mode, then reports how the change ended.
 * showChangingDialog starts the wait: it marks the mode as changing in DataStore, resets the
 * connected LiveData, observes it, and arms a timeout timer. When the device reconnects, the
 * observer either waits for a fresh model id (when a check mode was set) or finishes at once;
 * success goes through showChangedDialog, which ends by setting isReConnected to true. If the
 * timer fires first, the outcome depends on the connected value at that moment. The check-mode
 * setters only take effect if called before the device reconnects.
 */
package com.zennolor.audioconnect.ui.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.Timer;
import java.util.TimerTask;

public class ChangingIndicatorManager {
    /**
     * Activity the dialogs are shown on and the lifecycle owner of the observers; it is replaced
     * on each accepted showChangingDialog call.
     */
    private FragmentActivity activity;
    /**
     * Supplies the shared connected LiveData and the lifecycle that isActivityDestroyed checks.
     */
    private BaseActivity baseActivity;

    private AlertDialog dialog;
    private ProgressDialog connectingDialog;
    private Timer timer = null;
    /**
     * Bound to the looper of the thread that constructs this manager; used to bring the timer's
     * result back from the Timer thread.
     */
    private final Handler handler = new Handler();

    private DataStore dataStore;
    /**
     * Copied from the latest accepted showChangingDialog call; when false, the matching outcome
     * skips its alert and acts at once.
     */
    private boolean isShowChangedDialog = false;
    private boolean isShowChangeFailedDialog = false;
    /**
     * At most one of the two check flags is true, since each setter clears the other; both false
     * means finish as soon as the device reconnects.
     */
    private boolean isCheckConnectionMode = false;
    private boolean isCheckAssistantMode = false;
    /**
     * Set to false when a change starts and to true once it succeeds, either directly or when the
     * user confirms the success alert; it stays false after a failure.
     */
    public MutableLiveData<Boolean> isReConnected = new MutableLiveData<>();

    public ChangingIndicatorManager(BaseActivity baseActivity, Context context){
        dataStore = new DataStore(context);
        this.baseActivity =  baseActivity;
    }

    public void setCheckConnectionMode(boolean isCheckConnectionMode){
        this.isCheckConnectionMode = isCheckConnectionMode;
        this.isCheckAssistantMode = false;
    }

    public void setCheckAssistantMode(boolean isCheckAssistantMode){
        this.isCheckConnectionMode = false;
        this.isCheckAssistantMode = isCheckAssistantMode;
    }

    /**
     * This method shows Indicator on screen while processing changing mode.
     * @param activity from
     */
    public void showChangingDialog(FragmentActivity activity){
        showChangingDialog(activity, false, false);
    }

    /**
     * This method shows Indicator and alert dialog on screen while processing changing mode.
     * @param activity from
     * @param isShowChangedDialog set true to show the changed dialog, otherwise set false.
     */
    public void showChangingDialog(FragmentActivity activity, boolean isShowChangedDialog){
        showChangingDialog(activity, isShowChangedDialog, false);
    }

    /**
     * This method shows Indicator and alert dialog on screen while processing changing mode.
     * @param activity from
     * @param isShowChangedDialog set true to show the changed dialog, otherwise set false.
     * @param isShowChangeFailedDialog set true to show the changed failed dialog, otherwise set false.
     */
    public void showChangingDialog(FragmentActivity activity, boolean isShowChangedDialog, boolean isShowChangeFailedDialog){
        printLog("ChangingIndicatorManager showChangingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            // A second call while the spinner is up is ignored, so the first call's activity and
            // flags stay in effect.
            if (connectingDialog != null && connectingDialog.isShowing()) {
                // Do nothing.
            }
            else {
                this.activity = activity;
                this.isShowChangedDialog = isShowChangedDialog;
                this.isShowChangeFailedDialog = isShowChangeFailedDialog;

                showConnectingDialog();
                // Marked true here and cleared again in showChangedDialog or
                // showChangeFailedDialog.
                dataStore.setModeChanging(true);

                isReConnected.setValue(false);
                // Resetting connected before observing keeps a stale true value from ending the
                // wait at once, since LiveData delivers its current value to a new observer.
                baseActivity.connected.setValue(false);
                setConnectedObserver();

                // The delay is in milliseconds: with a timeout of 30 seconds the task runs after
                // 30000 ms, unless timerKill cancels it first.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread; if the base activity is gone it only stops the
                        // timer and reports nothing.
                        if (isActivityDestroyed()) {
                            timerKill();
                            return;
                        }
                        dismissConnectingDialog();
                        // Observer removal and the dialogs need the UI thread, so the rest is
                        // posted through handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the pending waits so a late reconnection or model id
                                // cannot report the change a second time.
                                baseActivity.connected.removeObservers(activity);
                                DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
                                if (deviceMmi != null) {
                                    deviceMmi.getModelId().removeObservers(activity);
                                }
                                // The outcome follows whether the device is connected at timeout,
                                // so a reconnection whose mode check never completed still counts
                                // as success.
                                if(baseActivity.connected.getValue()){
                                    showChangedDialog();
                                }
                                else{
                                    showChangeFailedDialog();
                                }
                            }
                        });
                    }
                }, Constants.getTimeoutSeconds()*1000);
            }
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager showChangingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }
    /**
     * This method observes the connected state of the base activity and runs connectedTask once connected.
     */
    private void setConnectedObserver(){
        printLog("ChangingIndicatorManager setConnectedObserver(): " + "Called form " + activity.getLocalClassName());

        try{
            // Observed with activity as owner, so the observer is also removed automatically when
            // that activity is destroyed.
            baseActivity.connected.observe(activity, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isConnected) {
                    // False values, including the reset made in showChangingDialog, are ignored;
                    // observers are removed before connectedTask so later updates do not repeat
                    // it.
                    if(isConnected.equals(true)){
                        baseActivity.connected.removeObservers(activity);
                         connectedTask();
                    }
                }
            });
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager setConnectedObserver(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    /**
     * This method waits for the mode change if requested, otherwise dismisses the dialog.
     */
    private void connectedTask(){
        // Which wait follows depends on the flag set most recently by setCheckConnectionMode or
        // setCheckAssistantMode.
        if(isCheckConnectionMode){
            setChangedConnectionModeObserver();
        }
        else if(isCheckAssistantMode){
            setChangedAssistantModeObserver();
        }
        else{
            dismissChangingDialog();
        }
    }

    /**
     * Waits for the selected device to report a model id after reconnecting. Updates that arrive
     * while that device still reports a mode change are skipped, and the first non-null model id
     * ends the wait through dismissChangingDialog.
     */
    private void setChangedConnectionModeObserver() {
        final DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
        deviceMmi.getModelId().observe(activity, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants deviceMmiConstants) {
                if(deviceMmi.getIsModeChanging()){
                    return;
                }
                if(deviceMmiConstants != null){
                    deviceMmi.getModelId().removeObservers(activity);
                    dismissChangingDialog();
                }
            }
        });
    }

    /**
     * Behaves the same as setChangedConnectionModeObserver, waiting on the selected device's model
     * id rather than on a separate assistant value.
     */
    private void setChangedAssistantModeObserver() {
        final DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
        deviceMmi.getModelId().observe(activity, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants deviceMmiConstants) {
                if(deviceMmi.getIsModeChanging()){
                    return;
                }
                if(deviceMmiConstants != null){
                    deviceMmi.getModelId().removeObservers(activity);
                    dismissChangingDialog();
                }
            }
        });
    }

    /**
     * Success path: timerKill comes first so the timeout task cannot also report a result, then
     * the spinner is closed and the success outcome runs.
     */
    private void dismissChangingDialog(){
        printLog("ChangingIndicatorManager dismissChangingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            timerKill();
            dismissConnectingDialog();
            showChangedDialog();
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager dismissChangingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private void showChangedDialog(){
        printLog("ChangingIndicatorManager showChangedDialog(): " + "Called form " + activity.getLocalClassName());
        try {
            // An alert already on screen means an outcome was reported, so a second report is
            // dropped.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            // Clears the changing flag and the timer on every success path, including the one
            // reached from the timeout.
            dataStore.setModeChanging(false);
            timerKill();
            if(isShowChangedDialog){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(R.string.id_00574);
                alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isReConnected.setValue(true);
                    }
                });
                // Not cancelable, so isReConnected turns true only through the OK button.
                alertDialog.setCancelable(false);
                dialog = alertDialog.create();
                dialog.show();
            }
            else{
                isReConnected.setValue(true);
            }
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager showChangedDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private void showChangeFailedDialog(){
        printLog("ChangingIndicatorManager showChangeFailedDialog(): " + "Called form " + activity.getLocalClassName());
        try {
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dataStore.setModeChanging(false);
            timerKill();
            // On failure the stored device MMI data is cleared and the base activity re-checks the
            // selected device. This happens after OK, or at once when no alert was requested.
            if(isShowChangeFailedDialog){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(R.string.id_00099);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DeviceManager.getInstance().clearDeviceMmi();
                        baseActivity.reviewSelectDevice();
                    }
                });
                dialog = alertDialog.create();
                dialog.show();
            }
            else{
                DeviceManager.getInstance().clearDeviceMmi();
                baseActivity.reviewSelectDevice();
            }
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager showChangeFailedDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private void showConnectingDialog(){
        printLog("ChangingIndicatorManager showConnectingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            // The spinner is skipped when the base activity is destroyed, leaving connectingDialog
            // as it was.
            if (isActivityDestroyed()) {
                return;
            }
            connectingDialog = new ProgressDialog(activity, R.style.ProgressDialogStyle);
            connectingDialog.setMessage(baseActivity.getString(R.string.id_00573));
            connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            connectingDialog.setCancelable(false);
            connectingDialog.show();
            }
        catch (Exception e){
            printLog("ChangingIndicatorManager showConnectingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    private void dismissConnectingDialog(){
        printLog("ChangingIndicatorManager dismissConnectingDialog(): " + "Called form " + activity.getLocalClassName());
        try{
            if (isActivityDestroyed()) {
                return;
            }
            // Reached from both the timer thread and the success path; any exception, for example
            // when no spinner was created, is logged and ignored.
            connectingDialog.dismiss();
        }
        catch (Exception e){
            printLog("ChangingIndicatorManager dismissConnectingDialog(): " + "throw Exception\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Nulling the field makes repeat calls harmless; the next accepted showChangingDialog creates
     * a new Timer.
     */
    private void timerKill(){
        printLog("ChangingIndicatorManager timerKill():");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private boolean isActivityDestroyed(){
        printLog("ChangingIndicatorManager isActivityDestroyed():");
        // Checks baseActivity, not the activity passed to showChangingDialog.
        if(baseActivity.isDestroyed()){
            printLog("ChangingIndicatorManager showConnectingDialog(): "+ baseActivity.getLocalClassName() + "is destroyed.");
            return  true;
        }
        else{
            return false;
        }
    }

    private void printLog(String str) {
        MyLogger.getInstance().debugLog(10, str);
    }

}
