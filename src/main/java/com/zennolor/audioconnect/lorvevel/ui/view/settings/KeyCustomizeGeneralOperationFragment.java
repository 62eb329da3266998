/*
 * Shows the touch-gesture customization screen for the selected earbud pair: one panel for each
 * side (left and right) for each of four gestures (single tap, double tap, triple tap, long
 * press). Each panel shows the image for the gesture's current function and, when tapped, adds a
 * KeyCustomizeFunctionFragment on top. onActivityCreated resolves the selected device and obtains
 * the shared KeyCustomizeManager and its show and refresh LiveData. onResume then fetches the
 * eight gesture LiveData, registers observers and binds the panels, so onActivityCreated must have
 * run first. Observers redraw panels and switch the surrounding buttons between normal and edit
 * mode; all views are looked up through the host activity.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Keeps no view references; every method finds its views again through getActivity(), and each one
 * does nothing when the fragment is detached and getActivity() is null.
 */
public class KeyCustomizeGeneralOperationFragment extends Fragment {

    /**
     * Stays null if the Bluetooth permission check fails or the host is redirected to device
     * selection. Every path that dereferences it is reached only after a gesture LiveData field is
     * non-null, and those fields are only set when this is non-null.
     */
    private KeyCustomizeManager keyCustomizeManager;
    /**
     * Only used to obtain keyCustomizeManager; no other method reads it.
     */
    private DeviceMmi deviceMmi;
    /**
     * Whether the left-side panels should be visible; the left click setters unbox its current
     * value into setImageOnClickListener's isShow.
     */
    private MutableLiveData<Boolean> isShowLeft;
    /**
     * Right-side counterpart of isShowLeft, read by the right click setters.
     */
    private MutableLiveData<Boolean> isShowRight;
    /**
     * When it changes to true, both sides are rebound; a false value is ignored.
     */
    private MutableLiveData<Boolean> isRefreshView;
    /**
     * Each of these eight fields holds the manager's LiveData for one gesture on one ear. The
     * Integer value is the function index that getImageResourceId maps to a drawable. They are
     * assigned only in onResume.
     */
    private MutableLiveData<Integer> singleTapLeft;
    private MutableLiveData<Integer> singleTapRight;
    private MutableLiveData<Integer> doubleTapLeft;
    private MutableLiveData<Integer> doubleTapRight;
    private MutableLiveData<Integer> tripleTapLeft;
    private MutableLiveData<Integer> tripleTapRight;
    private MutableLiveData<Integer> longPressLeft;
    private MutableLiveData<Integer> longPressRight;

    /**
     * newInstance
     *
     * @return fragment
     */
    public static Fragment getInstance() {
        // Returns a new instance on each call; no arguments Bundle is attached.
        MyLogger.getInstance().debugLog(10, " KeyCustomizeGeneralOperationFragment getInstance:");
        return new KeyCustomizeGeneralOperationFragment();
    }

    /**
     * onCreateView
     *
     * @param inflater  LayoutInflater.
     * @param container Container of fragment.
     * @return view
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_key_customize_general_operation, container, false);
    }

    /**
     * onActivityCreated
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        // Runs once the host activity exists, because KeyCustomizeManager.getInstance needs it as
        // a BaseActivity.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onActivityCreated:");
        super.onActivityCreated(savedInstanceState);

        // Returning here leaves the manager and every LiveData field null, so onResume registers
        // no observers and binds no panels; every later step checks for null first.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10,
                    getClass().getSimpleName() + " onActivityCreated: Bluetooth Permission was denied.");
            return;
        }

        // An empty address means no device is selected yet.
        String strBDA = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // With no device, the host is replaced by SelectDeviceActivity and finished. If
        // getActivity() is null, the code falls through and looks up the device with the empty
        // address.
        if ("".equals(strBDA)) {
            BaseActivity baseActivity = (BaseActivity) this.getActivity();
            if (baseActivity != null) {
                final Intent intent = new Intent(baseActivity, SelectDeviceActivity.class);
                // FLAG_ACTIVITY_NEW_TASK starts the selection screen in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                baseActivity.startActivityAssumedAsync(intent, baseActivity);
                // Returning after finish() leaves keyCustomizeManager null, which disables
                // everything onResume would set up.
                baseActivity.finish();
                return;
            }
        }
        // The manager is built around this device's DeviceMmi.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(strBDA);

        // The host is cast to BaseActivity, so this fragment must only be attached to a
        // BaseActivity subclass.
        keyCustomizeManager = KeyCustomizeManager.getInstance((BaseActivity) this.getActivity(), deviceMmi);
        // Only the three view-state LiveData are cached here; the gesture LiveData are fetched
        // again on every onResume.
        isShowLeft = keyCustomizeManager.getIsShowLeft();
        isShowRight = keyCustomizeManager.getIsShowRight();
        isRefreshView = keyCustomizeManager.getIsRefreshView();
    }

    /**
     * onStart
     */
    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        // The current field values are passed before the gesture fields are refetched below, so
        // these are the instances observed on the previous resume (the gesture fields are still
        // null on the first one). observe() with this fragment as owner keeps an observer until
        // the fragment is destroyed, so whatever is left registered here stays alongside the new
        // set added below.
        KeyCustomizeManager.removeObservers(this, isShowLeft, isShowRight, isRefreshView, singleTapLeft, singleTapRight,
                doubleTapLeft, doubleTapRight, tripleTapLeft, tripleTapRight, longPressLeft, longPressRight);
        // Guards against the early returns in onActivityCreated; when the manager is null, the
        // gesture fields keep their previous values, which are null on the first resume.
        if (keyCustomizeManager != null) {
            singleTapLeft = keyCustomizeManager.getSingleTapLeft();
            singleTapRight = keyCustomizeManager.getSingleTapRight();
            doubleTapLeft = keyCustomizeManager.getDoubleTapLeft();
            doubleTapRight = keyCustomizeManager.getDoubleTapRight();
            tripleTapLeft = keyCustomizeManager.getTripleTapLeft();
            tripleTapRight = keyCustomizeManager.getTripleTapRight();
            longPressLeft = keyCustomizeManager.getLongPressLeft();
            longPressRight = keyCustomizeManager.getLongPressRight();
        }
        // The fragment is already started, so a new observer can be handed the current value at
        // once. The show observers may therefore bind panels, and the gesture observers may redraw
        // them, before the explicit click setters below run. The gesture fields are fetched first
        // so that these early calls see them.
        setShowObserver();
        setIsRefreshViewObserver();
        setSingleTapObserver();
        setDoubleTapObserver();
        setTripleTapObserver();
        setLongPressObserver();
        // Binds every panel explicitly as well, so panels are set even when the show LiveData hold
        // no value yet and their observers never fire.
        setLeftOnClickListener();
        setRightOnClickListener();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * setLeftOnClickListener
     */
    private void setLeftOnClickListener() {
        // Reached from onResume and from the isShowLeft and isRefreshView observers; it rebinds
        // all four left panels from the current LiveData values.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setLeftOnClickListener:");

        setSingleTapLeftOnClickListener();
        setDoubleTapLeftOnClickListener();
        setTripleTapLeftOnClickListener();
        setLongPressLeftOnClickListener();
    }

    /**
     * setRightOnClickListener
     */
    private void setRightOnClickListener() {
        // Right-side mirror of setLeftOnClickListener, reached from onResume and from the
        // isShowRight and isRefreshView observers.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setRightOnClickListener:");

        setSingleTapRightOnClickListener();
        setDoubleTapRightOnClickListener();
        setTripleTapRightOnClickListener();
        setLongPressRightOnClickListener();
    }

    /**
     * setSingleTapLeftOnClickListener
     */
    private void setSingleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setSingleTapLeftOnClickListener:");

        // A missing LiveData or value skips the panel entirely, leaving its image, listener and
        // visibility as they were.
        if (singleTapLeft != null && singleTapLeft.getValue() != null) {
            // The layout and image IDs come from the left-side enum, the target names the gesture,
            // and the edit flag is read from the manager at bind time. For example, if
            // singleTapLeft holds 2, the panel shows the drawable the manager maps for
            // (SINGLE_TAP, 2).
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_SINGLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_SINGLE_TAP.getViewId(),
                    isShowLeft.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP,
                    KeyCustomizeManager.Ear.LEFT, singleTapLeft.getValue(), keyCustomizeManager.isSingleTapLeftEdit());
        }
    }

    /**
     * setSingleTapRightOnClickListener
     */
    private void setSingleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setSingleTapRightOnClickListener:");

        // Same gating as the left single tap; both the gesture LiveData and its value must be
        // non-null.
        if (singleTapRight != null && singleTapRight.getValue() != null) {
            // Uses the right-side enum for the view IDs but the same CustomizeFunctionTarget as
            // the left panel; only the Ear distinguishes the two when the chooser opens.
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_SINGLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_SINGLE_TAP.getViewId(),
                    isShowRight.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT, singleTapRight.getValue(), keyCustomizeManager.isSingleTapRightEdit());
        }
    }

    /**
     * setDoubleTapLeftOnClickListener
     */
    private void setDoubleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setDoubleTapLeftOnClickListener:");

        // Double-tap panels follow the same pattern, pairing GeneralOperationLeft IDs with
        // Ear.LEFT.
        if (doubleTapLeft != null && doubleTapLeft.getValue() != null) {
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_DOUBLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_DOUBLE_TAP.getViewId(),
                    isShowLeft.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP,
                    KeyCustomizeManager.Ear.LEFT, doubleTapLeft.getValue(), keyCustomizeManager.isDoubleTapLeftEdit());
        }
    }

    /**
     * setDoubleTapRightOnClickListener
     */
    private void setDoubleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setDoubleTapRightOnClickListener:");

        if (doubleTapRight != null && doubleTapRight.getValue() != null) {
            // The isShowRight value is unboxed here, so it decides whether this panel is shown or
            // hidden.
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_DOUBLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_DOUBLE_TAP.getViewId(),
                    isShowRight.getValue(),
                    KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT, doubleTapRight.getValue(), keyCustomizeManager.isDoubleTapRightEdit());
        }
    }

    /**
     * setTripleTapLeftOnClickListener
     */
    private void setTripleTapLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setTripleTapLeftOnClickListener:");

        // Triple-tap left panel; skipped while tripleTapLeft has no value.
        if (tripleTapLeft != null && tripleTapLeft.getValue() != null) {
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_TRIPLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_TRIPLE_TAP.getViewId(),
                    isShowLeft.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP,
                    KeyCustomizeManager.Ear.LEFT, tripleTapLeft.getValue(), keyCustomizeManager.isTripleTapLeftEdit());
        }
    }

    /**
     * setTripleTapRightOnClickListener
     */
    private void setTripleTapRightOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setTripleTapRightOnClickListener:");

        if (tripleTapRight != null && tripleTapRight.getValue() != null) {
            // Triple-tap right panel, using the manager's right-ear edit flag for its background.
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_TRIPLE_TAP.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_TRIPLE_TAP.getViewId(),
                    isShowRight.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP,
                    KeyCustomizeManager.Ear.RIGHT, tripleTapRight.getValue(), keyCustomizeManager.isTripleTapRightEdit());
        }
    }

    /**
     * setLongPressLeftOnClickListener
     */
    private void setLongPressLeftOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setLongPressLeftOnClickListener:");

        // Long-press left panel; skipped while longPressLeft has no value.
        if (longPressLeft != null && longPressLeft.getValue() != null) {
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_LONG_PRESS.getViewId(),
                    isShowLeft.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS,
                    KeyCustomizeManager.Ear.LEFT, longPressLeft.getValue(), keyCustomizeManager.isLongPressLeftEdit());
        }
    }

    /**
     * setLongPressRightOnClickListener
     */
    private void setLongPressRightOnClickListener() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setLongPressRightOnClickListener:");

        // Long-press right panel, the last of the eight bindings driven from
        // setRightOnClickListener.
        if (longPressRight != null && longPressRight.getValue() != null) {
            setImageOnClickListener(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_LONG_PRESS.getLayoutId(),
                    KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_LONG_PRESS.getViewId(),
                    isShowRight.getValue(), KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS,
                    KeyCustomizeManager.Ear.RIGHT, longPressRight.getValue(), keyCustomizeManager.isLongPressRightEdit());
        }
    }

    /**
     * setImageOnClickListener
     *
     * @param layoutId     layoutId
     * @param viewId       viewId
     * @param isShow       isShow
     * @param target       target
     * @param eat          Ear
     * @param resourceId   resourceId
     * @param isEditResult isEditResult
     */
    private void setImageOnClickListener(final int layoutId, final int viewId, final boolean isShow, final KeyCustomizeManager.CustomizeFunctionTarget target, final KeyCustomizeManager.Ear eat, final int resourceId, final boolean isEditResult) {
        // Both the container and the image must exist in the activity's layout; if either lookup
        // fails, the panel is left untouched.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setImageOnClickListener:");
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            LinearLayout linearLayout = fragmentActivity.findViewById(layoutId);
            ImageView imageView = fragmentActivity.findViewById(viewId);
            if (linearLayout != null && imageView != null) {
                // When shown, the image, listener, background and visibility are all set together.
                // When hidden, only the listener and visibility change, so the image and
                // background keep their last values.
                if (isShow) {
                    imageView.setImageResource(getImageResourceId(target, resourceId));
                    // The listener captures only target and eat, not resourceId. A later function
                    // change therefore needs only a redraw, not a rebind.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            MyLogger.getInstance().debugLog(10, " KeyCustomizeGeneralOperationFragment setImageOnClickListener onClick target:" + target.toString() + ", ear:" + eat.toString());
                            // The chooser is given target.toString() and eat.getVal(). For
                            // example, a tap on the right double-tap panel passes
                            // GENERAL_OPERATION_DOUBLE_TAP's string with Ear.RIGHT's value.
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // add() keeps this fragment in the R.id.keyCustomize container
                                // beneath the chooser, and the tag allows the chooser to be found
                                // by that name later.
                                fragmentTransaction.add(R.id.keyCustomize, KeyCustomizeFunctionFragment.getInstance(target.toString(), eat.getVal()), "KEY_CUSTOMIZE_FUNCTION_TAG");
                                // Putting the transaction on the back stack lets Back remove the
                                // chooser and return to these panels.
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        }
                    });

                    // The highlighted base marks a gesture whose function the manager reports as
                    // edited; otherwise the plain base is used.
                    if (isEditResult) {
                        linearLayout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base_on);
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base);
                    }
                    // The panel is shown only after its image and background are set.
                    linearLayout.setVisibility(View.VISIBLE);
                } else {
                    // Removes the listener bound when the panel was last shown, then hides the
                    // panel with INVISIBLE, which keeps its space in the layout, unlike GONE.
                    imageView.setOnClickListener(null);
                    linearLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * setShowObserver
     */
    private void setShowObserver() {
        // Both true and false rebind the side, because the click setters read
        // isShowLeft/isShowRight themselves to choose between showing and hiding; a null value is
        // ignored.
        if (isShowLeft != null) {
            isShowLeft.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable final Boolean value) {
                    if (value != null) {
                        setLeftOnClickListener();
                    }
                }
            });
        }
        if (isShowRight != null) {
            isShowRight.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable final Boolean value) {
                    if (value != null) {
                        setRightOnClickListener();
                    }
                }
            });
        }
    }

    /**
     * setIsRefreshViewObserver
     */
    private void setIsRefreshViewObserver() {
        // A refresh rebinds both sides at once, re-reading every gesture value, edit flag and show
        // flag.
        if (isRefreshView != null) {
            isRefreshView.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable final Boolean value) {
                    if (value) {
                        setLeftOnClickListener();
                        setRightOnClickListener();
                    }
                }
            });
        }
    }

    /**
     * setSingleTapObserver
     */
    private void setSingleTapObserver() {
        // Each gesture observer redraws only its own panel, then recomputes the edit-mode
        // controls, since any gesture change can alter the manager's overall edit state.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setSingleTapObserver:");

        if (singleTapLeft != null) {
            singleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setSingleTapObserver onChanged left:");
                    if (value != null) {
                        // The edit flag is read from the manager when the change arrives, not
                        // taken from the LiveData value.
                        changeImage(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_SINGLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_SINGLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP, value, keyCustomizeManager.isSingleTapLeftEdit());
                        // Runs after the panel redraw, so the panel highlight and the button area
                        // both reflect the same manager state.
                        changeEditView();
                    }
                }
            });
        }

        if (singleTapRight != null) {
            singleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setSingleTapObserver onChanged right:");
                    if (value != null) {
                        // Right single-tap redraw; like the left one, it leaves the panel's
                        // visibility and listener as they are.
                        changeImage(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_SINGLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_SINGLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_SINGLE_TAP, value, keyCustomizeManager.isSingleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }

    /**
     * setDoubleTapObserver
     */
    private void setDoubleTapObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setDoubleTapObserver:");

        // The double-tap observers follow the same redraw-then-changeEditView order as single tap.
        if (doubleTapLeft != null) {
            doubleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setDoubleTapObserver onChanged left:");
                    if (value != null) {
                        // Redraws the left double-tap panel with the new index and the current
                        // left double-tap edit flag.
                        changeImage(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_DOUBLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_DOUBLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP, value, keyCustomizeManager.isDoubleTapLeftEdit());
                        changeEditView();
                    }
                }
            });
        }

        if (doubleTapRight != null) {
            doubleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setDoubleTapObserver onChanged right:");
                    if (value != null) {
                        // Redraws the right double-tap panel; a null value skips both the redraw
                        // and changeEditView.
                        changeImage(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_DOUBLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_DOUBLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_DOUBLE_TAP, value, keyCustomizeManager.isDoubleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }

    /**
     * setTripleTapObserver
     */
    private void setTripleTapObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setTripleTapObserver:");

        // Triple-tap observers, wired exactly like the other gestures.
        if (tripleTapLeft != null) {
            tripleTapLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setTripleTapObserver onChanged left:");
                    if (value != null) {
                        changeImage(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_TRIPLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_TRIPLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP, value, keyCustomizeManager.isTripleTapLeftEdit());
                        changeEditView();
                    }
                }
            });
        }

        if (tripleTapRight != null) {
            tripleTapRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setTripleTapObserver onChanged right:");
                    if (value != null) {
                        // Redraws the right triple-tap panel with its own edit flag from the
                        // manager.
                        changeImage(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_TRIPLE_TAP.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_TRIPLE_TAP.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_TRIPLE_TAP, value, keyCustomizeManager.isTripleTapRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }

    /**
     * setLongPressObserver
     */
    private void setLongPressObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setLongPressObserver:");

        // Long-press observers complete the eight registrations made on each resume.
        if (longPressLeft != null) {
            longPressLeft.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setLongPressObserver onChanged left:");
                    if (value != null) {
                        changeImage(KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_LONG_PRESS.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationLeft.GENERAL_OPERATION_LONG_PRESS.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS, value, keyCustomizeManager.isLongPressLeftEdit());
                        changeEditView();
                    }
                }
            });
        }

        if (longPressRight != null) {
            longPressRight.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable final Integer value) {
                    MyLogger.getInstance().debugLog(10, "KeyCustomizeGeneralOperationFragment setLongPressObserver onChanged right:");
                    if (value != null) {
                        // Redraws the right long-press panel, then updates the edit-mode controls.
                        changeImage(KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_LONG_PRESS.getLayoutId(),
                                KeyCustomizeManager.GeneralOperationRight.GENERAL_OPERATION_LONG_PRESS.getViewId(),
                                KeyCustomizeManager.CustomizeFunctionTarget.GENERAL_OPERATION_LONG_PRESS, value, keyCustomizeManager.isLongPressRightEdit());
                        changeEditView();
                    }
                }
            });
        }
    }

    /**
     * changeImage
     *
     * @param layoutId   layoutId
     * @param viewId     viewId
     * @param target     target
     * @param resourceId resourceId
     * @param isEdit     isEdit
     */
    private void changeImage(final int layoutId, final int viewId, final KeyCustomizeManager.CustomizeFunctionTarget target, final int resourceId, final boolean isEdit) {
        // Unlike setImageOnClickListener, this does not check the show flag, so it also redraws
        // panels that are currently hidden without changing their visibility.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeImage:");
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            LinearLayout linearLayout = fragmentActivity.findViewById(layoutId);
            ImageView imageView = fragmentActivity.findViewById(viewId);
            if (linearLayout != null && imageView != null) {
                // Maps the new index to a drawable through the manager before choosing the
                // background.
                imageView.setImageResource(getImageResourceId(target, resourceId));
                if (isEdit) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeImage isEdit: true");
                    linearLayout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base_on);
                } else {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeImage idaEdit: false");
                    linearLayout.setBackgroundResource(R.drawable.btn_touch_sensor_customize_top_base);
                }
            }
        }
    }

    /**
     * getImageResourceId
     *
     * @param target     target
     * @param resourceId resourceId
     * @return int
     */
    private int getImageResourceId(final KeyCustomizeManager.CustomizeFunctionTarget target, final int resourceId) {
        // Delegates to the manager, which turns the gesture target and function index into a
        // drawable resource ID. It is reached only after a non-null gesture LiveData proves the
        // manager is non-null.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " getImageResourceId target:" + target.toString() + " index:" + resourceId);
        return keyCustomizeManager.getImageResourceId(target, resourceId);
    }

    /**
     * changeEditView
     */
    private void changeEditView() {
        // Switches the bottom area between normal and edit mode using the manager's overall isEdit
        // flag. None of these six views is null-checked, so all of them must exist in the
        // activity's layout whenever a gesture value changes.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton:");
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            Button buttonInitialSetting = fragmentActivity.findViewById(R.id.buttonInitialSetting);
            Button buttonSettingDecision = fragmentActivity.findViewById(R.id.buttonSettingDecision);
            LinearLayout keyCustomizeTwsImageArea = fragmentActivity.findViewById(R.id.keyCustomizeTwsImageArea);
            LinearLayout keyCustomizeChangeMessageArea = fragmentActivity.findViewById(R.id.keyCustomizeChangeMessageArea);
            Switch touchSensorOperationSwitch = fragmentActivity.findViewById(R.id.touchSensorOperationSwitch);
            View touchSensorOperationView = fragmentActivity.findViewById(R.id.touchSensorOperationView);
            // When the switch is unchecked, nothing changes. In edit mode the switch is hidden but
            // stays checked, so a later call can still leave edit mode and show it again.
            if (touchSensorOperationSwitch.isChecked()) {
                // Edit mode hides the TWS image area, the initial-setting button and the switch,
                // and shows the change message and the decision button.
                if (keyCustomizeManager.isEdit()) {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton: keyCustomizeManager isEdit: true");
                    keyCustomizeTwsImageArea.setVisibility(View.GONE);
                    keyCustomizeChangeMessageArea.setVisibility(View.VISIBLE);
                    buttonInitialSetting.setVisibility(View.GONE);
                    buttonSettingDecision.setVisibility(View.VISIBLE);
                    touchSensorOperationSwitch.setVisibility(View.GONE);
                    touchSensorOperationView.setVisibility(View.GONE);
                } else {
                    MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton: keyCustomizeManager isEdit: false");
                    keyCustomizeTwsImageArea.setVisibility(View.VISIBLE);
                    keyCustomizeChangeMessageArea.setVisibility(View.GONE);
                    buttonInitialSetting.setVisibility(View.VISIBLE);
                    buttonSettingDecision.setVisibility(View.GONE);
                    touchSensorOperationSwitch.setVisibility(View.VISIBLE);
                    touchSensorOperationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
