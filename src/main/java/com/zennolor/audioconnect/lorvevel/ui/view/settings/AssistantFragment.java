/*
 * Shows the assistant settings page, whose one button switches the selected device's assistant and
 * opens the assistant app. onResume sets up the action bar, loads the device's DeviceMmi and
 * attaches the button's click handler, but skips the last two when Bluetooth permission is
 * missing. A click first asks the device to change assistant if it is not already set, showing a
 * progress dialog that leaves this page once the device reconnects. It then tries the app by
 * package, then its store page, then shows a no-browser dialog. DataStore's mode-changing flag is
 * cleared when the view is created and, if it is still set, again in onDestroy together with the
 * cached DeviceMmi.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class AssistantFragment extends Fragment {

    /* Members */
    private BaseActivity baseActivity;

    private DataStore dataStore;
    private DeviceMmi deviceMmi;
    private AlertDialog noBrowserDialog = null;
    /**
     * The first intent is limited to this package; if that app is absent, the store URL below is
     * opened without a package limit.
     */
    private static String ALEXA_PACKAGE_NAME = "com.amazon.dee.app";
    private static String ALEXA_STORE_URL = "http://play.google.com/store/apps/details?id=com.amazon.dee.app";
    /**
     * Deep link handed to that package when it is installed.
     */
    private static String ALEXA_URL = "https://alexa.amazon.com/?fragment=v2/accessory-settings/gateway";

    public static Fragment getInstance() {
        return new AssistantFragment(); }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreateView:");
        dataStore = new DataStore(getContext());
        // Each new view starts with the flag cleared, so an earlier value cannot trigger the
        // cleanup in onDestroy.
        dataStore.setModeChanging(false);
        return inflater.inflate(R.layout.fragment_assistant, container, false);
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
        baseActivity = (BaseActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        TextView textView = appCompatActivity.findViewById(R.id.tvTitle);
        textView.setText(R.string.id_00589);

        /* Action Bar */
        float px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4.0f,
            getContext().getResources().getDisplayMetrics());
        actionBar.setElevation(px);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Do not control the app in case Bluetooth permission is denied.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        // Fetched on every resume for the currently selected address; changeToAlexa reads the
        // assistant from it.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(
            DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());

        Button btnSignInAmazon = getActivity().findViewById(R.id.buttonAmazonSignIn);
        btnSignInAmazon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToAlexa();

                // changeToAlexa has already run at this point, whether or not the launch below can
                // happen.
                if (baseActivity == null) {
                    MyLogger.getInstance().debugLog(
                        40,
                        "AssistantFragment click signinAmazon: failed to move to nextActivity, because parent activity of this fragment was not BaseActivity.");
                } else {
                    try {
                        Intent amazonAlexaSignInApp = new Intent(Intent.ACTION_VIEW);
                        amazonAlexaSignInApp.setData(Uri.parse(ALEXA_URL));
                        // Limiting the intent to the package makes the launch throw
                        // ActivityNotFoundException when that app is absent, which leads to the
                        // store fallback.
                        amazonAlexaSignInApp.setPackage(ALEXA_PACKAGE_NAME);
                        baseActivity.startActivity(amazonAlexaSignInApp);
                        MyLogger.getInstance().debugLog(
                            10,
                            "AssistantFragment click signinAmazon: Probably, opening Amazon Alexa succeeded.");
                    } catch (ActivityNotFoundException ex) {
                        MyLogger.getInstance().debugLog(
                            10,
                            "AssistantFragment click signinAmazon: ActivityNotFoundException happened, so tried to open page of Google play of amazon alexa.");
                        try {
                            Uri uri = Uri.parse(ALEXA_STORE_URL);
                            // The store page opens in any app that handles the URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            baseActivity.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex2) {
                            MyLogger.getInstance().debugLog(
                                10,
                                "AssistantFragment click signinAmazon: ActivityNotFoundException happened on going to Google Play.");
                            // Kept so onDestroy can dismiss it.
                            noBrowserDialog = new AlertDialog.Builder(baseActivity)
                                .setMessage(R.string.text_no_browser)
                                .setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                                )
                                .setCancelable(false)
                                .show();
                        }

                    }
                }
            }
        });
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
        super.onDestroy();
        if (this.noBrowserDialog != null) {
            this.noBrowserDialog.dismiss();
            this.noBrowserDialog = null;
        }
        // A flag still set here means a mode change was started and not finished before
        // destruction, so the flag is reset and the cached DeviceMmi is dropped.
        if (dataStore.isModeChanging()) {
            dataStore.setModeChanging(false);
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() +
                " onDestroy : action of connecting mode change was executed, but this app task killed, so cleared deviceMmi instance.");
            DeviceManager.getInstance().clearDeviceMmi();
        }
    }

    private void changeToAlexa() {
        // When the device already reports this assistant, nothing happens: no dialog appears and
        // no change is sent.
        if (deviceMmi.getAssistant().getValue() != DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA) {
            ChangingIndicatorManager changingIndicatorManager = new ChangingIndicatorManager(baseActivity, this.getContext());
            changingIndicatorManager.showChangingDialog(getActivity(), false, false);
            changingIndicatorManager.setCheckAssistantMode(true);
            // This fragment is the lifecycle owner, so this observer is removed when this
            // fragment is destroyed.
            changingIndicatorManager.isReConnected.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    // On reconnection the page is left: with more than one back stack entry (say
                    // 2) the top entry is popped, otherwise the whole activity finishes.
                    if (aBoolean.equals(true)) {
                        if (getFragmentManager().getBackStackEntryCount() > 1) {
                            getFragmentManager().popBackStack();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });
            // The new assistant value is set only after the dialog and its observer are in place.
            deviceMmi.setAssistant(DeviceMmiConstants.ASSISTANT_AMAZON_ALEXA);
        }
    }
}
