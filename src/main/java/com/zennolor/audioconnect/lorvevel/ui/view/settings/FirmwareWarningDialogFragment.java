/*
 * Shows a full-screen, non-cancelable warning with a single OK button whose text depends on the
 * isLowBattery and isSingleUse arguments, with low battery taking precedence. Tapping OK sets
 * warningOkTap to true and then dismisses the dialog.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.util.MyLogger;

public class FirmwareWarningDialogFragment extends DialogFragment {
    private Dialog dialog;
    private TextView textUpdatingWaning;
    private Button buttonWarningOk;

    private boolean isLowBattery;
    private boolean isSingleUse;
    /**
     * Starts false in the constructor so observers can attach before the dialog is created;
     * becomes true only on the OK tap.
     */
    private MutableLiveData<Boolean> warningOkTap;

    public FirmwareWarningDialogFragment() {
        initNotification();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateDialog:");
        getArgument();
        dialog = new Dialog(getActivity());
        initDialog();
        getViewItem();
        initText();
        setOnClickListener();
        return dialog;
    }

    private void initNotification() {
        warningOkTap = new MutableLiveData<>();
        warningOkTap.setValue(false);
    }

    public MutableLiveData<Boolean> getWarningOkTap() {
        return warningOkTap;
    }

    private void getArgument() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getArgument:");
        // Missing keys default to false; an arguments Bundle is required because getArguments() is
        // dereferenced directly.
        isLowBattery = getArguments().getBoolean("isLowBattery", false);
        isSingleUse = getArguments().getBoolean("isSingleUse", false);
    }

    private void initDialog() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initDialog:");
        // requestFeature must precede setContentView, or Android throws at runtime.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_firmware_warning_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Alpha 128 of 255 is about a 50% black scrim, lighter than the update dialog's.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        setCancelable(false);
    }

    private void getViewItem() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getViewItem:");
        textUpdatingWaning = dialog.findViewById(R.id.updatingWaningText);
        buttonWarningOk = dialog.findViewById(R.id.buttonWarningOk);
    }

    private void initText() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initHidden:");
        // When both flags are false, the text from the layout is kept unchanged.
        if (isLowBattery) {
            textUpdatingWaning.setText(R.string.id_01322);
        } else if (isSingleUse) {
            textUpdatingWaning.setText(R.string.id_01323);
        }
    }

    private void setOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setOnClickListener:");
        buttonWarningOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setValue notifies observers synchronously on the main thread before dismiss
                // runs, unlike the postValue used by the update dialog.
                warningOkTap.setValue(true);
                dismiss();
            }
        });
    }
}
