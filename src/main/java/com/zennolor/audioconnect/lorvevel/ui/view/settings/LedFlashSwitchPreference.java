/*
 * Settings-list switch for the device's LED flash setting, which is sent as soon as the switch
 * changes, with no confirmation step. A custom toggle with id toggleSwitch replaces the row click.
 * onBindViewHolder syncs it to the stored value, and onCheckedChanged sends the matching
 * DeviceMmiConstants value through the DeviceMmi, starts the fragment's LED flash timer and stores
 * the state. After a change the toggle stays disabled until customNotifyChanged causes a rebind.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.util.MyLogger;

public class LedFlashSwitchPreference extends SwitchPreference implements CompoundButton.OnCheckedChangeListener{
    private DeviceMmi deviceMmi;
    private SettingsPreferenceFragment settingsPreferenceFragment;

    public LedFlashSwitchPreference(Context context) {
        super(context);
    }

    public LedFlashSwitchPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LedFlashSwitchPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LedFlashSwitchPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSettingsPreferenceFragment(SettingsPreferenceFragment settingsPreferenceFragment) {
        this.settingsPreferenceFragment = settingsPreferenceFragment;
    }

    public void setDeviceMmi(DeviceMmi deviceMmi) {
        this.deviceMmi = deviceMmi;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        MyLogger.getInstance().debugLog(20,"LedFlashSwitchPreference onBindViewHolder");
        super.onBindViewHolder(holder);
        CompoundButton button = (CompoundButton) holder.findViewById(R.id.toggleSwitch);

        if (button != null) {
            // The listener is attached after setChecked, so binding itself does not send the
            // setting or start the timer.
            button.setOnCheckedChangeListener(null);
            button.setChecked(isChecked());
            button.setOnCheckedChangeListener(this);
            // Re-enables a toggle left disabled by an accepted change.
            button.setEnabled(true);
        }

        // 項目クリックを無効とする
        holder.itemView.setClickable(false);
    }

    /**
     * Every change that reaches here is sent, whether by touch or from code; there is no pressed
     * check and no confirmation dialog.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MyLogger.getInstance().debugLog(20,"LedFlashSwitchPreference onCheckedChanged");

        // A null DeviceMmi skips the send, while the timer and change listener still run.
        if (deviceMmi != null) {
            deviceMmi.setLedFlashSettingLib(getLedFlashSettingConstants(checked));
        }

        if(settingsPreferenceFragment != null){
            settingsPreferenceFragment.startLedFlashSettingTimer();
        }

        // A true result stores the new value; false keeps the stored value and flips the toggle
        // back.
        if (callChangeListener(checked)) {
            setChecked(checked);

            // Blocks further taps until the next rebind through onBindViewHolder.
            button.setEnabled(false);
        }else{
            button.setChecked(!checked);
        }
    }

    private DeviceMmiConstants getLedFlashSettingConstants(boolean isLedFlashOn){
        // true gives LED_FLASH_ON and false gives LED_FLASH_OFF.
        DeviceMmiConstants isLedFlashConstants = DeviceMmiConstants.LED_FLASH_OFF;
        if (isLedFlashOn) {
            isLedFlashConstants = DeviceMmiConstants.LED_FLASH_ON;
        }

        return isLedFlashConstants;
    }

    /**
     * Exposes the protected notifyChanged so the fragment can trigger the rebind that re-enables
     * the toggle.
     */
    public void customNotifyChanged(){
        MyLogger.getInstance().debugLog(20,"LedFlashSwitchPreference customNotifyChanged");
        notifyChanged();
    }
}
