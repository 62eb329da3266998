/*
 * Shows the ear cap size page of the fitting guide. After the activity exists, and only if
 * Bluetooth permission is granted, it sets a text and an image. The text is the same fixed string
 * for every device. The image depends on the model read from DeviceManager's DeviceMmi through
 * Constants.getModelType, and with no device info or an unrecognised model the image is cleared.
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

public class FittingEarCapSizeFragment extends Fragment {

    /**
     * Returns a new fragment on each call; FittingActivity keeps the result in its page array.
     */
    public static Fragment getInstance() {

        return new FittingEarCapSizeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");

        return inflater.inflate(R.layout.fragment_fitting_ear_cap_size, container, false);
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
        // A single fixed string, whatever the model or device state.
        stringBuilder.append(getString(R.string.label_common_fitting_instructions_3));

        return stringBuilder.toString();
    }

    private int getInstructionImage() {
        DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi();

        // If the MMI or its model id is null, the switch is skipped and the method returns 0.
        if (deviceMmi != null && deviceMmi.getModelId().getValue() != null) {
            Constants.ModelType modelType = Constants.getModelType(deviceMmi.getModelId().getValue());

            // The two models grouped below share one drawable; the other recognised model has its
            // own.
            switch (modelType) {
                case EAH_AZ70:
                    return R.drawable.illust_earpiece_size;

                case RZ_S50:
                case RZ_S30:
                    return R.drawable.illust_pana_earpiece_size;

                default:
                    break;
            }
        }
        // 0 is no resource, so setImageResource(0) leaves the view without an image.
        return 0;
    }
}
