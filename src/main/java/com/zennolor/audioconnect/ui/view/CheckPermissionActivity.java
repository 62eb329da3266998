package com.zennolor.audioconnect.ui.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;

/**
 * Permission gate of the start-up flow, also reopened whenever Bluetooth is switched off or its
 * permission is lost. It asks for the Bluetooth permission (with the location and notification
 * permissions the app uses) and for Bluetooth to be on. Once Bluetooth is both on and permitted,
 * the start-up goes on through StartupViewManager.
 */
public class CheckPermissionActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothPowerListener {
    private DataStore dataStore;
    private PermissionManager permissionManager;

    private CheckBox mCheckBoxBluetoothAllow;
    private CheckBox mCheckBoxBluetoothOn;

    /**
     * Set once the next screen has been asked for, so a resume and a power change cannot both
     * move on.
     */
    private boolean isMoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_permission);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.xml.custom_actionbar);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setElevation(0);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBackground)));
        }
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.title_check_permission);
        tvTitle.setTextColor(getResources().getColor(R.color.TWSTextColor));

        mCheckBoxBluetoothAllow = findViewById(R.id.checkBoxBluetoothAllow);
        mCheckBoxBluetoothOn = findViewById(R.id.checkBoxBluetoothOn);
        findViewById(R.id.textAboutPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityAssumedAsync(new Intent(CheckPermissionActivity.this, AboutPermissionActivity.class), CheckPermissionActivity.this);
            }
        });

        dataStore = new DataStore(this);
        permissionManager = PermissionManager.getInstance();
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: START_UP was " + getIntent().getBooleanExtra("START_UP", false));
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        BluetoothStateReceiver.setBtPowerListener(this);
        refreshView();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * Runs on every resume, permission result and power change.
     */
    private void refreshView() {
        boolean isPermitted = permissionManager.isBluetoothPermission();
        boolean isOn = permissionManager.isBluetoothEnabled();

        mCheckBoxBluetoothAllow.setChecked(isPermitted);
        mCheckBoxBluetoothAllow.setEnabled(!isPermitted);
        mCheckBoxBluetoothAllow.setOnClickListener(isPermitted ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBluetoothPermission();
            }
        });

        // Turning Bluetooth on needs BLUETOOTH_CONNECT from API 31, so it is offered only after
        // the permission is granted.
        mCheckBoxBluetoothOn.setChecked(isOn);
        mCheckBoxBluetoothOn.setEnabled(isPermitted && !isOn);
        mCheckBoxBluetoothOn.setOnClickListener((!isPermitted || isOn) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckBoxBluetoothOn.setChecked(false);
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), PermissionManager.REQUEST_ENABLEBLUETOOTH);
            }
        });

        if (permissionManager.permissionCheck()) {
            moveToNextView();
        }
    }

    /**
     * Asks for the Bluetooth permissions together with the location and notification permissions
     * still missing. After a refusal with no rationale due, the system shows no dialog any more,
     * so the app's settings page is opened instead.
     */
    private void requestBluetoothPermission() {
        mCheckBoxBluetoothAllow.setChecked(false);
        if (dataStore.isBluetoothConnectPermissionShowed()) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (!permissionManager.isLocationPermission()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if ((Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) && !dataStore.isNotificationPermissionShowed()) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
                PermissionManager.REQUEST_ENABLE_BLUETOOTH_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PermissionManager.REQUEST_ENABLE_BLUETOOTH_PERMISSION) {
            return;
        }
        MyLogger.getInstance().debugLog(10, "CheckPermissionActivity onRequestPermissionsResult: bluetooth permission was " + permissionManager.isBluetoothPermission());
        // Same bookkeeping as the location screen: the first refusal only marks the rationale, a
        // refusal with no rationale due after that means the system will not ask again.
        if ((Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) && !permissionManager.isBluetoothPermission()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                dataStore.setBluetoothConnectPermissionFirstShowed();
            } else if (dataStore.isBluetoothConnectPermissionFirstShowed()) {
                dataStore.setBluetoothConnectPermissionShowed(true);
            }
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                dataStore.setNotificationPermissionShowed(true);
            }
        }
        refreshView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionManager.REQUEST_ENABLEBLUETOOTH) {
            refreshView();
        }
    }

    @Override
    public void btPowerOn() {
        MyLogger.getInstance().debugLog(10, "CheckPermissionActivity btPowerOn:");
        refreshView();
    }

    @Override
    public void btPowerOff() {
        MyLogger.getInstance().debugLog(10, "CheckPermissionActivity btPowerOff:");
        refreshView();
    }

    /**
     * Continues the start-up: StartupViewManager sets the permission-OK state, starts the
     * location updates and opens pairing, device selection or the dashboard.
     */
    private void moveToNextView() {
        if (isMoved) {
            return;
        }
        isMoved = true;
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " moveToNextView:");
        StartupViewManager startupViewManager = new StartupViewManager();
        startupViewManager.SetLaunchByFwPushFlag(getIntent().getBooleanExtra("LaunchByFwPush", false));
        startupViewManager.showNextViewFromCheckPermission(this);
    }
}
