/*
 * Settings-list switch that turns the device's key-enable setting on or off, asking for
 * confirmation before a user switches it off. The row's own click is disabled, and a custom toggle
 * with id toggleSwitch carries the state. onBindViewHolder syncs the toggle to the stored value,
 * onCheckedChanged decides whether to warn, and execToggleChange sends the matching
 * DeviceMmiConstants value through the DeviceMmi, starts the fragment's key-enable timer and
 * stores the new state. The fragment must be set before a user switches off, because the dialog
 * path reads its strings from it with no null check. After an accepted change the toggle stays
 * disabled until customNotifyChanged causes a rebind.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.util.MyLogger;

public class KeyEnableSwitchPreference extends SwitchPreference implements CompoundButton.OnCheckedChangeListener{
    /**
     * System line separator; two in a row put a blank line between the three parts of the warning
     * message.
     */
    private final String LINE_FEED_CODE = System.getProperty("line.separator");
    private DeviceMmi deviceMmi;
    private SettingsPreferenceFragment settingsPreferenceFragment;
    /**
     * Toggle from the latest onCheckedChanged call; execToggleChange and the Cancel handler act on
     * it, so it is set before either of them runs.
     */
    private CompoundButton mButtonView;
    /**
     * Set by the dialog's Cancel button so the programmatic re-check that Cancel causes is
     * consumed once instead of being sent to the device.
     */
    private boolean mIsDialogCancelFlg = false;

    public KeyEnableSwitchPreference(Context context) {
        super(context);
    }

    public KeyEnableSwitchPreference(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyEnableSwitchPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeyEnableSwitchPreference(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference onBindViewHolder");
        super.onBindViewHolder(holder);
        CompoundButton button = (CompoundButton) holder.findViewById(R.id.toggleSwitch);

        if (button != null) {
            // The listener is removed first so this setChecked, which only mirrors the stored
            // value, does not reach onCheckedChanged and send a command.
            button.setOnCheckedChangeListener(null);
            button.setChecked(isChecked());
            // Re-enables a toggle that execToggleChange disabled after an accepted change.
            button.setEnabled(true);
            button.setOnCheckedChangeListener(this);
        }

        // 項目クリックを無効とする
        holder.itemView.setClickable(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference onCheckedChanged");
        mButtonView = button;
        // A change while the switch is in the pressed state counts as a user action; other changes
        // take the else branch below.
        if (button.isPressed()) {
            if (!checked) {
                // ユーザ操作時のOFF
                String alertMessage = settingsPreferenceFragment.getString(R.string.dialog_title_touch_sensor_enable)
                        + LINE_FEED_CODE + LINE_FEED_CODE
                        + settingsPreferenceFragment.getString(R.string.dialog_text_touch_sensor_enable)
                        + LINE_FEED_CODE + LINE_FEED_CODE
                        + settingsPreferenceFragment.getString(R.string.dialog_annotation_touch_sensor_enable);

                // The switch already shows OFF while the dialog is open, but nothing is sent until
                // OK is pressed.
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                ab.setMessage(alertMessage)
                        .setCancelable(false)  // BACKキーを許可しない
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK押下時
                                MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference onCheckedChanged onClick PositiveButton");
                                execToggleChange(false);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel押下時
                                MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference onCheckedChanged onClick NegativeButton");
                                // The flag must be set before setChecked(true), because that call
                                // re-enters onCheckedChanged at once and lands in the flag branch.
                                mIsDialogCancelFlg = true;
                                mButtonView.setChecked(true);
                                // Rebinds the row so the toggle matches the stored state, which is
                                // still ON.
                                notifyChanged();
                            }
                        });
                // The dialog is handed to the fragment before it is shown, so the fragment holds
                // the instance on screen.
                settingsPreferenceFragment.setKeyEnableWarningDialog(ab.create());
                settingsPreferenceFragment.getKeyEnableWarningDialog().show();
            }else{
                // ユーザ操作時のON
                execToggleChange(true);
            }
        } else {
            if (mIsDialogCancelFlg) {
                // ダイアログキャンセル時処理をスルーする
                mIsDialogCancelFlg = false;
            } else {
                // Changes made from code, other than the Cancel undo, are sent to the device just
                // like user changes.
                execToggleChange(checked);
            }
        }
    }

    // 共通処理
    private void execToggleChange(boolean checked) {
        MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference execToggleChange");

        if (deviceMmi != null) {
            // A null DeviceMmi skips the send, but the timer and the change listener still run.
            deviceMmi.setKeyEnableSettingLib(getKeyEnableSettingConstants(checked));
        }

        if (settingsPreferenceFragment != null) {
            settingsPreferenceFragment.startKeyEnableSettingTimer();
        }

        // callChangeListener asks the preference's change listener; true stores the value, false
        // flips only the on-screen toggle back.
        if (callChangeListener(checked)) {
            MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference execToggleChange callChangeListener : true");
            setChecked(checked);

            // Blocks further taps until onBindViewHolder enables the toggle again on the next
            // rebind.
            mButtonView.setEnabled(false);
        }else{
            MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference execToggleChange callChangeListener : false");
            mButtonView.setChecked(!checked);
        }
    }

    private DeviceMmiConstants getKeyEnableSettingConstants(boolean isKeyEnableOn){
        // true maps to KEY_ENABLE_ON and false to KEY_ENABLE_OFF.
        DeviceMmiConstants isKeyEnableConstants = DeviceMmiConstants.KEY_ENABLE_OFF;
        if (isKeyEnableOn) {
            isKeyEnableConstants = DeviceMmiConstants.KEY_ENABLE_ON;
        }

        return isKeyEnableConstants;
    }

    /**
     * Public route to the protected notifyChanged, letting the fragment force a rebind that
     * re-enables the toggle.
     */
    public void customNotifyChanged(){
        MyLogger.getInstance().debugLog(20,"KeyEnableSwitchPreference customNotifyChanged");
        notifyChanged();
    }
}
