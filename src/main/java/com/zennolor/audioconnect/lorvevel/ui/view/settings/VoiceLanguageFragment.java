/*
 * Shows five voice-language radio buttons for the selected Bluetooth device and keeps them in sync
 * both ways. onCreateView inflates the layout, and onResume sets up the action bar and looks up
 * the buttons. If Bluetooth permission is granted and a device address is selected, onResume then
 * fetches that device's DeviceMmi. It observes the device's language to check the matching button,
 * and sets click listeners that send a chosen language back through setLang. onPause removes the
 * observer so that the next onResume can register a fresh one.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * 「言語」設定画面を表すFragment.
 */

public class VoiceLanguageFragment extends Fragment {

    /**
     * Looked up through the activity in onResume, not from the inflated view, so they refer to
     * whatever the activity hierarchy holds at that time.
     */
    private RadioGroup radioGroupVoiceLanguage;
    private RadioButton radioButtonJp;
    private RadioButton radioButtonEn;
    private RadioButton radioButtonDe;
    private RadioButton radioButtonFr;
    private RadioButton radioButtonFr_rCa;

    /**
     * Assigned only after the permission and address checks in onResume; it stays null until then,
     * which onPause allows for.
     */
    private DeviceMmi deviceMmi;

    /**
     * インスタンスを返します。
     *
     * @return {@link VoiceLanguageFragment}のインスタンス
     */
    public static Fragment getInstance() {
        // Each call builds a new fragment with no arguments.
        return new VoiceLanguageFragment();
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
       MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onResume:");
        super.onResume();
        // Requires the host to be an AppCompatActivity that has a support action bar.
        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = appCompatActivity.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        // The title view is searched in the whole activity, since it lives in the action bar's
        // custom view rather than in this fragment's layout.
        TextView tvTitle = appCompatActivity.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.title_voice_language);
        float elevation = 4f;
        // Converts 4dp to pixels for the current screen; at density 2.0 that is 8px.
        actionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                elevation, getContext().getResources().getDisplayMetrics()));
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeButtonEnabled(true);
        radioButtonJp = appCompatActivity.findViewById(R.id.radioButtonJp);
        radioButtonEn = appCompatActivity.findViewById(R.id.radioButtonEn);
        radioButtonDe = appCompatActivity.findViewById(R.id.radioButtonDe);
        radioButtonFr = appCompatActivity.findViewById(R.id.radioButtonFr);
        radioButtonFr_rCa = appCompatActivity.findViewById(R.id.radioButtonLanguageFr_rCa);

        radioGroupVoiceLanguage = appCompatActivity.findViewById(R.id.radioGroupVoiceLanguage);
        // On an early return the buttons get no click listeners and no observer is attached, so
        // taps do not change the device.
        if(!PermissionManager.getInstance().isBluetoothPermission()){
            MyLogger.getInstance().debugLog(10,VoiceLanguageFragment.this.getClass().getSimpleName()+" " +
                    "onResume: Bluetooth Permission was denied.");
            return;
        }
        // An empty address means no device is chosen, and the screen then stays unbound in the
        // same way.
        if(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress().equals("")){
           return;
        }
        // The same DeviceMmi serves both the observer and the click handlers below.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance()
                .getSelectBluetoothDeviceBDAddress());
        // The device's current language decides which button is checked. The observer is tied to
        // this fragment's lifecycle and is removed again in onPause.
        deviceMmi.getLang().observe(this, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants deviceMmiConstants) {
                // Constants without a button give null, which leaves no button checked.
                Integer radioButtonId = findRadioButtonId(deviceMmiConstants);
                if (radioButtonId != null) {
                    // RadioGroup.check does not invoke the buttons' click listeners, so updates
                    // made from the device do not send setLang back.
                    radioGroupVoiceLanguage.check(radioButtonId);
                } else {
                    radioGroupVoiceLanguage.clearCheck();
                }
            }
        });
        // Each button sends one fixed language; the checked state then also follows the observer
        // once the device's value changes.
        radioButtonJp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setLang(DeviceMmiConstants.LANGUAGE_JAPANEASE);
            }
        });

        radioButtonEn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setLang(DeviceMmiConstants.LANGUAGE_ENGLISH);
            }
        });
        radioButtonDe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setLang(DeviceMmiConstants.LANGUAGE_DEUTSCH);
            }
        });

        radioButtonFr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setLang(DeviceMmiConstants.LANGUAGE_FRANCIS);
            }
        });
        radioButtonFr_rCa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMmi.setLang(DeviceMmiConstants.LANGUAGE_FRANICIS_CANADIAN);
            }
        });

    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onPause:");
        if (deviceMmi != null) {
            // removeObservers drops every observer that has this fragment as owner, so repeated
            // resumes do not pile up observers.
            deviceMmi.getLang().removeObservers(this);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onDestroy:");
        super.onDestroy();
    }

    /**
     * レイアウトを生成します.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
       MyLogger.getInstance().debugLog(10,getClass().getSimpleName()+" onCreateView:");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_voice_language, container, false);
    }


    /**
     * Switching on a null value throws NullPointerException, so this expects the language data
     * never to emit null.
     */
    private Integer findRadioButtonId(DeviceMmiConstants deviceMmiConstants) {
        switch (deviceMmiConstants) {
            case LANGUAGE_JAPANEASE:
                return R.id.radioButtonJp;
            case LANGUAGE_ENGLISH:
                return R.id.radioButtonEn;
            case LANGUAGE_DEUTSCH:
                return R.id.radioButtonDe;
            case LANGUAGE_FRANCIS:
                return R.id.radioButtonFr;
            case LANGUAGE_FRANICIS_CANADIAN:
                return R.id.radioButtonLanguageFr_rCa;
            default:
                return null;
        }
    }




}
