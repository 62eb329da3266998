/*
 * Lets the user pick the selected Bluetooth device's voice assistant (Alexa, smartphone or off)
 * from three image "radio buttons", and sends the choice to that device's DeviceMmi. onResume
 * binds the views through the host activity, stops early without Bluetooth permission, then
 * fetches the DeviceMmi for the selected address and observes its assistant LiveData so that
 * checkAssistant repaints the radios whenever the device reports a value. Tapping Alexa opens
 * AssistantFragment in the settings container and writes nothing to the device. Tapping smartphone
 * or off shows a changing dialog, writes the new value and marks that radio at once. The
 * isChanging flag keeps overlapping taps from starting a second change; it is cleared on resume or
 * when the indicator reports a reconnection.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ChangingIndicatorManager;
import com.zennolor.audioconnect.util.MyLogger;

public class AssistantSelectFragment extends Fragment {
    /**
     * Host activity as BaseActivity; used to reset its connected flag and to build each
     * ChangingIndicatorManager.
     */
    private BaseActivity baseActivity;
    private AppCompatActivity activity;

    private ImageView amazonAlexa;
    private ImageView onboardAssistant;
    private ImageView assistantOff;
    private LinearLayout linerLayoutAmazonAlexa;
    private TextView textDescription;
    private TextView textAlexaDescription;
    private TextView textViewAssistanSelectDescription2;

    /**
     * Stays null when permission is missing or DeviceManager has no data for the address;
     * changeToSmartphone and changeToOff check it before use.
     */
    private DeviceMmi deviceMmi;

    private AlertDialog dialog;

    private DataStore dataStore;
    /**
     * Set by the first accepted tap and checked by every later one, so one change runs at a time.
     */
    private boolean isChanging = false;

    /**
     * Returns a new instance with no arguments each time, so no state carries over between calls.
     */
    public static Fragment getInstance(){
        return new AssistantSelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreateView:");

        // A fresh DataStore is made, and its mode-changing flag is cleared, each time the view is
        // created; onDestroy reads this flag back.
        dataStore = new DataStore(getContext());
        dataStore.setModeChanging(false);

        // The cast requires the host to be a BaseActivity and throws ClassCastException otherwise.
        baseActivity = (BaseActivity)getActivity();
        baseActivity.connected.setValue(false);

        return inflater.inflate(R.layout.fragment_assistant_select, container, false);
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
        // isChanging is reset here because an Alexa tap sets it and then replaces this fragment;
        // coming back through the back stack runs onResume again and unlocks the taps.
        activity = (AppCompatActivity) getActivity();
        isChanging = false;

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView tvTitle = activity.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.pref_title_assistant);
        // 4 dp is converted to pixels for the current screen, e.g. 8 px at a density of 2.0.
        actionBar.setElevation(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics()));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The views are found through the activity, which only works once this fragment's layout
        // is attached to the container.
        amazonAlexa = activity.findViewById(R.id.radioButtonAssistantAlexa);
        onboardAssistant = activity.findViewById(R.id.radioButtonAssistantSmartPhone);
        assistantOff = activity.findViewById(R.id.radioButtonAssistantOff);
        linerLayoutAmazonAlexa = activity.findViewById(R.id.linerLayoutAmazonAlexa);
        textAlexaDescription = activity.findViewById(R.id.textAlexaDescription);
        textDescription = activity.findViewById(R.id.textDescription);
        textViewAssistanSelectDescription2 = activity.findViewById(R.id.textViewAssistanSelectDescription2);

        // Without permission no device data is read and no click listener is set, so every option
        // stays inert.
        if(!PermissionManager.getInstance().isBluetoothPermission()){
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume: " +
                    "Bluetooth Permission was denied.");
            return;
        }

        // Must not be null, since the else branch below calls isEmpty on it.
        final String deviceAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(deviceAddress);

        if(deviceMmi != null) {
            // The Alexa row and its description appear only when device data exists.
            linerLayoutAmazonAlexa.setVisibility(View.VISIBLE);
            textAlexaDescription.setVisibility(View.VISIBLE);
            textDescription.setText(R.string.id_00683);
            textViewAssistanSelectDescription2.setText(R.string.id_00598);
            // The observer is bound to the activity's lifecycle, not this fragment's, and each
            // onResume replaces the one before. A null value leaves the radios unchanged.
            deviceMmi.getAssistant().removeObservers(getActivity());
            deviceMmi.getAssistant().observe(getActivity(), new Observer<DeviceMmiConstants>() {
                @Override
                public void onChanged(DeviceMmiConstants assistant) {
                    if(assistant != null){
                        // ALEXA maps to Alexa and DISABLE maps to Off; any other value, including
                        // UNSET, maps to SmartPhone.
                        if(assistant == DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA) {
                            checkAssistant(AssistantType.Alexa);
                        } else if (assistant == DeviceMmiConstants.ASSISTANT_DISABLE) {
                            checkAssistant(AssistantType.Off);
                        } else {
                            checkAssistant(AssistantType.SmartPhone);
                        }
                    }
                }
            });
        }else {
            // An empty address is logged as "Empty". The listeners below are still attached, so
            // Alexa still navigates while the other options return early on the null deviceMmi.
            MyLogger.getInstance().debugLog(10, "AssistantSelectFragment onResume(): deviceMmi is null BDAddress = " + (deviceAddress.isEmpty()? "Empty":deviceAddress));
        }

        // The Alexa icon and its label share this guard. The flag stays set until onResume runs
        // again.
        amazonAlexa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChanging) {
                    return;
                } else {
                    isChanging = true;
                }
                setAssistant(AssistantType.Alexa);
            }
        });

        TextView textAmazonAlexa = activity.findViewById(R.id.radioTextAssistantAlexa);
        textAmazonAlexa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChanging) {
                    return;
                } else {
                    isChanging = true;
                }
                setAssistant(AssistantType.Alexa);
            }
        });

        // The smartphone icon and both of its labels route to changeToSmartphone, which applies
        // its own guard.
        onboardAssistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSmartphone();
            }
        });

        TextView textSmartPhone1 = activity.findViewById(R.id.radioTextAssistantSmartPhone1);
        textSmartPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSmartphone();
            }
        });

        TextView textSmartPhone2 = activity.findViewById(R.id.radioTextAssistantSmartPhone2);
        textSmartPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSmartphone();
            }
        });

        // The off icon and its label route to changeToOff.
        assistantOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToOff();
            }
        });

        TextView textAssistantOff = activity.findViewById(R.id.radioTextAssistantOff);
        textAssistantOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToOff();
            }
        });
    }

    /**
     * Does nothing without device data or if the device already reports UNSET (smartphone). This
     * check comes before the isChanging guard so that a click on the current choice does not lock
     * out later clicks.
     */
    private void changeToSmartphone() {
        if (deviceMmi == null || deviceMmi.getAssistant().getValue() == DeviceMmiConstants.ASSISTANT_UNSET) {
            return;
        }
        if (isChanging) {
            return;
        } else {
            isChanging = true;
        }

        // A new indicator is made for each change. Its observer is bound to the activity's
        // lifecycle.
        ChangingIndicatorManager indicatorManager = new ChangingIndicatorManager(baseActivity, getContext());
        indicatorManager.showChangingDialog(getActivity(), false, false);
        indicatorManager.setCheckAssistantMode(true);
        indicatorManager.isReConnected.observe(getActivity(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean reConnectedFlag) {
                // Only a true report unlocks taps; a false one leaves isChanging set. deviceMmi is
                // then read again for the selected address, so later taps use whatever instance
                // DeviceManager now holds.
                if(reConnectedFlag.equals(true)){
                    isChanging = false;
                    deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
                }
            }
        });
        // The radio is marked before the device answers; the assistant observer repaints it from
        // the value the device later reports.
        setAssistant(AssistantType.SmartPhone);
        checkAssistant(AssistantType.SmartPhone);
    }

    /**
     * Same flow as changeToSmartphone, but skipped without device data or when the device already
     * reports ASSISTANT_DISABLE.
     */
    private void changeToOff() {
        if (deviceMmi == null || deviceMmi.getAssistant().getValue() == DeviceMmiConstants.ASSISTANT_DISABLE) {
            return;
        }
        if (isChanging) {
            return;
        } else {
            isChanging = true;
        }

        ChangingIndicatorManager indicatorManager = new ChangingIndicatorManager(baseActivity, getContext());
        indicatorManager.showChangingDialog(getActivity(), false, false);
        indicatorManager.setCheckAssistantMode(true);
        indicatorManager.isReConnected.observe(getActivity(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean reConnectedFlag) {
                if(reConnectedFlag.equals(true)){
                    isChanging = false;
                    deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
                }
            }
        });
        // Same order as in changeToSmartphone: write ASSISTANT_DISABLE, then mark the Off radio
        // ahead of the device's answer.
        setAssistant(AssistantType.Off);
        checkAssistant(AssistantType.Off);
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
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

        if (dialog != null) {
            MyLogger.getInstance().debugLog(10, "AssistantSelectFragment onDestroy: dialog killed");
            dialog.dismiss();
            dialog = null;
        }

        // Checking flag of mode change in progress is executed
        if(dataStore.isModeChanging()){
            // The flag is reset before the cached device data is dropped, so a later destroy does
            // not clear it a second time.
            dataStore.setModeChanging(false);
            MyLogger.getInstance().debugLog(10,"AssistantSelectFragment onDestroy : action of connecting mode change was executed, but this app task killed, so cleared deviceMmi instance.");
            DeviceManager.getInstance().clearDeviceMmi();
        }
    }

    /**
     * Only swaps drawables. Exactly one radio gets the active image, and any type other than Alexa
     * or Off lights the smartphone radio.
     */
    private void checkAssistant(AssistantType type){
        if (type == AssistantType.Alexa) {
            amazonAlexa.setImageResource(R.drawable.radiobutton);
            onboardAssistant.setImageResource(R.drawable.radiobutton_inactive_gray);
            assistantOff.setImageResource(R.drawable.radiobutton_inactive_gray);
        }
        else if (type == AssistantType.Off) {
            amazonAlexa.setImageResource(R.drawable.radiobutton_inactive_gray);
            onboardAssistant.setImageResource(R.drawable.radiobutton_inactive_gray);
            assistantOff.setImageResource(R.drawable.radiobutton);
        }
        else{
            amazonAlexa.setImageResource(R.drawable.radiobutton_inactive_gray);
            onboardAssistant.setImageResource(R.drawable.radiobutton);
            assistantOff.setImageResource(R.drawable.radiobutton_inactive_gray);
        }

    }

    /**
     * Alexa only navigates. Off writes ASSISTANT_DISABLE and SmartPhone writes ASSISTANT_UNSET,
     * both through deviceMmi, which must be non-null here.
     */
    private void setAssistant(AssistantType type){
        if (type == AssistantType.Alexa) {
            showAssitantFragment();
        }
        else if (type == AssistantType.Off) {
            deviceMmi.setAssistant(DeviceMmiConstants.ASSISTANT_DISABLE);
        }
        else{
            deviceMmi.setAssistant(DeviceMmiConstants.ASSISTANT_UNSET);
        }
    }

    /**
     * Uses the fragment manager this fragment belongs to and adds the transaction to the back
     * stack, so a back press or Up pops AssistantFragment and returns to this screen.
     */
    private void showAssitantFragment() {
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations( android.R.animator.fade_in, android.R.animator.fade_out,
                        android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, AssistantFragment.getInstance())
                .commit();
    }

    /**
     * Choice on the UI side. The observer maps DeviceMmiConstants into it, and setAssistant maps
     * it back.
     */
    enum AssistantType {
        Alexa,
        SmartPhone,
        Off
    }
}
