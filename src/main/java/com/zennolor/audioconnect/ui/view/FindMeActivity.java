/*
 * Shows a switch that turns location-based search on or off, and below it a list of paired
 * Bluetooth devices whose names map to a known model. onCreate sets up the action bar, the info
 * button and a receiver for the GPS update broadcast. onResume rereads permissions and the stored
 * search flag, reattaches the switch listener and rebuilds the list. The public isNext flag is
 * shared by the info button and the switch listener, so only one navigation or toggle is handled
 * at a time, and onResume clears it. Each GPS update broadcast asks the list adapter to refresh
 * its devices.
 */
package com.zennolor.audioconnect.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.FindDeviceAdapter;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;

public class FindMeActivity extends BaseActivity {

    private Switch switchFindMe;
    /**
     * Rows shown in the list. It is replaced by a new filtered list on every onResume, and a new
     * adapter is built over that list.
     */
    private ArrayList<BluetoothDeviceInfo> mDataset = new ArrayList<>();
    private RecyclerView mRecyclerView = null;
    /**
     * Built once with this activity as context, and handed to the RecyclerView each time the list
     * is rebuilt in onResume.
     */
    private LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    private DataStore dataStore;
    private FindDeviceAdapter mAdapter;

    private ImageView buttonInfo;

    private View findDeviceList;

    /**
     * Busy flag. A button click or a switch change sets it, and further events are ignored until
     * it is cleared. onResume clears it, and so do the switch branches that finish at once.
     */
    public boolean isNext = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_me);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // tvTitle lives in this custom view, so it can only be looked up after setCustomView.
        actionBar.setCustomView(R.xml.custom_actionbar);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.id_00605);

        actionBar.setDisplayHomeAsUpEnabled(true);

        dataStore = new DataStore(this);

        buttonInfo = findViewById(R.id.buttonFindMeInfo);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a tap has started AboutFindMeActivity, isNext stays true until onResume
                // runs again, so a second quick tap opens nothing.
                if (isNext) {
                    return;
                }
                isNext = true;
                Intent intent = new Intent(FindMeActivity.this, AboutFindMeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, FindMeActivity.this);
            }
        });

        findDeviceList = findViewById(R.id.find_device_list);
        switchFindMe = findViewById(R.id.switch_find_device);
        // Registered here and unregistered in onDestroy, so the receiver keeps refreshing the
        // adapter while the screen is paused or stopped.
        IntentFilter filter = new IntentFilter();
        filter.addAction("audioconnect.manager.GPSManager.GPS_UPDATE_LORVEVEL_ACTION");

        // The overload that takes an export flag exists from API 33; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gpsReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(gpsReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();

        // Search is forced off in storage when location is off or background location is not
        // granted. This runs before the stored flag is read into the switch, so the switch then
        // shows off.
        if (!PermissionManager.getInstance().isLocationEnabled()
                || !PermissionManager.getInstance().isBackgroundLocationPermission()) {
            dataStore.setSerachEnabled(false);
        }

        // Without Bluetooth permission the switch, its listener and the device list are left as
        // they were, and only the busy flag is cleared.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            isNext = false;
            return;
        }

        // The listener is detached first, so this setChecked does not reach
        // onCheckedChanged.
        switchFindMe.setOnCheckedChangeListener(null);
        switchFindMe.setChecked(dataStore.isSerachEnabled());

        // Cleared only after setChecked, so the restored state cannot count as a user change.
        isNext = false;
        if (switchFindMe.isChecked()) {
            findDeviceList.setVisibility(View.VISIBLE);
        } else {
            findDeviceList.setVisibility(View.INVISIBLE);
        }
        switchFindMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Three outcomes follow. On a GPS-capable device with location data, the new state
                // is stored, the list is shown or hidden, and updates start or stop. On a
                // GPS-capable device without location data, CheckLocationActivity opens and isNext
                // stays true until onResume. On a device without GPS, the switch is unchecked and
                // a dialog is shown.
                if (isNext) {
                    return;
                }

                isNext = true;
                if (PermissionManager.getInstance().isDeviceGpsSupport) {
                    if (PermissionManager.getInstance().isGetLocationData()) {
                        dataStore.setSerachEnabled(isChecked);
                        if (isChecked) {
                            findDeviceList.setVisibility(View.VISIBLE);
                            isNext = false;
                            GPSManager.getInstance().startLocationUpdates();
                        } else {
                            findDeviceList.setVisibility(View.INVISIBLE);
                            isNext = false;
                            GPSManager.getInstance().stopLocationUpdate();
                        }
                    } else {
                        Intent intent = new Intent(FindMeActivity.this, CheckLocationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityAssumedAsync(intent, FindMeActivity.this);
                    }
                } else {
                    // The listener is still attached here, but isNext is true, so the nested
                    // onCheckedChanged returns at once. isNext is cleared only after the dialog
                    // call.
                    switchFindMe.setChecked(false);

                    PermissionManager.showUnSupportGpsDeviceDialog(FindMeActivity.this);
                    isNext = false;
                }
            }
        });
        // Works on a copy of the paired devices, so filtering does not touch the manager's
        // collection.
        ArrayList<BluetoothDeviceInfo> allDeviceList = new ArrayList<>(DeviceManager.getInstance().getPairingBluetoothDevices());
        mDataset = new ArrayList<>();
        for (BluetoothDeviceInfo deviceInfo : allDeviceList) {
            // 只保留型号可识别的配对设备
            Object obj = Constants.getDeviceModelSearchPana(deviceInfo.getBluetoothDevice().getName());
            // Example: with three paired devices where only one name is recognised, mDataset holds
            // one item.
            if (obj != null) {
                mDataset.add(deviceInfo);
            }
        }
        // With no recognised device the adapter is not created here. On a first resume mAdapter
        // therefore stays null, and onPause and the receiver skip it.
        if (mDataset.size() != 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getDrawable(R.drawable.list_devide_line));
            mAdapter = new FindDeviceAdapter(mDataset, this);
            mRecyclerView = findViewById(R.id.rFindView);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // 设置适配器
            mRecyclerView.setAdapter(mAdapter);
            // onResume runs many times on the same RecyclerView. Adding the divider only when none
            // exists keeps dividers from stacking up.
            if (mRecyclerView.getItemDecorationCount() == 0) {
                mRecyclerView.addItemDecoration(dividerItemDecoration);
            }
            mAdapter.notifyDataSetChanged();
            // The label is shown only when there is at least one row.
            findViewById(R.id.find_device_label).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.find_device_label).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        // Closes any dialog the adapter opened before the screen leaves the foreground.
        if (mAdapter != null) {
            mAdapter.closeAlertDialog();
        }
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
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(gpsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // The up arrow enabled in onCreate finishes this screen. Other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * The filter registers a single action, and onReceive checks for it again before acting.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("audioconnect.manager.GPSManager.GPS_UPDATE_LORVEVEL_ACTION".equals(action)) {
                // mAdapter is null until a resume finds at least one recognised device.
                if (mAdapter != null) {
                    mAdapter.updateDeviceList();
                }
            }
        }
    };

}
