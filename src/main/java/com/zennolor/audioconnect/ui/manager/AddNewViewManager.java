/*
 * Builds and launches the first screen of the add-device flow. getFirstAddNewView prepares an
 * intent with the device addresses and the origin flag but no target class. moveToFirstAddNewView
 * then picks the activity from the model id and GPS support and starts it, so the two are called
 * in that order.
 */
package com.zennolor.audioconnect.ui.manager;

import android.content.Intent;

import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.view.AddNewDeviceActivity;
import com.zennolor.audioconnect.ui.view.InviteFindMeActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class AddNewViewManager {

    public Intent getFirstAddNewView(String deviceAddress, String selectDeviceAddress, boolean isFromMain){
        Intent intent = new Intent();
        intent.putExtra("DEVICE_ADDRESS", deviceAddress);
        // The selected-address extra is left out when null or empty, so the receiving screen sees
        // no key at all rather than a blank value.
        if(selectDeviceAddress != null && !selectDeviceAddress.isEmpty()){
            intent.putExtra("SELECT_DEVICE_ADDRESS", selectDeviceAddress);
        }
        intent.putExtra("FROM_MAIN", isFromMain);
        // Clearing the task makes the started screen the root of a fresh task, removing the
        // activities below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    public void moveToFirstAddNewView(BaseActivity baseActivity, Intent intent, int modelId){
        // TWS models on GPS-capable devices go to InviteFindMeActivity, others to AddNewDeviceActivity
        if(isDeviceModelTws(modelId) && PermissionManager.isDeviceGpsSupport){
            intent.setClass(baseActivity, InviteFindMeActivity.class);
        }
        else{
            intent.setClass(baseActivity, AddNewDeviceActivity.class);
        }
        baseActivity.startActivityAssumedAsync(intent, baseActivity);
    }

    /**
     * Linear scan of the TWS model list comparing numeric model ids; returns false when the list
     * is empty or no id matches.
     */
    private boolean isDeviceModelTws(int modelId) {
        for (Constants.DeviceModel deviceModel : Constants.DeviceModelListTws()) {
            if (deviceModel.getModelId().getInt() == modelId) {
                MyLogger.getInstance().debugLog(10, "AddNewViewManager isDeviceModelTws: " + "return true, connecting device was Tws model, so move to InviteFindMeActivity.");
                return true;
            }
        }
        MyLogger.getInstance().debugLog(10, "AddNewViewManager isDeviceModelTws: " + "return false, connecting device was not Tws model, so move to AddNewDeviceActivity.");

        return false;
    }

}
