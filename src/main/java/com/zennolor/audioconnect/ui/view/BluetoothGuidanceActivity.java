/*
 * Runs a classic Bluetooth discovery and offers the matching headsets for bonding. A single
 * receiver, registered from onCreate to onDestroy, feeds ACTION_FOUND to onDeviceFound, reports an
 * empty result on ACTION_DISCOVERY_FINISHED, and closes the screen on PANA_BOND_ACTION. onResume
 * starts a search and onPause cancels it, so discovery runs only while the screen is in front.
 * foundDevices and bondDeviceDialogFragment are shared: startSearch empties both, and
 * onDeviceFound appends to the list, creating the dialog on the first match and filling one row
 * per device.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;

/**
 * Opened by StartPairingActivity's Next. Searches for headsets of the listed models while the user
 * holds them in pairing mode, and lists up to five of them in BondDeviceDialogFragment. The
 * dialog's choice goes out as PANA_BOND_ACTION, which StartPairingActivity bonds, so this screen
 * closes on it.
 */
public class BluetoothGuidanceActivity extends BaseActivity {

    /**
     * BondDeviceDialogFragment has five rows.
     */
    private static final int MAX_DEVICES = 5;

    /**
     * Null when the system has no Bluetooth adapter; startSearch and stopSearch then do nothing.
     */
    private BluetoothAdapter adapter;
    /**
     * Created lazily on the first match and discarded by each new search, so each search shows its
     * own dialog.
     */
    private BondDeviceDialogFragment bondDeviceDialogFragment;
    /**
     * Order matters: a device's index in this list is the dialog row it fills.
     */
    private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    private Button buttonSearch;
    private TextView textViewGuidance;

    /**
     * The receiver stays registered while paused, so PANA_BOND_ACTION sent while the dialog covers
     * the screen still closes it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // The extra may be missing; onDeviceFound ignores null.
                onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                MyLogger.getInstance().debugLog(10, "BluetoothGuidanceActivity discovery finished: found " + foundDevices.size());
                // When devices were found, nothing changes here and the open dialog stays as it
                // is.
                if (foundDevices.isEmpty()) {
                    textViewGuidance.setText(R.string.label_guidance_not_found);
                    buttonSearch.setVisibility(View.VISIBLE);
                }
            } else if (StartPairingActivity.PANA_BOND_ACTION.equals(action)) {
                // A device was chosen (or the dialog cancelled): StartPairingActivity takes over.
                stopSearch();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_guidance);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_bluetooth_guidance);

        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        textViewGuidance = findViewById(R.id.textViewGuidance);
        buttonSearch = findViewById(R.id.buttonGuidanceSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(StartPairingActivity.PANA_BOND_ACTION);
        // The system's discovery broadcasts reach a not-exported receiver, and so does the
        // dialog's in-app broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registering in onCreate comes before onResume's startSearch, so no ACTION_FOUND from
            // the first search is missed.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // A resumed screen starts a new search; if discovery is already running, startSearch
        // returns early and keeps the current list.
        startSearch();
    }

    @Override
    protected void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        // Discovery is cancelled before the screen leaves the foreground; results already listed
        // are kept.
        stopSearch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        // Pairs with the registration in onCreate; the receiver is never unregistered earlier.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returns true so the home item counts as handled and super is not consulted.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a new search with an empty list; a dialog left from an earlier search is closed.
     */
    private void startSearch() {
        // During an ongoing discovery, neither the list nor the dialog is reset, so a tap cannot
        // restart a running search.
        if (adapter == null || adapter.isDiscovering()) {
            return;
        }
        foundDevices.clear();
        if (bondDeviceDialogFragment != null) {
            bondDeviceDialogFragment.dismissAllowingStateLoss();
            bondDeviceDialogFragment = null;
        }
        textViewGuidance.setText(R.string.label_guidance_searching);
        buttonSearch.setVisibility(View.GONE);
        boolean started = false;
        try {
            // A false result, or a SecurityException when scan permission is missing, leaves
            // started false, and the search button is shown again for a retry.
            started = adapter.startDiscovery();
        } catch (SecurityException e) {
            MyLogger.getInstance().debugLog(40, "BluetoothGuidanceActivity startSearch: " + e.getMessage());
        }
        MyLogger.getInstance().debugLog(10, "BluetoothGuidanceActivity startSearch: started " + started);
        if (!started) {
            buttonSearch.setVisibility(View.VISIBLE);
        }
    }

    private void stopSearch() {
        try {
            // isDiscovering is also inside the try, as the permission check can reject it as well
            // as cancelDiscovery.
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            MyLogger.getInstance().debugLog(40, "BluetoothGuidanceActivity stopSearch: " + e.getMessage());
        }
    }

    /**
     * Only devices whose name is one of the listed models are offered, each once.
     */
    private void onDeviceFound(BluetoothDevice device) {
        // BluetoothDevice equality is by address, so repeated ACTION_FOUND broadcasts for one
        // headset are dropped; after five matches every further device is ignored.
        if (device == null || foundDevices.size() >= MAX_DEVICES || foundDevices.contains(device)) {
            return;
        }
        String name = device.getName();
        // A device without a name, or with a name getDeviceModel does not recognise, is skipped
        // and takes no slot.
        if (name == null || Constants.getDeviceModel(name) == null) {
            return;
        }
        MyLogger.getInstance().debugLog(10, "BluetoothGuidanceActivity onDeviceFound: " + name);
        foundDevices.add(device);
        // The device is still recorded, but no dialog is shown or updated once the activity is
        // finishing.
        if (isFinishing()) {
            return;
        }
        if (bondDeviceDialogFragment == null) {
            bondDeviceDialogFragment = BondDeviceDialogFragment.newInstance();
            // showNow runs the dialog's onActivityCreated, which the rows need before setDevice.
            bondDeviceDialogFragment.showNow(getSupportFragmentManager(), "BondDeviceDialogFragment");
        }
        // The row index is the device's position in the list: the first match fills row 0 and the
        // fifth fills row 4.
        bondDeviceDialogFragment.setDevice(device, name, foundDevices.size() - 1);
    }
}
