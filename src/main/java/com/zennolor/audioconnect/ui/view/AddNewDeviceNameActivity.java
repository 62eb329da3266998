/*
 * Runs the nickname step of the first setup for the device named by the intent's address. onCreate
 * fills the field with a default from getDefaultName, keeps Next enabled only while the field
 * holds text, and makes Next save the nickname through DeviceManager, pass it to
 * NotificationManager, and open AddNewDeviceColorActivity. This screen does not finish itself, so
 * it stays below the color step; toNext blocks repeated taps and onResume clears it. While
 * resumed, the screen is the A2DP listener, and btA2dpOff passes a matching disconnect to
 * BaseActivity's reconnect logic.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Setup screen for the device nickname, step 2 of the first setup. Next stores the nickname, which
 * makes the device count as registered, and opens the color step for the same "DEVICE_ADDRESS".
 */
public class AddNewDeviceNameActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    /**
     * Its text is the nickname saved on Next; its emptiness decides whether Next is enabled.
     */
    private EditText editTextNickname;
    private Button buttonInitialSettingNameNext;

    /**
     * Guards Next against repeated taps. It is cleared on every resume.
     */
    private boolean toNext = false;

    /**
     * Read from "DEVICE_ADDRESS"; getDefaultName, the saved nickname and the next screen all
     * depend on it.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_device_name);

        // Widget Initialize
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView textViewTitle = findViewById(R.id.tvTitle);
        textViewTitle.setText(R.string.pref_title_device_name);

        // get intent
        address = getIntent().getStringExtra("DEVICE_ADDRESS");

        editTextNickname = findViewById(R.id.editTextInitialSettingNickname);
        buttonInitialSettingNameNext = findViewById(R.id.buttonInitialSettingNameNext);

        // Without Bluetooth permission the field stays empty and Next gets no click listener.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }
        // The default text is set before the TextWatcher is added, so no callback fires for it;
        // that is why the enabled state is computed once, directly, after this call.
        editTextNickname.setText(getDefaultName());

        // Next is usable only while the field holds text.
        buttonInitialSettingNameNext.setEnabled(!editTextNickname.getText().toString().isEmpty());
        editTextNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables Next, including only spaces: " " gives isEmpty()
                // false and is saved as the nickname.
                buttonInitialSettingNameNext.setEnabled(!s.toString().isEmpty());
            }
        });

        buttonInitialSettingNameNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nickname = editTextNickname.getText().toString();
                // The empty check repeats the enabled rule inside the handler, so an empty
                // nickname is never stored even if a click arrives.
                if (toNext || nickname.isEmpty()) {
                    return;
                }
                toNext = true;
                // save nickname, as the settings' device name screen does
                DeviceManager.getInstance().setDeviceNickname(address, nickname);
                // The same nickname is passed on to changeDispServiceNotification for this
                // address.
                new NotificationManager().changeDispServiceNotification(address, nickname, true, null);

                AddNewDeviceNameActivity self = AddNewDeviceNameActivity.this;
                Intent intent = new Intent(self, AddNewDeviceColorActivity.class);
                intent.putExtra("DEVICE_ADDRESS", address);
                // Only NEW_TASK is set and finish() is not called, so Back from the color step
                // returns here; onResume then re-arms Next.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.startActivityAssumedAsync(intent, self);
            }
        });
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        BluetoothStateReceiver.setBtA2dpListener(this, "AddNewDeviceNameActivity");

        // Reset here so coming back from the next screen lets Next work again.
        toNext = false;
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
     * Same fallback order as the settings' device name screen: the stored nickname, the system
     * alias, the Bluetooth name, then the hardware address.
     */
    private String getDefaultName() {
        // A stored nickname takes precedence; each later step runs only while alias is still null
        // or empty.
        String alias = new DataStore(this).getNickname(address);
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address, so a missing or malformed address fails here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (alias == null || alias.isEmpty()) {
            try {
                // getAlias is called through reflection; any failure is caught and printed, alias
                // keeps its null or empty value, and the next step decides. Example: no stored
                // nickname and a failing call, with device name "H1", returns "H1".
                alias = (String) BluetoothDevice.class.getMethod("getAlias").invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alias == null || alias.isEmpty()) {
            alias = device.getName();
        }
        if (alias == null || alias.isEmpty()) {
            // Last fallback: the device's own address string, the same value it was looked up
            // with.
            alias = device.getAddress();
        }
        return alias;
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceNameActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceNameActivity btA2dpOff:");
        // Only when isDisconnectConnectingDevice accepts the lost device is
        // reconnectPreviousConnectedDevice called, with that device's address and this setup's
        // address.
        if (isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceNameActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            reconnectPreviousConnectedDevice(device.getAddress(), address, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceNameActivity btA2dpOff: no execute.");
        }
    }
}
