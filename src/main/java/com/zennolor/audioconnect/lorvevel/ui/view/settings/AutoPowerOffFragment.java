/*
 * Shows the auto power-off choices for the selected Bluetooth device, which are off or a timeout
 * of 5, 10, 30 or 60 minutes, and writes the tapped choice to its DeviceMmi. onResume sets up the
 * action bar and views, stops early without Bluetooth permission or a selected address, then
 * observes the device's AutoPowerOff LiveData so that the checked radio follows what the device
 * reports. onPause removes that observer, so each resume leaves one observer in place. Each
 * radio's click sends a mode and minutes pair.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.AutoPowerOff;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;

public class AutoPowerOffFragment  extends Fragment {

    private RadioButton radioButtonMode1;
    private RadioButton radioButtonTimeout5;
    private RadioButton radioButtonTimeout10;
    private RadioButton radioButtonTimeout30;
    private RadioButton radioButtonTimeout60;
    /**
     * Cleared when the device reports a mode or minutes value with no matching radio.
     */
    private RadioGroup radioGroupTimeout;
    private TextView textViewAutoPowerOffDescription2;

    /**
     * Set only after the permission and address checks pass, so it may stay null; onPause checks
     * for that.
     */
    private DeviceMmi deviceMmi;

    public static Fragment getInstance(){
        return new AutoPowerOffFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreateView:");

        return inflater.inflate(R.layout.fragment_auto_power_off, container, false);
    }

    @Override
    public void onStart(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView tvTitle = activity.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.title_auto_power_off);
        // 18 is in sp, the unit TextView.setTextSize uses by default.
        tvTitle.setTextSize(18);
        actionBar.setElevation(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics()));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        radioButtonMode1 = activity.findViewById(R.id.radioButtonMode1);
        radioButtonTimeout5 = activity.findViewById(R.id.radioButtonTimeout5);
        radioButtonTimeout10 = activity.findViewById(R.id.radioButtonTimeout10);
        radioButtonTimeout30 = activity.findViewById(R.id.radioButtonTimeout30);
        radioButtonTimeout60 = activity.findViewById(R.id.radioButtonTimeout60);
        radioGroupTimeout = activity.findViewById(R.id.radioGroupTimeout);
        textViewAutoPowerOffDescription2 = activity.findViewById(R.id.textViewAutoPowerOffDescription2);

        // Returning here sets no observer, no listeners and no mode 1 text.
        if(!PermissionManager.getInstance().isBluetoothPermission()){
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume: " +
                    "Bluetooth Permission was denied.");
            return;
        }

        // With no device selected the screen stays blank, and the mode 1 text keeps its layout
        // default.
        final String deviceAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        if ( deviceAddress.equals("") ) {
            return;
        }

        final String lineFeed = "\n";
        // Joins two summary strings on separate lines inside the one radio label.
        String sMode1Summary = getString(R.string.auto_power_off_mode1_summary) + lineFeed + getString(R.string.auto_power_off_mode1_summary_en);
        radioButtonMode1.setText(sMode1Summary);

        // Looks up the device data for the same selected address again.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());

        //Observe for the mode changing event - will modify the UI accordingly when a change is detected.
        deviceMmi.getAutoPwroff().observe(this, new Observer<AutoPowerOff>() {
            @Override
            public void onChanged(AutoPowerOff mAutoPwroff) {
                // The observer above is owned by this fragment and is removed when the fragment is
                // paused. Mode OFF checks mode 1, and mode ON checks the radio for the reported
                // minutes.
                switch (mAutoPwroff.getNowMode()){
                    case AUTO_PWR_OFF_MODE_OFF:
                        radioButtonMode1.setChecked(true);
                        break;
                    case AUTO_PWR_OFF_MODE_ON:
                        // Minutes are read only in mode ON; e.g. ON with 30 minutes checks
                        // radioButtonTimeout30.
                        switch (mAutoPwroff.getMinutes()){
                            case AUTO_PWR_OFF_5MiNUTES:
                                radioButtonTimeout5.setChecked(true);
                                break;
                            case AUTO_PWR_OFF_10MiNUTES:
                                radioButtonTimeout10.setChecked(true);
                                break;
                            case AUTO_PWR_OFF_30MiNUTES:
                                radioButtonTimeout30.setChecked(true);
                                break;
                            case AUTO_PWR_OFF_60MiNUTES:
                                radioButtonTimeout60.setChecked(true);
                                break;
                            // A minutes value outside the four known ones leaves no timeout shown
                            // as selected.
                            default:
                                radioGroupTimeout.clearCheck();
                                break;
                        }
                        break;
                    // Any mode besides OFF and ON also clears the group.
                    default:
                        radioGroupTimeout.clearCheck();
                        break;
                }
            }
        });

        radioButtonMode1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode OFF still sends 5 minutes as the minutes value; the observer ignores
                // minutes when the mode is OFF.
                deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_OFF, DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES);
            }
        });

        // Each timeout radio sends MODE_ON with its own minutes. Setting a listener again on a
        // later resume replaces the earlier one.
        radioButtonTimeout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_5MiNUTES);
            }
        });

        radioButtonTimeout10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_10MiNUTES);
            }
        });

        radioButtonTimeout30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_30MiNUTES);
            }
        });

        // Sends (MODE_ON, 60 minutes); when the device reports it back, the observer checks this
        // same radio.
        radioButtonTimeout60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setAutoPwrOff(DeviceMmiConstants.AUTO_PWR_OFF_MODE_ON, DeviceMmiConstants.AUTO_PWR_OFF_60MiNUTES);
            }
        });
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        // Removed before super.onPause. The null check covers a resume that returned early before
        // deviceMmi was set.
        if (deviceMmi != null) {
            deviceMmi.getAutoPwroff().removeObservers(this);
        }
        super.onPause();
    }

    @Override
    public void onStop(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }
}
