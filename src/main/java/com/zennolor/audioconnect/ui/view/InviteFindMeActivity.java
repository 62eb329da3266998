/*
 * Invites the user into find me. The device address, the selected device address and a FROM_MAIN
 * flag come from the intent, and STATE_INIT_SETTING is recorded through DataStore. Next forwards
 * those extras to AddNewDeviceActivity and finishes this screen. Info opens AboutFindMeActivity
 * with the device address and leaves this screen open. After either tap, buttonWorking blocks both
 * buttons until onResume clears it. onResume also registers the screen as the A2DP listener. A
 * disconnect that BaseActivity judges to be of the connecting device, and whose address equals
 * this screen's device, leads to reviewSelectDevice.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Invite to Find Me Activity
 */
public class InviteFindMeActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener {

    /** Device address */
    private String bdAddress;

    /** Select Device address */
    private String selectAddress;

    /** button next */
    private Button buttonNext;

    /** image button info */
    private ImageView buttonInfo;

    /** whether come from MainActivity or not */
    private boolean isFromMain = false;

    /** Press prevention flag */
    private boolean buttonWorking = false;

    /** DataStore */
    private DataStore dataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_find_me);

        // get Data from previous screen
        bdAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        selectAddress = getIntent().getStringExtra("SELECT_DEVICE_ADDRESS");
        // Defaults to false when absent, and Next passes it on unchanged.
        isFromMain = getIntent().getBooleanExtra("FROM_MAIN", false);

        // register view state
        dataStore = new DataStore(this);
        // The view state is recorded once, on creation, before the screen is shown.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_INIT_SETTING);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);

        TextView customTitle = findViewById(R.id.tvTitle);
        customTitle.setText(R.string.title_invite_find_me);
        customTitle.setTextColor(getResources().getColor(R.color.AccentTechnicsColor));

        // get each UI components
        buttonNext = findViewById(R.id.buttonFindMeInviteNext);
        buttonInfo = findViewById(R.id.buttonFindMeInfo);

        // button next to find me connecting
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap sets the flag and later taps on either button return here. Next
                // then finishes the screen, while Info comes back through onResume, which clears
                // the flag.
                if (buttonWorking) {
                    return;
                }
                buttonWorking = true;

                Intent intent = new Intent(InviteFindMeActivity.this, AddNewDeviceActivity.class);
                intent.putExtra("DEVICE_ADDRESS", bdAddress);
                // The selected address is forwarded only when it is non-null and non-empty.
                // Otherwise AddNewDeviceActivity receives no such extra.
                if (selectAddress != null && !selectAddress.isEmpty()) {
                    intent.putExtra("SELECT_DEVICE_ADDRESS", selectAddress);
                }
                intent.putExtra("FROM_MAIN", isFromMain);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, InviteFindMeActivity.this);
                // Finishing means the user does not return to this screen from the device-adding
                // screen.
                finish();
            }
        });

        // button info to button info activity
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonWorking) {
                    return;
                }
                buttonWorking = true;

                Intent intent = new Intent(InviteFindMeActivity.this, AboutFindMeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DEVICE_ADDRESS", bdAddress);
                // This screen is not finished here, so returning from the info screen resumes it
                // and re-enables both buttons.
                startActivityAssumedAsync(intent, InviteFindMeActivity.this);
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

        // register callback handler
        BluetoothStateReceiver.setBtA2dpListener(this, "InviteFindMeActivity");
        // Clearing the flag here reopens both buttons once the user is back on this screen.
        buttonWorking = false;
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
    protected void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "InviteFindMeActivity btA2dpOn:");
        // Do nothing
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "InviteFindMeActivity btA2dpOff:");
        // Only a disconnect that BaseActivity reports as the connecting device's leads to the
        // reconnect check. Any other disconnect is only logged.
        if (super.isDisconnectConnectingDevice(device)) {
            MyLogger.getInstance().debugLog(10, "InviteFindMeActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            reconnectPreviousConnectedDevice(device.getAddress());
        }else {
            MyLogger.getInstance().debugLog(10, "InviteFindMeActivity btA2dpOff: no execute.");
        }
    }

    private void reconnectPreviousConnectedDevice(String btDeviceAddress){
        //Review the device selection when the disconnected device is this screen's device.
        if (btDeviceAddress.equals(bdAddress)) {
            reviewSelectDevice();
        }
    }

}
