/*
 * Shows the ear bud page of the fitting guide. After the activity exists, and only if Bluetooth
 * permission is granted, it fills an instruction text and an image chosen by the current device's
 * model. Both helpers read the model id from DeviceManager's DeviceMmi and map it through
 * Constants.getModelType. With no device info or an unrecognised model, the text holds only the
 * shared second instruction and the image is cleared.
 */
package com.zennolor.audioconnect.ui.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class FittingEarBudFragment extends Fragment {

    /**
     * Platform line separator, placed between the model-specific sentence and the shared
     * instruction.
     */
    private final String LINE_FEED_CODE = System.getProperty("line.separator");

    /**
     * Returns a new fragment on each call; FittingActivity keeps the result in its page array.
     */
    public static Fragment getInstance() {

        return new FittingEarBudFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");

        return inflater.inflate(R.layout.fragment_fitting_ear_bud, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without Bluetooth permission the text and image keep whatever the layout defines.
        if (! PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onActivityCreated: Bluetooth Permission was denied.");
            return;
        }

        // getView is the view returned by onCreateView, which exists by the time this callback
        // runs.
        TextView textView = getView().findViewById(R.id.textFittingInstructions);
        textView.setText(getInstructionText());
        ImageView imageView = getView().findViewById(R.id.imageFittingInstructions);
        imageView.setImageResource(getInstructionImage());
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

        // If the MMI or its model id is null, the switch is skipped, and the result is the line
        // separator followed by the shared instruction.
        if (deviceMmi != null && deviceMmi.getModelId().getValue() != null) {
            Constants.ModelType modelType = Constants.getModelType(deviceMmi.getModelId().getValue());

            // Two of the models share one sentence. Any other model type adds nothing before the
            // separator.
            switch (modelType) {
                case EAH_AZ70:
                    stringBuilder.append(getString(R.string.label_common_fitting_instructions_technics));
                    break;

                case RZ_S50:
                case RZ_S30:
                    stringBuilder.append(getString(R.string.label_common_fitting_instructions_panasonic));
                    break;

                default:
                    break;
            }
        }
        stringBuilder.append(LINE_FEED_CODE);
        stringBuilder.append(getString(R.string.label_common_fitting_instructions_2));

        return stringBuilder.toString();
    }

    private int getInstructionImage() {
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();

        if (deviceMmi != null && deviceMmi.getModelId().getValue() != null) {
            Constants.ModelType modelType = Constants.getModelType(deviceMmi.getModelId().getValue());

            // Each recognised model has its own drawable, unlike the text, where two models share
            // one sentence.
            switch (modelType) {
                case EAH_AZ70:
                    return R.drawable.illust_logo_position;

                case RZ_S50:
                    return R.drawable.illust_logo_position_s50_b;

                case RZ_S30:
                    return R.drawable.illust_logo_position_s30_b;

                default:
                    break;
            }
        }
        // 0 is no resource, so setImageResource(0) leaves the view without an image.
        return 0;
    }
}
