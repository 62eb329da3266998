/*
 * Reacts to location provider changes by asking PermissionManager whether location is enabled and
 * telling the single static GPSPowerListener. When location is off, it calls GPSPowerOff and then
 * stops GPSManager's location updates; when location is on, it calls GPSPowerOn. With no listener
 * set, nothing happens beyond logging, and location updates are not stopped either.
 */
package com.zennolor.audioconnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;

public class LocationStateReceiver extends BroadcastReceiver {
    private static GPSPowerListener gpsPowerListener;

    public interface GPSPowerListener {
        public void GPSPowerOn();
        public void GPSPowerOff();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLogger.getInstance().debugLog(10, "locationStateReceiver onReceive:");

        // Any other action is logged once by the line above and then ignored.
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            MyLogger.getInstance().debugLog(10, "locationStateReceiver onReceive: action was PROVIDERS_CHANGED_ACTION.");

            if (!PermissionManager.getInstance().isLocationEnabled()) {
                if (gpsPowerListener != null) {
                    MyLogger.getInstance().debugLog(10, "locationStateReceiver onReceive: locationService was changed to power off.");
                    gpsPowerListener.GPSPowerOff();
                    GPSManager.getInstance().stopLocationUpdate();
                }
            }
            else{
                if(gpsPowerListener != null){
                    MyLogger.getInstance().debugLog(10, "locationStateReceiver onReceive: locationService was changed to power on.");
                    gpsPowerListener.GPSPowerOn();
                }
            }
        }
    }

    /**
     * Replaces the listener shared by all instances; passing null disables both callbacks and the
     * stopping of location updates.
     */
    public static void setGPSPowerListener(GPSPowerListener listener){
        gpsPowerListener = listener;
    }
}
