/*
 * Shows the list of functions that can be assigned to one gesture on one earbud side, and writes
 * the user's pick back to the manager's LiveData. getInstance packs a target name and an ear value
 * into the arguments, and onCreate reads them back. onActivityCreated checks the Bluetooth
 * permission and the selected device. It then fills the header images, picks the matching LiveData
 * and builds one clickable row per function. onResume retitles the action bar, hides the host's
 * own controls and watches the selected side's battery. A pick or a negative battery value pops
 * the fragment and restores the host's title and controls.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.KeyCustomizeManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.List;

/**
 * Most views it touches are looked up through the host activity's findViewById, so the fragment's
 * layout must already be attached when those lookups run.
 */
public class KeyCustomizeFunctionFragment extends Fragment {
    /**
     * Bundle keys, used by getInstance to write the arguments and by onCreate to read them back.
     */
    private static final String ARGS_SELECT_TARGET = "ARGS_SELECT_TARGET";
    private static final String ARGS_SELECT_EAR = "ARGS_SELECT_EAR";

    /**
     * Name of a KeyCustomizeManager.CustomizeFunctionTarget, matched against each constant's
     * toString(); it stays null when no arguments were given, and then no target branch matches.
     */
    private String argsSelectTarget = null;
    /**
     * Compared with KeyCustomizeManager.Ear.LEFT and RIGHT getVal(); it stays 0 when no arguments
     * were given.
     */
    private int argsSelectEar = 0;
    /**
     * LiveData for the chosen target and ear, picked in setMultiLiveData. Its value is the index
     * of the function assigned now, and a row click posts a new index to it. It stays null when
     * the target and ear match no branch.
     */
    private MutableLiveData<Integer> selectTargetEarFunc;
    private KeyCustomizeManager keyCustomizeManager;
    private DeviceMmi deviceMmi;
    /**
     * Battery LiveData from the manager, fetched again on each onResume; only the side given by
     * argsSelectEar is observed.
     */
    private MutableLiveData<Integer> batteryL;
    private MutableLiveData<Integer> batteryR;

    /**
     * Puts the inputs in the arguments Bundle rather than in fields, so the framework restores
     * them when it recreates the fragment.
     */
    public static Fragment getInstance(String selectTarget, int earVal) {
        Fragment fragment = new KeyCustomizeFunctionFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_SELECT_TARGET, selectTarget);
        args.putInt(ARGS_SELECT_EAR, earVal);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments once per instance. A missing ear key yields 0 from getInt, and a missing
     * target yields null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       Bundle args = getArguments();
       if (null != args) {
           argsSelectTarget = args.getString(ARGS_SELECT_TARGET);
           argsSelectEar = args.getInt(ARGS_SELECT_EAR);
       }
    }

    /**
     * Passes attachToRoot false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreateView:");
        return layoutInflater.inflate(R.layout.fragment_key_customize_function, viewGroup, false);
    }

    /**
     * Setup happens here rather than in onCreateView because later steps find views through the
     * activity. The order matters: keyCustomizeManager must exist before setMultiLiveData, and
     * setMultiLiveData must pick selectTargetEarFunc before createFunctionLayout, since each built
     * row reads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returning early leaves keyCustomizeManager null, which makes onResume skip its work as
        // well.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onActivityCreated: Bluetooth Permission was denied.");
            return;
        }
        String bd = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // An empty address means no device is selected. The host is replaced by the device picker
        // in a new task and then finished, so this screen never builds its list.
        if ("".equals(bd)) {
            // The cast throws ClassCastException if the host is not a BaseActivity, because
            // startActivityAssumedAsync is only declared there.
            BaseActivity parentActivity = (BaseActivity)getActivity();
            if (null != parentActivity) {
                Intent intent = new Intent(parentActivity, SelectDeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parentActivity.startActivityAssumedAsync(intent, parentActivity);
                parentActivity.finish();
            }
            return;
        }

        // The manager is fetched for this device's MMI object; every list, LiveData and battery
        // value below comes from it.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(bd);
        keyCustomizeManager = KeyCustomizeManager.getInstance((BaseActivity)getActivity(), deviceMmi);
        setEarImage();
        setTapOrPress();
        setMultiLiveData();
        createFunctionLayout();
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * Runs on every resume, including a return from the background, so the action bar and host
     * controls are set again each time.
     */
    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();

        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }
        // Null only when onActivityCreated returned early (no permission or no device), so the
        // battery fields would have nothing to come from.
        if (null == keyCustomizeManager) {
            return;
        }
        // get BatteryL & BatteryR value.
        batteryL = keyCustomizeManager.getBatteryL();
        batteryR = keyCustomizeManager.getBatteryR();

        // Gives the host's action bar this screen's title. setKeyCustomizeActivityActionBar puts
        // the host title back when the fragment leaves.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        if (null != appCompatActivity) {
            ActionBar appCompatActionBar = appCompatActivity.getSupportActionBar();
            if(null != appCompatActionBar){
                appCompatActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                appCompatActionBar.setCustomView(R.xml.custom_actionbar);
                TextView title = appCompatActivity.findViewById(R.id.tvTitle);
                title.setText(R.string.id_00816);
                title.setTextSize(18);
                Context context = getContext();
                if (null != context) {
                    // set high layer than Fragment View.
                    appCompatActionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
                }
                appCompatActionBar.setDisplayHomeAsUpEnabled(true);
                appCompatActionBar.setHomeButtonEnabled(true);
            }
            // Hides the host's switch area, tab and bottom area while this list is shown;
            // gotoBackKeyCustomizeActivity shows them again.
            setShowKeyCustomizeItem(false);
        }

        setBatteryObserver();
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
    }

    /**
     * Watches only the battery of the ear being edited. When that value drops below zero, the
     * fragment pops back to the host screen. If argsSelectEar matches neither ear, no observer is
     * added.
     */
    private void setBatteryObserver() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setBatteryObserver:");

        if(KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar){
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setBatteryObserver batteryL:");
            // Removed first because onResume calls this on each resume. Without it, every resume
            // would add another observer, and each would pop the back stack on its own.
            batteryL.removeObservers(this);
            // Observing with the fragment as lifecycle owner delivers the latest value as soon as
            // the fragment is at least started. A value already below zero at resume therefore
            // pops straight back.
            batteryL.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeFunctionFragment batteryL observe onChanged:");
                    // A null value, such as one never set, is ignored, so only a value actually
                    // set below zero leaves the screen.
                    if (null != value) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeFunctionFragment batteryL observe onChanged integer:" + value);
                        if (value.intValue() < 0) {
                            gotoBackKeyCustomizeActivity();
                        }
                    }
                }
            });
        }
        else if(KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar){
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setBatteryObserver batteryR:");
            // Same reason as for the left side: repeated resumes must not stack observers.
            batteryR.removeObservers(this);
            batteryR.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeFunctionFragment batteryR observe onChanged:");
                    if (null != value) {
                        MyLogger.getInstance().debugLog(10, "KeyCustomizeFunctionFragment batteryR observe onChanged integer:" + value);
                        if (value.intValue() < 0) {
                            gotoBackKeyCustomizeActivity();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the L or R badge for the selected ear. Any other ear value leaves the image as the
     * layout defines it.
     */
    private void setEarImage() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setEarImage:");

        FragmentActivity parentActivity = getActivity();
        if (null != parentActivity) {
            ImageView rightLeft = parentActivity.findViewById(R.id.rightLeft);
            if (null != rightLeft) {
                if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                    rightLeft.setImageResource(R.drawable.parts_text_l);
                }
                else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                    rightLeft.setImageResource(R.drawable.parts_text_r);
                }
            }
        }

    }

    /**
     * Picks the gesture icon and label from the target. The same picture serves the general,
     * incoming-call and talking forms of a gesture: single tap covers general and incoming call;
     * double and triple tap cover general and talking; long press covers all three. An unmatched
     * target leaves both views unchanged.
     */
    private void setTapOrPress() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setTapOrPress:");

        FragmentActivity parentActivity = getActivity();
        if (null != parentActivity) {
            ImageView tapImage = parentActivity.findViewById(R.id.tapImage);
            TextView tapText = parentActivity.findViewById(R.id.tapText);
            if ((null != tapImage) && (null != tapText)) {
                // Targets are compared by their enum name because the argument travels as a String
                // in the Bundle.
                if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP.toString().equals(argsSelectTarget)
                 || KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP.toString().equals(argsSelectTarget)) {
                    tapImage.setImageResource(R.drawable.parts_single_tap);
                    tapText.setText(R.string.id_00807);
                }
                else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP.toString().equals(argsSelectTarget)
                      || KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP.toString().equals(argsSelectTarget)) {
                    tapImage.setImageResource(R.drawable.parts_double_tap);
                    tapText.setText(R.string.id_00808);
                }
                else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP.toString().equals(argsSelectTarget)
                      || KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP.toString().equals(argsSelectTarget)) {
                    tapImage.setImageResource(R.drawable.parts_triple_tap);
                    tapText.setText(R.string.id_00809);
                }
                else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS.toString().equals(argsSelectTarget)
                      || KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS.toString().equals(argsSelectTarget)
                      || KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS.toString().equals(argsSelectTarget)) {
                    tapImage.setImageResource(R.drawable.parts_long_press);
                    tapText.setText(R.string.id_00810);
                }
            }
        }
    }

    /**
     * Maps the nine targets and two ears to one of eighteen manager LiveData objects. Writing to
     * the chosen object is how a pick reaches the manager. If nothing matches, selectTargetEarFunc
     * keeps its previous value, which is null on a new instance.
     */
    private void setMultiLiveData() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setMultiLiveData:");
        if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getSingleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getSingleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getDoubleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getDoubleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTripleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTripleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getLongPressLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getLongPressRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getIncomingCallSingleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getIncomingCallSingleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getIncomingCallLongPressLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getIncomingCallLongPressRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingDoubleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingDoubleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingTripleTapLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingTripleTapRight();
            }
        }
        else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS.toString().equals(argsSelectTarget)) {
            if (KeyCustomizeManager.Ear.LEFT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingLongPressLeft();
            }
            else if (KeyCustomizeManager.Ear.RIGHT.getVal() == argsSelectEar) {
                this.selectTargetEarFunc = keyCustomizeManager.getTalkingLongPressRight();
            }
        }
    }

    /**
     * Fills the function list for the target. It sets the header row's icon and caption, adds one
     * row and one divider per entry, then drops the last divider. The explanation area is shown
     * only when a text was put together; incoming-call and talking targets never set one, so for
     * them the area is hidden.
     */
    private void createFunctionLayout() {
        FragmentActivity parentActivity = getActivity();
        if (null != parentActivity) {
            LinearLayout phoneFuncLayout = parentActivity.findViewById(R.id.phoneFuncLayout);
            ImageView phoneFuncImage = parentActivity.findViewById(R.id.phoneFuncImage);
            TextView phoneFuncText = parentActivity.findViewById(R.id.phoneFuncText);
            LinearLayout functionLayout = parentActivity.findViewById(R.id.functionLayout);
            TextView keyCustomizeExplanation = parentActivity.findViewById(R.id.keyCustomizeExplanation);
            LinearLayout functionBottomArea = parentActivity.findViewById(R.id.functionBottomArea);

            String explanation = "";
            if(KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP.toString().equals(argsSelectTarget)
                || KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP.toString().equals(argsSelectTarget)
                || KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP.toString().equals(argsSelectTarget)){
                phoneFuncLayout.setVisibility(View.VISIBLE);
                // General operation has no icon, so any drawable left from the layout is cleared
                // instead of left showing.
                phoneFuncImage.setImageDrawable(null);
                phoneFuncText.setText(R.string.tab_title_general_operation);

                List<KeyCustomizeManager.GeneralOperationTap> generalOperationTapList = keyCustomizeManager.getGeneralOperationTapList();
                for (KeyCustomizeManager.GeneralOperationTap generalOperationTap : generalOperationTapList) {
                    // Each call appends two children, a row and a divider, in list order; the row
                    // passes its index on for highlighting and for the click result.
                    setFunctionLayout(functionLayout, generalOperationTap.getIndex(), generalOperationTap.getImageResourceId(), generalOperationTap.getTextStringId());
                }
                // Drops the divider after the last row, so lines sit only between rows. For
                // example, three entries add six children and removing index 5 leaves five.
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
                // The extra note appears only when the manager's list includes the ANC switching
                // entry.
                if(keyCustomizeManager.getGeneralOperationTapList().contains(KeyCustomizeManager.GeneralOperationTap.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC)){
                    explanation = getString(R.string.id_00827);
                }
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageDrawable(null);
                phoneFuncText.setText(R.string.tab_title_general_operation);

                List<KeyCustomizeManager.GeneralOperationPress> generalOperationPressList = keyCustomizeManager.getGeneralOperationPressList();
                for (KeyCustomizeManager.GeneralOperationPress generalOperationPress : generalOperationPressList) {
                    setFunctionLayout(functionLayout, generalOperationPress.getIndex(), generalOperationPress.getImageResourceId(), generalOperationPress.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
                // Long press can gather two notes. The ANC note comes first; the power-off note
                // follows after two line breaks. If only POWER_OFF is present, the text starts
                // with those two line breaks, and its length still counts as non-empty below.
                if(keyCustomizeManager.getGeneralOperationPressList().contains(KeyCustomizeManager.GeneralOperationPress.EXTERNAL_SOUND_CONTROL_MODE_SWITCHING_ANC)){
                    explanation = getString(R.string.id_00831);
                }
                if(keyCustomizeManager.getGeneralOperationPressList().contains(KeyCustomizeManager.GeneralOperationPress.POWER_OFF)){
                    explanation += KeyCustomizeManager.NEW_LINE_CHARACTER;
                    explanation += KeyCustomizeManager.NEW_LINE_CHARACTER;
                    explanation += getString(R.string.id_00832);
                }
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageResource(R.drawable.icon_item_incoming_call);
                phoneFuncText.setText(R.string.phone_row_title_incoming_call);

                List<KeyCustomizeManager.IncomingCallSingleTap> incomingCallSingleTapList = keyCustomizeManager.getIncomingCallSingleTapList();
                for (KeyCustomizeManager.IncomingCallSingleTap incomingCallSingleTap : incomingCallSingleTapList) {
                    setFunctionLayout(functionLayout, incomingCallSingleTap.getIndex(), incomingCallSingleTap.getImageResourceId(), incomingCallSingleTap.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageResource(R.drawable.icon_item_incoming_call);
                phoneFuncText.setText(R.string.phone_row_title_incoming_call);

                List<KeyCustomizeManager.IncomingCallLongPress> incomingCallLongPressList = keyCustomizeManager.getIncomingCallLongPressList();
                for (KeyCustomizeManager.IncomingCallLongPress incomingCallLongPress : incomingCallLongPressList) {
                    setFunctionLayout(functionLayout, incomingCallLongPress.getIndex(), incomingCallLongPress.getImageResourceId(), incomingCallLongPress.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageResource(R.drawable.icon_item_talking);
                phoneFuncText.setText(R.string.phone_row_title_talking);

                List<KeyCustomizeManager.TalkingDoubleTap> talkingDoubleTapList = keyCustomizeManager.getTalkingDoubleTapList();
                for (KeyCustomizeManager.TalkingDoubleTap talkingDoubleTap : talkingDoubleTapList) {
                    setFunctionLayout(functionLayout, talkingDoubleTap.getIndex(), talkingDoubleTap.getImageResourceId(), talkingDoubleTap.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageResource(R.drawable.icon_item_talking);
                phoneFuncText.setText(R.string.phone_row_title_talking);

                List<KeyCustomizeManager.TalkingTripleTap> talkingTripleTapList = keyCustomizeManager.getTalkingTripleTapList();
                for (KeyCustomizeManager.TalkingTripleTap talkingTripleTap : talkingTripleTapList) {
                    setFunctionLayout(functionLayout, talkingTripleTap.getIndex(), talkingTripleTap.getImageResourceId(), talkingTripleTap.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
            }
            else if (KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS.toString().equals(argsSelectTarget)) {
                phoneFuncLayout.setVisibility(View.VISIBLE);
                phoneFuncImage.setImageResource(R.drawable.icon_item_talking);
                phoneFuncText.setText(R.string.phone_row_title_talking);

                List<KeyCustomizeManager.TalkingLongPress> talkingLongPressList = keyCustomizeManager.getTalkingLongPressList();
                for (KeyCustomizeManager.TalkingLongPress talkingLongPress : talkingLongPressList) {
                    setFunctionLayout(functionLayout, talkingLongPress.getIndex(), talkingLongPress.getImageResourceId(), talkingLongPress.getTextStringId());
                }
                functionLayout.removeViewAt(functionLayout.getChildCount() - 1);
            }

            // An empty string means no note applies, so the whole bottom area is removed from
            // layout instead of showing a blank box.
            if(explanation.length() > 0){
                functionBottomArea.setVisibility(View.VISIBLE);
                keyCustomizeExplanation.setText(explanation);
            }
            else{
                functionBottomArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one selectable row and its divider, and appends both to functionLayout. The row
     * weights are 0.06 margin, 0.2 image box, 0.02 gap, 0.66 text and 0.06 margin, which add up to
     * the weightSum of 1.0. The divider uses 0.06, 0.88 and 0.06. Margins set on LayoutParams are
     * raw pixels, not dp.
     */
    private void setFunctionLayout(LinearLayout functionLayout, int index, int imageResId, int stringId){
        FragmentActivity parentActivity = getActivity();
        Context context = getContext();
        // horizontal Layout
        LinearLayout horizontalLayout = new LinearLayout(context);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams hLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        hLayoutParams.topMargin = 10;
        hLayoutParams.bottomMargin = 10;
        horizontalLayout.setLayoutParams(hLayoutParams);
        horizontalLayout.setWeightSum(1.0f);

        // left margin
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.06f);
        View leftMargin = new View(context);
        horizontalLayout.addView(leftMargin, lLayoutParams);

        // row guide
        LinearLayout rowLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
        rowLayoutParams.gravity = Gravity.CENTER;
        rowLayout.setLayoutParams(rowLayoutParams);
        rowLayout.setGravity(Gravity.CENTER);
        // The box's own weightSum of 1.0 lets the image take 0.8 of the box width.
        rowLayout.setWeightSum(1.0f);

        // The entry whose index equals the current value gets the "on" background; the others get
        // the base one. If the LiveData has no value yet, no entry gets a background.
        if(null != selectTargetEarFunc.getValue()) {
            if (null != parentActivity) {
                if (index != selectTargetEarFunc.getValue().intValue()) {
                    rowLayout.setBackground(parentActivity.getDrawable(R.drawable.btn_touch_sensor_customize_select_base));
                } else {
                    rowLayout.setBackground(parentActivity.getDrawable(R.drawable.btn_touch_sensor_customize_select_base_on));
                }
            }

        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(imageResId);
        LinearLayout.LayoutParams lowGuideParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);
        lowGuideParams.topMargin = 5;
        lowGuideParams.bottomMargin = 5;
        imageView.setLayoutParams(lowGuideParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        rowLayout.addView(imageView);
        horizontalLayout.addView(rowLayout);
        // Image and text share the same action so the whole row responds. postValue hands the
        // index to the main thread later instead of setting it now, so readers of the LiveData see
        // it only after this handler returns.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTargetEarFunc.postValue(index);
                gotoBackKeyCustomizeActivity();
            }
        });

        // center margin
        LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.02f);
        View centerMargin = new View(context);
        horizontalLayout.addView(centerMargin, cLayoutParams);

        // text view
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.66f);
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(textViewParams);
        textView.setText(stringId);
        horizontalLayout.addView(textView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTargetEarFunc.postValue(index);
                gotoBackKeyCustomizeActivity();
            }
        });

        // right margin
        LinearLayout.LayoutParams rLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.06f);
        View rightMargin = new View(context);
        horizontalLayout.addView(rightMargin, rLayoutParams);
        functionLayout.addView(horizontalLayout);

        // horizontal line Layout
        LinearLayout horizontalLineLayout = new LinearLayout(context);
        horizontalLineLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams hLineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontalLineLayout.setLayoutParams(hLineLayoutParams);

        // left margin
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.06f);
        View leftLineMargin = new View(context);
        horizontalLineLayout.addView(leftLineMargin, llLayoutParams);

        View line = new View(context);
        line.setBackgroundColor(getResources().getColor(android.R.color.black));
        // A 1-pixel-high line spanning the middle 0.88 of the width, matching the margins of the
        // row above it.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(0, 1, 0.88f);
        horizontalLineLayout.addView(line, lineLayoutParams);

        // right margin
        LinearLayout.LayoutParams lrLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.06f);
        View rightLineMargin = new View(context);
        horizontalLineLayout.addView(rightLineMargin, lrLayoutParams);
        functionLayout.addView(horizontalLineLayout);
    }

    /**
     * Shared exit path for a selection and for a negative battery value. popBackStack only queues
     * the pop, so the host's title and controls are restored at once, in the same call, rather
     * than after the fragment is gone. With no fragment manager, nothing happens.
     */
    private void gotoBackKeyCustomizeActivity() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            fragmentManager.popBackStack();
            setKeyCustomizeActivityActionBar();
            setShowKeyCustomizeItem(true);
        }
    }

    /**
     * Mirrors the setup in onResume but puts back the host's key-customize title. Without it, this
     * screen's title would stay after the pop.
     */
    private void setKeyCustomizeActivityActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        if(null != appCompatActivity){
            ActionBar appCompatActionBar = appCompatActivity.getSupportActionBar();
            if (null != appCompatActionBar) {
                appCompatActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                appCompatActionBar.setCustomView(R.xml.custom_actionbar);
                TextView title = appCompatActivity.findViewById(R.id.tvTitle);
                title.setText(R.string.title_key_customize);
                title.setTextSize(18);
                // set high layer than Fragment View.
                appCompatActionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                appCompatActionBar.setDisplayHomeAsUpEnabled(true);
                appCompatActionBar.setHomeButtonEnabled(true);
            }
        }

    }

    /**
     * Shows or hides the host's switch area, tab and bottom area together. Each view is
     * null-checked, so a host that lacks one of them still has the others updated.
     */
    private void setShowKeyCustomizeItem(boolean isShowItem) {
        int showOrHide;
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        if (null != appCompatActivity) {
            if (isShowItem) {
                showOrHide = View.VISIBLE;
            } else {
                showOrHide = View.GONE;
            }
            FrameLayout keyCustomizeSwitchArea = appCompatActivity.findViewById(R.id.keyCustomizeSwitchArea);
            if(null != keyCustomizeSwitchArea){
                keyCustomizeSwitchArea.setVisibility(showOrHide);
            }

            LinearLayout keyCustomizeTab = appCompatActivity.findViewById(R.id.keyCustomizeTab);
            if(null != keyCustomizeTab){
                keyCustomizeTab.setVisibility(showOrHide);
            }

            LinearLayout bottomArea = appCompatActivity.findViewById(R.id.bottomArea);
            if(null != bottomArea){
                bottomArea.setVisibility(showOrHide);
            }
        }
    }
}
