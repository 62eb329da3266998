/*
 * Decides which screen the app shows at launch and after each setup screen by walking a fixed
 * chain: notification permission, EULA, privacy policy, Bluetooth permission check, pairing start,
 * and finally a device view or SelectDeviceActivity. Each getNextViewFrom method returns the
 * intent for its own screen while that step is still pending, and otherwise delegates to the next
 * step, so a call from any screen skips every step already satisfied. When getDeviceConnectAndOnce
 * yields a device with a known chipset, connectToDeviceMmi is set, and the public show methods
 * route through showDeviceViewAfterGetDeviceMmi. For Lorvevel devices that method waits on two
 * LiveData observers and a static fail-safe timer before navigating.
 */
package com.zennolor.audioconnect.ui.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.gaia.ui.MainActivity;
import com.zennolor.audioconnect.gaia.ui.SetupActivity;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.manager.ServiceManager;
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity;
import com.zennolor.audioconnect.ui.view.EulaActivity;
import com.zennolor.audioconnect.ui.view.LaunchByFwPushActivity;
import com.zennolor.audioconnect.ui.view.NotificationPermissionActivity;
import com.zennolor.audioconnect.ui.view.PrivacyPolicyActivity;
import com.zennolor.audioconnect.ui.view.StartPairingActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import jp.melvalia.lib.baristacore.BaristaAPI;

/**
 * This is view management class launched first after app startup.
 */
public class StartupViewManager {

    /**
     * Static, so this Handler and the runnable are shared by every StartupViewManager instance,
     * and removeFailSafe on one instance cancels a timer posted by another. The no-argument
     * constructor binds it to the Looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler();
    /**
     * The pending fail-safe task, or null when no timer is armed; resetFailSafeTimer relies on
     * null to mean there is nothing to restart.
     */
    private static Runnable runnable = null;

    /**
     * Key that carries the chipset from getNextViewFromStartPairing to
     * showDeviceViewAfterGetDeviceMmi inside the next intent.
     */
    private static final String EXTRA_CHIPSET = "com.zennolor.audioconnect.ui.manager.StartupViewManager.EXTRA_CHIPSET";
    /**
     * In seconds; every postDelayed call multiplies it by 1000, so 5 becomes 5000 ms.
     */
    private static final int FAILSAFE_TIMEOUT = 5;
    /**
     * Default returned when the extra is absent, which sends showDeviceViewAfterGetDeviceMmi to
     * its log-only branch.
     */
    private static final int NO_CHIPSET = 0;
    private static final int CHIPSET_GAIA = 1;
    private static final int CHIPSET_LORVEVEL = 2;

    private DataStore dataStore;
    private DeviceManager dManager;
    private PermissionManager pManager;
    private Context mContext;
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set as a side effect of getNextViewFromStartPairing, then read and cleared by the public
     * show methods.
     */
    private boolean connectToDeviceMmi = false;
    /**
     * Copied into the "LaunchByFwPush" extra of each setup screen, and it makes
     * getNextViewFromCheckPermission choose LaunchByFwPushActivity.
     */
    private boolean isLaunchByFwPush = false;
    /**
     * Set once checkAndGotoMain has moved on, so the other observer cannot move on a second time.
     */
    private boolean isMovedToNextView = false;

    /**
     * Uses the application context rather than an activity, so this manager does not keep any
     * screen alive.
     */
    public StartupViewManager() {
        mContext = MyApplication.Companion.getAppContext();
        dataStore = new DataStore(mContext);
        pManager = PermissionManager.getInstance();
    }

    public void showNextViewOnAppLaunch(BaseActivity activity) {
        // The chain may later overwrite this with STATE_PERMISSION_OK in
        // getNextViewFromCheckPermission, and the fail-safe timer only acts in that state.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_LAUNCHING);
        Intent nextIntent = getNextViewFromStart();

        // connectToDeviceMmi is only set while computing nextIntent, so this check must come after
        // the getNextViewFromStart call.
        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * Resumes the chain at the EULA check, with the same dispatch as showNextViewOnAppLaunch.
     */
    public void showNextViewFromNotificationPermission(BaseActivity activity) {
        Intent nextIntent = getNextViewFromNotificationPermission();

        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * Resumes the chain at the privacy policy check.
     */
    public void showNextViewFromEula(BaseActivity activity) {
        Intent nextIntent = getNextViewFromEula();

        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * Resumes the chain after the privacy policy step, which also starts the service and then
     * checks permissions.
     */
    public void showNextViewFromPrivacyPolicy(BaseActivity activity) {
        Intent nextIntent = getNextViewFromPrivacyPolicy();

        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * Resumes the chain after the permission check, which marks the state PERMISSION_OK and then
     * looks at paired devices.
     */
    public void showNextViewFromCheckPermission(BaseActivity activity) {
        Intent nextIntent = getNextViewFromCheckPermission();

        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * Resumes the chain at the device lookup of getNextViewFromStartPairing.
     */
    public void showNextViewFromStartPairing(BaseActivity activity) {
        Intent nextIntent = getNextViewFromStartPairing();

        if (connectToDeviceMmi) {
            showDeviceViewAfterGetDeviceMmi(activity, nextIntent);
        } else {
            activity.startActivityAssumedAsync(nextIntent, activity);
            activity.finish();
        }
    }

    /**
     * For Lorvevel devices, navigation waits until the device data is complete. A timer moves to
     * SelectDeviceActivity if that never happens.
     */
    private void showDeviceViewAfterGetDeviceMmi(BaseActivity activity, Intent nextIntent) {
        MyLogger.getInstance().debugLog(10,"[class] StartupViewManager [Method]showDeviceViewAfterGetDeviceMmi");

        // Cleared first, so a later show call on this instance takes this path only if the chain
        // sets the flag again.
        connectToDeviceMmi = false;

        // getNextViewFromStartPairing puts this address in the intents it builds for registered
        // devices and for unregistered GAIA devices.
        String bdAddress = nextIntent.getStringExtra("DEVICE_ADDRESS");
        // GAIA devices go straight to their view. LORVEVEL devices wait for data. Any other value is
        // only logged.
        int chipset = nextIntent.getIntExtra(EXTRA_CHIPSET, NO_CHIPSET);
        if (chipset == CHIPSET_GAIA) {
            BluetoothDevice device = btAdapter.getRemoteDevice(bdAddress);
            // The GAIA path uses no timer and no observers, and nextIntent itself is never started
            // here; only its address and chipset are used.
            BaseActivity.moveToConnectedGaiaView(activity, device);
        } else if (chipset == CHIPSET_LORVEVEL) {
            // Sessions are cleared before the DeviceMmi is looked up for this address.
            DeviceManager.getInstance().clearAllChipSetSession();
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(bdAddress);
            // With no DeviceMmi, nothing navigates and the current activity stays on screen.
            if (deviceMmi != null) {
                // Fail safe in case modelId is never acquired.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.getInstance().debugLog(30, "StartupViewManager showDeviceViewAfterGetDeviceMmi: waited modelId observer to detect onChanged, but no reaction in " + FAILSAFE_TIMEOUT + " seconds, so move to SelectDeviceActivity as fail safe.");
                        // Acts only while the state is still PERMISSION_OK. Any other state ends
                        // the task quietly without posting it again.
                        if ((dataStore != null) && (dataStore.getViewState() == ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId())) {
                            if (!((MyApplication) MyApplication.getAppContext()).getMyLifecycleHandler().isAppForeground()) {
                                MyLogger.getInstance().debugLog(30,"StartupViewManager showDeviceViewAfterGetDeviceMmi: app was background, so reset fail safe task.");
                                // Posting this same runnable keeps it equal to the stored field,
                                // so removeFailSafe can still cancel it while the app stays in the
                                // background.
                                handler.postDelayed(this, FAILSAFE_TIMEOUT * 1000);
                                return;
                            }
                            // Removes the allDataAcquired observers before leaving, so a late true
                            // value cannot trigger navigation through that observer.
                            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(activity);
                            DeviceManager.getInstance().clearDeviceMmi();
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address; the catch lets navigation to SelectDeviceActivity continue
                            // anyway.
                            try {
                                BluetoothDevice device = btAdapter.getRemoteDevice(bdAddress);
                                DeviceManager.getInstance().disconnectBluetooth(device);
                                MyLogger.getInstance().debugLog(10,"StartupViewManager showDeviceViewAfterGetDeviceMmi: disconnected device, bdAddress was " + bdAddress);
                            } catch (IllegalArgumentException e) {
                                MyLogger.getInstance().debugLog(40,"StartupViewManager showDeviceViewAfterGetDeviceMmi: tried to disconnect no reaction device, but the device no longer exist on pairing list.");
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(mContext, SelectDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivityAssumedAsync(intent, activity);

                            // Reset runnable because it did not changed modelID in FAILSAFE_TIMEOUT.
                            removeFailSafe();
                        } else {
                            MyLogger.getInstance().debugLog(30, "StartupViewManager showDeviceViewAfterGetDeviceMmi: viewState was not STATE_PERMISSION_OK.");
                        }
                    }
                };
                // 5 * 1000 = 5000 ms from now.
                handler.postDelayed(runnable, FAILSAFE_TIMEOUT * 1000);

                // LiveData delivers the current value once the activity is active, so if the data
                // is already complete, onChanged runs right away.
                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(activity, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean allDataAcquired) {
                        MyLogger.getInstance().debugLog(40,"StartupViewManager showDeviceViewAfterGetDeviceMmi: allDataAcquired onChanged allDataAcquired = " + allDataAcquired);
                        // Null or false values are ignored and the observer stays registered.
                        if (allDataAcquired != null && allDataAcquired) {
                            checkAndGotoMain(deviceMmi, activity, bdAddress, nextIntent);
                            // The observer is removed even when checkAndGotoMain returned early
                            // because the promote value was still null; the promote observer then
                            // makes the second attempt.
                            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                        }
                    }
                });
                // checkAndGotoMain needs both values. Whichever observer fires last can navigate,
                // and isMovedToNextView stops the other one from doing so.
                deviceMmi.getIsGetFwUpdatePromote().observe(activity, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isGetFwUpdatePromote) {
                        // Any non-null value, true or false, counts as received.
                        if (isGetFwUpdatePromote != null) {
                            checkAndGotoMain(deviceMmi, activity, bdAddress, nextIntent);
                            deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                        }
                    }
                });
            } else {
                MyLogger.getInstance().debugLog(40,"StartupViewManager showDeviceViewAfterGetDeviceMmi: modelId of connecting device was incorrect for this app.");
            }
        } else {
            MyLogger.getInstance().debugLog(40,"StartupViewManager showDeviceViewAfterGetDeviceMmi : chipset was " + chipset + ", it was invalid.");
        }
    }

    /**
     * Moves on only when all of these hold: it has not moved on yet, the promote flag is non-null,
     * allDataAcquired is true, the model id is set and not UNSET, and the current DeviceMmi belongs
     * to bdAddress. In every other case it returns without doing anything.
     */
    private void checkAndGotoMain(DeviceMmi deviceMmi, BaseActivity activity, String bdAddress, Intent nextIntent) {
        MyLogger.getInstance().debugLog(10,"StartupViewManager checkAndGotoMain:");

        // Reads the current LiveData values instead of the observer argument, so a call from
        // either observer sees both flags.
        Boolean isGetFwUpdatePromote = deviceMmi.getIsGetFwUpdatePromote().getValue();
        Boolean allDataAcquired = deviceMmi.getDataAcquisitionManager().getAllDataAcquired().getValue();

        MyLogger.getInstance().debugLog(10,"StartupViewManager checkAndGotoMain: isGetFwUpdatePromote was " + isGetFwUpdatePromote + ", allDataAcquired was " + allDataAcquired);
        if (!isMovedToNextView && isGetFwUpdatePromote != null && allDataAcquired != null && allDataAcquired) {
            // move to next view
            DeviceMmiConstants modelId = deviceMmi.getModelId().getValue();
            if (modelId != null && modelId != DeviceMmiConstants.MODEL_NAME_UNSET) {
                // Only continue for the device the current DeviceMmi belongs to.
                if ( !DeviceManager.getInstance().getDeviceMmiBDAddress().equals(bdAddress) ) {
                    MyLogger.getInstance().debugLog(40,"StartupViewManager checkAndGotoMain: current deviceMmi was not equal.");
                    return;
                }
                // Cancels the timer before navigating, so it cannot also send the user to
                // SelectDeviceActivity.
                removeFailSafe();
                // Set before the activity starts, so an observer callback that arrives later
                // returns at the first check.
                isMovedToNextView = true;
                MyLogger.getInstance().debugLog(10,"StartupViewManager checkAndGotoMain: modelId was " + modelId.getInt());
                BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(bdAddress);
                DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(bluetoothDevice, true));
                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObservers(activity);
                // Registered means a non-empty nickname is stored for this address.
                if (isDeviceRegistered(bdAddress)) {
                    MyLogger.getInstance().debugLog(10,"StartupViewManager checkAndGotoMain: device is registered.");
                    activity.startActivityAssumedAsync(nextIntent, activity);
                } else {
                    MyLogger.getInstance().debugLog(10,"StartupViewManager checkAndGotoMain: device is not registered.");
                    // Unregistered Lorvevel devices enter the add-new flow with the integer model
                    // id instead of starting nextIntent.
                    new AddNewViewManager().moveToFirstAddNewView(activity, nextIntent, modelId.getInt());
                }
                activity.finish();
            } else {
                MyLogger.getInstance().debugLog(40,"StartupViewManager checkAndGotoMain: modelId was null or UNSET.");
            }
        }
    }

    /**
     * Restarts the 5-second countdown from now with the same task; it does nothing when no timer
     * is armed.
     */
    public void resetFailSafeTimer() {
        if (runnable == null) {
            // Does NOT need to reset timer.
            return;
        }
        MyLogger.getInstance().debugLog(10,"StartupViewManager resetFailSafeTimer:");
        // removeFailSafe sets the field to null, so the task is kept here in order to post it
        // again.
        Runnable newRunnble = runnable;
        removeFailSafe();
        runnable = newRunnble;
        handler.postDelayed(runnable, FAILSAFE_TIMEOUT * 1000);
    }

    /**
     * Cancels the pending task and clears the field; when nothing is pending it only logs.
     */
    public void removeFailSafe() {
        MyLogger.getInstance().debugLog(10,"StartupViewManager removeFailSafe:");
        if (runnable != null) {
            MyLogger.getInstance().debugLog(10,"StartupViewManager removeFailSafe: runnable was not null.");
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    private Intent getNextViewFromStart(){
        MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] getNextViewFromStart()");
        Intent intent ;

        // The notification permission screen appears only on API 33 (TIRAMISU) and later, and only
        // until it has been shown once.
        if( (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) && (!dataStore.isNotificationPermissionShowed()) ) {
            intent = new Intent(mContext, NotificationPermissionActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LaunchByFwPush",isLaunchByFwPush);
        } else {
            intent = getNextViewFromNotificationPermission();
        }

        return intent;
    }

    private Intent getNextViewFromNotificationPermission(){
        Intent intent ;

        // The EULA screen repeats on every launch until DataStore records agreement.
        if (!isEulaAgreed()){
            intent = new Intent(mContext,EulaActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LaunchByFwPush",isLaunchByFwPush);
        } else {
            intent = getNextViewFromEula();
        }

        return intent;
    }

    private Intent getNextViewFromEula(){
        MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] getNextViewFromEula()");
        Intent intent ;

        // The policy screen is skipped only when an agreement key exists and
        // isHigherNowPrivacyPolicyVersion is false; otherwise it is shown.
        if( (dataStore.hasPrivacyPolicyAgreeKey()) && (!dataStore.isHigherNowPrivacyPolicyVersion()) ) {
            intent = getNextViewFromPrivacyPolicy();
        } else{
            intent = new Intent(mContext,PrivacyPolicyActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LaunchByFwPush",isLaunchByFwPush);
        }

        return intent;
    }

    private Intent getNextViewFromPrivacyPolicy(){
        MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] getNextViewFromPrivacyPolicy()");
        Intent intent ;

        // Runs each time the chain passes this step, before the permission screen is chosen, so
        // the service may start before permissions are granted.
        launchService();

        if (isShowPermissionCheck()){
            // START_UP=true goes only to the permission screen opened from this chain.
            intent = new Intent(mContext,CheckPermissionActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("START_UP",true);
            intent.putExtra("LaunchByFwPush",isLaunchByFwPush);
        } else {
            intent = getNextViewFromCheckPermission();
        }

        return intent;
    }

    private Intent getNextViewFromCheckPermission(){
        MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] getNextViewFromCheckPermission()");
        Intent intent ;

        // Reaching this step means the permission check passed; the fail-safe timer checks for
        // this state.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_PERMISSION_OK);

        dManager = DeviceManager.getInstance();
        GPSManager.getInstance().startLocationUpdates();

        int bluetoothDevices = dManager.getPairingBluetoothDeviceCount();
        // A firmware-push launch takes priority over the pairing count, so it reaches
        // LaunchByFwPushActivity even with zero paired devices.
        if (isLaunchByFwPush) {
            intent = new Intent(mContext, LaunchByFwPushActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(bluetoothDevices == 0){
            intent = new Intent(mContext, StartPairingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = getNextViewFromStartPairing();
        }

        return intent;
    }

    private Intent getNextViewFromStartPairing(){
        MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] goNextViewFromStartPairing()");

        dManager = DeviceManager.getInstance();
        // A null result leads straight to SelectDeviceActivity.
        BluetoothDeviceInfo bluetoothDeviceInfo = dManager.getDeviceConnectAndOnce();

        if(bluetoothDeviceInfo != null){
            // Set before the chipset is known; it is cleared again further down when the device
            // name matches neither chipset.
            connectToDeviceMmi = true;
            String bdAddress = bluetoothDeviceInfo.getBluetoothDevice().getAddress();
            if(isDeviceRegistered(bdAddress)){
                MyLogger.getInstance().debugLog(10,"[class] StartUpViewManager [Method] goNextViewFromStartPairing()   go to MainActivity");
                Intent startActivityIntent = null;
                // GAIA models are checked first, so a name found in both lists is treated as GAIA.
                if (isChipsetGaia(bluetoothDeviceInfo.getBluetoothDevice().getName())) {
                    startActivityIntent = new Intent(mContext, MainActivity.class);
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityIntent.putExtra("DEVICE_ADDRESS",bdAddress);
                    // This intent is never started; showDeviceViewAfterGetDeviceMmi reads only its
                    // address and chipset and calls moveToConnectedGaiaView.
                    startActivityIntent.putExtra(EXTRA_CHIPSET, CHIPSET_GAIA);
                } else if (isChipsetLorvevel(bluetoothDeviceInfo.getBluetoothDevice().getName())) {
                    startActivityIntent = new Intent(mContext, com.zennolor.audioconnect.lorvevel.ui.view.MainActivity.class);
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityIntent.putExtra("DEVICE_ADDRESS",bdAddress);
                    startActivityIntent.putExtra(EXTRA_CHIPSET, CHIPSET_LORVEVEL);
                }
                // startActivityIntent is null when the name matches neither chipset, and control
                // falls through to the reset below.
                if (startActivityIntent != null){
                    return startActivityIntent;
                }
            } else {
                // Already paired but not registered yet.
                // So let's try to register the setting.
                if (isChipsetGaia(bluetoothDeviceInfo.getBluetoothDevice().getName())) {
                    return new Intent(mContext, SetupActivity.class).putExtra("DEVICE_ADDRESS", bdAddress).putExtra(EXTRA_CHIPSET, CHIPSET_GAIA);
                } else if (isChipsetLorvevel(bluetoothDeviceInfo.getBluetoothDevice().getName())) {
                    // checkAndGotoMain later hands this intent to moveToFirstAddNewView, because
                    // the device still has no nickname.
                    return new AddNewViewManager().getFirstAddNewView(bdAddress, null, false).putExtra(EXTRA_CHIPSET, CHIPSET_LORVEVEL);
                }
            }
            // not connect new device
            connectToDeviceMmi = false;
        }

        return returnSelectDevice();
    }

    private Intent returnSelectDevice(){
        return new Intent(mContext, SelectDeviceActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // SelectDeviceActivity
    }

    private boolean isEulaAgreed(){
        boolean isAgreed;

        isAgreed = dataStore.isEulaAgreed();

        MyLogger.getInstance().debugLog(10,"StartupViewManager isEulaAgreed is " + isAgreed);

        return isAgreed;
    }

    private boolean isShowPermissionCheck(){
        boolean isShow;

        // The permission screen is needed if Bluetooth is off or the Bluetooth permission is
        // missing.
        if(!pManager.isBluetoothEnabled() || !pManager.isBluetoothPermission()){
            isShow = true;
        } else {
            isShow = false;
        }

        MyLogger.getInstance().debugLog(10,"StartupViewManager isShowPermissionCheck is " + isShow);

        return isShow;
    }

    private boolean isDeviceRegistered(String bdAddress){
        boolean isDeviceRegistered;

        // An empty nickname means the device has not been registered yet.
        if(dataStore.getNickname(bdAddress).isEmpty()) {
            isDeviceRegistered = false;
        } else {
            isDeviceRegistered = true;
        }

        return isDeviceRegistered;
    }

    private boolean isChipsetGaia(String deviceName) {
        // A name counts as a chipset when the matching model lookup returns non-null.
        return (Constants.getDeviceModelGaia(deviceName) != null);
    }

    private boolean isChipsetLorvevel(String deviceName) {
        return (Constants.getDeviceModelLorvevel(deviceName) != null);
    }

    /**
     * ServiceManager starts only when no GAIA device is connected. On API 34 (UPSIDE_DOWN_CAKE)
     * and later it also needs search enabled plus location and background location permission;
     * otherwise no service starts.
     */
    private void launchService() {
        BaristaAPI.Gaia gaia = new BaristaAPI.Gaia();
        if (gaia.getConnectedGaiaDevice() != null) {
            MyLogger.getInstance().debugLog(10,"StartupViewManager launchService: gaia device was connected, so did not launch lorvevel service.");
        } else {
            MyLogger.getInstance().debugLog(10,"StartupViewManager launchService: gaia device was not connected, so launched lorvevel service.");
            Intent intent = new Intent(mContext, ServiceManager.class);
            if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
                if (dataStore.isSerachEnabled() && PermissionManager.getInstance().isLocationPermission() && PermissionManager.getInstance().isBackgroundLocationPermission()) {
                    mContext.startForegroundService(intent);
                    MyLogger.getInstance().debugLog(10,"StartupViewManager launchService: startForegroundService.");
                }
            } else {
                mContext.startForegroundService(intent);
                MyLogger.getInstance().debugLog(10,"StartupViewManager launchService: startForegroundService 2.");
            }
        }
    }

    /**
     * This must be called before any show method, because the flag is read while the chain builds
     * intents.
     */
    public void SetLaunchByFwPushFlag(boolean LaunchByFwPush){
        isLaunchByFwPush = LaunchByFwPush;
    }

}
