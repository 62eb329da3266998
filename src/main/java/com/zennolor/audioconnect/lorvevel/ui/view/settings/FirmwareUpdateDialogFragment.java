/*
 * Shows a full-screen, non-cancelable firmware update prompt and reports the user's choice through
 * three Boolean LiveData flags (update, later, ok) that start false and are posted true on a tap.
 * The isLowBattery and isSingleUse arguments choose between Update/Later buttons and a single OK
 * button. Tapping Update compares the downloaded firmware version with the latest promoted one. If
 * the download is already current it reports update at once; otherwise it shows a downloading
 * indicator, watches the device's firmware state for a transfer with a matching version, and
 * reports later if FAIL_SAFE_TIME passes first.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.DownloadingIndicatorManager;
import com.zennolor.audioconnect.ui.view.AddNewDeviceActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.Locale;

public class FirmwareUpdateDialogFragment extends DialogFragment {
    private Dialog dialog;
    private Button buttonFwUpdate;
    private Button buttonFwUpdateLater;
    private Button buttonFwUpdateOk;
    private TextView textDescriptionTitle;
    private TextView textUpdateInfo;
    /**
     * Callers observe these flags; they are created with value false in the constructor, so the
     * getters never return null, even before onCreateDialog.
     */
    private MutableLiveData<Boolean> updateTaped;
    private MutableLiveData<Boolean> laterTaped;
    private MutableLiveData<Boolean> okTaped;

    private boolean isLowBattery;
    private boolean isSingleUse;
    private int latestFwVersion;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * it is the one that runs the fail-safe runnable.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private DeviceMmiLorvevel deviceMmi;
    private Context mContext;
    private DownloadingIndicatorManager downloadingIndicator;
    private MutableLiveData<Integer> fwState;
    private DataStore dataStore;
    /**
     * Milliseconds: 60000 gives the device one minute to reach the transfer state.
     */
    private int FAIL_SAFE_TIME = 60000;

    public FirmwareUpdateDialogFragment() {
        // Without Bluetooth permission deviceMmi stays null, which is why onCreateDialog returns
        // before wiring any view that reads it.
        if (PermissionManager.getInstance().isBluetoothPermission())
            deviceMmi = (DeviceMmiLorvevel) DeviceManager.getInstance().getDeviceMmi();

        mContext = MyApplication.getAppContext();
        initNotification();
        dataStore = new DataStore(mContext);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateDialog:");
        // Must run before initHidden, because button visibility depends on the two argument flags.
        getArgument();
        dialog = new Dialog(getActivity());
        initDialog();
        // The early return leaves the buttons without listeners and makes the dialog cancelable,
        // so the user can still close it with back or an outside touch.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateDialog: Bluetooth Permission was denied.");
            setCancelable(true);
            return dialog;
        }
        getViewItem();
        initHidden();
        setOnClickListener();
        textUpdateInfo.setText(deviceMmi.getPromoteString());
        // Records, per selected device address, that the promote dialog has been shown.
        dataStore.setShowedFwPromoteDialog(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
        return dialog;
    }

    private void initNotification() {
        updateTaped = new MutableLiveData<>();
        laterTaped = new MutableLiveData<>();
        okTaped = new MutableLiveData<>();
        updateTaped.setValue(false);
        laterTaped.setValue(false);
        okTaped.setValue(false);
    }

    public MutableLiveData<Boolean> getUpdateTaped() {
        return updateTaped;
    }

    public MutableLiveData<Boolean> getLaterTaped() {
        return laterTaped;
    }

    public MutableLiveData<Boolean> getOkTaped() {
        return okTaped;
    }

    private void getArgument() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getArgument:");
        // Missing keys default to false, but the fragment must be created with an arguments
        // Bundle, since getArguments() is dereferenced directly.
        isLowBattery = getArguments().getBoolean("isLowBattery", false);
        isSingleUse = getArguments().getBoolean("isSingleUse", false);
    }

    private void initDialog() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initDialog:");
        // Android requires requestFeature before setContentView; reversing the two lines throws at
        // runtime.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_firmware_update_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Alpha 179 of 255 gives roughly a 70% black scrim behind the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(179, 0, 0, 0)));
        // Non-cancelable, so back and outside touches are ignored and only a button closes the
        // dialog.
        setCancelable(false);
    }

    private void getViewItem() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getViewItem:");
        textDescriptionTitle = dialog.findViewById(R.id.descriptionTitle);
        buttonFwUpdate = dialog.findViewById(R.id.buttonFwUpdate);
        buttonFwUpdateLater = dialog.findViewById(R.id.buttonFwUpdateLater);
        buttonFwUpdateOk = dialog.findViewById(R.id.buttonFwUpdateOk);
        textUpdateInfo = dialog.findViewById(R.id.updateInfo);

    }

    private void initHidden() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initHidden:");
        final String language = Locale.getDefault().getLanguage();
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            textDescriptionTitle.setVisibility(View.GONE);
        }
        // Example: with both flags false in MainActivity, Update and Later show and OK hides. In
        // AddNewDeviceActivity only Update shows. In any other host, Later keeps its layout
        // visibility. If either flag is true, only OK shows.
        if (!isLowBattery && !isSingleUse) {
            buttonFwUpdate.setVisibility(View.VISIBLE);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                buttonFwUpdateLater.setVisibility(View.VISIBLE);
            } else if (activity instanceof AddNewDeviceActivity) {
                buttonFwUpdateLater.setVisibility(View.GONE);
            }
            buttonFwUpdateOk.setVisibility(View.GONE);
        } else {
            buttonFwUpdate.setVisibility(View.GONE);
            buttonFwUpdateLater.setVisibility(View.GONE);
            buttonFwUpdateOk.setVisibility(View.VISIBLE);
        }
    }

    private void setOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setOnClickListener:");
        buttonFwUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " buttonFwUpdate onClick:");

                // The promoted version comes back as an int and is compared against the stored
                // version string with its dots removed.
                latestFwVersion = deviceMmi.getLatestVersionFromPromoteXml();

                final String fwBinVersionStr = dataStore.getDownloadedFirmwareVersion(deviceMmi.getModelId().getValue());

                if (fwBinVersionStr != null && !fwBinVersionStr.isEmpty()) {
                    // For example, "1.2.3" becomes "123" and parses to 123. A string that still
                    // holds non-digits makes Integer.parseInt throw NumberFormatException.
                    final String removeDot = fwBinVersionStr.replace(".", "");
                    final int fwBinVersion = Integer.parseInt(removeDot);

                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName()
                            + " setOnClickListener: fwBinVersion =" + fwBinVersion + ", latestFwVersion = " + latestFwVersion);

                    // If the download is as new as or newer than the promoted version, say latest
                    // 123 and downloaded 123, no transfer wait is needed.
                    if (latestFwVersion <= fwBinVersion) {
                        MyLogger.getInstance().debugLog(10, getClass().getSimpleName()
                                + " setOnClickListener: downloaded version was latest.");
                        updateTaped.postValue(true);
                        dismiss();
                        return;
                    }
                }

                // Reached when no version is stored or the stored one is older, so the dialog
                // waits for the device instead.
                final FragmentActivity activity = getActivity();

                if (activity != null) {
                    downloadingIndicator = new DownloadingIndicatorManager();
                    downloadingIndicator.showDownloadingDialog(getActivity(), R.string.id_00700);

                    // The observer is bound to the activity's lifecycle, not the fragment's, so it
                    // outlives this dialog unless it is removed explicitly, as the success path
                    // and the fail-safe both do.
                    fwState = deviceMmi.getFwState();
                    fwState.observe(getActivity(), new Observer<Integer>() {
                        @Override
                        public void onChanged(Integer integer) {
                            MyLogger.getInstance().debugLog(10, "FirmwareUpdateDialogFragment fwState: " + integer);
                            if (integer != null) {
                                // Only the transfer state is acted on; every other state is just
                                // logged.
                                if (integer.intValue() == DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId().intValue()) {
                                    // The store is re-read on each state change, so a version
                                    // saved after the tap is picked up. Unlike the tap check, this
                                    // requires exact equality.
                                    final String fwBinVersionStr = dataStore.getDownloadedFirmwareVersion(deviceMmi.getModelId().getValue());

                                    if (fwBinVersionStr != null && !fwBinVersionStr.isEmpty()) {
                                        final String removeDot = fwBinVersionStr.replace(".", "");
                                        final int fwBinVersion = Integer.parseInt(removeDot);

                                        MyLogger.getInstance().debugLog(10, getClass().getSimpleName()
                                                + " setOnClickListener: fwBinVersion =" + fwBinVersion + ", latestFwVersion = " + latestFwVersion);

                                        if (latestFwVersion == fwBinVersion) {
                                            // Cancels the fail-safe first, so it cannot also post
                                            // laterTaped after a success.
                                            handler.removeCallbacks(runnable);
                                            fwState.removeObservers(getActivity());
                                            downloadingIndicator.closeDownloadingDialog();
                                            updateTaped.postValue(true);
                                            dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // Gives up waiting for the transfer state after FAIL_SAFE_TIME
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.getInstance().debugLog(10, "FirmwareUpdateDialogFragment setOnClickListener: failSafe was fired.");
                            fwState.removeObservers(getActivity());
                            downloadingIndicator.closeDownloadingDialog();
                            laterTaped.postValue(true);
                            // The fail-safe reports later even when the dialog was already
                            // dismissed; it only skips the dismiss call.
                            if (dialog.isShowing()) {
                                FirmwareUpdateDialogFragment.this.dismiss();
                            }
                        }
                    };
                    // The timer starts only after the observer is registered, so every wait has a
                    // deadline.
                    handler.postDelayed(runnable, FAIL_SAFE_TIME);
                }
            }
        });

        buttonFwUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " buttonFwUpdateLater onClick:");
                // postValue delivers on the main thread asynchronously, so observers may run after
                // dismiss has begun.
                laterTaped.postValue(true);
                dismiss();
            }
        });

        buttonFwUpdateOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " buttonFwUpdateOk onClick:");
                okTaped.postValue(true);
                dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
        // handler is nulled only when a runnable was scheduled; the runnable is removed first so
        // it cannot fire after destruction.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
            handler = null;
        }
        if (downloadingIndicator != null) {
            downloadingIndicator.closeDownloadingDialog();
            downloadingIndicator = null;
        }
        // Assumes onCreateDialog already assigned dialog; it is null until then.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
