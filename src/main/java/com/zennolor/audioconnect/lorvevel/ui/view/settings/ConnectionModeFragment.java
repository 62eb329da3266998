/*
 * Lets the user switch the selected Bluetooth device's A2DP codec mode between sound-quality
 * priority and connection priority, shown as two radio buttons. onResume sets up the action bar,
 * wires the radios and calls refresh, which fetches the device's DeviceMmi and observes its codec
 * value to keep the checked radio in sync. Tapping the unselected mode sets radioChanging and asks
 * for confirmation. OK shows a changing indicator and writes the new codec to deviceMmi, and a
 * later reconnection clears radioChanging and calls refresh again. Cancel clears radioChanging and
 * re-checks the other mode.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ChangingIndicatorManager;
import com.zennolor.audioconnect.util.MyLogger;

public class ConnectionModeFragment extends Fragment {

    /**
     * Host activity, cast once in onCreateView; supplies the connected LiveData, view lookups and
     * the context for ChangingIndicatorManager.
     */
    private BaseActivity baseActivity;

    /**
     * Set by refresh and null when no device object exists for the selected address, in which case
     * both click handlers do nothing.
     */
    private DeviceMmi deviceMmi;

    /**
     * True from an accepted radio click until Cancel or a reported reconnection; the touch
     * listeners consume events while it is set, so a second change cannot start.
     */
    private boolean radioChanging = false;

    /**
     * The confirmation dialog last shown, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;

    private DataStore dataStore;

    public static Fragment getInstance() {
        return new ConnectionModeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");
        dataStore = new DataStore(getContext());
        // Each new view starts with the stored mode-change flag cleared, so onDestroy only acts on
        // a change flagged after this point.
        dataStore.setModeChanging(false);
        baseActivity = (BaseActivity) getActivity();
        baseActivity.connected.setValue(false);
        return inflater.inflate(R.layout.fragment_connection_mode, container, false);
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

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        ((TextView) activity.findViewById(R.id.tvTitle)).setText(R.string.title_setting_connection_mode);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Without Bluetooth permission, setup stops here: no listeners, no refresh, and deviceMmi
        // keeps whatever value it had.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        getActivity().findViewById(R.id.radioSoundQualityPriority).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickConnectionModeSound();
            }
        });

        // Swallow touches while a mode change is in progress
        getActivity().findViewById(R.id.radioSoundQualityPriority).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the button's click listener never runs;
                // returning false leaves normal touch handling, and the click, in place.
                if (radioChanging) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        getActivity().findViewById(R.id.radioConnectionPriority).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickConnectionModeConnection();
            }
        });

        // Same gate as the sound-quality radio, so neither button reacts during a pending change.
        getActivity().findViewById(R.id.radioConnectionPriority).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (radioChanging) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        getActivity().findViewById(R.id.tvLdac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLDACModeSound();
            }
        });


            refresh();


        // The divider is only made visible when a model id is known and
        // Constants.getDeviceModelOvh maps it to a non-null value; nothing here hides it again.
        if (deviceMmi != null && deviceMmi.getModelId() != null && deviceMmi.getModelId().getValue() != null) {
            View dividerLDAC = baseActivity.findViewById(R.id.dividerConnectionMode);
            if (Constants.getDeviceModelOvh(deviceMmi.getModelId().getValue()) != null) {
                dividerLDAC.setVisibility(View.VISIBLE);
            }
        }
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
        // Dismisses a confirmation dialog that is still open so it does not outlive the fragment.
        if (dialog != null) {
            MyLogger.getInstance().debugLog(10, "ConnectionModeFragment onDestroy: dialog killed");
            dialog.dismiss();
            dialog = null;
        }
        // If the stored flag still reports a mode change in progress when the fragment is
        // destroyed, the flag is reset and DeviceManager's cached DeviceMmi is cleared.
        if (dataStore.isModeChanging()) {
            dataStore.setModeChanging(false);
            MyLogger.getInstance().debugLog(10, "ConnectionModeFragment onDestroy : action of connecting mode change was executed, but this app task killed, so cleared deviceMmi instance.");
            DeviceManager.getInstance().clearDeviceMmi();
        }
    }

    private void refresh() {
        MyLogger.getInstance().debugLog(10, "ConnectionModeFragment refresh(): ");
        String BDAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(BDAddress);

        // On null the field is left null and no codec observer is registered, so the radios keep
        // their layout state.
        if (deviceMmi == null) {
            MyLogger.getInstance().debugLog(10, "ConnectionModeFragment refresh(): deviceMmi is null BDAddress = " + ((BDAddress.isEmpty()) ? "Empty" : BDAddress));
            return;
        }
            // refresh runs on each resume and after a reconnect, so the previous observer is removed first.
            deviceMmi.getA2dpOptionCodec().removeObservers(getViewLifecycleOwner());
            // Tied to the view lifecycle, so the observer stops when the view is destroyed; it
            // also receives the current codec value once the view is started, which sets the
            // initial check.
            deviceMmi.getA2dpOptionCodec().observe(getViewLifecycleOwner(),
                    new Observer<DeviceMmiConstants>() {
                        @Override
                        public void onChanged(DeviceMmiConstants optionCodecs) {
                            updateCodecChecks(optionCodecs);
                        }
                    });
    }

    private void onClickConnectionModeSound() {
        // Proceeds only when a device object exists, its current codec differs from the requested
        // one and no change is pending. Example: current CONNECTION_PRIORITY, tap sound quality,
        // so radioChanging becomes true and the dialog opens; if SOUND_QUALITY_PRIORITY is already
        // current, the tap changes nothing.
        if (deviceMmi != null && deviceMmi.getA2dpOptionCodec().getValue() != DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY && !radioChanging) {
            radioChanging = true;
            MyLogger.getInstance().debugLog(10, "ConnectionModeFragment onClickConnectionModeSound(): A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY");
            showChangeModeInfoDialog(DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY);
        }
    }

    private void onClickConnectionModeConnection() {
        // Mirror of the sound-quality handler with the opposite mode.
        if (deviceMmi != null && deviceMmi.getA2dpOptionCodec().getValue() != DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY && !radioChanging) {
            radioChanging = true;
            MyLogger.getInstance().debugLog(10, "ConnectionModeFragment onClickConnectionModeConnection(): A2DP_CODEC_MODE_CONNECTION_PRIORITY");
            showChangeModeInfoDialog(DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY);
        }
    }

    private void onClickLDACModeSound() {
    }

    /**
     * The tapped RadioButton is already checked by the time this runs, so the Cancel path has to
     * undo that check itself.
     */
    private void showChangeModeInfoDialog(final DeviceMmiConstants optionCodecs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.id_00571);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyLogger.getInstance().debugLog(10, "ConnectionModeFragment showChangeModeInfoDialog(): change");
                showChangingDialog(optionCodecs);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyLogger.getInstance().debugLog(10, "ConnectionModeFragment showChangeModeInfoDialog(): canceled");
                radioChanging = false;

                // Re-checks the mode opposite to the one requested. Example: requested
                // SOUND_QUALITY_PRIORITY, cancelled, so the connection-priority radio is checked
                // again.
                if (optionCodecs == DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY) {
                    updateCodecChecks(DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY);
                } else {
                    updateCodecChecks(DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY);
                }
            }
        });
        // Because the dialog cannot be dismissed any other way, radioChanging is always resolved
        // by one of the two buttons.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void showChangingDialog(final DeviceMmiConstants optionCodecs) {
        MyLogger.getInstance().debugLog(10, "ConnectionModeFragment showChangingDialog(): ");
        ChangingIndicatorManager changingIndicatorManager = new ChangingIndicatorManager(baseActivity, getContext());
        changingIndicatorManager.showChangingDialog(getActivity(), true, false);
        changingIndicatorManager.setCheckConnectionMode(true);
        // Only a true value clears radioChanging and rebinds through refresh; while it is false or
        // unset, touches on both radios stay blocked.
        changingIndicatorManager.isReConnected.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isReconnected) {
               if (isReconnected.equals(true)) {
                    radioChanging = false;
                    refresh();
                }
            }
        });
        // The codec is written only after the indicator is showing and the reconnect observer is
        // registered.
        deviceMmi.setA2dpOptionCodec(optionCodecs);
    }

    /**
     * Used both by the codec observer and by the Cancel path. Checking one RadioButton in the
     * group unchecks the other, and any value other than the two modes leaves neither checked.
     */
    private void updateCodecChecks(DeviceMmiConstants optionCodecs) {
        switch (optionCodecs) {
            case A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY:
                ((RadioButton) getActivity().findViewById(R.id.radioSoundQualityPriority)).setChecked(true);
                break;
            case A2DP_CODEC_MODE_CONNECTION_PRIORITY:
                ((RadioButton) getActivity().findViewById(R.id.radioConnectionPriority)).setChecked(true);
                break;
            default:
                ((RadioGroup)getActivity().findViewById(R.id.radiogroupConnectionMode)).clearCheck();
                break;
        }
    }
}
