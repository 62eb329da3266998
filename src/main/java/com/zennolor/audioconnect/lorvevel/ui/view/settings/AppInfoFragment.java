/*
 * Builds the app information settings page from a preference XML and wires each row: fixed name
 * and version summaries, an underlined ICP number link, license, privacy policy and user guide
 * screens, and a log upload switch. refresh() does all of this and runs both on creation and on
 * every resume, so row visibility and the switch state follow DataStore and Constants each time
 * the page comes back. The isShowing flag serializes navigation: each goto method sets it and
 * refuses to run while it is set, and onResume clears it. The log switch never flips itself; it is
 * set directly when turned off, or by observers of LogAcceptDialogFragment's notifications, which
 * are attached when that dialog opens and detached in onDestroy.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

public class AppInfoFragment extends PreferenceFragmentCompat {

    /* Members */
    private BaseActivity baseActivity;

    /**
     * Created in onCreatePreferences; the switch reads and writes the log agreement through it.
     */
    private DataStore dataStore;
    private TextView textView;
    private SwitchPreference app_info_log_upload;
    /**
     * Kept so onDestroy can dismiss it; only the guide link's failure path stores a dialog here.
     */
    private AlertDialog noBrowserDialog = null;
    /**
     * Guard against starting a second screen, dialog or switch change while one is in progress;
     * reset in onResume and by dismissing the guide's no-browser dialog.
     */
    private boolean isShowing = false;

    public static Fragment getInstance() {
        return new AppInfoFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreatePreferences:");

        // Captured once at creation; gotoWebGuideLink launches through this reference.
        baseActivity = (BaseActivity) getActivity();
        addPreferencesFromResource(R.xml.pref_app_info);
        setHasOptionsMenu(true);
        dataStore = new DataStore(getContext());
        // Runs here once and again on every onResume.
        refresh();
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

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        textView = appCompatActivity.findViewById(R.id.tvTitle);
        textView.setText(R.string.title_app_info);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Coming back to this page, for example by pressing Back on the license screen, clears the
        // navigation guard so the rows respond again.
        isShowing = false;
        refresh();
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onDestroy:");
        // Dismissing here keeps a still-open no-browser dialog from outliving the fragment.
        if (this.noBrowserDialog != null) {
            this.noBrowserDialog.dismiss();
            this.noBrowserDialog = null;
        }
        // Detaches the three dialog observers; LiveData ignores removal of an observer that was
        // never attached.
        setLogAcceptDialogObserver(false);
        super.onDestroy();
    }

    private void refresh() {
        Preference pref = findPreference(getString(R.string.pref_key_app_info_app_name));
        pref.setIconSpaceReserved(false);
        pref.setSummary(getString(R.string.app_name));

        pref = findPreference(getString(R.string.pref_key_app_info_version));
        pref.setIconSpaceReserved(false);
        // The version summary is a fixed string literal and is not read from the installed
        // package.
        pref.setSummary("2.9.0");

        Preference icpNumberPref = findPreference(getString(R.string.pref_key_app_info_icp_number));
        Preference icpNumberLinePref = findPreference(getString(R.string.pref_key_app_info_icp_number_line));
        SpannableString icpNumberContent = new SpannableString(getString(R.string.id_02916));
        // The underline covers the whole text, from 0 to its length, so the summary reads as a
        // link.
        icpNumberContent.setSpan(new UnderlineSpan(), 0, icpNumberContent.length(), 0);
        icpNumberPref.setIconSpaceReserved(false);
        icpNumberPref.setSummary(icpNumberContent);
        icpNumberPref.setSelectable(true);
        // Opens a fixed registry web address through gotoWeb, which does not check isShowing.
        icpNumberPref.setOnPreferenceClickListener(_p -> {
            this.gotoWeb(Uri.parse("https://beian.miit.gov.cn"));
            return true;
        });

        // The ICP rows show only when China-specific support applies, and the log upload rows
        // below are hidden in exactly that case, so only one of the two groups is visible.
        if(!Constants.isSupportForChinaSpecific(getContext())) {
            icpNumberPref.setVisible(false);
            icpNumberLinePref.setVisible(false);
        }

        pref = findPreference(getString(R.string.pref_key_app_info_license_info));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoLicenceFragment();
                return true;
            }
        });
        pref = findPreference(getString(R.string.pref_key_app_info_privacy_policy));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                gotoPrivacyPolicyFragment(false);
                return true;
            }
        });
        Preference guidePref = findPreference(getString(R.string.pref_key_app_info_guide));
        guidePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                gotoWebGuideLink();
                return true;
            }
        });

        app_info_log_upload = findPreference(getString(R.string.pref_key_app_info_log_upload));
        app_info_log_upload.setIconSpaceReserved(false);
        // The switch state is re-read from DataStore on every refresh.
        app_info_log_upload.setChecked(dataStore.isLogAgreed());
        app_info_log_upload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Every branch returns false, which keeps the framework from toggling the switch;
                // this listener sets the state itself. Example: switch on and tapped, isChecked is
                // true, so it is unchecked and the agreement stored as false; switch off and
                // tapped, the accept dialog opens and the switch stays off until acceptTaped
                // fires.
                if (isShowing) return false;
                isShowing = true;
                if (app_info_log_upload.isChecked()) {
                    // Uncheck!
                    app_info_log_upload.setChecked(false);
                    dataStore.setLogAgreed(false);
                    isShowing = false;
                    return false;
                } else {
                    // The switch is checked by the dialog's observers.
                    showLogAcceptDialog();
                    isShowing = false;
                    return false;
                }
            }
        });

        if(Constants.isSupportForChinaSpecific(getContext())) {
            app_info_log_upload.setVisible(false);
            Preference upload_under_line = findPreference(getString(R.string.pref_key_app_info_log_upload_under_line));
            upload_under_line.setVisible(false);
        }

        // Do not control the app in case Bluetooth permission is denied.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " refresh: Bluetooth Permission was denied.");
            return;
        }

        String bluetoothDeviceBdAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // No device selected: move to select device
        if(bluetoothDeviceBdAddress.equals("") && PermissionManager.getInstance().isBluetoothEnabled()) {
            BaseActivity baseActivity = (BaseActivity) getActivity();;

            Intent intent = new Intent(baseActivity, SelectDeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            baseActivity.startActivityAssumedAsync(intent, baseActivity);

            // The host activity is finished after the start request, so the selection screen takes
            // its place.
            getActivity().finish();
        }
    }

    private void showLogAcceptDialog() {
        DialogFragment dialogFragment = new LogAcceptDialogFragment();
        // Observers are attached before the dialog is shown, with this fragment as lifecycle
        // owner, so LiveData delivers taps only while the fragment is at least started.
        this.setLogAcceptDialogObserver(true);
        dialogFragment.show(getFragmentManager(), "");
    }

    private void setLogAcceptDialogObserver(boolean is_set) {
        MyLogger.getInstance().debugLog(10, "setLogAcceptDialogObserver(): set value is " + is_set + ".");
        if (is_set) {
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().observe(this, acceptTaped);
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().observe(this, doNotAcceptTaped);
            LogAcceptDialogFragment.Notification.nextButtonTaped.getNotify().observe(this, nextButtonTaped);
        } else {
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().removeObserver(acceptTaped);
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().removeObserver(doNotAcceptTaped);
            LogAcceptDialogFragment.Notification.nextButtonTaped.getNotify().removeObserver(nextButtonTaped);
        }
    }

    /**
     * Accepting in the dialog turns the switch on and stores the agreement, so later refreshes
     * keep it checked.
     */
    private Observer<Boolean> acceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "acceptTaped():");
            app_info_log_upload.setChecked(true);
            dataStore.setLogAgreed(true);
        }
    };

    /**
     * Declining leaves both the switch and the stored agreement off.
     */
    private Observer<Boolean> doNotAcceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "doNotAcceptTaped():");
            app_info_log_upload.setChecked(false);
            dataStore.setLogAgreed(false);
        }
    };

    private Observer<Boolean> nextButtonTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "nextButtonTaped():");
            // Only a non-null true value opens the privacy policy, flagged as reached from the log
            // dialog; false or null does nothing.
            if (aBoolean != null && aBoolean) {
                // Goto policy with the arg.
                gotoPrivacyPolicyFragment(true);
            }
        }
    };

    private boolean gotoLicenceFragment() {
        // Repeated taps are ignored while a screen is being opened; isShowing stays set until this
        // fragment's onResume runs again.
        if (isShowing) return false;
        isShowing = true;
        FragmentManager fragmentManager = getFragmentManager();
        // Replaces the settings container and adds the transaction to the back stack, so Back
        // restores this page and its onResume clears the guard.
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, LicenceFragment.getInstance())
                .commit();
        return true;
    }

    private boolean gotoPrivacyPolicyFragment(boolean isFromLogAcceptDialog) {
        if (isShowing) return false;
        isShowing = true;
        FragmentManager fragmentManager = getFragmentManager();
        PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
        // Tells the policy screen whether it was reached from the log dialog's next button (true)
        // or from the policy row (false).
        privacyPolicyFragment.setIsFromLogAcceptDialog(isFromLogAcceptDialog);
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .replace(R.id.fragment_settings_container, privacyPolicyFragment)
                .commit();
        return true;
    }

    private boolean gotoWebGuideLink() {
        if (isShowing) return false;
        isShowing = true;
        // The guide address is a string resource chosen by Constants, with a fixed page path
        // appended.
        String userGuideUrl = getString(Constants.getUserGuideID());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(userGuideUrl + "function/tws/index.html"));

        // Open the user guide page in the browser
        if (this.baseActivity == null) {
            MyLogger.getInstance().debugLog(
                    40,
                    "AppInfoFragment gotoWebGuideLink: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
            return false;
        } else {
            try {
                this.baseActivity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                MyLogger.getInstance().debugLog(
                        10,
                        "[class] AppInfoFragment gotoWebGuideLink ActivityNotFoundException");
                // When no app can handle the view intent, a dialog the user cannot cancel explains
                // this, and dismissing it clears isShowing so the link can be tried again; after a
                // successful launch the guard stays set until onResume.
                this.noBrowserDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.text_no_browser)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isShowing = false;
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
        return true;
    }

    /**
     * Opens the given URI in any viewer; unlike the goto methods it ignores isShowing, and its
     * fallback dialog is not kept for onDestroy.
     */
    private void gotoWeb(Uri uri) {
        try {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " gotoWeb");
            ((BaseActivity)getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException ex) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " gotoWeb ActivityNotFoundException");
            new AlertDialog.Builder(getActivity())
                .setMessage(R.string.text_no_browser)
                .setPositiveButton(R.string.button_ok, (_dialog, _id) -> {
                    _dialog.dismiss();
                })
                .setCancelable(false)
                .show();
        }
    }
}
