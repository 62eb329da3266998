/*
 * Reports whether Bluetooth and location are switched on and permitted for the app, choosing which
 * runtime permissions to check by SDK level, and sends the user back to the permission-check
 * screen when location access is lost. One lazily created instance holds the application context
 * and a DataStore. Its constructor probes once whether any activity can open the location-source
 * settings and stores the answer in a static flag that isLocationEnabled reads. isGetLocationData
 * and permissionCheck combine the single checks, and forcedBackToCheckPermissionByLocation stops
 * location updates and clears device data before restarting the check screen as a fresh task.
 */
package com.zennolor.audioconnect.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class PermissionManager {

    public static final int REQUEST_ENABLEBLUETOOTH = 1;
    public static final int REQUEST_ENABLE_BLUETOOTH_PERMISSION = 5;
    private static final int REQUEST_ENABLE_LOCATIONSERVICE = 2;
    public static final int REQUEST_ENABLE_LOCATION_PERMISSION = 3;
    public static final int REQUEST_ENABLE_BACKGROUND_LOCATION_PERMISSION = 4;
    public static final int REQUEST_ENABLE_NOTIFICATION_PERMISSION = 6;

    private Context mContext;
    private DataStore dataStore;
    private AlertDialog dialog;

    /**
     * Static, so it is shared by every instance: null until first probed, then true when some
     * activity resolves the location-source settings intent. isLocationEnabled unboxes it, so the
     * constructor has to have run first.
     */
    public static Boolean isDeviceGpsSupport = null;

    static private PermissionManager Inst = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public PermissionManager getInstance() {
        if (Inst == null) {
            Inst = new PermissionManager();
        }
        return Inst;
    }

    private PermissionManager() {
        mContext = MyApplication.getAppContext();
        dataStore = new DataStore(mContext);
        setIsDeviceGpsSupportFlag();
    }

    /**
     * Probes only while the flag is still null, so the package-manager lookup runs at most once
     * per process.
     */
    private void setIsDeviceGpsSupportFlag(){
        if(isDeviceGpsSupport == null){
            final Intent gpsOptionsIntent =
                    new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // resolveActivity gives null when no installed activity handles the location-source
            // settings action, and the code treats that as no GPS support.
            isDeviceGpsSupport = (gpsOptionsIntent.resolveActivity(mContext.getPackageManager()) != null);
            MyLogger.getInstance().debugLog(40, getClass().getSimpleName() +
                     " setIsDeviceGpsSupportFlag: this device GPS support is "+ isDeviceGpsSupport);
        }
    }

    /**
     * A device without Bluetooth gets a null adapter and is reported as disabled; otherwise the
     * adapter's current on/off state is returned.
     */
    public boolean isBluetoothEnabled(){
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = manager.getAdapter();
        boolean flag = false;
        if (mBluetoothAdapter == null) {
            // not support bluetooth
            flag = false;
        } else {
            flag = mBluetoothAdapter.isEnabled();
        }
        return flag;
    }

    /**
     * From S, both the connect and the scan permission must be granted, and missing either one
     * gives false.
     */
    public boolean isBluetoothPermission(){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
        //SDK が S 未満なら常に true
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                 ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts from true, so a device without a location-settings screen counts as enabled.
     * Otherwise the GPS or the network provider being on is enough.
     */
    public boolean isLocationEnabled() {
        boolean flag = true;

        if(isDeviceGpsSupport){
            LocationManager locationManager =
                    (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            flag = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return flag;
    }
    /**
     * On S and later only coarse location is required; below S, both fine and coarse must be
     * granted.
     */
    public boolean isLocationPermission() {
        return Build.VERSION_CODES.S <= Build.VERSION.SDK_INT?ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED :
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                 ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * From Q the separate background-location grant is checked; before Q the fine-location grant
     * is checked instead.
     */
    public boolean isBackgroundLocationPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED :
                 ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run in order: location switched on, then foreground permission, then background
     * permission. The first failure returns false without evaluating the rest.
     */
    public boolean isGetLocationData(){
        if(!isLocationEnabled()){
            return false;
        }
        if(!isLocationPermission()){
            return false;
        }
        if(!isBackgroundLocationPermission()){
            return false;
        }

        return true;
    }


    /**
     * Bluetooth readiness only: the adapter must be on and, from S, both Bluetooth permissions
     * granted. Location plays no part here.
     */
    public boolean permissionCheck(){
        return (isBluetoothEnabled() && isBluetoothPermission());
    }


    /**
     * Acts only when the stored view-state id is at least the STATE_PERMISSION_OK id; otherwise it
     * returns without doing anything.
     */
    public void forcedBackToCheckPermissionByLocation(Activity activity){
        if(dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId()){
            // back to check permission
            GPSManager.getInstance().stopLocationUpdate();
            DeviceManager.getInstance().clearDeviceMmi();
            Intent intent = new Intent(activity, CheckPermissionActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing back stack, leaving the check screen
            // as the only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // BaseActivityで定義しているstartActivityAssumedAsyncを使い、次画面を立ち上げる。
            BaseActivity nextActivity = (BaseActivity)activity;

            if(nextActivity == null){
                MyLogger.getInstance().debugLog(40,
                        getClass().getSimpleName()+" forcedBackToCheckPermissionByLocation: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
            }else{
                nextActivity.startActivityAssumedAsync(intent, nextActivity);
            }
        }
    }

    /**
     * Static and independent of the instance. It shows a non-cancelable dialog whose message joins
     * two strings with a blank line, so the user can close it only with the OK button.
     */
    public static void showUnSupportGpsDeviceDialog(Context context){
        MyLogger.getInstance().debugLog(40,
                PermissionManager.class.getSimpleName() + " showUnSupportGpsDeviceDialog:");
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setMessage(context.getString(R.string.alert_un_support_gps_message_1) + "\n\n" +
                            context.getString(R.string.alert_un_support_gps_message_2))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).setCancelable(false)
                .create();
        dialog.show();
    }
}
