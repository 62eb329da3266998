/*
 * Tracks the phone's location and records it, with a timestamp, against the Bluetooth address of
 * the connected device. getInstance builds one instance, and its constructor sets up a fused
 * location client, a 60-second request and a single callback. startLocationUpdates and
 * stopLocationUpdate attach and detach that callback, and requestGetLocationOnce reads the last
 * known location once. Both paths skip the update when search is disabled in DataStore or the
 * device address is empty; otherwise they go through updateLorvevelGpsInfo, which merges the new
 * point into the stored arrays. getAddressString separately turns coordinates into a readable
 * address.
 */
package com.zennolor.audioconnect.manager;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.IOException;
import java.util.List;

/**
 * Lazily created singleton that saves the current position for the connected device into DataStore
 * and broadcasts GPS_UPDATE_LORVEVEL_ACTION.
 */
public class GPSManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static GPSManager gpsManager;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest request;
    private LocationCallback locationCallback;
    private Context mContext = MyApplication.getAppContext();
    private DataStore dataStore = new DataStore(mContext);

    /**
     * Requested update interval is 60 000 ms; the fastest interval is one second more, 61 000 ms.
     */
    private final static long INTERVAL = 1000 * 60;
    private final static long FASTEST_INTERVAL = INTERVAL + 1000;

    private PermissionManager permissionManager = PermissionManager.getInstance();

    public static final String GPS_UPDATE_LORVEVEL_ACTION = "audioconnect.manager.GPSManager.GPS_UPDATE_LORVEVEL_ACTION";
    public static GPSManager getInstance() {
        if (gpsManager == null) {
            gpsManager = new GPSManager();;
        }
        return gpsManager;
    }

    private GPSManager() {
        setLocationSetting();
    }


    private void setLocationSetting() {
        fusedLocationProviderClient = new FusedLocationProviderClient(mContext);

        request = new LocationRequest();
        request.setInterval(INTERVAL);
        request.setFastestInterval(FASTEST_INTERVAL);

        // Created once, so stopLocationUpdate removes the same callback instance that
        // startLocationUpdates registered.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                dataStore.isSerachEnabled();
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Results are dropped while search is disabled, even though the subscription stays
                // active.
                if (! dataStore.isSerachEnabled()) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "GPSManager onLocationResult: search function was inValid.");
                    return;
                }

                //　取得したイベントが現在接続されているイヤホンに対してものであること
                String getDeviceMmiBDAddress = DeviceManager.getInstance().getDeviceMmiBDAddress();
                // An empty address means there is no device to save the result for, so it is
                // discarded.
                if (getDeviceMmiBDAddress.equals("")) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "GPSManager onLocationResult: getDeviceMmiBDAddress was empty.");
                    return;
                }

                String[] getDeviceMmiGpsPositionArray = dataStore.getGpsPosition(getDeviceMmiBDAddress);
                String[] getDeviceMmiGpsDatetimeArray = dataStore.getGpsDatetime(getDeviceMmiBDAddress);

                // Only the newest location in the batch is stored.
                Location location = locationResult.getLastLocation();

                updateLorvevelGpsInfo(location, getDeviceMmiGpsPositionArray, getDeviceMmiGpsDatetimeArray, getDeviceMmiBDAddress);
            }
        };
    }

    public void startLocationUpdates(){
        // Nothing is requested unless both the location and the Bluetooth permission checks pass;
        // callbacks then arrive on the main looper.
        if (permissionManager.isGetLocationData() && (permissionManager.isBluetoothPermission())) {
            fusedLocationProviderClient.requestLocationUpdates(request,locationCallback, Looper.getMainLooper());
        }
    }
    public void stopLocationUpdate() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }


    /**
     * 現在位置を保存済みの位置情報と合わせて保存し、更新を通知する。
     * @param location
     */
    private void updateLorvevelGpsInfo(Location location, String[] gpsPositionStringArray, String[] gpsDatetimeStringArray, String profileUniqKey) {
        // Stored layout is positions [lat A, lon A, lat B, lon B] and times [time A, time B], and
        // a stored array of length 1 counts as no data and becomes empty strings. With a partner
        // present, both slots get the new point; a right agent keeps slot A and replaces slot B;
        // any other device replaces slot A and keeps slot B. Example: stored
        // {35.1,139.2,35.3,139.4} and a right agent at 36.0,140.0 give {35.1,139.2,36.0,140.0} and
        // times {old A, now}.
        DeviceMmi lorvevelGetDeviceMmi = DeviceManager.getInstance().getDeviceMmi();
        if (lorvevelGetDeviceMmi == null) {
            MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "GPSManager updateLorvevelGpsInfo: deviceMmi was null.");
            return;
        } else {
            MyLogger.getInstance().debugLog(MyLogger.LOG_INFO, "[Method]updateLorvevelGpsInfo [Value]lat:" + location.getLatitude() + " lon:" + location.getLongitude());


            String[] updatedGeoPosition = new String[4];
            String[] updatedGeoDatetime = new String[2];

            // Milliseconds since the epoch, stored as a decimal string.
            long currentMillisSeconds = System.currentTimeMillis();

            if (lorvevelGetDeviceMmi.isPartnerExist()) {
                for (int i = 0; i < updatedGeoPosition.length; i ++) {
                    // Even indexes take latitude and odd ones longitude, so both slots hold the
                    // same point.
                    if (i % 2 == 0) {
                        updatedGeoPosition[i] = String.valueOf(location.getLatitude());
                    } else {
                        updatedGeoPosition[i] = String.valueOf(location.getLongitude());
                    }
                }
                updatedGeoDatetime[0] = String.valueOf(currentMillisSeconds);
                updatedGeoDatetime[1] = String.valueOf(currentMillisSeconds);

            } else if (lorvevelGetDeviceMmi.isAgentRightDevice()) {
                // GEO1,GEO2は既存の位置情報を保持。Stringが一つの場合は空文字とし、DateTime情報も保持する。
                updatedGeoPosition[0] = (gpsPositionStringArray.length == 1 ? "" : gpsPositionStringArray[0]);
                updatedGeoPosition[1] = (gpsPositionStringArray.length == 1 ? "" : gpsPositionStringArray[1]);
                updatedGeoPosition[2] = String.valueOf(location.getLatitude());
                updatedGeoPosition[3] = String.valueOf(location.getLongitude());
                updatedGeoDatetime[0] = (gpsDatetimeStringArray.length == 1 ? "" : gpsDatetimeStringArray[0]);
                updatedGeoDatetime[1] = String.valueOf(currentMillisSeconds);
            } else {
                updatedGeoPosition[0] = String.valueOf(location.getLatitude());
                updatedGeoPosition[1] = String.valueOf(location.getLongitude());
                updatedGeoPosition[2] = (gpsPositionStringArray.length == 1 ? "" : gpsPositionStringArray[2]);
                updatedGeoPosition[3] = (gpsPositionStringArray.length == 1 ? "" : gpsPositionStringArray[3]);
                updatedGeoDatetime[0] = String.valueOf(currentMillisSeconds);
                updatedGeoDatetime[1] = (gpsDatetimeStringArray.length == 1 ? "" : gpsDatetimeStringArray[1]);
            }

            //Save GPS position to repository.
            dataStore.setGpsPosition(profileUniqKey, updatedGeoPosition);
            dataStore.setGpsDatetime(profileUniqKey, updatedGeoDatetime);

            // The broadcast carries no extras; receivers have to read the saved values from
            // DataStore.
            Intent intent = new Intent(GPS_UPDATE_LORVEVEL_ACTION);
            mContext.sendBroadcast(intent);

        }
    }


    /**
     * Returns the first address line of the first match, or "(lat,lng)" when none is found, e.g.
     * "(35.0,139.0)"; a geocoder IOException is logged and rethrown wrapped in a new IOException.
     */
    public String getAddressString(double lat, double lng) throws IOException {
        Geocoder geocoder = new Geocoder(mContext);
        String value;
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses == null || addresses.size() == 0){
                value = "(" + lat + "," + lng + ")";
            }else {
                value = addresses.get(0).getAddressLine(0);
            }

        }catch (IOException e){
            e.printStackTrace();
            MyLogger.getInstance().debugLog(MyLogger.LOG_ERROR, "Error Reverse GeoCoding");
            MyLogger.getInstance().debugLog(MyLogger.LOG_ERROR, e.getLocalizedMessage());
            throw new IOException(e);
        }
        MyLogger.getInstance().debugLog(MyLogger.LOG_INFO,"[value]" + value);
        return value;
    }

    /**
     * Unlike startLocationUpdates, this checks only location permission. A null last location is
     * logged and ignored; otherwise the same search and address checks and the same merge as the
     * continuous callback apply.
     */
    public void requestGetLocationOnce() {
        MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, "[class] GPSManager [method]requestGetLocationOnce()");

        if (!permissionManager.isGetLocationData()) return;
        if (fusedLocationProviderClient == null) return;

        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // 最新の情報を取得してみて、DataStoreに書き込んでみる。
                if (location == null) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "GPSManager requestGetLocationOnce success: argument location was null.");
                    return;
                }

                if (! dataStore.isSerachEnabled()) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "GPSManager requestGetLocationOnce success: search function was inValid.");
                    return;
                }

                //　取得したイベントが現在接続されているイヤホンに対してものであること
                String getDeviceMmiBDAddress = DeviceManager.getInstance().getDeviceMmiBDAddress();
                if (getDeviceMmiBDAddress.equals("")) {
                    MyLogger.getInstance().debugLog(MyLogger.LOG_WARNING, "GPSManager requestGetLocationOnce success: getDeviceMmiBDAddress was inValid.");
                    return;
                }

                String[] getDeviceMmiGpsPositionArray = dataStore.getGpsPosition(getDeviceMmiBDAddress);
                String[] getDeviceMmiGpsDatetimeArray = dataStore.getGpsDatetime(getDeviceMmiBDAddress);

                updateLorvevelGpsInfo(location, getDeviceMmiGpsPositionArray, getDeviceMmiGpsDatetimeArray, getDeviceMmiBDAddress);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are only logged, and nothing is stored.
                MyLogger.getInstance().debugLog(MyLogger.LOG_DEBUG, e.getMessage());
            }
        });

    }
}
