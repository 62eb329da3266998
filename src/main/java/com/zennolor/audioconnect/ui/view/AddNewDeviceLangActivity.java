/*
 * Runs the voice-prompt language step of the first setup for the device whose address arrives in
 * the intent. onCreate looks up the DeviceMmi for that address, preselects a radio button from the
 * first language value it reports, and wires Next. Next maps the checked button back to a
 * DeviceMmiConstants value, passes it to setLang, then starts MainActivity in a new, cleared task
 * and finishes. findRadioButtonId and findLanguage are inverse mappings over the same five
 * languages. While the screen is resumed it is the A2DP listener, and btA2dpOff hands a matching
 * disconnect to BaseActivity's reconnect logic.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Last step of the first setup: the voice-prompt language. It shows the device's current language,
 * writes the chosen one, then opens the dashboard for the same "DEVICE_ADDRESS".
 */
public class AddNewDeviceLangActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    /**
     * Guards Next against repeated taps. It is cleared on every resume.
     */
    private boolean toNext = false;

    /**
     * Stays null when Bluetooth permission is denied; it is only used inside the observer and
     * click listener, which are attached after it is set.
     */
    private DeviceMmi deviceMmi;
    private RadioGroup radioGroupLanguage;
    private Button buttonInitialSettingLangNext;

    /**
     * Null when the intent has no "DEVICE_ADDRESS" extra; the same value goes to DeviceManager, to
     * MainActivity and to reconnectPreviousConnectedDevice.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_device_lang);

        // Widget Initialize
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        // The up arrow this enables is handled in onOptionsItemSelected, which finishes this
        // screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView textViewTitle = findViewById(R.id.tvTitle);
        textViewTitle.setText(R.string.title_voice_language);

        address = getIntent().getStringExtra("DEVICE_ADDRESS");
        radioGroupLanguage = findViewById(R.id.radioGroupInitialSettingLanguage);
        buttonInitialSettingLangNext = findViewById(R.id.buttonInitialSettingLangNext);

        // Without Bluetooth permission no language is shown and Next gets no click listener.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);

        // The device's current language is preselected.
        deviceMmi.getLang().observe(this, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants lang) {
                // findRadioButtonId switches on the enum, and a switch on null throws
                // NullPointerException, so null is filtered out here first.
                Integer radioButtonId = (lang == null) ? null : findRadioButtonId(lang);
                // A null value, or a language with no button, leaves the group unchanged.
                if (radioButtonId != null) {
                    radioGroupLanguage.check(radioButtonId);
                }
                // The observer removes itself after its first value, so a later value, such as one
                // following the write on Next, cannot override the user's selection.
                deviceMmi.getLang().removeObserver(this);
            }
        });

        buttonInitialSettingLangNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toNext) {
                    return;
                }
                toNext = true;
                // write language; with nothing checked the device keeps its language
                DeviceMmiConstants lang = findLanguage(radioGroupLanguage.getCheckedRadioButtonId());
                // With nothing checked, getCheckedRadioButtonId returns -1, findLanguage maps that
                // to null, and setLang is skipped while the dashboard still opens.
                if (lang != null) {
                    deviceMmi.setLang(lang);
                }
                // setup finished: go to the dashboard, dropping the setup screens
                AddNewDeviceLangActivity self = AddNewDeviceLangActivity.this;
                Intent intent = new Intent(self, MainActivity.class);
                intent.putExtra("DEVICE_ADDRESS", address);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                self.startActivityAssumedAsync(intent, self);
                // The clear-task flag already drops the rest of the task; finishing here also ends
                // this activity itself.
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // Registration is repeated on every resume, tagged with this screen's name, so A2DP events
        // reach this screen whenever it returns to the front.
        BluetoothStateReceiver.setBtA2dpListener(this, "AddNewDeviceLangActivity");
        toNext = false;
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, but the call still falls through to super, whose return value
        // is used.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same languages as the settings' voice language screen; any other constant gives null.
     */
    private Integer findRadioButtonId(DeviceMmiConstants lang) {
        switch (lang) {
            case LANGUAGE_JAPANEASE:
                return R.id.radioButtonInitialSettingLangJp;
            case LANGUAGE_ENGLISH:
                return R.id.radioButtonInitialSettingLangEn;
            case LANGUAGE_DEUTSCH:
                return R.id.radioButtonInitialSettingLangDe;
            case LANGUAGE_FRANCIS:
                return R.id.radioButtonInitialSettingLangFr;
            case LANGUAGE_FRANICIS_CANADIAN:
                return R.id.radioButtonInitialSettingLangFrCa;
            default:
                return null;
        }
    }

    /**
     * Inverse of findRadioButtonId; -1 or any id that is not one of the five buttons yields null,
     * e.g. R.id.radioButtonInitialSettingLangDe gives LANGUAGE_DEUTSCH.
     */
    private DeviceMmiConstants findLanguage(int radioButtonId) {
        if (radioButtonId == R.id.radioButtonInitialSettingLangJp) {
            return DeviceMmiConstants.LANGUAGE_JAPANEASE;
        } else if (radioButtonId == R.id.radioButtonInitialSettingLangEn) {
            return DeviceMmiConstants.LANGUAGE_ENGLISH;
        } else if (radioButtonId == R.id.radioButtonInitialSettingLangDe) {
            return DeviceMmiConstants.LANGUAGE_DEUTSCH;
        } else if (radioButtonId == R.id.radioButtonInitialSettingLangFr) {
            return DeviceMmiConstants.LANGUAGE_FRANCIS;
        } else if (radioButtonId == R.id.radioButtonInitialSettingLangFrCa) {
            return DeviceMmiConstants.LANGUAGE_FRANICIS_CANADIAN;
        }
        return null;
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        // A2DP coming on needs no action here; it is only logged.
        MyLogger.getInstance().debugLog(10, "AddNewDeviceLangActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceLangActivity btA2dpOff:");
        // Only when isDisconnectConnectingDevice accepts the lost device is
        // reconnectPreviousConnectedDevice called, with that device's address and this setup's
        // address.
        if (isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceLangActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            reconnectPreviousConnectedDevice(device.getAddress(), address, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceLangActivity btA2dpOff: no execute.");
        }
    }
}
