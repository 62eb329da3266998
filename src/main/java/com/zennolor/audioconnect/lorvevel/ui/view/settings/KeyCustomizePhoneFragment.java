/*
 * Shows and edits the phone-call key assignments of the selected Bluetooth device: ten slots, one
 * per ear for incoming-call single tap and long press and for talking double tap, triple tap and
 * long press, each a LinearLayout frame holding an ImageView. All state is LiveData owned by the
 * shared KeyCustomizeManager. onActivityCreated fetches the manager and the show and refresh
 * flags; onResume then fetches the slot values, registers observers and wires click handlers.
 * Value observers redraw one slot and switch the host between its normal and edit layouts, show
 * and refresh observers rebuild a whole ear, and onPause detaches every observer.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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

/**
 * Created only through getInstance, which passes no arguments; everything the fragment needs comes
 * from the DeviceManager, PermissionManager and KeyCustomizeManager singletons at lifecycle time.
 */
public class KeyCustomizePhoneFragment extends Fragment {
    /**
     * Per-slot assignment values, one per gesture and ear. These are references to LiveData held
     * by KeyCustomizeManager and are assigned in onResume. They stay null when Bluetooth
     * permission is missing or no manager was obtained, which is why every observer setter checks
     * them for null before registering.
     */
    private MutableLiveData<Integer> incomingCallSingleTapLeft;
    private MutableLiveData<Integer> incomingCallSingleTapRight;
    private MutableLiveData<Integer> incomingCallLongPressLeft;
    private MutableLiveData<Integer> incomingCallLongPressRight;
    private MutableLiveData<Integer> talkingDoubleTapLeft;
    private MutableLiveData<Integer> talkingDoubleTapRight;
    private MutableLiveData<Integer> talkingTripleTapLeft;
    private MutableLiveData<Integer> talkingTripleTapRight;
    private MutableLiveData<Integer> talkingLongPressLeft;
    private MutableLiveData<Integer> talkingLongPressRight;
    /**
     * Whether each ear's slots are drawn. A false value makes setImageOnClickListener hide every
     * slot of that ear and drop its click handler. Assigned once in onActivityCreated.
     */
    private MutableLiveData<Boolean> isShowLeft;
    private MutableLiveData<Boolean> isShowRight;
    /**
     * Rebuild trigger for both ears; only a true value causes a rebuild, and false is ignored.
     */
    private MutableLiveData<Boolean> isRefreshView;
    /**
     * Returns a fresh instance with no arguments; the device comes from DeviceManager's current
     * selection, not from fragment arguments.
     */
    public static Fragment getInstance() {
        return new KeyCustomizePhoneFragment();
    }
    /**
     * Shared per-device manager; null until onActivityCreated passes both the permission check and
     * the device check. onResume tests it before touching any slot LiveData.
     */
    private KeyCustomizeManager keyCustomizeManager;
    /**
     * Device data looked up by the selected address; in this class it is only used to obtain the
     * manager.
     */
    private DeviceMmi deviceMmi;

    /**
     * Only inflates the layout; attachToRoot is false because the fragment framework adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onCreateView:");
        return inflater.inflate(R.layout.fragment_key_customize_phone, container, false);
    }
    /**
     * Runs before onStart and onResume, so the manager and flag fields it sets are ready when
     * onResume reads them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onActivityCreated:");
        super.onActivityCreated(savedInstanceState);
        // Without Bluetooth permission every field stays null and each later step that checks them
        // does nothing.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onActivityCreated: Bluetooth Permission was denied.");
            return;
        }
        // The selected device's address drives everything below; it is read once here and not read
        // again on resume.
        String bdAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // An empty address means no device is selected: the user is sent to SelectDeviceActivity
        // and this activity finishes, so the manager setup below is skipped.
        if ("".equals(bdAddress)) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            if (baseActivity != null) {
                Intent intent = new Intent(baseActivity, SelectDeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                baseActivity.startActivityAssumedAsync(intent, baseActivity);
                // Finishing the activity removes it from the back stack, so Back from the
                // selection screen does not return to a customize screen without a device.
                baseActivity.finish();
                return;
            }
        }

        deviceMmi = DeviceManager.getInstance().getDeviceMmi(bdAddress);

        BaseActivity baseActivity = (BaseActivity)getActivity();
        // The manager is obtained from the activity and the device data; a later onResume reuses
        // this same instance.
        keyCustomizeManager = KeyCustomizeManager.getInstance(baseActivity,deviceMmi);
        // Show and refresh flags are read once here, so each onResume registers its new observers
        // on the same LiveData objects.
        isShowLeft = keyCustomizeManager.getIsShowLeft();
        isShowRight = keyCustomizeManager.getIsShowRight();
        isRefreshView = keyCustomizeManager.getIsRefreshView();
    }


    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * Rebuilds the whole binding on each resume: the slot LiveData references are read again,
     * fresh observers are registered with this fragment as lifecycle owner, and click handlers are
     * wired. LiveData hands a newly registered observer its current value while the owner is
     * started, so registering here also redraws every slot that already holds a value.
     */
    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onResume:");
        super.onResume();

        // Same permission gate as onActivityCreated; without permission no observer is registered
        // and no handler is set.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        // The manager is null when onActivityCreated returned early, which leaves all ten slot
        // fields null; the observer setters below then skip them.
        if (keyCustomizeManager != null) {
            incomingCallSingleTapLeft = keyCustomizeManager.getIncomingCallSingleTapLeft();
            incomingCallSingleTapRight = keyCustomizeManager.getIncomingCallSingleTapRight();
            incomingCallLongPressLeft = keyCustomizeManager.getIncomingCallLongPressLeft();
            incomingCallLongPressRight = keyCustomizeManager.getIncomingCallLongPressRight();
            talkingDoubleTapLeft = keyCustomizeManager.getTalkingDoubleTapLeft();
            talkingDoubleTapRight = keyCustomizeManager.getTalkingDoubleTapRight();
            talkingTripleTapLeft = keyCustomizeManager.getTalkingTripleTapLeft();
            talkingTripleTapRight = keyCustomizeManager.getTalkingTripleTapRight();
            talkingLongPressLeft = keyCustomizeManager.getTalkingLongPressLeft();
            talkingLongPressRight = keyCustomizeManager.getTalkingLongPressRight();
        }

        // Observers are registered before the explicit handler setup, so slot values that arrive
        // later are caught as well as those already present.
        setShowObserver();
        setIsRefreshViewObserver();
        setIncomingCallSingleTapObserver();
        setIncomingCallLongPressObserver();
        setTalkingDoubleTapObserver();
        setTalkingTripleTapObserver();
        setTalkingLongPressObserver();


        // Each slot helper reads its LiveData field directly, so they run only when
        // keyCustomizeManager was set in onActivityCreated.
        if (keyCustomizeManager != null) {
            // Left and right ears are set up independently; each call covers all five gestures of
            // that ear.
            setLeftOnClickListener();
            setRightOnClickListener();
        }
    }
    /**
     * Removal here is needed because onResume creates new anonymous observers every time; LiveData
     * keeps each distinct observer, so without this every pause and resume cycle would add another
     * set and each value change would redraw the slots and switch the layout several times.
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onPause:");
        super.onPause();
        // Observers are registered again in onResume.
        KeyCustomizeManager.removeObservers(this, isShowLeft, isShowRight, isRefreshView,
                incomingCallSingleTapLeft, incomingCallSingleTapRight,
                incomingCallLongPressLeft, incomingCallLongPressRight,
                talkingDoubleTapLeft, talkingDoubleTapRight,
                talkingTripleTapLeft, talkingTripleTapRight,
                talkingLongPressLeft, talkingLongPressRight);
    }
    /**
     * Logging only; observers were already detached in onPause.
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onStop:");
        super.onStop();
    }
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * Rebuilds all five left-ear slots from the current LiveData values. Called from onResume,
     * from the left show observer and from the refresh observer, so it must stay cheap and
     * repeatable.
     */
    private void setLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setLeftOnClickListner:");
        setIncomingCallSingleTapLeftOnClickListener();
        setIncomingCallLongPressLeftOnClickListener();
        setTalkingDoubleTapLeftOnClickListener();
        setTalkingTripleTapLeftOnClickListener();
        setTalkingLongPressLeftOnClickListener();
    }

    /**
     * Right-ear counterpart of setLeftOnClickListener, reached from the same three places.
     */
    private void setRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setRightOnClickListner:");
        setIncomingCallSingleTapRightOnClickListener();
        setIncomingCallLongPressRightOnClickListener();
        setTalkingDoubleTapRightOnClickListener();
        setTalkingTripleTapRightOnClickListener();
        setTalkingLongPressRightOnClickListener();
    }

    /**
     * Slot pattern shared by the ten helpers below: skip while the value is unset, otherwise pass
     * the slot's layout and image ids from PhoneLeft or PhoneRight, the ear's show flag, the
     * gesture target, the ear, the current value and the manager's edited flag for that one slot
     * to setImageOnClickListener.
     */
    private void setIncomingCallSingleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallSingleTapLeftOnClickListener:");
        // A null value means the manager has not provided this slot yet; the slot keeps its
        // current drawing until the value observer or a later rebuild runs.
        if (incomingCallSingleTapLeft.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneLeft.INCOMING_CALL_SINGLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneLeft.INCOMING_CALL_SINGLE_TAP.getViewId(),
                    isShowLeft.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP,
                    KeyCustomizeManager.Ear.LEFT, incomingCallSingleTapLeft.getValue(),
                    keyCustomizeManager.isIncomingCallSingleTapLeftEdit());
        }
    }

    /**
     * Right-ear twin of the incoming-call single-tap helper; it reads isShowRight and passes
     * Ear.RIGHT.
     */
    private void setIncomingCallSingleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallSingleTapRightOnClickListener:");
        if (incomingCallSingleTapRight.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneRight.INCOMING_CALL_SINGLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneRight.INCOMING_CALL_SINGLE_TAP.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT,
                    incomingCallSingleTapRight.getValue(),
                    keyCustomizeManager.isIncomingCallSingleTapRightEdit());
        }
    }

    /**
     * Incoming-call long press on the left ear, with PhoneLeft ids and the left edited flag.
     */
    private void setIncomingCallLongPressLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallLongPressLeftOnClickListener:");
        if (incomingCallLongPressLeft.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneLeft.INCOMING_CALL_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.PhoneLeft.INCOMING_CALL_LONG_PRESS.getViewId(),
                    isShowLeft.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS,
                    KeyCustomizeManager.Ear.LEFT,
                    incomingCallLongPressLeft.getValue(),
                    keyCustomizeManager.isIncomingCallLongPressLeftEdit());
        }
    }
    /**
     * Incoming-call long press on the right ear; the ids come from PhoneRight while the target is
     * shared with the left slot.
     */
    private void setIncomingCallLongPressRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallLongPressRightOnClickListener:");
        if (incomingCallLongPressRight.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneRight.INCOMING_CALL_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.PhoneRight.INCOMING_CALL_LONG_PRESS.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS
                    ,KeyCustomizeManager.Ear.RIGHT
                    ,incomingCallLongPressRight.getValue(),
                    keyCustomizeManager.isIncomingCallLongPressRightEdit());
        }
    }
    /**
     * Talking double tap, left ear; same pattern as the incoming-call helpers.
     */
    private void setTalkingDoubleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingDoubleTapLeftOnClickListener:");
        if (talkingDoubleTapLeft.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneLeft.TALKING_DOUBLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneLeft.TALKING_DOUBLE_TAP.getViewId(),
                    isShowLeft.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP,
                    KeyCustomizeManager.Ear.LEFT,
                    talkingDoubleTapLeft.getValue(),
                    keyCustomizeManager.isTalkingDoubleTapLeftEdit());
        }
    }

    /**
     * Talking double tap, right ear.
     */
    private void setTalkingDoubleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingDoubleTapRightOnClickListener:");
        if (talkingDoubleTapRight.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneRight.TALKING_DOUBLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneRight.TALKING_DOUBLE_TAP.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT,
                    talkingDoubleTapRight.getValue(),
                    keyCustomizeManager.isTalkingDoubleTapRightEdit());
        }
    }

    /**
     * Talking triple tap, left ear.
     */
    private void setTalkingTripleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingTripleTapLeftOnClickListener:");
        if (talkingTripleTapLeft.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneLeft.TALKING_TRIPLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneLeft.TALKING_TRIPLE_TAP.getViewId(),
                    isShowLeft.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP,
                    KeyCustomizeManager.Ear.LEFT,
                    talkingTripleTapLeft.getValue(),
                    keyCustomizeManager.isTalkingTripleTapLeftEdit());
        }
    }

    /**
     * Talking triple tap, right ear.
     */
    private void setTalkingTripleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingTripleTapRightOnClickListener:");
        if (talkingTripleTapRight.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneRight.TALKING_TRIPLE_TAP.getLayoutId(),
                    KeyCustomizeManager.PhoneRight.TALKING_TRIPLE_TAP.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT,
                    talkingTripleTapRight.getValue(),
                    keyCustomizeManager.isTalkingTripleTapRightEdit());
        }
    }
    /**
     * Talking long press, left ear.
     */
    private void setTalkingLongPressLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingLongPressLeftOnClickListener:");
        if (talkingLongPressLeft.getValue() != null) {
            setImageOnClickListener(
                    KeyCustomizeManager.PhoneLeft.TALKING_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.PhoneLeft.TALKING_LONG_PRESS.getViewId(),
                    isShowLeft.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS,
                    KeyCustomizeManager.Ear.LEFT,
                    talkingLongPressLeft.getValue(),
                    keyCustomizeManager.isTalkingLongPressLeftEdit());
        }
    }
    /**
     * Talking long press, right ear; the last of the five right-ear slots rebuilt by
     * setRightOnClickListener.
     */
    private void setTalkingLongPressRightOnClickListener() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingLongPressRightOnClickListener:");
        if (talkingLongPressRight.getValue() != null) {
            setImageOnClickListener(KeyCustomizeManager.PhoneRight.TALKING_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.PhoneRight.TALKING_LONG_PRESS.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS,
                    KeyCustomizeManager.Ear.RIGHT,
                    talkingLongPressRight.getValue(),
                    keyCustomizeManager.isTalkingLongPressRightEdit());
        }
    }
    /**
     * Binds one slot. When isShow is true the icon comes from the manager for target and
     * functionValue, a click handler opens the function picker, the frame background shows whether
     * the slot was edited, and the frame becomes visible. When false the handler is removed and
     * the frame turns INVISIBLE, which keeps its space in the row, unlike GONE. Example:
     * isShowLeft false hides all five left slots and leaves the right ones as they are.
     */
    private void setImageOnClickListener(int layoutId,int viewId, boolean isShow, KeyCustomizeManager.CustomizeFunctionTarget target, KeyCustomizeManager.Ear ear, int functionValue, boolean isEdit) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setImageOnClickListener:");
        // getActivity returns null when the fragment is not attached, so a late call from an
        // observer simply does nothing.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Views are looked up through the activity's view tree, which includes this fragment's
            // inflated layout once attached; if either id is missing the slot is left untouched.
            LinearLayout layout = activity.findViewById(layoutId);
            ImageView imageView = activity.findViewById(viewId);
            if (layout != null && imageView != null) {
                if (isShow) {
                    imageView.setImageResource(getImageResourceId(target, functionValue));
                    // The handler captures target and ear, so each slot opens the picker for its
                    // own gesture and ear even though all ten share this method.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MyLogger.getInstance().debugLog(10," KeyCustomizePhoneFragment setImageOnClickListener onClick target:" + target.toString() + ", ear:" + ear.toString());
                            // getFragmentManager returns the manager that holds this fragment and
                            // is null when the fragment is not attached, in which case the tap is
                            // ignored.
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // add rather than replace keeps this fragment beneath the picker
                                // in the keyCustomize container. The picker receives the target's
                                // string form and the ear's value, and is tagged so it can be
                                // found with findFragmentByTag.
                                fragmentTransaction.add(R.id.keyCustomize, KeyCustomizeFunctionFragment.getInstance(target.toString(), ear.getVal()), "KEY_CUSTOMIZE_FUNCTION_TAG");
                                // Putting the transaction on the back stack lets Back remove the
                                // picker and show this page again.
                                fragmentTransaction.addToBackStack( null );
                                fragmentTransaction.commit();
                            }
                        }
                    });
                    // The _on background marks a slot the manager reports as edited; changeImage
                    // makes the same choice, so both paths draw an edited slot alike.
                    if (isEdit) {
                        layout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base_on);
                    } else {
                        layout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base);
                    }
                    layout.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the handler means a slot hidden now keeps no handler left over from
                    // an earlier shown state.
                    imageView.setOnClickListener(null);
                    layout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Registers one observer per ear's show flag. Any non-null value, true or false, rebuilds that
     * ear, and the rebuild reads the flag again to choose between showing and hiding. The flags
     * are non-null only when the manager exists, so the slot helpers reached from here can rely on
     * their LiveData fields having been assigned in onResume.
     */
    private void setShowObserver() {
        if (isShowLeft != null)
        {
            isShowLeft.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isShow) {
                    if (isShow != null) {
                        setLeftOnClickListener();
                    }
                }
            });
        }
        if (isShowRight != null)
        {
            isShowRight.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isShow) {
                    if (isShow != null) {
                        setRightOnClickListener();
                    }
                }
            });
        }
    }
    /**
     * Lets the manager force a rebuild of all ten slots by posting true; the value is not reset
     * here, so a later registration may deliver true again and rebuild once more.
     */
    private void setIsRefreshViewObserver() {
        if (isRefreshView != null) {
            isRefreshView.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isRefresh) {
                    if (isRefresh) {//trueになったら。
                        setLeftOnClickListener();
                        setRightOnClickListener();
                    }
                }
            });
        }
    }
    /**
     * Observer pattern shared by the five gesture setters: each ear's LiveData gets its own
     * observer, and a non-null value redraws only that slot's icon and background, then
     * re-evaluates the edit layout. Example: the left value changing to 2 redraws the PhoneLeft
     * INCOMING_CALL_SINGLE_TAP slot with the manager's image for INCOMING_CALL_SINGLE_TAP and 2,
     * using the _on background if the manager reports that slot edited.
     */
    private void setIncomingCallSingleTapObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallSingleTapObserver:");
        if (incomingCallSingleTapLeft != null) {
            incomingCallSingleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setIncomingCallSingleTapObserver onChanged left:");
                    // A null value is skipped, since changeImage takes a primitive int.
                    if (functionValue != null) {
                        // changeImage leaves visibility and the click handler alone; those belong
                        // to setImageOnClickListener, so a hidden slot only gets its icon updated
                        // here.
                        changeImage(KeyCustomizeManager.PhoneLeft.INCOMING_CALL_SINGLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneLeft.INCOMING_CALL_SINGLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP,
                                functionValue,
                                keyCustomizeManager.isIncomingCallSingleTapLeftEdit());
                        // After any single slot changes, the host's buttons and panels follow the
                        // manager's overall edited state rather than this slot's flag.
                        changeEditView();
                    }
                }
            });
        }
        // The right ear gets a separate observer on its own LiveData, so a change to one ear never
        // redraws the other.
        if (incomingCallSingleTapRight != null) {
            incomingCallSingleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setIncomingCallSingleTapObserver onChanged right:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneRight.INCOMING_CALL_SINGLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneRight.INCOMING_CALL_SINGLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_SINGLE_TAP,
                                functionValue,
                                keyCustomizeManager.isIncomingCallSingleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }
    /**
     * Same pattern for incoming-call long press on both ears.
     */
    private void setIncomingCallLongPressObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setIncomingCallLongPressObserver:");
        if (incomingCallLongPressLeft != null) {
            incomingCallLongPressLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setIncomingCallLongPressObserver onChanged left:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneLeft.INCOMING_CALL_LONG_PRESS.getLayoutId(),
                                KeyCustomizeManager.PhoneLeft.INCOMING_CALL_LONG_PRESS.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS,
                                functionValue,
                                keyCustomizeManager.isIncomingCallLongPressLeftEdit());
                        changeEditView();
                    }
                }
            });
        }
        if (incomingCallLongPressRight != null) {
            incomingCallLongPressRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setIncomingCallLongPressObserver onChanged right:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneRight.INCOMING_CALL_LONG_PRESS.getLayoutId()
                                ,KeyCustomizeManager.PhoneRight.INCOMING_CALL_LONG_PRESS.getViewId()
                                , KeyCustomizeManager.CustomizeFunctionTarget.INCOMING_CALL_LONG_PRESS
                                , functionValue
                                ,keyCustomizeManager.isIncomingCallLongPressRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }
    /**
     * Same pattern for talking double tap on both ears.
     */
    private void setTalkingDoubleTapObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingDoubleTapObserver:");
        if (talkingDoubleTapLeft != null) {
            talkingDoubleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingDoubleTapObserver onChanged left:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneLeft.TALKING_DOUBLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneLeft.TALKING_DOUBLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP,
                                functionValue,
                                keyCustomizeManager.isTalkingDoubleTapLeftEdit());
                        changeEditView();
                    }
                }
            });
        }
        if (talkingDoubleTapRight != null) {
            talkingDoubleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingDoubleTapObserver onChanged right:");
                    if (functionValue != null) {
                        changeImage(
                                KeyCustomizeManager.PhoneRight.TALKING_DOUBLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneRight.TALKING_DOUBLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.TALKING_DOUBLE_TAP,
                                functionValue,
                                keyCustomizeManager.isTalkingDoubleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }
    /**
     * Same pattern for talking triple tap on both ears.
     */
    private void setTalkingTripleTapObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingTripleTapObserver:");
        if (talkingTripleTapLeft != null) {
            talkingTripleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingTripleTapObserver onChanged left:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneLeft.TALKING_TRIPLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneLeft.TALKING_TRIPLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP,
                                functionValue,
                                keyCustomizeManager.isTalkingTripleTapLeftEdit());
                        changeEditView();
                    }
                }
            });
        }
        if (talkingTripleTapRight != null) {
            talkingTripleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingTripleTapObserver onChanged right:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneRight.TALKING_TRIPLE_TAP.getLayoutId(),
                                KeyCustomizeManager.PhoneRight.TALKING_TRIPLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.TALKING_TRIPLE_TAP,
                                functionValue,
                                keyCustomizeManager.isTalkingTripleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }
    /**
     * Same pattern for talking long press on both ears; with this setter all ten slot values are
     * observed.
     */
    private void setTalkingLongPressObserver() {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " setTalkingLongPressObserver:");
        if (talkingLongPressLeft != null) {
            talkingLongPressLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingLongPressObserver onChanged left:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneLeft.TALKING_LONG_PRESS.getLayoutId()
                                , KeyCustomizeManager.PhoneLeft.TALKING_LONG_PRESS.getViewId()
                                , KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS
                                , functionValue
                                , keyCustomizeManager.isTalkingLongPressLeftEdit());
                        changeEditView();
                    }
                }
            });
        }
        if (talkingLongPressRight != null) {
            talkingLongPressRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer functionValue) {
                    MyLogger.getInstance().debugLog(10,"KeyCustomizePhoneFragment setTalkingLongPressObserver onChanged right:");
                    if (functionValue != null) {
                        changeImage(KeyCustomizeManager.PhoneRight.TALKING_LONG_PRESS.getLayoutId(),
                                KeyCustomizeManager.PhoneRight.TALKING_LONG_PRESS.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.TALKING_LONG_PRESS,
                                functionValue,
                                keyCustomizeManager.isTalkingLongPressRightEdit());
                        changeEditView();
                    }
                }
            });

        }
    }

    /**
     * Redraws one slot without touching its visibility or click handler: sets the icon from the
     * manager for target and functionValue and picks the _on background when isEdit is true. Like
     * setImageOnClickListener, it does nothing when the fragment is detached or either view is
     * missing.
     */
    private void changeImage(int layoutId, int viewId, KeyCustomizeManager.CustomizeFunctionTarget target, int functionValue, boolean isEdit) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " changeImage:");
        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            LinearLayout layout = activity.findViewById(layoutId);
            ImageView imageView = activity.findViewById(viewId);
            if (layout != null && imageView != null) {
                imageView.setImageResource(getImageResourceId(target, functionValue));
                if (isEdit) {
                    MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " changeImage isEdit: true");
                    layout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base_on);
                }else {
                    MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " changeImage isEdit: false");
                    layout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base);
                }
            }
        }
    }

    /**
     * Every icon choice goes through the manager; this fragment holds no mapping from values to
     * drawables. Each caller is reached only on paths where keyCustomizeManager was set, which
     * this method relies on.
     */
    private int getImageResourceId(KeyCustomizeManager.CustomizeFunctionTarget target, int functionVal) {
        MyLogger.getInstance().debugLog(10,getClass().getSimpleName() + " getImageResourceId:");
        return keyCustomizeManager.getImageResourceId(target,functionVal);
    }

    /**
     * Switches the host screen between its normal and edit layouts. It acts only while the touch
     * sensor switch is checked: when the manager's isEdit is true the image area, initial-setting
     * button and switch row are hidden and the change message and decision button shown; otherwise
     * the reverse. With the switch unchecked nothing changes.
     */
    private void changeEditView() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton:");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // These views are looked up through the activity rather than this fragment's own view,
            // so they can live anywhere in the host's hierarchy.
            Button button = activity.findViewById(R.id.buttonInitialSetting);
            Button button2 = activity.findViewById(R.id.buttonSettingDecision);
            LinearLayout keyCustomizeTwsImageArea = activity.findViewById(R.id.keyCustomizeTwsImageArea);
            LinearLayout keyCustomizeChangeMessageArea = activity.findViewById(R.id.keyCustomizeChangeMessageArea);
            Switch touchSensorOperationSwitch = activity.findViewById(R.id.touchSensorOperationSwitch);
            View touchSensorOperationView = activity.findViewById(R.id.touchSensorOperationView);
            // While the switch is off nothing is toggled, so the layout keeps whichever mode it
            // was last put in.
            if (touchSensorOperationSwitch.isChecked()) {
                // isEdit covers the manager's state as a whole, so one edited slot on either ear
                // is enough to enter edit mode.
                if (keyCustomizeManager.isEdit()) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton isEdit: true");
                    keyCustomizeTwsImageArea.setVisibility(View.GONE);
                    keyCustomizeChangeMessageArea.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                    button2.setVisibility(View.VISIBLE);
                    touchSensorOperationSwitch.setVisibility(View.GONE);
                    touchSensorOperationView.setVisibility(View.GONE);
                } else {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton isEdit: false");
                    // Normal mode restores exactly the six views changed above, so the two
                    // branches mirror each other; a view added to one branch needs its counterpart
                    // in the other.
                    keyCustomizeTwsImageArea.setVisibility(View.VISIBLE);
                    keyCustomizeChangeMessageArea.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.GONE);
                    touchSensorOperationSwitch.setVisibility(View.VISIBLE);
                    touchSensorOperationView.setVisibility(View.VISIBLE);

                }
            }
        }
    }
}
