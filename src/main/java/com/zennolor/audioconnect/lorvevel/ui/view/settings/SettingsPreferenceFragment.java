/*
 * Builds the device settings screen from a preference XML and keeps it in step with the connected
 * headset's state held in a DeviceMmi instance. Each onResume runs refresh(), which finds the
 * target Bluetooth address, sends the user away if the device is gone, and otherwise fills
 * summaries, click handlers and LiveData observers for every entry. Switch entries for LED flash
 * and key enable use a 3000 ms Timer as a fallback that snaps the switch back to the device's
 * reported state if no answer arrives. The shared isShowing flag blocks a second navigation until
 * onResume clears it. A trouble-report flow fetches content through LogStorage and finishes in
 * onResponse.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.AutoPowerOff;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.InformationListManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.manager.TroubleApiGateway;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.InformationListActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.ui.view.TroubleSelectActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives LogStorage callbacks through LogStorageListener; it is registered only while a
 * trouble-content request started from the "when trouble" entry is pending.
 */
public final class SettingsPreferenceFragment extends PreferenceFragmentCompat
        implements LogStorageListener {

    /**
     * Host activity, cast once in onCreatePreferences; the cast throws ClassCastException if the
     * host is not a BaseActivity, so the null checks before navigation only cover a host that is
     * missing.
     */
    private BaseActivity baseActivity;

    /**
     * Remote device for the current address, set in refresh(); the trouble and notification
     * handlers read its address to look up the stored model ID.
     */
    private BluetoothDevice connectingDevice;

    /**
     * Device state holder fetched from DeviceManager in refresh(); all summaries, switches and
     * observers read from it, so it must be set before any handler registered here runs.
     */
    private DeviceMmi deviceMmi;

    private BluetoothManager mBluetoothManager;

    /**
     * Display name shown as the device name summary; refresh() fills it from the stored nickname,
     * then the reflective alias, then the Bluetooth name, then the MAC address.
     */
    private String alias;

    /**
     * Bluetooth address of the selected device, taken from DeviceManager or, when that is empty,
     * from the DEVICE_ADDRESS intent extra.
     */
    private String address;

    /**
     * Created only after refresh() has confirmed the connection, so any code that runs before a
     * successful refresh() sees null here.
     */
    private DataStore dataStore;

    /**
     * Navigation guard set by the goto methods and cleared in onResume and when the no-browser
     * dialog closes; while true, further clicks return false and do nothing.
     */
    private boolean isShowing = false;

    /**
     * Delay before the LED flash timer resets the switch to the device's reported state when no
     * LED value has arrived.
     */
    private int LED_SETTING_TIME_OUT_MILLI_SECOND = 3000;

    /**
     * Delay before the key enable timer resets the switch to the device's reported state when no
     * key enable value has arrived.
     */
    private int KEY_ENABLE_SETTING_TIME_OUT_MILLI_SECOND = 3000;

    /**
     * Pending LED fallback timer; replaced on each start and cancelled by
     * stopLedFlashSettingTimer.
     */
    private Timer ledFlashSettingTimer;

    private TimerTask ledFlashSettingTimerTask;

    /**
     * Custom switch given this fragment and deviceMmi in refresh(); kept hidden until the observer
     * sees a valid LED value.
     */
    private LedFlashSwitchPreference ledFlashSwitchPreference;

    private Preference ledFlashLinePreference;

    /**
     * LiveData of the raw LED flash value from deviceMmi; only LED_FLASH_OFF and LED_FLASH_ON
     * values make the switch visible.
     */
    private MutableLiveData<Integer> lefFlashSetting;

    private Timer keyEnableSettingTimer;

    private TimerTask keyEnableSettingTimerTask;

    private KeyEnableSwitchPreference keyEnableSwitchPreference;

    private Preference keyEnableLinePreference;

    private Preference keyCustomizePreference;

    private Preference keyCustomizeLinePreference;

    /**
     * LiveData of the raw key enable value; together with the two key-map flags it decides whether
     * the key enable switch or the customize entry is shown.
     */
    private MutableLiveData<Integer> keyEnableSetting;

    /**
     * True when a key map is set for the left side; a true value on either side is needed before
     * the customize entry can appear.
     */
    private MutableLiveData<Boolean> isSetKeyMapLeft;

    private MutableLiveData<Boolean> isSetKeyMapRight;

    /**
     * Only loads the XML and stores the host; all device-dependent setup is left to refresh() so
     * it is redone on every resume.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreatePreferences:");
        baseActivity = (BaseActivity) getActivity();
        addPreferencesFromResource(R.xml.pref);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();

        // The custom action bar view must be set before findViewById can locate tvTitle; if the
        // host has no support action bar this call throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView title = activity.findViewById(R.id.tvTitle);
        title.setText(R.string.title_setting);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Clears the navigation guard on every resume, so returning from a pushed fragment or
        // activity lets the next click navigate again.
        isShowing = false;

        // Without Bluetooth permission none of the device lookups can run, so the screen stays as
        // the XML left it.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            // bluetooth permission was denied.
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        // refresh() returns false when it has already sent the user to another screen or the
        // device is not connected, and then dataStore and connectingDevice may be unset.
        if (!refresh()) {
            // device was disconnected.
            return;
        }

        // check trouble api
        String modelName = getString(Constants.getDeviceModel(Constants.convertModelIDtoConstants(Integer.parseInt(dataStore.getmodelID(connectingDevice.getAddress())))).getResourceId());

        // The model name passed here comes from the stored model ID string, which Integer.parseInt
        // turns into a number; a stored value that is not a decimal integer throws
        // NumberFormatException.
        TroubleApiGateway.getInstance().apiGatewayNoticeList(modelName);

        // Runs only when the app was started to confirm whether an earlier problem is solved; the
        // boot type is set back to NONE before the dialog appears so a later resume does not show
        // it again.
        if (TroubleInfoManager.BootType.CONFIRM_SOLVED.equals(TroubleInfoManager.getInstance().getBootType())) {
            TroubleInfoManager.getInstance().initializeLogStorage();

            // Removes the reminder notification that led to this confirmation, since the user is
            // now answering it.
            NotificationManager nm = new NotificationManager();
            nm.deleteNotification(Constants.NotificationId.OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID.getNotificationId());
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            // show dialog
            TroubleInfoManager.getInstance().showConfirmSolvedDialog(baseActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes: proc log upload resolve
                    baseActivity.startLogUploadResolve(true);
                    dialog.dismiss();
                    // The thanks toast depends on the stored toast setting; with the setting off
                    // the Yes path only uploads and closes.
                    if (dataStore.getToastDisplay()) {
                        TroubleInfoManager.getInstance().showThanksToast(baseActivity);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No: proc log upload unresolve
                    baseActivity.startLogUploadResolve(false);
                    dialog.dismiss();

                    // support
                    TroubleInfoManager.getInstance().showApologyDialog(baseActivity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The support link comes from TroubleInfoManager; a null or empty
                            // value skips opening a browser and only closes the apology dialog.
                            String uri = TroubleInfoManager.getInstance().getSupportUri();
                            if (uri != null && !"".equals(uri)) {
                                Uri u = Uri.parse(uri);
                                Intent i = new Intent(Intent.ACTION_VIEW, u);
                                try {
                                    // ACTION_VIEW needs an app that can handle the URI; when none
                                    // exists the catch shows a no-browser message and the toast
                                    // comes after the user confirms it.
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    // no browser installed.
                                    new AlertDialog.Builder(baseActivity)
                                            .setMessage(R.string.text_no_browser)
                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                    if (dataStore.getToastDisplay()) {
                                                        TroubleInfoManager.getInstance().showThanksToast(baseActivity);
                                                    }
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (dataStore.getToastDisplay()) {
                                TroubleInfoManager.getInstance().showThanksToast(baseActivity);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();
        // Closes any progress dialog still open from the trouble flow so it does not outlive the
        // visible screen.
        baseActivity.progressDialogClose();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
        // Cancels both fallback timers so no reset callback touches the switches while the
        // fragment is stopped.
        stopLedFlashSettingTimer();
        stopKeyEnableSettingTimer();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        // Dialogs still open would leak the destroyed activity window, so both are dismissed and
        // cleared here.
        if (noBrowserDialog != null) {
            noBrowserDialog.dismiss();
            noBrowserDialog = null;
        }
        if (keyEnableWarningDialog != null) {
            keyEnableWarningDialog.dismiss();
            keyEnableWarningDialog = null;
        }
        // Unregisters from LogStorage in case a trouble request was still pending, so onResponse
        // cannot reach a destroyed fragment.
        LogStorage.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Holds the no-browser dialog from gotoWebOnlineManual so onDestroy can dismiss it.
     */
    private AlertDialog noBrowserDialog = null;

    /**
     * Resolves the device and wires every preference; returns true only when the device is
     * connected and setup went through. Call order matters: address, connection check, deviceMmi
     * and dataStore must be set before the listeners and observers below, which read them later.
     */
    private boolean refresh() {
        boolean result = true;

        Intent intent = baseActivity.getIntent();
        DeviceManager deviceManager = DeviceManager.getInstance();

        // Obtains the system BluetoothManager from the application context so the lookup does not
        // depend on the fragment still being attached.
        mBluetoothManager = (BluetoothManager) MyApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);

        // The assignment and test run together: a non-empty address from DeviceManager is used as
        // is, an empty one falls back to the intent extra.
        if ((address = deviceManager.getSelectBluetoothDeviceBDAddress()).equals("")) {
            address = intent.getStringExtra("DEVICE_ADDRESS");
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " refresh:address " + address);
            // No address from either source means there is nothing to show, so the task is cleared
            // and the app restarts at SplashActivity.
            if (address == null) {
                // device was disconnected.
                Intent disconnectedIntent = new Intent(baseActivity, SplashActivity.class);
                disconnectedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                baseActivity.startActivityAssumedAsync(disconnectedIntent, baseActivity);
                deviceManager.clearDeviceMmi();
                result = false;
                return result;
            }
            // Stores the address from the intent back into DeviceManager so later screens and
            // calls to this method find it there.
            deviceManager.setSelectBluetoothDevice(new BluetoothDeviceInfo(mBluetoothManager.getAdapter().getRemoteDevice(address), true));
        }
        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment refresh bdAddress is :" + address);
        // A known address is not enough; the device must also be connected, otherwise the settings
        // cannot be read.
        if (!deviceManager.isBTConnected(mBluetoothManager.getAdapter().getRemoteDevice(address))) {
            // With Bluetooth on, the user goes to the device list to pick or reconnect; with
            // Bluetooth off the method just returns false and leaves the screen in place.
            if (PermissionManager.getInstance().isBluetoothEnabled()) {
                // device was disconnected.
                Intent disconnectedIntent = new Intent(baseActivity, SelectDeviceActivity.class);
                disconnectedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                baseActivity.startActivityAssumedAsync(disconnectedIntent, baseActivity);
                deviceManager.clearDeviceMmi();
                result = false;
                return result;
            }
            result = false;
            return result;
        }
        // Per-address device state; every summary and observer below reads from this instance.
        deviceMmi = deviceManager.getDeviceMmi(address);
        dataStore = new DataStore(getContext());

        // The extra is set back to false in the intent right away so the next resume does not push
        // DeviceInfoFragment a second time.
        if (intent.getBooleanExtra("EXTRA_NEW_FIRMWARE", false)) {
            intent.putExtra("EXTRA_NEW_FIRMWARE", false);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " EXEC_FOTA = " + intent.getBooleanExtra("EXEC_FOTA", false));

            // Passes EXEC_FOTA on to DeviceInfoFragment, defaulting to false when the activity was
            // started without it.
            Fragment fragment = DeviceInfoFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXEC_FOTA", intent.getBooleanExtra("EXEC_FOTA", false));
            fragment.setArguments(bundle);
            this.gotoNextFragment(fragment);
        }

        // Like the firmware extra above, this one is cleared first so the update starts only once
        // for this intent.
        if (intent.getBooleanExtra("EXTRA_FIRMWARE_UPDATABLE", false)) {
            intent.putExtra("EXTRA_FIRMWARE_UPDATABLE", false);
            // really start fota.
            dataStore.setViewState(ViewState.ViewStateEnum.STATE_UPDATE);
            dataStore.setCurrentUpdateDevice(deviceManager.getSelectBluetoothDeviceBDAddress());
            deviceMmi.fotaDoUpdate();
            // Clears the task and moves to the device list; the code after this block still runs
            // and wires the preferences of this fragment.
            Intent nextIntent = new Intent(getContext(), SelectDeviceActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (this.baseActivity == null) {
                MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment gotoDeviceList: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
            } else {
                this.baseActivity.startActivityAssumedAsync(nextIntent, baseActivity);
            }

        }

// online manual
        //setOnlineManual
        findPreference(getString(R.string.pref_key_online_manual)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoWebOnlineManual();
            }
        });

        // friendly name.
        connectingDevice = mBluetoothManager.getAdapter().getRemoteDevice(address);
        // A nickname saved by the user takes priority over any name the Bluetooth stack reports.
        alias = dataStore.getNickname(address);
        if (alias == null || alias.isEmpty()) {
            // getAlias is called through reflection; any failure such as a missing method or a
            // security error is caught and printed, leaving alias null so the next fallback
            // applies.
            try {
                Method method = BluetoothDevice.class.getMethod("getAlias");
                alias = (String) method.invoke(connectingDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each fallback runs only while alias is still null or empty, so the first non-empty
        // source wins.
        if (alias == null || alias.isEmpty()) {
            // if invoke failed, then use bluetooth device name field.
            alias = connectingDevice.getName();
        }
        // The MAC address is the last resort and is never empty, so the summary always shows
        // something.
        if (alias == null || alias.isEmpty()) {
            // use MAC address.
            alias = connectingDevice.getAddress();
        }

        //setDeviceName
        Preference devName = findPreference(getString(R.string.pref_key_device_name));
        // The summary is read once per refresh; a rename done in DeviceNameFragment appears when
        // this fragment resumes.
        devName.setSummary(alias);
        devName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(DeviceNameFragment.getInstance());
            }
        });

        // device list
        //setDeviceDetectSearch
        findPreference(getString(R.string.pref_key_find_device)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoDeviceList();
            }
        });

        //set connection mode summary
        //setCodecMode
        Preference connectionModePreference = findPreference(getString(R.string.pref_key_connection_mode));
        // Passing -1 for the second argument always takes the default branch in
        // updateConnectionModeSummary, so only the codec part can come from device state.
        String connectionModeSummary = updateConnectionModeSummary(deviceMmi.getA2dpOptionCodec().getValue(), -1);
        connectionModePreference.setSummary(connectionModeSummary);
        connectionModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(ConnectionModeFragment.getInstance());
            }
        });

//setAutoPowerOff
        Preference autoPowerOffPreference = findPreference(getString(R.string.pref_key_auto_power_off));
        // getAutoPwroff() may hold null, which updateAutoPowerOffSummary turns into an empty
        // summary instead of failing.
        String autoPowerOffSummary = updateAutoPowerOffSummary(deviceMmi.getAutoPwroff().getValue());
        autoPowerOffPreference.setSummary(autoPowerOffSummary);
        autoPowerOffPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(AutoPowerOffFragment.getInstance());
            }
        });

        //setLang (VoiceLanguage)
        Preference voiceLanguagePreference = findPreference(getString(R.string.pref_key_voice_language));
        // A null or unknown language value gives an empty summary.
        String voiceLanguageSummary = updateVoiceLanguageSummary(deviceMmi.getLang().getValue());
        voiceLanguagePreference.setSummary(voiceLanguageSummary);
        voiceLanguagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(VoiceLanguageFragment.getInstance());
            }
        });

        //setOutside
        pref_setting_outside = findPreference(getString(R.string.pref_key_setting_outside));
        pref_line_outside = findPreference("pref_line_outside");
        // The outside entry and its divider line are shown only when the device reports the
        // feature; the observer below keeps both in step later.
        pref_setting_outside.setVisible(deviceMmi.isOutsideToggleSettingAvailable());
        pref_line_outside.setVisible(deviceMmi.isOutsideToggleSettingAvailable());

        pref_setting_outside.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(SettingOutsideFragment.getInstance());
            }
        });

        // refresh() runs on every resume, so existing observers owned by this fragment are removed
        // before adding one, otherwise each resume would add another copy.
        deviceMmi.getOutsideToggleSetting().removeObservers(this);
        // LiveData calls the observer with the current value when one is set and the fragment is
        // started, so visibility is set again right away.
        deviceMmi.getOutsideToggleSetting().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer setting) {
                pref_setting_outside.setVisible(deviceMmi.isOutsideToggleSettingAvailable());
                pref_line_outside.setVisible(deviceMmi.isOutsideToggleSettingAvailable());
            }
        });

        Preference pref_setting_assist = findPreference(getString(R.string.pref_key_assistant));
        Preference pref_line_assist = findPreference("pref_line_assistant");

        // With no model ID the assistant entry keeps whatever visibility the XML gives it; with
        // one it is shown, but a summary and click handler are added only when the assistant value
        // is known.
        if (null == deviceMmi.getModelId().getValue()) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment refresh : modelId was null.");
        } else {
            // display
            pref_setting_assist.setVisible(true);
            pref_line_assist.setVisible(true);

            // A null assistant value would throw in the switch of updateAssistantSummary, which is
            // why it is checked before the call.
            DeviceMmiConstants assist = deviceMmi.getAssistant().getValue();
            if (null == assist) {
                MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment refresh : assist was null.");
            } else {
                pref_setting_assist.setSummary(updateAssistantSummary(assist));
                pref_setting_assist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return gotoNextFragment(AssistantSelectFragment.getInstance());
                    }
                });
            }
        }

        // EarbudSettings : LedFlash
        ledFlashSwitchPreference = (LedFlashSwitchPreference) findPreference(getString(R.string.pref_key_led_flash));
        // The switch gets this fragment so it can reach the public timer methods and the warning
        // dialog accessors, and gets deviceMmi to read and write the setting.
        ledFlashSwitchPreference.setSettingsPreferenceFragment(this);
        ledFlashSwitchPreference.setDeviceMmi(deviceMmi);
        // Starts hidden on every refresh; only the observer below can show it, and only after the
        // device reports a valid value.
        ledFlashSwitchPreference.setVisible(false);
        ledFlashLinePreference = findPreference("pref_line_led_flash");
        ledFlashLinePreference.setVisible(false);

        // The same LiveData object is kept in a field so the observer can be removed and added
        // again on the next refresh.
        lefFlashSetting = deviceMmi.getLedFlashSetting();
        lefFlashSetting.removeObservers(this);
        lefFlashSetting.observe(this, new Observer<Integer>() { // 訂閱UI狀態並於UI狀態改變時更新  UIstate subscriber
            @Override
            public void onChanged(@Nullable Integer integer) {
                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment lefFlashSetting observe onChanged");
                // Only the two known LED values count as an answer; null or any other value leaves
                // the timer running and the switch hidden.
                if (integer != null && (DeviceMmiConstants.LED_FLASH_OFF.getInt() == integer
                        || DeviceMmiConstants.LED_FLASH_ON.getInt() == integer)) {
                    stopLedFlashSettingTimer();
                    // A valid answer stops the fallback timer; the switch is shown once, and later
                    // answers only stop the timer without touching the checked state again.
                    if (!ledFlashSwitchPreference.isVisible() && deviceMmi.isLedFlashSettingAvailable()) {
                        ledFlashSwitchPreference.setChecked(deviceMmi.isLedFlashSetting());
                        ledFlashSwitchPreference.setVisible(true);
                        ledFlashLinePreference.setVisible(true);
                    }
                }
            }
        });

        // EarbudSettings : KeyEnable
        keyEnableSwitchPreference = (KeyEnableSwitchPreference) findPreference(getString(R.string.pref_key_key_enable));
        keyEnableSwitchPreference.setSettingsPreferenceFragment(this);
        keyEnableSwitchPreference.setDeviceMmi(deviceMmi);
        // Key enable switch and customize entry both start hidden; showKeyEnableOrCustomize
        // reveals at most one of them per refresh.
        keyEnableSwitchPreference.setVisible(false);
        keyEnableLinePreference = findPreference("pref_line_key_enable");
        keyEnableLinePreference.setVisible(false);

        // Tapping customize opens KeyCustomizeActivity instead of pushing a fragment.
        keyCustomizePreference = findPreference(getString(R.string.pref_key_key_customize));
        keyCustomizePreference.setVisible(false);
        keyCustomizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoKeyCustomize();
            }
        });
        keyCustomizeLinePreference = findPreference("pref_line_key_customize");
        keyCustomizeLinePreference.setVisible(false);

        // All three LiveData objects are stored before any observer is added, because each
        // observer reads the other two with getValue().
        keyEnableSetting = deviceMmi.getKeyEnableSetting();
        isSetKeyMapLeft = deviceMmi.getIsSetKeyMapLeft();
        isSetKeyMapRight = deviceMmi.getIsSetKeyMapRight();
        // Old observers are removed first for the same reason as the outside toggle observer.
        keyEnableSetting.removeObservers(this);
        keyEnableSetting.observe(this, new Observer<Integer>() { // 訂閱UI狀態並於UI狀態改變時更新  UIstate subscriber
            @Override
            public void onChanged(@Nullable Integer integer) {
                MyLogger.getInstance().debugLog(10,
                        "SettingsPreferenceFragment keyEnableSetting observe onChanged integer : " + integer);
                if (integer != null) {
                    // A null key enable value is skipped here; the key-map flags can still be null
                    // and are passed on for showKeyEnableOrCustomize to handle.
                    showKeyEnableOrCustomize(integer, isSetKeyMapLeft.getValue(), isSetKeyMapRight.getValue());
                }
            }
        });
        isSetKeyMapLeft.removeObservers(this);
        isSetKeyMapLeft.observe(this, new Observer<Boolean>() { // 訂閱UI狀態並於UI狀態改變時更新  UIstate subscriber
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                MyLogger.getInstance().debugLog(10,
                        "SettingsPreferenceFragment isSetKeyMapLeft observe onChanged aBoolean : " + aBoolean);
                if (aBoolean != null) {
                    // When a key-map flag changes, the latest key enable value is read from its
                    // LiveData, which may still be null and is then ignored in
                    // showKeyEnableOrCustomize.
                    showKeyEnableOrCustomize(keyEnableSetting.getValue(), aBoolean, isSetKeyMapRight.getValue());
                }
            }
        });
        isSetKeyMapRight.removeObservers(this);
        isSetKeyMapRight.observe(this, new Observer<Boolean>() { // 訂閱UI狀態並於UI狀態改變時更新  UIstate subscriber
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                MyLogger.getInstance().debugLog(10,
                        "SettingsPreferenceFragment isSetKeyMapRight observe onChanged aBoolean : " + aBoolean);
                if (aBoolean != null) {
                    showKeyEnableOrCustomize(keyEnableSetting.getValue(), isSetKeyMapLeft.getValue(), aBoolean);
                }
            }
        });
        //setFirmwareVersion
        Preference pref_device_info = findPreference(getString(R.string.pref_key_device_info));
        // The firmware summary is set once per refresh from the current firmware state.
        pref_device_info.setSummary(updateFirmwareSummary());
        pref_device_info.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(DeviceInfoFragment.getInstance());
            }
        });
        //setAppInfo
        findPreference(getString(R.string.pref_key_app_info)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return gotoNextFragment(AppInfoFragment.getInstance());
            }
        });

// troubleMode
        // set okomari onclick listener
        findPreference(getString(R.string.pref_key_when_trouble)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A local copy of the field is taken; the next line still writes through the
                // field, and both point to the same activity.
                BaseActivity baseActivity = SettingsPreferenceFragment.this.baseActivity;
                // Version and model name are stored on the activity for the trouble upload and for
                // the extras passed to TroubleSelectActivity in onResponse.
                SettingsPreferenceFragment.this.baseActivity.deviceVersion = deviceMmi.getFwVersion().getValue();
                // get current device model for upload
                DeviceMmiConstants modelId = Constants.convertModelIDtoConstants(Integer.parseInt(dataStore.getmodelID(connectingDevice.getAddress())));

                baseActivity.deviceModelName = getString(Constants.getDeviceModel(modelId).getResourceId());

                // Get okomarigoto content from server start
                baseActivity.startLogUploadTrouble(3);
                // Log storage is reset and this fragment registered as listener before the
                // request, so the response cannot arrive before someone is listening.
                TroubleInfoManager.getInstance().initializeLogStorage();
                LogStorage.getInstance().setListener(SettingsPreferenceFragment.this);

                //show progress dialog
                baseActivity.mProgressDialog = new AlertDialog.Builder(baseActivity)
                        .setView(R.layout.dialog_info_get)
                        .setCancelable(false)
                        .create();
                baseActivity.mProgressDialog.show();

                // Starts the activity's info-get timer; onResponse asks releaseInfoGetTimer()
                // whether it is still running and discards the content when it is not.
                baseActivity.infoGetTimer(SettingsPreferenceFragment.this);

                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment logstorage_requestPreSignedURL:okomarigoto_contents/okomarigoto_list_ver2.json");
                // The path is set before the request; onResponse treats a non-empty path as
                // "request pending", and an empty path makes it ignore the response.
                TroubleInfoManager.getInstance().setContentPath("okomarigoto_contents/okomarigoto_list_ver2.json");
                LogStorage.getInstance().logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO, "okomarigoto_contents/okomarigoto_list_ver2.json");

                return true;
            }
        });

        // setNotification
        findPreference(getString(R.string.pref_key_notification)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // get current device model
                DeviceMmiConstants modelId;
                // Same stored model ID lookup as in onResume; a non-numeric value throws
                // NumberFormatException.
                modelId = Constants.convertModelIDtoConstants(Integer.parseInt(dataStore.getmodelID(connectingDevice.getAddress())));

                String modelName = getString(Constants.getDeviceModel(modelId).getResourceId());

                // Loads information for the app before counting notices, since the count below is
                // taken from that data.
                InformationListManager.getInstance().getInformationFromApp(getContext());

                    // The value 2 given to getNoticeCount is also sent as TRAN_ID, so the list
                    // screen opens with the same value used for the count; zero notices shows a
                    // message instead of an empty list.
                    if (InformationListManager.getInstance().getNoticeCount(baseActivity, 2, modelName) == 0) {
                        baseActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(baseActivity)
                                        .setMessage(R.string.id_02168)
                                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    } else {
                        Intent i = new Intent(baseActivity, InformationListActivity.class);
                        i.putExtra("TRAN_ID", 2);
                        i.putExtra("MODEL_CD", modelName);
                        startActivity(i);
                    }

                return true;
            }
        });

        return result;
    }

    /**
     * Outside setting entry and its divider line, kept as fields so the outside toggle observer
     * can change their visibility.
     */
    Preference pref_setting_outside, pref_line_outside;

    /**
     * Opens the device list on top of this screen; returns false when another navigation or the
     * key enable warning dialog is active, so repeated taps do not start several activities.
     */
    private boolean gotoDeviceList() {
        if (isShowing) {
            return false;
        }
        // While the key enable warning dialog is on screen, taps on other entries are ignored.
        if (null != keyEnableWarningDialog && keyEnableWarningDialog.isShowing()) {
            return false;
        }
        // The guard is set before the activity starts, so it stays true even when baseActivity is
        // null and nothing opens; only the next onResume clears it.
        isShowing = true;
        Intent intent = new Intent(getContext(), SelectDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Marks the device list as opened from settings, so the receiver can tell this start from
        // others.
        intent.putExtra("ACTION.SELECT.DEVICE.ACTIVITY.FROM.SETTING", true);
        if (this.baseActivity == null) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment gotoDeviceList: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
        } else {
            this.baseActivity.startActivityAssumedAsync(intent, baseActivity);
        }
        return true;
    }

    /**
     * Opens key customization; it checks and sets isShowing like the other goto methods, but does
     * not look at the key enable warning dialog.
     */
    private boolean gotoKeyCustomize() {
        if (isShowing) {
            return false;
        }
        isShowing = true;
        Intent intent = new Intent(getContext(), KeyCustomizeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.baseActivity == null) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment gotoKeyCustomize: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
        } else {
            this.baseActivity.startActivityAssumedAsync(intent, baseActivity);
        }
        return true;
    }

    /**
     * Pushes a settings sub-fragment into the activity container with fade animations and adds it
     * to the back stack, so Back returns here.
     */
    private boolean gotoNextFragment(Fragment fragment) {
        if (isShowing) {
            return false;
        }
        if (null != keyEnableWarningDialog && keyEnableWarningDialog.isShowing()) {
            return false;
        }
        isShowing = true;
        // Prints the fragment and the guard state to logcat under an empty tag.
        Log.d("", "gotoNextFragment: " + fragment);
        Log.d("", "gotoNextFragment: " + isShowing);
        // replace removes this fragment's view from the container; the tag "backHandlingFragment"
        // lets the activity find the pushed fragment again by tag.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, fragment,
                        "backHandlingFragment")
                .commit();

        return true;
    }

    /**
     * Opens the model's online manual in a browser; returns false without opening anything when
     * the guard or warning dialog blocks it or when the model is unknown.
     */
    private boolean gotoWebOnlineManual() {
        if (isShowing) {
            return false;
        }
        if (null != keyEnableWarningDialog && keyEnableWarningDialog.isShowing()) {
            return false;
        }
        isShowing = true;
        DeviceMmiConstants modelId;
        // The manual URL comes from a string resource chosen by Constants.getManualID for the
        // model ID.
        if ((modelId = deviceMmi.getModelId().getValue()) != null) {
            Uri u = Uri.parse(getContext().getString(Constants.getManualID(modelId)));
            Intent i = new Intent(Intent.ACTION_VIEW, u);

            if (this.baseActivity == null) {
                MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment gotoWebOnlineManual: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
            } else {
                // When no app handles the URL, a dialog is shown and isShowing stays true until
                // that dialog is dismissed.
                try {
                    this.baseActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    MyLogger.getInstance().debugLog(10, "[class] settings.SettingPreferenceFragment gotoWebOnlineManual ActivityNotFoundException");
                    // no browser installed.
                    noBrowserDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.text_no_browser)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the no-browser dialog is the only way, apart from
                                    // onResume, to clear the guard after a failed open.
                                    isShowing = false;
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        } else {
            MyLogger.getInstance().debugLog(40, "SettingsFragment gotoWebOnlineManual : modelId was null, so did not move to manual page.");
            // The guard is cleared right away here, since no screen was opened and no dialog will
            // clear it later.
            isShowing = false;
            return false;
        }
        return true;
    }

    /**
     * Maps the assistant value to a label; ASSISTANT_AMAZON_ALEXA and ASSISTANT_DISABLE have their
     * own strings and every other value gets the onboard label. The argument must not be null,
     * since a switch on a null enum throws.
     */
    private String updateAssistantSummary(DeviceMmiConstants assist) {
        switch (assist) {
            case ASSISTANT_AMAZON_ALEXA:
                return getString(R.string.assistant_amazon);
            case ASSISTANT_DISABLE:
                return getString(R.string.id_00028);
            default:
                return getString(R.string.assistant_onboard);
        }
    }

    /**
     * Returns the latest-version message for FIRM_STATE_LATEST and FIRM_STATE_DOWNLOADING, the
     * not-latest message for any other state, and an empty string when deviceMmi, the raw state or
     * its mapped enum is null.
     */
    private String updateFirmwareSummary() {
        String summary = "";
        if (null == deviceMmi || null == deviceMmi.getFwState().getValue()) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment updateFirmwareSummary : deviceMmi or deviceMmi.getFwState() was null, so returned empty.");
        } else {
            DeviceFotaLorvevel.FirmwareStateEnum state = DeviceFotaLorvevel.getState(deviceMmi.getFwState().getValue());
            if (null == state) {
                MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment updateFirmwareSummary : state was null, so returned empty.");
            } else {
                // A download in progress is shown as the latest-version message too; only states
                // other than these two give the not-latest text.
                switch (state) {
                    case FIRM_STATE_LATEST:
                    case FIRM_STATE_DOWNLOADING:
                        summary = getString(R.string.pref_message_device_info_firmware_version_is_latest);
                        break;
                    default:
                        summary = getString(R.string.pref_message_device_info_firmware_version_not_latest_TWS);
                        break;
                }
            }
        }
        return summary;
    }

    /**
     * Maps the five handled language values to their labels; null gives an empty string.
     */
    private String updateVoiceLanguageSummary(DeviceMmiConstants lang) {
        if (null == lang) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment updateVoiceLanguageSummary : lang was null, so returned empty.");
            return "";
        }
        switch (lang) {
            case LANGUAGE_JAPANEASE:
                return getString(R.string.language_jp);
            case LANGUAGE_ENGLISH:
                return getString(R.string.language_en);
            case LANGUAGE_DEUTSCH:
                return getString(R.string.language_de);
            case LANGUAGE_FRANCIS:
                return getString(R.string.language_fr);
            case LANGUAGE_FRANICIS_CANADIAN:
                return getString(R.string.language_fr_rca);
        }

        // Any language value not listed in the switch also ends here and gives an empty summary.
        return "";
    }

    /**
     * Builds the auto power off summary from the mode and, in ON mode, the minutes value.
     */
    private String updateAutoPowerOffSummary(AutoPowerOff auto_pwr_off) {
        if (null == auto_pwr_off) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment updateAutoPowerOffSummary : auto_pwr_off was null, so returned empty.");
            return "";
        }
        // OFF gives the mode1 text; ON with 5, 10, 30 or 60 minutes gives the matching time text.
        switch (auto_pwr_off.getNowMode()) {
            case AUTO_PWR_OFF_MODE_OFF:
                return getString(R.string.auto_power_off_mode1_summary);
            case AUTO_PWR_OFF_MODE_ON:
                // An ON mode with another minutes value leaves the inner switch without returning;
                // since ON is the last case, control leaves the outer switch and reaches the final
                // return.
                switch (auto_pwr_off.getMinutes()) {
                    case AUTO_PWR_OFF_5MiNUTES:
                        return getString(R.string.auto_power_off_mode2_time5);
                    case AUTO_PWR_OFF_10MiNUTES:
                        return getString(R.string.auto_power_off_mode2_time10);
                    case AUTO_PWR_OFF_30MiNUTES:
                        return getString(R.string.auto_power_off_mode2_time30);
                    case AUTO_PWR_OFF_60MiNUTES:
                        return getString(R.string.auto_power_off_mode2_time60);
                }
        }
        // Null-free inputs that no case handles give the R.string.empty text.
        return getString(R.string.empty);
    }

    /**
     * Combines a codec label and a second label chosen by AACMode; AACMode must not be null
     * because the switch unboxes it. Example: sound-quality codec with -1 gives only the codec
     * label, because -1 takes the default branch.
     */
    private String updateConnectionModeSummary(DeviceMmiConstants codecMode, Integer AACMode) {
        String codecModeStr = "";
        String AACModeStr = "";

        if (null == codecMode) {
            MyLogger.getInstance().debugLog(40, "SettingsPreferenceFragment updateConnectionModeSummary : codecMode was null.");
        } else {
            switch (codecMode) {
                case A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY:
                    codecModeStr = getContext().getString(R.string.pref_title_connection_mode_mode_sound);
                    break;
                case A2DP_CODEC_MODE_CONNECTION_PRIORITY:
                    codecModeStr = getContext().getString(R.string.pref_title_connection_mode_mode_connection);
                    break;
                default:
                    codecModeStr = getContext().getString(R.string.empty);
            }
        }

        // 0 and 1 pick the two mode labels; any other value, such as the -1 refresh() passes,
        // takes R.string.empty.
        switch (AACMode) {
            case 0:
                AACModeStr = getContext().getString(R.string.pref_title_connection_mode_ldac_sound);
                break;
            case 1:
                AACModeStr = getContext().getString(R.string.pref_title_connection_mode_ldac_connection);
                break;
            default:
                AACModeStr = getContext().getString(R.string.empty);
        }

        // When both parts are non-empty they are joined with the id_00014 string between them;
        // otherwise the one non-empty part is used, or R.string.empty when both are empty.
        if (!codecModeStr.isEmpty() && !AACModeStr.isEmpty()) {
            return codecModeStr + getString(R.string.id_00014) + AACModeStr;
        } else if (!codecModeStr.isEmpty()) {
            return codecModeStr;
        } else if (!AACModeStr.isEmpty()) {
            return AACModeStr;
        } else {
            return getString(R.string.empty);
        }
    }

    /**
     * Public so code outside this class can start it; starts a one-shot 3000 ms fallback that, if
     * no valid LED value arrives first, sets the switch back to deviceMmi's current LED state. A
     * new call cancels any timer still pending.
     */
    public void startLedFlashSettingTimer() {
        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment startLedFlashSettingTimer");
        // Cancelling the old Timer ends its thread and drops its pending task, so at most one LED
        // fallback is active at a time.
        if (null != ledFlashSettingTimer) {
            ledFlashSettingTimer.cancel();
            ledFlashSettingTimer = null;
        }
        if (null != ledFlashSettingTimerTask) {
            ledFlashSettingTimerTask = null;
        }

        // A fresh Timer is needed because a cancelled Timer cannot schedule again.
        ledFlashSettingTimer = new Timer();
        ledFlashSettingTimerTask = new TimerTask() {
            @Override
            public void run() {
                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment ledFlashSettingTimerTask run");
                // TimerTask runs on the Timer's own thread, so the switch update is posted to the
                // main looper, where preference changes must happen.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment ledFlashSettingTimerTask Handler run");
                        if (null != ledFlashSwitchPreference) {
                            // Restores the checked state from the device value and asks the custom
                            // switch to redraw.
                            ledFlashSwitchPreference.setChecked(deviceMmi.isLedFlashSetting());
                            ledFlashSwitchPreference.customNotifyChanged();
                        }
                    }
                });
            }
        };
        // The LED observer cancels this through stopLedFlashSettingTimer when the device answers
        // within 3000 ms.
        ledFlashSettingTimer.schedule(ledFlashSettingTimerTask, LED_SETTING_TIME_OUT_MILLI_SECOND);
    }

    /**
     * Cancels the LED fallback, then posts a redraw of the switch; called from onStop and from the
     * LED observer.
     */
    private void stopLedFlashSettingTimer() {
        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment stopLedFlashSettingTimer");
        if (null != ledFlashSettingTimer) {
            ledFlashSettingTimer.cancel();
            ledFlashSettingTimer = null;
        }
        if (null != ledFlashSettingTimerTask) {
            ledFlashSettingTimerTask = null;
        }
        if (null != ledFlashSwitchPreference) {
            // new Handler() binds to the calling thread's looper; the callers in this class run on
            // the main thread, so the redraw runs there after the current work ends.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment stopLedFlashSettingTimer Handler run");
                    if (null != ledFlashSwitchPreference) {
                        ledFlashSwitchPreference.customNotifyChanged();
                    }
                }
            });
        }
    }

    /**
     * Public key enable counterpart of startLedFlashSettingTimer: after 3000 ms without a valid
     * key enable value, the switch is set back to the device's reported state. A new call cancels
     * any timer still pending.
     */
    public void startKeyEnableSettingTimer() {
        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment startKeyEnableSettingTimer");
        if (null != keyEnableSettingTimer) {
            keyEnableSettingTimer.cancel();
            keyEnableSettingTimer = null;
        }
        if (null != keyEnableSettingTimerTask) {
            keyEnableSettingTimerTask = null;
        }

        keyEnableSettingTimer = new Timer();
        keyEnableSettingTimerTask = new TimerTask() {
            @Override
            public void run() {
                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment startKeyEnableSettingTimer run");
                // Posted to the main looper for the same reason as the LED timer, since the task
                // runs on the Timer thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment startKeyEnableSettingTimer Handler run");
                        if (null != keyEnableSwitchPreference) {
                            // Restores the switch from deviceMmi and redraws it, undoing a toggle
                            // the device has not confirmed.
                            keyEnableSwitchPreference.setChecked(deviceMmi.isKeyEnableSetting());
                            keyEnableSwitchPreference.customNotifyChanged();
                        }
                    }
                });
            }
        };
        keyEnableSettingTimer.schedule(keyEnableSettingTimerTask, KEY_ENABLE_SETTING_TIME_OUT_MILLI_SECOND);
    }

    /**
     * Cancels the key enable fallback and posts a redraw; called from onStop and whenever
     * showKeyEnableOrCustomize sees a valid value.
     */
    private void stopKeyEnableSettingTimer() {
        MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment stopKeyEnableSettingTimer");
        if (null != keyEnableSettingTimer) {
            keyEnableSettingTimer.cancel();
            keyEnableSettingTimer = null;
        }
        if (null != keyEnableSettingTimerTask) {
            keyEnableSettingTimerTask = null;
        }
        // The redraw is skipped when refresh() has not yet created the switch reference.
        if (null != keyEnableSwitchPreference) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment stopKeyEnableSettingTimer Handler run");
                    if (null != keyEnableSwitchPreference) {
                        keyEnableSwitchPreference.customNotifyChanged();
                    }
                }
            });
        }
    }

    /**
     * Warning dialog set from outside through the setter below; while it is showing, most
     * navigation methods return false, and onDestroy dismisses it.
     */
    private AlertDialog keyEnableWarningDialog;

    /**
     * Lets the switch or other callers check whether a warning dialog is already open.
     */
    public AlertDialog getKeyEnableWarningDialog() {
        return keyEnableWarningDialog;
    }

    /**
     * The fragment keeps only the reference; whoever builds the dialog is responsible for showing
     * it.
     */
    public void setKeyEnableWarningDialog(AlertDialog keyEnableWarningDialog) {
        this.keyEnableWarningDialog = keyEnableWarningDialog;
    }

    /**
     * Decides which key entry to show once a valid key enable value exists; at most one of the
     * switch and the customize entry becomes visible, and neither is hidden again by this method.
     */
    private void showKeyEnableOrCustomize(Integer keyEnableSetting_, Boolean isSetKeyMapLeft_, Boolean isSetKeyMapRight_) {
        MyLogger.getInstance().debugLog(10,
                "SettingsPreferenceFragment showKeyEnableOrCustomize keyEnableSetting : " + keyEnableSetting_);
        MyLogger.getInstance().debugLog(10,
                "SettingsPreferenceFragment showKeyEnableOrCustomize isSetKeyMapLeft : " + isSetKeyMapLeft_);
        MyLogger.getInstance().debugLog(10,
                "SettingsPreferenceFragment showKeyEnableOrCustomize isSetKeyMapRight : " + isSetKeyMapRight_);

        // Only KEY_ENABLE_OFF or KEY_ENABLE_ON counts as an answer; null or any other value leaves
        // the timer running and both entries unchanged.
        if (keyEnableSetting_ != null && (DeviceMmiConstants.KEY_ENABLE_OFF.getInt() == keyEnableSetting_ || DeviceMmiConstants.KEY_ENABLE_ON.getInt() == keyEnableSetting_)) {
            stopKeyEnableSettingTimer();
            // The plain switch is used when key enable is available and customization is not.
            // Example: value ON, enable available, customize not available, switch hidden, so the
            // switch is checked from deviceMmi and shown.
            if (!keyEnableSwitchPreference.isVisible() && deviceMmi.isKeyEnableSettingAvailable() && !deviceMmi.isKeyCustomizeSettingAvailable()) {
                keyEnableSwitchPreference.setChecked(deviceMmi.isKeyEnableSetting());
                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment showKeyEnableOrCustomize keyEnableSwitch show");
                keyEnableSwitchPreference.setVisible(true);
                keyEnableLinePreference.setVisible(true);
            } else if (!keyEnableSwitchPreference.isVisible() && deviceMmi.isKeyEnableSettingAvailable()
                    && !keyCustomizePreference.isVisible() && deviceMmi.isKeyCustomizeSettingAvailable() && (Boolean.TRUE.equals(isSetKeyMapLeft_) || Boolean.TRUE.equals(isSetKeyMapRight_))) {
                MyLogger.getInstance().debugLog(10, "SettingsPreferenceFragment showKeyEnableOrCustomize keyCustomize show");
                // Reached when both features are available and at least one side has a key map.
                // Example: value OFF, left null, right true gives Boolean.TRUE.equals true for the
                // right side, so the customize entry appears; with both flags null or false
                // nothing is shown.
                keyCustomizePreference.setVisible(true);
                keyCustomizeLinePreference.setVisible(true);
            }
        }
    }

    /**
     * Handles LogStorage replies; only REQUEST_OKOMARIGOTO is acted on and every other request
     * code is ignored.
     */
    @Override
    public void onResponse(LogStorage.REQUEST_CODE requestCode, int responseCode, String response) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResponse:" + requestCode.toString() + ":" + responseCode);
        switch (requestCode) {
            case REQUEST_OKOMARIGOTO:
                // An empty content path means no request is pending or its reply was already
                // handled, so repeated replies are dropped.
                if (TroubleInfoManager.getInstance().getContentPath().equals("")) {
                    MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResponse:getContentPath");
                    return;
                } else {
                    // The path is cleared before parsing so a second reply for the same request is
                    // ignored even if parsing throws.
                    TroubleInfoManager.getInstance().setContentPath("");
                    try {
                        // Fetches the content from the response and parses it; any exception
                        // leaves the content data null instead of stopping the flow.
                        String jsonContent = TroubleInfoManager.getInstance().getHttp(response);
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResponse:" + jsonContent);
                        TroubleInfoManager.getInstance().setContentData(TroubleInfoManager.getInstance().parseOkomariContentsModel(jsonContent, baseActivity));
                    } catch (Exception e) {
                        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResponse:failed parseSignedURLModel");
                        TroubleInfoManager.getInstance().setContentData(null);
                    }
                    // If the info-get timer was no longer running, the content is discarded even
                    // when parsing worked, and the next screen still opens.
                    if (!baseActivity.releaseInfoGetTimer()) {
                        TroubleInfoManager.getInstance().setContentData(null);
                    }
                    // The progress dialog shown by the trouble click handler is closed before
                    // moving on.
                    baseActivity.progressDialogClose();

                    // The next screen gets the raw response, firmware version, model name, token
                    // and model list, with the toast turned off.
                    Intent nextIntent = new Intent(baseActivity, TroubleSelectActivity.class);
                    nextIntent.putExtra("trouble_content", response);
                    nextIntent.putExtra("VERSION", deviceMmi.getFwVersion().getValue());
                    nextIntent.putExtra("MODELID", baseActivity.deviceModelName);
                    nextIntent.putExtra("TOKEN", dataStore.getDeviceToken());
                    nextIntent.putStringArrayListExtra("MODELLIST", baseActivity.modelList);
                    nextIntent.putExtra("toast_display", false);
                    baseActivity.startActivity(nextIntent);

                    // The listener is removed after a handled reply, so this fragment gets no more
                    // callbacks until the next trouble click registers it again.
                    LogStorage.getInstance().removeListener(this);
                    break;
                }
            default:
                break;
        }
    }
}
