/*
 * Hosts the settings screen. It sets up the custom action bar and, when Bluetooth permission is
 * granted and a device address is selected, places `SettingsPreferenceFragment` in the container.
 * With no selected device it restarts `SelectDeviceActivity` as a fresh task and finishes itself.
 * The back key and the action-bar home button are first offered to a fragment tagged
 * `backHandlingFragment` that implements `OnBackKeyPressedListener`. Default navigation runs only
 * when no such fragment is found.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.OnBackKeyPressedListener;

public class SettingsActivity extends BaseActivity {
    private String deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);

        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.title_setting);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Without permission, `onCreate` stops after the action bar is set up: no fragment is
        // added and no redirect happens.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");

            return;
        }

        // A fragment is added only when none exists yet, since fragments are restored after
        // recreation and would otherwise be duplicated, and only when a device is selected.
        // Without a selected device the app returns to device selection.
        if (getSupportFragmentManager().getFragments().size() == 0
                && !DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress().equals("")) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_settings_container, new SettingsPreferenceFragment())
                .commit();
        } else if (DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress().equals("")) {
            MyLogger.getInstance().debugLog(10, "SettingsActivity onCreate getSupportFragmentManager().getFragments().size() : " + getSupportFragmentManager().getFragments().size());
            MyLogger.getInstance().debugLog(10, "SettingsActivity onCreate SelectBluetoothDeviceBDAddress : " + DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());

            // Select Device画面に戻る
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            // Passes the incoming `BACK_FROM_SELECT` flag through unchanged, or false if it is
            // absent.
            intent.putExtra("BACK_FROM_SELECT", getIntent().getBooleanExtra("BACK_FROM_SELECT", false));
            // These flags clear the existing task, so device selection becomes its root; `finish`
            // then closes this activity as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityAssumedAsync(intent, this);
            finish();
        }
    }

    @Override
    public void onStart () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");

        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");

        super.onResume();
    }

    @Override
    public void onPause () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");

        super.onPause();
    }

    @Override
    public void onStop () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");

        super.onStop();
    }

    @Override
    public void onDestroy () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // With an empty back stack, home closes the activity. Otherwise a back-handling
                // fragment gets the event and decides; without one, a single entry is popped.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    if (!hasBackHandling()) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Both overrides only delegate to `BaseActivity`.
     */
    @Override
    public void moveToConnectedView (BluetoothDevice device) {
        super.moveToConnectedView(device);
    }

    @Override
    public void reviewSelectDeviceDelay () {
        super.reviewSelectDeviceDelay();
    }

    @Override
    public void onBackPressed() {
        // 戻る処理のハンドリングを行う
        if (!hasBackHandling()) {
            // The default back behaviour runs only when no back-handling fragment took the event.
            super.onBackPressed();
        }
    }

    /**
     * 戻る処理のハンドリングを行う
     * @return 戻る処理の実行有無(OnBackKeyPressedListenerを実装しているFragmentがある場合は、true)
     */
    private boolean hasBackHandling () {
        // A missing fragment gives null, and `instanceof` is false for null, so the result is
        // false and nothing is called.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("backHandlingFragment");
        boolean useBackHandling = fragment instanceof OnBackKeyPressedListener;

        if (useBackHandling) {
            ((OnBackKeyPressedListener)fragment).onBackPressed();
        }
        return useBackHandling;
    }
}
