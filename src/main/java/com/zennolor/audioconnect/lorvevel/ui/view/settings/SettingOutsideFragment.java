/*
 * Lets the user pick which of three outside-toggle modes (noise, ambient, off) the selected device
 * cycles through, and writes that choice to the device through `DeviceMmi`. Each resume reloads
 * the boxes from the device and takes two snapshots in UI order (noise, ambient, off).
 * `oldCheckState` is the baseline from resume, and `newCheckState` is refreshed on every check
 * change. Comparing the two decides whether leaving needs a dialog, and `newCheckState` alone
 * picks the header image. A choice is accepted only with at least two boxes checked.
 * `OutsideToggleIndex` converts between UI order and the device array order (off, noise, ambient).
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.OnBackKeyPressedListener;

import java.util.Arrays;
import java.util.List;

public class SettingOutsideFragment extends Fragment implements OnBackKeyPressedListener {
    private AppCompatActivity activity;
    private DeviceMmi deviceMmi;

    private ImageView imageHeader;
    private CheckBox checkNoise;
    private CheckBox checkAmbient;
    private CheckBox checkOff;

    /**
     * Both lists use UI order noise, ambient, off and start all false until `onResume` fills them.
     * `Arrays.asList` gives fixed-size lists, so they are replaced whole rather than edited.
     */
    private List<Boolean> oldCheckState = Arrays.asList(false, false, false);
    private List<Boolean> newCheckState = Arrays.asList(false, false, false);

    /**
     * Takes no arguments; the device is looked up from `DeviceManager` on each resume instead.
     */
    public static Fragment getInstance () {

        return new SettingOutsideFragment();
    }

    @Override
    public void onStart () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");

        super.onStart();
    }

    @Override
    public void onResume () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");

        super.onResume();

        // Without Bluetooth permission the whole setup is skipped, so on a first resume the fields
        // stay null and the controls get no listeners.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        // Order matters. `initValue` sets `activity` and `deviceMmi`, which every later step uses.
        // Listeners are attached in `initControls` before `initCheck`, so each `setChecked` that
        // changes a box also refreshes `newCheckState` and the header image.
        initValue();
        initActionBar();
        initControls();
        initVisible();
        initCheck();

        // Both snapshots are taken after `initCheck`, so they start equal and an immediate back
        // press leaves without a dialog. Every resume also resets the baseline to the device's
        // current values.
        saveOldCheckState();
        saveNewCheckState();
        changeHeaderImage();
    }

    @Override
    public void onPause () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");

        super.onPause();
    }

    @Override
    public void onStop () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");

        super.onStop();
    }

    @Override
    public void onDestroy () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");

        return inflater.inflate(R.layout.fragment_setting_outside, container, false);
    }

    @Override
    public void onBackPressed() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onBackPressed:");

        backPreviewTask();
    }

    private void initValue () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initValue:");

        // The host must be an `AppCompatActivity`, because `initActionBar` needs its support
        // action bar.
        activity = (AppCompatActivity)getActivity();
        // Reads the `DeviceMmi` for the currently selected address; `initVisible`, `initCheck` and
        // `sendSetting` each check it for null.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
    }

    private void initActionBar () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initActionBar:");

        ActionBar actionBar = activity.getSupportActionBar();

        // `tvTitle` lives inside the custom view, so it can only be found after `setCustomView`.
        // The elevation is 4 dp converted to pixels, e.g. 8 px on a screen with density 2.0.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        ((TextView)activity.findViewById(R.id.tvTitle)).setText(R.string.title_outside_toggle);
        ((TextView)activity.findViewById(R.id.tvTitle)).setTextSize(16);
        actionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics()));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initControls () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initControls:");

        // Views are found through the activity rather than this fragment's own view, so these ids
        // must be unique in the activity's hierarchy. This runs on every resume, so the listeners
        // are set again each time.
        imageHeader = activity.findViewById(R.id.image_outside_header);

        checkNoise = activity.findViewById(R.id.checkOutsideNoise);
        checkAmbient = activity.findViewById(R.id.checkOutsideAmbient);
        checkOff = activity.findViewById(R.id.checkOutsideOff);

        // One listener serves all three boxes. It only updates `newCheckState` and the header
        // image; nothing reaches the device until the button or the save dialog.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCheckedChanged:");

                saveNewCheckState();
                changeHeaderImage();
            }
        };
        checkNoise.setOnCheckedChangeListener(listener);
        checkAmbient.setOnCheckedChangeListener(listener);
        checkOff.setOnCheckedChangeListener(listener);

        Button buttonBttSetting = activity.findViewById(R.id.buttonOutsideSetting);
        buttonBttSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only when at least two boxes are checked; otherwise an error dialog with a
                // bare OK leaves the user on this screen.
                if (isValidateCheckState()) {
                    sendSetting();
                } else {
                    showCheckStateErrorDialog();
                }
            }
        });
    }

    /**
     * Hides the ambient row and its divider line for the four listed models. Any other model, or a
     * missing `deviceMmi` or model id, leaves them visible.
     */
    private void initVisible () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initVisible:");
        int visibility = View.VISIBLE;

        if (null != deviceMmi && null != deviceMmi.getModelId() && null != deviceMmi.getModelId().getValue()) {
            if (null != deviceMmi.getModelId().getValue()) {
                switch (deviceMmi.getModelId().getValue()) {
                    case MODEL_NAME_RZ_S30W:
                    case MODEL_NAME_RZ_S300WE:
                    case MODEL_NAME_RZ_S300WPP:
                    case MODEL_NAME_RZ_S300WGE:
                        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initVisible: connection device is low model.");

                        visibility = View.GONE;
                        break;
                }
            }
        }
        LinearLayout layout1 = activity.findViewById(R.id.view_outside_ambient);
        View view = activity.findViewById(R.id.view_outside_line2);

        layout1.setVisibility(visibility);
        view.setVisibility(visibility);
    }

    private void initCheck () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " initCheck:");

        if (null != deviceMmi) {
            // The device array is in library order off, noise, ambient, and `getLibIndex` picks
            // each box's slot, e.g. noise reads `settings[1]`. The array needs at least three
            // entries.
            boolean[] settings = deviceMmi.getOutsideToggleSettingBooleanArray();
            checkOff.setChecked(settings[OutsideToggleIndex.Off.getLibIndex()]);
            checkNoise.setChecked(settings[OutsideToggleIndex.Noise.getLibIndex()]);
            checkAmbient.setChecked(settings[OutsideToggleIndex.Ambient.getLibIndex()]);
        }
    }

    private void saveOldCheckState () {
        // The order noise, ambient, off must match `getUIIndex` and the patterns in
        // `changeHeaderImage`.
        oldCheckState = Arrays.asList(checkNoise.isChecked(), checkAmbient.isChecked(), checkOff.isChecked());

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " saveOldCheckState: oldCheckState = " + oldCheckState);
    }

    private void saveNewCheckState () {
        newCheckState = Arrays.asList(checkNoise.isChecked(), checkAmbient.isChecked(), checkOff.isChecked());

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " saveOldCheckState: newCheckState = " + newCheckState);
    }

    private void changeHeaderImage () {
        // Patterns are in UI order, e.g. `[true, true, false]` is noise plus ambient and shows
        // `mode_12`. Any combination with fewer than two checks leaves the current image, so the
        // header keeps the last valid pair.
        if (newCheckState.equals(Arrays.asList(true, true, true))) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeHeaderImage: set image is all check.");

            imageHeader.setImageResource(R.drawable.mode_123);
        } else if (newCheckState.equals(Arrays.asList(true, true, false))) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeHeaderImage: set image is noise and ambient check.");

            imageHeader.setImageResource(R.drawable.mode_12);
        } else if (newCheckState.equals(Arrays.asList(true, false, true))) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeHeaderImage: set image is noise and off check.");

            imageHeader.setImageResource(R.drawable.mode_13);
        } else if (newCheckState.equals(Arrays.asList(false, true, true))) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeHeaderImage: set image is ambient and off check.");

            imageHeader.setImageResource(R.drawable.mode_23);
        } else {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeHeaderImage: no change image.");
        }
    }

    /**
     * Unchanged settings leave at once. Changed and valid settings ask whether to save or discard.
     * Changed but invalid settings show an error whose OK leaves without saving and whose Cancel
     * stays.
     */
    private void backPreviewTask () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " backPreviewTask:");

        if (isCheckStatusDiff()) {
            if (isValidateCheckState()) {
                showChangeConfirmDialog();
            } else {
                showBackErrorDialog();
            }
        } else {
            popBackStack();
        }
    }

    private boolean isCheckStatusDiff () {
        // `List.equals` compares element by element, so any single toggled box counts as a change,
        // even if it was toggled back and forth.
        boolean result = !oldCheckState.equals(newCheckState);

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isCheckStatusDiff: return " + result + '.');
        return result;
    }

    /**
     * Counts the checked entries in `newCheckState`; two or three is valid. For example, `[true,
     * false, true]` counts 2 and returns true, while `[false, false, true]` counts 1 and returns
     * false.
     */
    private boolean isValidateCheckState () {
        boolean result = false;
        int count = 0;

        for (Boolean state : newCheckState) {
            count += (state ? 1 : 0);
        }

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " isCheckStatusDiff: count is " + count + '.');

        if (count >= 2) {
            result = true;
        }
        return result;
    }

    private void sendSetting () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " sendSetting:");

        // Reorders from UI order to library order. For example, new state `[true, false, true]`
        // (noise and off) becomes `{off=true, noise=true, ambient=false}`, i.e. `{true, true,
        // false}`.
        boolean [] settings = {
                newCheckState.get(OutsideToggleIndex.Off.getUIIndex()),
                newCheckState.get(OutsideToggleIndex.Noise.getUIIndex()),
                newCheckState.get(OutsideToggleIndex.Ambient.getUIIndex())
        };
        // A null `deviceMmi` and a false return both show the failure dialog. Both the failure and
        // completion dialogs pop back on OK, so the screen closes either way.
        if (null != deviceMmi && deviceMmi.setOutsideToggleSettingLib(settings)) {
            showCompleteDialog();
        } else {
            showFailedDialog();
        }
    }

    private void popBackStack () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " popBackStack:");

        // `getFragmentManager()` is null while the fragment is not attached, and the pop is then
        // skipped.
        if (null != getFragmentManager()) {
            getFragmentManager().popBackStack();
        }
    }

    private void showCheckStateErrorDialog () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showCheckStateErrorDialog:");

        // The OK button has no listener, so it only closes the dialog and the user keeps editing.
        new AlertDialog.Builder(activity)
                .setMessage(getStringResource(R.string.outside_toggle_dialog_check_error))
                .setPositiveButton(getStringResource(R.string.button_ok), null)
                .show();
    }

    private void showBackErrorDialog () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showBackErrorDialog:");

        new AlertDialog.Builder(activity)
                .setMessage(getStringResource(R.string.outside_toggle_dialog_back_error))
                .setPositiveButton(getStringResource(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popBackStack();
                    }
                })
                .setNegativeButton(getStringResource(R.string.button_cancel), null)
                .show();
    }

    /**
     * Save sends the settings and then shows the completion or failure dialog. The unsave button
     * leaves and discards the edits.
     */
    private void showChangeConfirmDialog () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showChangeConfirmDialog:");

        new AlertDialog.Builder(activity)
                .setMessage(getStringResource(R.string.outside_toggle_dialog_back_confirm))
                .setPositiveButton(getStringResource(R.string.outside_toggle_dialog_button_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSetting();
                    }
                })
                .setNegativeButton(getStringResource(R.string.outside_toggle_dialog_button_unSave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popBackStack();
                    }
                })
                .show();
    }

    private void showCompleteDialog () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showCompleteDialog:");

        new AlertDialog.Builder(activity)
                .setMessage(getStringResource(R.string.outside_toggle_dialog_complete))
                .setPositiveButton(getStringResource(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popBackStack();
                    }
                })
                .show();
    }

    private void showFailedDialog () {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showFailedDialog:");

        new AlertDialog.Builder(activity)
                .setMessage(getStringResource(R.string.outside_toggle_dialog_error))
                .setPositiveButton(getStringResource(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popBackStack();
                    }
                })
                .show();
    }

    /**
     * Falls back to an empty string when the text can't be loaded.
     */
    private String getStringResource (int id) {
        return getStringResource(id, "");
    }

    private String getStringResource (int id, String defaultValue) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getStringResource: id = " + id + ", default = " + defaultValue);

        // Returns the default instead of throwing when the fragment has no context or the id has
        // no string resource.
        String result = defaultValue;
        Context context = getContext();

        if (null != context) {
            try {
                result = context.getString(id);
            } catch (Resources.NotFoundException e) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getStringResource: string resource is not found!");
            }
        }
        return result;
    }

    /**
     * Each toggle has a slot in two orders: the UI lists use noise 0, ambient 1, off 2, and the
     * device array uses off 0, noise 1, ambient 2. Both switches cover every constant, so the -1
     * default is never returned.
     */
    private enum OutsideToggleIndex {
        Off,        // 画面上の2番目
        Noise,      // 画面上の0番目
        Ambient;    // 画面上の1番目

        int getLibIndex () {
            int index = -1;

            switch (this) {
                case Noise:
                    index = 1;
                    break;

                case Ambient:
                    index = 2;
                    break;

                case Off:
                    index = 0;
                    break;
            }
            return index;
        }

        int getUIIndex () {
            int index = -1;

            switch (this) {
                case Noise:
                    index = 0;
                    break;

                case Ambient:
                    index = 1;
                    break;

                case Off:
                    index = 2;
                    break;
            }
            return index;
        }
    }
}
