/*
 * Shows the first page of the fitting guide, which sets only an instruction text. After the
 * activity exists, and only if Bluetooth permission is granted, the text is chosen by the model
 * read from DeviceManager's DeviceMmi through Constants.getModelType. With no device info or an
 * unrecognised model, the text is empty.
 */
package com.zennolor.audioconnect.ui.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;

public class FittingIntroFragment extends Fragment {

    /**
     * Returns a new fragment on each call; FittingActivity keeps the result in its page array.
     */
    public static Fragment getInstance() {

        return new FittingIntroFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");

        return inflater.inflate(R.layout.fragment_fitting_intro, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without Bluetooth permission the text keeps whatever the layout defines.
        if (! PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onActivityCreated: Bluetooth Permission was denied.");
            return;
        }

        // getView is the view returned by onCreateView, which exists by the time this callback
        // runs.
        TextView textView = getView().findViewById(R.id.textFittingInstructions);
        textView.setText(getInstructionText());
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
    }

    private String getInstructionText() {
        StringBuilder stringBuilder = new StringBuilder();
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();

        // If the MMI or its model id is null, the switch is skipped and the builder stays empty.
        if (deviceMmi != null && deviceMmi.getModelId().getValue() != null) {
            Constants.ModelType modelType = Constants.getModelType(deviceMmi.getModelId().getValue());

            // Two models share the standard intro string, and the third gets a separate string.
            // Unlike the ear bud page, no line separator or shared text is appended.
            switch (modelType) {
                case EAH_AZ70:
                case RZ_S50:
                    stringBuilder.append(getString(R.string.label_common_fitting_instructions_1));
                    break;

                case RZ_S30:
                    stringBuilder.append(getString(R.string.label_common_fitting_instructions_1_no_noisecanceling));
                    break;

                default:
                    break;
            }
        }

        // May be an empty string, which clears the TextView and replaces any text the layout set.
        return stringBuilder.toString();
    }
}
