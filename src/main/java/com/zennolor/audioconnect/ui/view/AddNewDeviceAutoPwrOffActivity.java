/*
 * Runs the auto-power-off step of adding a new device. It shows the setting stored for the device
 * whose address arrives in the DEVICE_ADDRESS extra. On Next it writes the chosen mode and timeout
 * back through that device's DeviceMmi, then opens the language step with the same address. The
 * radio buttons are filled in onResume, not onCreate, so they show the device state each time the
 * screen comes to the front. While shown, the screen listens for A2DP events, and a qualifying
 * disconnect triggers a reconnect request.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.AutoPowerOff;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class AddNewDeviceAutoPwrOffActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    /**
     * Stops a second Next tap from writing and navigating twice. It is set by the first tap and
     * cleared in onResume, so Next works again when the user comes back.
     */
    private boolean toNext = false;

    /**
     * Assigned only in onResume, and only after the Bluetooth permission check passes.
     */
    private DeviceMmi deviceMmi;

    private RadioButton radioButtonMode1;
    private RadioButton radioButtonTimeout5;
    private RadioButton radioButtonTimeout10;
    private RadioButton radioButtonTimeout30;
    private RadioButton radioButtonTimeout60;

    private RadioGroup radioGroupTimeout;
    private Button buttonInitialSettingAutPwrOffNext;
    private TextView textViewAutoPowerOffDescription2;

    /**
     * Bluetooth address of the device being set up. It is passed unchanged to the language step
     * and to the reconnect call.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_device_auto_pwr_off);

        // Widget Initialize
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView textViewTitle = findViewById(R.id.tvTitle);
        textViewTitle.setText(R.string.title_auto_power_off);
        textViewTitle.setTextSize((float) 18);

        // get intent
        Intent intent = getIntent();
        // If the extra is absent, this is null, and that null is what onResume passes to
        // getDeviceMmi.
        address = intent.getStringExtra("DEVICE_ADDRESS");

        radioButtonMode1 = findViewById(R.id.radioButtonInitialSettingAutoPowerOffMode1);
        radioButtonTimeout5 = findViewById(R.id.radioButtonInitialSettingAutoPowerOffTime5min);
        radioButtonTimeout10 = findViewById(R.id.radioButtonInitialSettingAutoPowerOffTime10min);
        radioButtonTimeout30 = findViewById(R.id.radioButtonInitialSettingAutoPowerOffTime30min);
        radioButtonTimeout60 = findViewById(R.id.radioButtonInitialSettingAutoPowerOffTime60min);

        radioGroupTimeout = findViewById(R.id.radioGroupInitialSettingAutoPowerOffMode);
        buttonInitialSettingAutPwrOffNext = findViewById(R.id.buttonInitialSettingAutPwrOffNext);

        textViewAutoPowerOffDescription2 = findViewById(R.id.textViewInitialSettingAutoPowerOffDescription2);

        // The off option's label is built in code from two strings on separate lines, the second
        // being the _en variant.
        String modeTitle = getString(R.string.auto_power_off_mode1_summary) + "\n" + getString(R.string.auto_power_off_mode1_summary_en);
        radioButtonMode1.setText(modeTitle);
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // Registers this activity as the A2DP listener on every resume, tagged with its class
        // name.
        BluetoothStateReceiver.setBtA2dpListener(this, "AddNewDeviceAutoPwrOffActivity");

        // Cleared before the permission check, so the flag is reset even when the rest of onResume
        // is skipped.
        toNext = false;
        // Without Bluetooth permission the method stops here: no radio button is set from the
        // device, and Next gets no click listener.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);

        // set autopwroff to display
        AutoPowerOff autoPowerOff = deviceMmi.getAutoPwroff().getValue();
        DeviceMmiConstants nowMode = autoPowerOff.getNowMode();
        // Mode OFF checks the off button whatever minutes are stored. Any other mode is matched by
        // its minutes instead.
        if (nowMode == DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF) {
            radioButtonMode1.setChecked(true);
            MyLogger.getInstance().debugLog(10, "[class] " + "AddNewDeviceAutoPwrOffActivity" + " [checked] Off");
        } else {
            // Only 5, 10, 30 and 60 minutes have a button. Any other value leaves the timeout
            // buttons as they were.
            DeviceMmiConstants minutes = autoPowerOff.getMinutes();
            if (DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES == minutes) {
                radioButtonTimeout5.setChecked(true);
                MyLogger.getInstance().debugLog(10, "[class] " + "AddNewDeviceAutoPwrOffActivity" + " [checked] 5minutes");
            } else if (DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES == minutes) {
                radioButtonTimeout10.setChecked(true);
                MyLogger.getInstance().debugLog(10, "[class] " + "AddNewDeviceAutoPwrOffActivity" + " [checked] 10minutes");
            } else if (DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES == minutes) {
                radioButtonTimeout30.setChecked(true);
                MyLogger.getInstance().debugLog(10, "[class] " + "AddNewDeviceAutoPwrOffActivity" + " [checked] 30minutes");
            } else if (DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES == minutes) {
                radioButtonTimeout60.setChecked(true);
                MyLogger.getInstance().debugLog(10, "[class] " + "AddNewDeviceAutoPwrOffActivity" + " [checked] 60minutes");
            }
        }

        // Attached again on each resume that passes the permission check, replacing the earlier
        // listener, so one handler runs per tap.
        buttonInitialSettingAutPwrOffNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap sets the flag and carries on. Later taps before the next onResume
                // return at once.
                if (toNext) {
                    return;
                } else {
                    toNext = true;
                }
                // write Auto Power Off
                switch (radioGroupTimeout.getCheckedRadioButtonId()) {
                    // Off still sends a timeout, so setAutoPwrOff always gets a mode and minutes
                    // pair. For example, off sends (MODE_OFF, 5MiNUTES) and the 30-minute button
                    // sends (MODE_ON, 30MiNUTES). If no button is checked, the id matches no case:
                    // nothing is written, and the screen still moves on.
                    case R.id.radioButtonInitialSettingAutoPowerOffMode1:
                        deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF, DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES);
                        break;
                    case R.id.radioButtonInitialSettingAutoPowerOffTime5min:
                        deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES);
                        break;
                    case R.id.radioButtonInitialSettingAutoPowerOffTime10min:
                        deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES);
                        break;
                    case R.id.radioButtonInitialSettingAutoPowerOffTime30min:
                        deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES);
                        break;
                    case R.id.radioButtonInitialSettingAutoPowerOffTime60min:
                        deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES);
                        break;
                }
                // go to language setting
                AddNewDeviceAutoPwrOffActivity self = AddNewDeviceAutoPwrOffActivity.this;
                // The language step gets the address under the same extra key. This activity is
                // not finished here.
                Intent intent = new Intent(AddNewDeviceAutoPwrOffActivity.this, AddNewDeviceLangActivity.class);
                intent.putExtra("DEVICE_ADDRESS", address);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.startActivityAssumedAsync(intent, self);
            }
        });
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * The Up arrow closes this screen, and the event is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        // A connection needs no action here; it is only logged.
        MyLogger.getInstance().debugLog(10, "AddNewDeviceAutoPwrOffActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceAutoPwrOffActivity btA2dpOff:");
        // The reconnect happens only when isDisconnectConnectingDevice accepts the disconnected
        // device. Its address and this screen's address are then handed to
        // reconnectPreviousConnectedDevice.
        if (isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceAutoPwrOffActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            reconnectPreviousConnectedDevice(device.getAddress(), address, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceAutoPwrOffActivity btA2dpOff: no execute.");
        }
    }
}
