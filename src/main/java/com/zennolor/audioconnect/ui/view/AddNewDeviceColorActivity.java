/*
 * Runs the color step of adding a new device. It looks up the colors listed in Constants for the
 * device's model id and saves the color through DeviceManager.setDeviceColor before moving on to
 * the auto-power-off step with the same address. A model with exactly one color is saved, and the
 * step is skipped without showing a choice. Otherwise the stored color is reset to UNSET, a radio
 * button is made visible for each listed color, and Next saves the checked one. All setup happens
 * once in onCreate, and only the toNext guard is refreshed on resume.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothAdapter;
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
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.Constants.DeviceColor;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;

public class AddNewDeviceColorActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    private RadioGroup radioGroupNewDeviceColor;
    private Button buttonInitialSettingColorNext;

    private boolean toNext = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set in onCreate after the permission check. commitDeviceColor relies on it, so it is only
     * usable once that check has passed.
     */
    private DeviceManager deviceManager;
    private DeviceMmi deviceMmi;

    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_device_color);

        // Widget Initialize
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView textViewTitle = findViewById(R.id.tvTitle);
        textViewTitle.setText(R.string.title_model_color);

        // get intent
        Intent intent = getIntent();
        // Read before the permission check, so btA2dpOff has the address even if onCreate returns
        // early.
        address = intent.getStringExtra("DEVICE_ADDRESS");

        // Without permission, onCreate ends here: no colors are read, no buttons are shown, and
        // Next gets no listener.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // get Color List
        deviceManager = DeviceManager.getInstance();
        deviceMmi = deviceManager.getDeviceMmi(address);
        // With exactly one entry, for example only BLACK, that color is saved and the screen goes
        // straight on. With an empty list, UNSET is saved, no color button is made visible, and
        // Next can only save UNSET.
        ArrayList<DeviceColor> colorList = Constants.getDeviceColors(deviceMmi.getModelId().getValue());
        // if 1 color only
        if (colorList.size() == 1) {
            // save device color
            commitDeviceColor(address, colorList.get(0));

            // go to auto pwr off
            Intent nextIntent = new Intent(this, AddNewDeviceAutoPwrOffActivity.class);
            nextIntent.putExtra("DEVICE_ADDRESS", address);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAssumedAsync(nextIntent, this);
            // Finishing removes this screen after handing off to the next step. The return skips
            // the radio-button setup.
            finish();
            return;
        }
        // set device color to UNSET
        commitDeviceColor(address, DeviceColor.UNSET);

        // set available radio button
        for (DeviceColor color : colorList) {
            // findRadioButtonId maps UNSET, or any color it does not know, to the unset button. A
            // list entry like that therefore makes the unset button visible.
            RadioButton button = findViewById(findRadioButtonId(color));
            button.setVisibility(View.VISIBLE);
        }
        radioGroupNewDeviceColor = findViewById(R.id.radioGroupNewDeviceColor);
        // Starting on the unset button matches the UNSET just saved, so Next without a choice
        // keeps UNSET.
        radioGroupNewDeviceColor.check(R.id.radioButtonNewDeviceColorUnset);

        buttonInitialSettingColorNext = findViewById(R.id.buttonInitialSettingColorNext);

        buttonInitialSettingColorNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allows one pass through per visit: the first tap sets the flag, and onResume
                // clears it.
                if (toNext) {
                    return;
                } else {
                    toNext = true;
                }
                // UNSET is kept when the unset button is checked or when the checked id matches no
                // case.
                DeviceColor deviceColor = DeviceColor.UNSET;
                switch (radioGroupNewDeviceColor.getCheckedRadioButtonId()) {
                    case R.id.radioButtonNewDeviceColorBlack:
                        deviceColor = DeviceColor.BLACK;
                        break;
                    case R.id.radioButtonNewDeviceColorBrown:
                        deviceColor = DeviceColor.BROWN;
                        break;
                    case R.id.radioButtonNewDeviceColorGreen:
                        deviceColor = DeviceColor.GREEN;
                        break;
                    case R.id.radioButtonNewDeviceColorSilver:
                        deviceColor = DeviceColor.SILVER;
                        break;
                    case R.id.radioButtonNewDeviceColorWhite:
                        deviceColor = DeviceColor.WHITE;
                        break;
                }
                // save device color
                commitDeviceColor(address, deviceColor);

                AddNewDeviceColorActivity self = AddNewDeviceColorActivity.this;
                Intent intent = new Intent(AddNewDeviceColorActivity.this, AddNewDeviceAutoPwrOffActivity.class);
                intent.putExtra("DEVICE_ADDRESS", address);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.startActivityAssumedAsync(intent, self);
            }
        });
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
        BluetoothStateReceiver.setBtA2dpListener(this, "AddNewDeviceColorActivity");

        // Clearing the guard here lets Next work again after the user returns to this screen.
        toNext = false;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a color to its button id. The click handler's switch maps ids back to colors, so a new
     * color needs an entry in both.
     */
    private Integer findRadioButtonId(DeviceColor color) {
        switch (color) {
            case BLACK:
                return R.id.radioButtonNewDeviceColorBlack;
            case BROWN:
                return R.id.radioButtonNewDeviceColorBrown;
            case GREEN:
                return R.id.radioButtonNewDeviceColorGreen;
            case SILVER:
                return R.id.radioButtonNewDeviceColorSilver;
            case WHITE:
                return R.id.radioButtonNewDeviceColorWhite;
            case UNSET:
            default:
                return R.id.radioButtonNewDeviceColorUnset;
        }
    }

    /**
     * Single write path for the color: the one-color shortcut, the UNSET reset and Next all go
     * through it.
     */
    private void commitDeviceColor(String deviceAddress, DeviceColor deviceColor) {
        deviceManager.setDeviceColor(deviceAddress, deviceColor);
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceColorActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceColorActivity btA2dpOff:");
        // Same rule as the auto-power-off step: the reconnect is requested only when
        // isDisconnectConnectingDevice accepts the disconnected device.
        if (isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceColorActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            reconnectPreviousConnectedDevice(device.getAddress(), address, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceColorActivity btA2dpOff: no execute.");
        }
    }
}
