/*
 * Runs a foreground service that keeps a notification naming the connected Bluetooth device and,
 * from Q, declares the location foreground-service type. onCreate sends the app back to the
 * permission screen if Bluetooth is off. On API 34 and later, onStartCommand first checks a stored
 * search flag and both location permissions and stops the service on any failure; otherwise it
 * builds a notification whose tap reopens the splash screen. Two private reset paths clear the
 * device data held by DeviceManager, kill this app's background processes, and start either the
 * permission-check or the splash activity through the application's lifecycle handler.
 */
package com.zennolor.audioconnect.manager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

public class ServiceManager extends Service {

    private Context mContext;
    private NotificationManager notificationManager;
    private DataStore dataStore;

    @Override
    public void onCreate() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onCreate:");
        super.onCreate();
        mContext = getApplicationContext();
        notificationManager = new NotificationManager();
        dataStore = new DataStore(mContext);

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onCreate: BluetoothEnabled is "+
                PermissionManager.getInstance().isBluetoothEnabled());
        // With Bluetooth off at creation, the stored view state is reset to STATE_PERMISSION_NG
        // and the check screen is started. onCreate still returns normally, so onStartCommand can
        // still follow.
        if (!PermissionManager.getInstance().isBluetoothEnabled()) {
            backToCheckPermission();
        }
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onDestroy:");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onStartCommand:");

        // From API 34, a location-type foreground service needs the location permissions before
        // startForeground. All three checks therefore run first. While they fail the service stops
        // itself, and START_NOT_STICKY keeps the system from restarting it.
        if((Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT)){
            // All three failures share one exit: the service resets to the splash screen through
            // backToCheckLocalePermission, which leaves the stored view state untouched. It then
            // stops itself and returns before any notification is built or startForeground is
            // called.
            if(!dataStore.isSerachEnabled()){
                // 初回に検索ビュー起動するのを確認していない
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onStartCommand:START_NOT_STICKY");
                backToCheckLocalePermission();
                stopSelf();
                return START_NOT_STICKY;
            }
            if(!PermissionManager.getInstance().isLocationPermission()){
                // 位置情報許可がとれていない
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onStartCommand:START_NOT_STICKY");
                backToCheckLocalePermission();
                stopSelf();
                return START_NOT_STICKY;
            }
            if(!PermissionManager.getInstance().isBackgroundLocationPermission()){
                // バックグランドでの位置情報許可がとれていない
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onStartCommand:START_NOT_STICKY");
                backToCheckLocalePermission();
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        //start activity
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        // MAIN plus LAUNCHER, addressed to SplashActivity by class name, together with
        // RESET_TASK_IF_NEEDED and NEW_TASK, makes a tap on the notification act like launching
        // from the home screen: an existing task is brought forward rather than stacked on.
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClassName(
                MyApplication.getAppContext().getApplicationContext().getPackageName(),
                SplashActivity.class.getName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        // PendingIntentのflag
        int pendingFlagExtra = 0;
        // From S every PendingIntent must declare its mutability, so FLAG_MUTABLE is added there.
        // CANCEL_CURRENT on every level drops any earlier PendingIntent for request code 0 before
        // the new one is made.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            pendingFlagExtra = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            pendingFlagExtra = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(
                MyApplication.getAppContext(),  0, notificationIntent,  pendingFlagExtra);

        // set notification for service

        boolean notificationFlg;
        BluetoothDeviceInfo bluetoothDeviceInfo = null;
        // The connected device is looked up only when the Bluetooth permissions are held. Without
        // them, or when no device comes back, the notification shows the generic string and an
        // empty second line.
        if(PermissionManager.getInstance().isBluetoothPermission()){
           bluetoothDeviceInfo = DeviceManager.getInstance().getDeviceConnectAndOnce();
        }
        notificationFlg = (bluetoothDeviceInfo != null);
        String bluetoothDeviceName = "";
        if(notificationFlg){
            // Name precedence: the model name comes from the model id when DeviceManager has
            // device data and the model is known. Otherwise the Bluetooth device name is used. A
            // stored nickname for the device address overrides both.
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();
            if(deviceMmi != null){
                DeviceMmiConstants deviceMmiConstants = deviceMmi.getModelId().getValue();
                if(deviceMmiConstants != null){
                    Constants.DeviceModel deviceModel = Constants.getDeviceModel(deviceMmiConstants);
                    if(deviceModel != null){
                        bluetoothDeviceName = deviceModel.getModelName();
                    }else{
                        bluetoothDeviceName = bluetoothDeviceInfo.getBluetoothDevice().getName();
                    }
                }else{
                    bluetoothDeviceName = bluetoothDeviceInfo.getBluetoothDevice().getName();
                }
            }else{
                bluetoothDeviceName = bluetoothDeviceInfo.getBluetoothDevice().getName();
            }

            // Change title to nickname.
            String deviceAddr = bluetoothDeviceInfo.getBluetoothDevice().getAddress();
            String nickname = dataStore.getNickname(deviceAddr);
            // An empty nickname means none is stored, so the model or Bluetooth name stays.
            if(!nickname.isEmpty()){
                bluetoothDeviceName = nickname;
            }
        }

        Notification notification = notificationManager.createNotification(
                MyApplication.connectionChannelId,
                R.drawable.icon_hp_notification,    // status bar icon
                notificationFlg ? bluetoothDeviceName : getString(R.string.id_00674),    // status bar text
                notificationFlg ? mContext.getString(R.string.id_00694) : "",
                2,
                false,     // auto cancel flg
                pendingIntent, null, null, null);

        int id = Constants.NotificationId.SERVICE_NOTIFICATION_ID.getNotificationId();

        // From Q, the three-argument startForeground declares the location type, and the platform
        // requires that type to be among those declared for the service. Below Q, that overload
        // does not exist.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // foreground service of type location
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(id, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed, unlike the
        // START_NOT_STICKY exits above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onTaskRemoved:");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onConfigurationChanged:");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onLowMemory:");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onTrimMemory:");
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" onBind:");

        return null;
    }

    /**
     * Unlike backToCheckLocalePermission, this also stores STATE_PERMISSION_NG before resetting,
     * and it opens the check screen instead of the splash screen.
     */
    private void backToCheckPermission(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +" backToCheckPermission: reset Application.");
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_PERMISSION_NG);
        DeviceManager.getInstance().clearDeviceMmi();

        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                " backToCheckPermission: reset Application, getPackageName was : "+ this.getPackageName());
        // Targets this app's own package name, so only this app's background processes are
        // affected.
        activityManager.killBackgroundProcesses(this.getPackageName());

        Intent intent = new Intent(mContext, CheckPermissionActivity.class);
        // NEW_TASK is required because a Service context has no task of its own. CLEAR_TOP with
        // SINGLE_TOP reuses a check screen already in the task instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((MyApplication)MyApplication.getAppContext()).getMyLifecycleHandler().startActivityOnAsync(intent, null);
    }

    private void backToCheckLocalePermission(){
        DeviceManager.getInstance().clearDeviceMmi();

        // Kill the background processes of this application.
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() +
                " backToCheckLocalePermission: reset Application, getPackageName was : "+ this.getPackageName());
        activityManager.killBackgroundProcesses(this.getPackageName());

        Intent intent = new Intent(mContext, SplashActivity.class);
        // CLEAR_TASK wipes the whole task, so the splash screen restarts the app flow instead of
        // returning to a kept screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ((MyApplication)MyApplication.getAppContext()).getMyLifecycleHandler().startActivityOnAsync(intent, null);
    }
}
