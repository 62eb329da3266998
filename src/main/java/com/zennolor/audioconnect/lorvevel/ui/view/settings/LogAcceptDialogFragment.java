/*
 * Full-screen consent dialog about logs whose buttons report taps through three shared LiveData
 * flags instead of callbacks. It shows agree and disagree buttons when the privacy policy is
 * already agreed in DataStore, and a single OK button otherwise. Construction resets all three
 * flags to false, and a tap posts true to its flag and dismisses, so an observer sees false until
 * a tap. The back key and outside touches cannot close it, so only one of its buttons ends it.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * ログ同意/同意しないダイアログフラグメントクラス
 */
public class LogAcceptDialogFragment extends DialogFragment {
    /**
     * The flag reset uses setValue, which LiveData allows only on the main thread, so the fragment
     * must be created there.
     */
    public LogAcceptDialogFragment() {
        initNotification();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateDialog:");
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_log_accept_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // An alpha of 179 out of 255 is about 70 percent opaque black, dimming the screen behind
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(179, 0, 0, 0)));

        // Privacy policy state is read each time the dialog is created, and exactly one of the two
        // button layouts is shown.
        if (new DataStore(MyApplication.getAppContext()).isPrivacyPolicyAgreed()) {
            dialog.findViewById(R.id.layout_log_agree).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.layout_log_ok).setVisibility(View.GONE);

            dialog.findViewById(R.id.btn_log_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onClick: tapped btn_log_agree.");
                    // postValue hands the value to the main thread later, so observers receive it
                    // after this click returns, possibly after the dismiss.
                    Notification.acceptTaped.getNotify().postValue(true);
                    dismiss();
                }
            });

            dialog.findViewById(R.id.btn_log_disagree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onClick: tapped btn_log_disagree.");
                    // Disagreeing has its own flag, so an observer can tell it apart from
                    // agreeing.
                    Notification.doNotAcceptTaped.getNotify().postValue(true);
                    dismiss();
                }
            });

        } else {
            dialog.findViewById(R.id.layout_log_agree).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_log_ok).setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.btn_log_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onClick: tapped btn_log_ok.");
                    // With the policy not yet agreed, only this flag can become true.
                    Notification.nextButtonTaped.getNotify().postValue(true);
                    dismiss();
                }
            });
        }

        // On a DialogFragment this also stops a touch outside the dialog from closing it.
        setCancelable(false); // Backキーを無効にする

        return dialog;
    }

    private void initNotification() {
        // setValue updates the flags at once, so the reset is in place before the dialog is shown.
        Notification.acceptTaped.getNotify().setValue(false);
        Notification.doNotAcceptTaped.getNotify().setValue(false);
        Notification.nextButtonTaped.getNotify().setValue(false);
    }

    /**
     * Enum constants are single static instances, so each flag is shared by every dialog instance
     * and by any observer in the app.
     */
    public enum Notification {
        acceptTaped(new MutableLiveData<Boolean>()),
        doNotAcceptTaped(new MutableLiveData<Boolean>()),
        nextButtonTaped(new MutableLiveData<Boolean>());

        private MutableLiveData<Boolean> notifyLiveData;

        Notification(MutableLiveData<Boolean> notifyLiveData) {
            this.notifyLiveData = notifyLiveData;
        }

        public MutableLiveData<Boolean> getNotify() {
            return this.notifyLiveData;
        }
    }
}
