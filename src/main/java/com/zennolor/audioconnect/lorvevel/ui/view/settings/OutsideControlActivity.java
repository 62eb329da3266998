/*
 * Lets the user choose the selected Bluetooth device's outside control mode (noise cancelling,
 * ambient or off) and drag a level for the first two, keeping the screen in step with the device's
 * OutsideCtrl LiveData. onCreate looks up the device's DeviceMmi, marks four models as low models
 * without the noise cancelling section or the ambient slider, registers the LiveData observer and
 * sizes the slider images. onWindowFocusChanged then runs its setup once: it measures the rows,
 * builds the resize animations and click listeners, and shows the current mode through
 * setOutsideCtrl. Header clicks and slider releases write to the device, while observer updates
 * only move rows and sliders through the receiveInd methods. Both paths share the three opened
 * flags and the two fade flags, so neither path can change rows while a fade runs.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.data.OutsideCtrl;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.ResizeAnimation;

/**
 * Acts as the touch listener for both slider touch areas; the view tag set in onCreate (0 for
 * noise cancelling, 1 for ambient) tells onTouch which slider moved.
 */
public class OutsideControlActivity extends BaseActivity implements View.OnTouchListener {

    //Constant ---------------------------------------------------------------------------------------
    // Maximum seek value
    private final int SEEKBAR_MAX = 99;
    // Offset between seek value and device level
    private final int SEEKBAR_MIN = 1;

    //Variable ---------------------------------------------------------------------------------------
    private View noiseCancel_content;
    /**
     * noiseCancel_content and ambient_content are the click targets whose height the resize
     * animations change; layout_noiseCancel, layout_ambient and layout_outside_off are the three
     * header rows, and the *_Expand views are the two rows that hold a slider.
     */
    private View ambient_content;
    private View layout_noiseCancel;
    private View layout_ambient;
    private View layout_outside_off;
    private View layout_noiseCancel_Expand;
    private View layout_anbient_Expand;
    /**
     * Their tag (0 or 1) selects the slider in calcSeekValue, setSeekValue and sendOutsideCtrl.
     */
    private View noiseCancel_touchView;
    private View ambient_touchView;
    /**
     * The inactive track images; their x position and width define the range that calcSeekValue
     * maps a touch into.
     */
    private ImageView seekBar_noiseCancel;
    private ImageView seekBar_ambient;
    /**
     * Slider values from 0 to 99, one less than the device level: a device level of 50 is kept as
     * 49 and sent back as 49 + 1. onCreate, the observer and setSeekValue write them.
     */
    private int noise_seek_value = 0;
    private int ambient_seek_value = 0;
    /**
     * Views whose visibility setAnchorVisible switches per mode; outside_control_anc_1 is never
     * made visible on low models.
     */
    private View outside_control_anc_1;
    private View outside_control_anc_2;

    /**
     * Built once in onWindowFocusChanged: bCollapseAnimation and bExpandAnimation act on
     * noiseCancel_content with ncHeight, eCollapseAnimation and eExpandAnimation on
     * ambient_content with ambiHeight. They stay null until then, which makes the receiveInd
     * methods return early.
     */
    private ResizeAnimation bCollapseAnimation;
    private ResizeAnimation bExpandAnimation;
    private ResizeAnimation eCollapseAnimation;
    private ResizeAnimation eExpandAnimation;

    /**
     * The device's outside control LiveData; its value must be non-null when read, since onCreate
     * and setOutsideCtrl call methods on it directly.
     */
    private MutableLiveData<OutsideCtrl> outsideCtrlSetting;
    private DeviceMmi deviceMmi;
    private String address;

    /**
     * Height of the ambient header row, read in onWindowFocusChanged and used as the base height
     * for all four resize animations; 0 means not measured yet.
     */
    private int originalHeight = 0;

    /**
     * Which of the three modes the screen shows. setOutsideCtrl makes exactly one true, and each
     * click handler or receiveInd method clears the others before setting its own, so the observer
     * can tell whether a reported mode needs an animation.
     */
    private boolean noiseCancelopened = false;
    private boolean ambientopened = false;
    private boolean offopened = false;
    /**
     * True for the four models listed in onCreate; those hide the noise cancelling section and the
     * ambient slider, keep ncHeight and ambiHeight at 0, and send ambient with level 1.
     */
    private boolean lowModel = false;

    private ImageView selectNoiseCancel;
    private ImageView selectAmbient;
    private ImageView selectOutsideOff;

    /**
     * Set while a slider row fades; the click handlers and receiveInd methods do nothing while
     * either is true, so a second mode change cannot start over a running fade.
     */
    private boolean isFadeIning = false;
    private boolean isFadeOuting = false;

    /**
     * Makes onWindowFocusChanged do its setup only on its first run with a DeviceMmi, since focus
     * can change many times while the activity lives.
     */
    private boolean isRowSettingEnd = false;
    private Integer ancLevelLimit;
    /**
     * Total height of each slider row (knob, frame and label with their margins), summed in
     * setOutsideRow and passed, negated for the collapse, to the resize animations.
     */
    private int ncHeight;
    private int ambiHeight;

    //Constructor ------------------------------------------------------------------------------------
    public OutsideControlActivity() {
    }

    //Override Method --------------------------------------------------------------------------------
    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The Bundle instance.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate:");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outside_control);

        //Set actionbar layout & event
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setBackgroundDrawable(getDrawable(R.color.TWS_Sound_Outside_ActionBar_Back));

        //Set title
        final TextView textView = findViewById(R.id.tvTitle);
        textView.setText(R.string.title_outsidectrl);
        textView.setTextSize(18);

        actionBar.setDisplayHomeAsUpEnabled(true);

        noiseCancel_content = findViewById(R.id.noiseCancel_content);
        ambient_content = findViewById(R.id.ambient_content);

        layout_outside_off = findViewById(R.id.outside_header_cancel);
        layout_noiseCancel = findViewById(R.id.outside_header_noise);
        layout_ambient = findViewById(R.id.outside_header_ambient);

        layout_noiseCancel_Expand = findViewById(R.id.outside_row_noise);
        layout_anbient_Expand = findViewById(R.id.outside_row_ambient);

        // Both slider rows use the same ids, so each child is looked up inside its own row rather
        // than on the activity.
        seekBar_noiseCancel = layout_noiseCancel_Expand.findViewById(R.id.img_inactive);
        seekBar_ambient = layout_anbient_Expand.findViewById(R.id.img_inactive);

        // Radio images in the three headers, switched by setTitleRadioButton.
        selectNoiseCancel = layout_noiseCancel.findViewById(R.id.img_radio);
        selectAmbient = layout_ambient.findViewById(R.id.img_radio);
        selectOutsideOff = layout_outside_off.findViewById(R.id.img_radio);

        outside_control_anc_1 = findViewById(R.id.outside_control_anc_1);
        outside_control_anc_2 = findViewById(R.id.outside_control_anc_2);

        setTitleImage();
        setTitleText();
        final View header_line = findViewById(R.id.outside_control_header_line);
        header_line.setBackgroundColor(getResources().getColor(R.color.TWS_TitleUnderLineColor));


        // Check Bluetooth Permission.
        final PermissionManager permManager = PermissionManager.getInstance();
        // Without permission, setup stops here with deviceMmi still null, so onWindowFocusChanged
        // and onPause skip their device work and only the static titles show.
        if (!permManager.isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }

        // Get Target Device State.
        address = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);
        // With no DeviceMmi for the address there is no state to show; the intent flags clear the
        // current task and start SplashActivity in a new one.
        if (deviceMmi == null) {
            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate: deviceMmi is null.");
            final Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityAssumedAsync(intent, this);
            return;
        }

        // When the model id is not known yet, nothing below runs: no observer, no touch listeners,
        // and outsideCtrlSetting stays null, which makes onWindowFocusChanged skip setOutsideRow.
        if (deviceMmi.getModelId().getValue() != null) {
            final DeviceMmiConstants modelCode = deviceMmi.getModelId().getValue();

            switch (modelCode) {
                case MODEL_NAME_RZ_S30W:
                case MODEL_NAME_RZ_S300WE:
                case MODEL_NAME_RZ_S300WPP:
                case MODEL_NAME_RZ_S300WGE:

                    // Low models hide the noise cancelling section, the ambient slider and
                    // outside_control_anc_1. setOutsideRow has not run yet, so the ambient slider
                    // is drawn with the active image's width from the layout.
                    noiseCancel_content.setVisibility(View.GONE);
                    seekBar_ambient_setProgress(0);
                    layout_anbient_Expand.setVisibility(View.GONE);
                    outside_control_anc_1.setVisibility(View.GONE);
                    ancLevelLimit = 1;

                    lowModel = true;

                    break;
                default:
                    ancLevelLimit = 99;
                    lowModel = false;
                    break;
            }

            outsideCtrlSetting = deviceMmi.getOutsideCtrl();

            // Long presses are turned off on the three click targets so only plain clicks reach
            // the listeners set in onWindowFocusChanged.
            noiseCancel_content.setLongClickable(false);
            ambient_content.setLongClickable(false);
            layout_outside_off.setLongClickable(false);

            // The observer is tied to this activity's lifecycle, so it gets values only while the
            // activity is started. Before onWindowFocusChanged the receiveInd methods return at
            // once because the animations are null, so early values only move the sliders.
            outsideCtrlSetting.observe(OutsideControlActivity.this, new Observer<OutsideCtrl>() {
                @Override
                public void onChanged(final OutsideCtrl ctrl) {
                    // A row is animated only when the device reports a mode other than the one
                    // shown; a report of the mode a click just chose finds its flag already set
                    // and does nothing here.
                    if (ctrl.getNowMode() == DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING) {
                        if (!noiseCancelopened) {
                            receiveIndNoiseCancel();
                        }
                    } else if (ctrl.getNowMode() == DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT) {

                        if (!ambientopened) {
                            receiveIndAmbient();
                        }
                    } else {
                        if (!offopened) {
                            receiveIndOff();
                        }

                    }
                    // The sliders follow the device levels on every change, even when the mode is
                    // the same; for example ambient level 30 draws the ambient slider at 29.
                    noise_seek_value = ctrl.getNoiseCancelLevel() - SEEKBAR_MIN;
                    ambient_seek_value = ctrl.getAmbientLevel() - SEEKBAR_MIN;
                    seekBar_noiseCancel_setProgress(noise_seek_value);
                    seekBar_ambient_setProgress(ambient_seek_value);
                }
            });

            noiseCancel_touchView = layout_noiseCancel_Expand.findViewById(R.id.seek_touch_area);
            // The tags are boxed Integers; the handlers compare them with equals(0) and equals(1).
            noiseCancel_touchView.setTag(0);
            noiseCancel_touchView.setOnTouchListener(this);

            ambient_touchView = layout_anbient_Expand.findViewById(R.id.seek_touch_area);
            ambient_touchView.setTag(1);
            ambient_touchView.setOnTouchListener(this);

            // The value is read directly so the seek fields hold the device levels before any
            // observer call; it is assumed non-null here.
            outsideCtrlSetting = deviceMmi.getOutsideCtrl();
            final OutsideCtrl ctrl = outsideCtrlSetting.getValue();
            noise_seek_value = ctrl.getNoiseCancelLevel() - SEEKBAR_MIN;
            ambient_seek_value = ctrl.getAmbientLevel() - SEEKBAR_MIN;

            MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onCreate mode:" + ctrl.getNowMode() + ", noise_seek_value:" + noise_seek_value + ",  ambient_seek_value:" + ambient_seek_value);
            // This only sizes the slider views. The row heights are computed again in
            // onWindowFocusChanged, once the labels have a height, and used by the resize
            // animations built there.
            setOutsideRow();
        }
    }

    //Method -----------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is not masked, so multi-pointer actions fall through to default and are
        // ignored, as is ACTION_CANCEL, which sends nothing.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Convert the touch position into a seek value
                int x = (int) event.getRawX();
                int val = calcSeekValue(v.getTag(), x);
                // Update the displayed seek bar
                setSeekValue(v.getTag(), val);
                break;
            case MotionEvent.ACTION_UP:
                // Send the selected level to the device
                sendOutsideCtrl(v.getTag());
                break;
            default:
                break;
        }
        // Returning true consumes ACTION_DOWN, which the view needs to receive the later MOVE and
        // UP events of the same gesture.
        return true;
    }

    /**
     * Maps an x position over the track to a seek value from 0 to 99; an unknown tag returns -1,
     * which setSeekValue rejects.
     */
    private int calcSeekValue(Object targetId, int x) {
        ImageView seek = null;
        int result = -1;

        if (targetId.equals(0)) {
            seek = seekBar_noiseCancel;
        } else if (targetId.equals(1)) {
            seek = seekBar_ambient;
        }

        if (seek == null) {
            return result;
        }
        float startPoint = seek.getX();
        float endPoint = startPoint + seek.getWidth();
        // A touch at or left of the track start gives 0 (SEEKBAR_MIN - 1), the lowest seek value,
        // which is device level 1.
        if (x <= startPoint) {
            // Left of the seek bar
            result = SEEKBAR_MIN - 1;
        } else if (x >= endPoint) {
            // Right of the seek bar
            result = SEEKBAR_MAX;
        } else {
            // Inside the seek bar
            float step = seek.getWidth() / (float) SEEKBAR_MAX;
            // The step is width / 99. For a 396 px track starting at 40, x = 238 gives step 4 and
            // 198 / 4 = 49.5, which rounds to 50.
            result = Math.round((x - startPoint) / step);
        }
        return result;
    }

    /**
     * Stores the value in the field that sendOutsideCtrl later sends and redraws the matching
     * slider.
     */
    private void setSeekValue(Object targetId, int val) {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setSeekValue id:" + targetId + ", val:" + val);
        // Ignore values out of range
        if (val < (SEEKBAR_MIN - 1) || val > SEEKBAR_MAX) {
            return;
        }

        if (targetId.equals(0)) {
            noise_seek_value = val;
            seekBar_noiseCancel_setProgress(noise_seek_value);
        } else if (targetId.equals(1)) {
            ambient_seek_value = val;
            seekBar_ambient_setProgress(ambient_seek_value);
        }
    }

    /**
     * Draws val (0..99) through the right margin of the active image: position is val / 99 of the
     * image's layout width, and the margin is twice the part not reached. For a 400 px image and
     * val 49, position = round(400 / 99 * 49) = 198 and rightMargin = (400 - 198) * 2 = 404; val
     * 99 gives 0.
     */
    private void seekBar_noiseCancel_setProgress(int val) {

        ImageView view = findViewById(R.id.outside_row_noise).findViewById(R.id.img_active);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int width = params.width;
        int position = Math.round(width / 99.0f * val);

        // At val 0 the margin gets 5 px more than the formula; the ambient slider adds 3 instead.
        if (val <= 0) {
            params.rightMargin = (width - position) * 2 + 5;
        } else {
            params.rightMargin = (width - position) * 2;
        }

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " seekBar_noiseCancel_setProgress val:" + val + ", width:" + width + ", position:" + position + ", rightMargin:" + params.rightMargin);

        view.setLayoutParams(params);
    }

    private void seekBar_ambient_setProgress(int val) {

        ImageView view = findViewById(R.id.outside_row_ambient).findViewById(R.id.img_active);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int width = params.width;
        int position = Math.round(width / 99.0f * val);

        if (val <= 0) {
            params.rightMargin = (width - position) * 2 + 3;
        } else {
            params.rightMargin = (width - position) * 2;
        }

        view.setLayoutParams(params);

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " seekBar_ambient_setProgress val:" + val + " width:" + width + ", position:" + position + ", rightMargin:" + params.rightMargin);
    }

    /**
     * Sends only for the slider whose mode is the open one, so a release on the other slider sends
     * nothing. The level is the seek value plus 1, so 49 is sent as 50.
     */
    private void sendOutsideCtrl(Object val) {
        if (val.equals(0)) {
            if (noiseCancelopened) {
                deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING, (noise_seek_value + 1));
            }
        } else if (val.equals(1)) {
            if (ambientopened) {
                deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT, (ambient_seek_value + 1));
            }
        }
    }

    /**
     * Sizes both slider rows from the display width: the frame is width by height, where height =
     * width * 0.20615605, and the track images are height * 4.15625 wide. For a 1080 px display,
     * height 222.65 rounds to 223 and the tracks 925.38 to 925. It also sets the row descriptions
     * and sums ncHeight and ambiHeight.
     */
    private void setOutsideRow() {

        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " setOutsideRow():");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, not the size of this window.
        getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        float height = width * 0.20615605f;
        float imgActiveWidth = height * 4.15625f;

        // Noise Cancel Row
        View noiseRow = findViewById(R.id.outside_row_noise);

        ImageView knobView = noiseRow.findViewById(R.id.img_knob);
        ImageView frameView = noiseRow.findViewById(R.id.img_frame);
        ImageView activeView = noiseRow.findViewById(R.id.img_active);
        ImageView inActiveView = noiseRow.findViewById(R.id.img_inactive);
        TextView labelView = noiseRow.findViewById(R.id.label_detail);

        ConstraintLayout.LayoutParams knobViewParams = (ConstraintLayout.LayoutParams) knobView.getLayoutParams();
        // width / 15 is integer division before rounding, so 1080 px gives a 72 px knob and 1000
        // px gives 66.
        knobViewParams.width = Math.round(width / 15);
        knobViewParams.height = Math.round(width / 15);
        knobView.setLayoutParams(knobViewParams);

        ConstraintLayout.LayoutParams frameViewParams = (ConstraintLayout.LayoutParams) frameView.getLayoutParams();
        frameViewParams.width = Math.round(width);
        frameViewParams.height = Math.round(height);
        frameView.setLayoutParams(frameViewParams);

        ConstraintLayout.LayoutParams activeViewParams = (ConstraintLayout.LayoutParams) activeView.getLayoutParams();
        activeViewParams.width = Math.round(imgActiveWidth);
        activeViewParams.height = Math.round(height);
        activeView.setLayoutParams(activeViewParams);

        ConstraintLayout.LayoutParams inactiveViewParams = (ConstraintLayout.LayoutParams) inActiveView.getLayoutParams();
        inactiveViewParams.width = Math.round(imgActiveWidth);
        inactiveViewParams.height = Math.round(height);
        inActiveView.setLayoutParams(inactiveViewParams);

        // Only the label's margins are read, for the height sums below; its size is left to the
        // layout.
        ConstraintLayout.LayoutParams labelViewParams = (ConstraintLayout.LayoutParams) labelView.getLayoutParams();

        labelView.setText(R.string.text_noisecancel_description);

        // Ambient Row
        View ambientRow = findViewById(R.id.outside_row_ambient);

        ImageView knobView2 = ambientRow.findViewById(R.id.img_knob);
        ImageView frameView2 = ambientRow.findViewById(R.id.img_frame);
        ImageView activeView2 = ambientRow.findViewById(R.id.img_active);
        ImageView inActiveView2 = ambientRow.findViewById(R.id.img_inactive);
        TextView labelView2 = ambientRow.findViewById(R.id.label_detail);

        ConstraintLayout.LayoutParams knobViewParams2 = (ConstraintLayout.LayoutParams) knobView2.getLayoutParams();
        knobViewParams2.width = Math.round(width / 15);
        knobViewParams2.height = Math.round(width / 15);
        knobView2.setLayoutParams(knobViewParams2);

        ConstraintLayout.LayoutParams frameViewParams2 = (ConstraintLayout.LayoutParams) frameView2.getLayoutParams();
        frameViewParams2.width = Math.round(width);
        frameViewParams2.height = Math.round(height);
        frameView2.setLayoutParams(frameViewParams2);

        ConstraintLayout.LayoutParams activeViewParams2 = (ConstraintLayout.LayoutParams) activeView2.getLayoutParams();
        activeViewParams2.width = Math.round(imgActiveWidth);
        activeViewParams2.height = Math.round(height);
        activeView2.setLayoutParams(activeViewParams2);

        ConstraintLayout.LayoutParams inactiveViewParams2 = (ConstraintLayout.LayoutParams) inActiveView2.getLayoutParams();
        inactiveViewParams2.width = Math.round(imgActiveWidth);
        inactiveViewParams2.height = Math.round(height);
        inActiveView2.setLayoutParams(inactiveViewParams2);

        ConstraintLayout.LayoutParams labelViewParams2 = (ConstraintLayout.LayoutParams) labelView2.getLayoutParams();

        labelView2.setText(R.string.text_ambient_description);

        // Both heights are reset so a second call does not add onto the first; low models keep 0,
        // so their animations are built with no change in height.
        ambiHeight = 0;
        ncHeight = 0;

        if(!lowModel) {
            ambiHeight += knobViewParams2.height + knobViewParams2.topMargin + knobViewParams2.bottomMargin;
            ambiHeight += frameViewParams2.height + frameViewParams2.topMargin + frameViewParams2.bottomMargin;
            ambiHeight += labelView2.getHeight() + labelViewParams2.topMargin + labelViewParams2.bottomMargin;

            ncHeight += knobViewParams.height + knobViewParams.topMargin + knobViewParams.bottomMargin;
            ncHeight += frameViewParams.height + frameViewParams.topMargin + frameViewParams.bottomMargin;
            ncHeight += labelView.getHeight() + labelViewParams.topMargin + labelViewParams.bottomMargin;
        }

    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onResume:");
        super.onResume();
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, this.getClass().getSimpleName() + " onPause:");
        super.onPause();

        // Finalize the outside control setting
        if (deviceMmi != null) {
            // deviceMmi is null when onCreate stopped on a missing permission or device, and
            // fixOutsidectrl is then skipped.
            deviceMmi.fixOutsidectrl();
        }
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
     * Does the layout-dependent setup once, on the first focus change after a DeviceMmi was found.
     * It runs here and not in onCreate because the labels and the ambient header only have a
     * height after layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isRowSettingEnd || deviceMmi == null) {
            return;
        }

        // Set first so every later focus change returns at once.
        isRowSettingEnd = true;

        // The row heights are recomputed now that the labels have been laid out.
        if (outsideCtrlSetting != null) {
            setOutsideRow();
        }

        // The ambient header height is the base for both sections; with a 150 px header and
        // ncHeight 400, the collapse animation is built with -400 and 550 and the expand animation
        // with 400 and 150.
        if (originalHeight == 0) {
            originalHeight = layout_ambient.getHeight();
        }

        bCollapseAnimation = new ResizeAnimation(noiseCancel_content, -ncHeight, originalHeight + ncHeight);
        // Each resize lasts 300 ms, as long as a fade, so a section's height and its slider row's
        // alpha change together.
        bCollapseAnimation.setDuration(300);

        bExpandAnimation = new ResizeAnimation(noiseCancel_content, ncHeight, originalHeight);
        bExpandAnimation.setDuration(300);

        eCollapseAnimation = new ResizeAnimation(ambient_content, -ambiHeight, originalHeight + ambiHeight);
        eCollapseAnimation.setDuration(300);

        eExpandAnimation = new ResizeAnimation(ambient_content, ambiHeight, originalHeight);
        eExpandAnimation.setDuration(300);

        if (noiseCancelopened && !lowModel) {
            layout_noiseCancel_Expand.setVisibility(View.VISIBLE);
            layout_anbient_Expand.setVisibility(View.GONE);

            noiseCancel_content.setClickable(false);
            ambient_content.setClickable(true);
            layout_outside_off.setClickable(true);

        } else if (ambientopened && !lowModel) {
            layout_noiseCancel_Expand.setVisibility(View.GONE);
            layout_anbient_Expand.setVisibility(View.VISIBLE);

            noiseCancel_content.setClickable(true);
            ambient_content.setClickable(false);
            layout_outside_off.setClickable(true);

        } else if (offopened) {
            layout_noiseCancel_Expand.setVisibility(View.GONE);
            layout_anbient_Expand.setVisibility(View.GONE);

            noiseCancel_content.setClickable(true);
            ambient_content.setClickable(true);
            layout_outside_off.setClickable(false);
        }

        // Low models get no noise cancelling click listener; that section is hidden on them.
        if (!lowModel) {
            noiseCancel_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // アニメーション中はクリックイベントを無効
                    if (isFadeIning || isFadeOuting) {
                        return;
                    }

                    // Clicking the mode already shown does nothing, so the device is not written
                    // again.
                    if (noiseCancelopened) {
                        return;
                    }

                    noiseCancel_content.setClickable(false);
                    ambient_content.setClickable(true);
                    layout_outside_off.setClickable(true);

                    // Only the ambient row can be open besides this one; it fades out and its
                    // section collapses while this one expands.
                    if (ambientopened) {
                        ambientopened = false;
                        fadeOutAnimation(layout_anbient_Expand);
                        ambient_content.startAnimation(eCollapseAnimation);
                    }

                    // The off mode has no slider row, so leaving it only clears its flag.
                    if (offopened) {
                        offopened = false;
                    }

                    // The flag is set before the device call so that, if the call updates the
                    // observed LiveData at once, the observer finds the mode already shown and
                    // does not animate again.
                    noiseCancelopened = true;
                    // The stored slider value is sent with the mode, so selecting the mode again
                    // keeps the last level; 49 is sent as 50.
                    deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING, (noise_seek_value + 1));
                    fadeInAnimation(layout_noiseCancel_Expand);

                    noiseCancel_content.startAnimation(bExpandAnimation);

                    setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
                    setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
                    setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);

                }
            });
        } else {
            noiseCancel_content.setClickable(false);
        }

        ambient_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // アニメーション中はクリックイベントを無効
                if (isFadeIning || isFadeOuting) {
                    return;
                }

                if (ambientopened) {
                    return;
                }

                noiseCancel_content.setClickable(true);
                ambient_content.setClickable(false);
                layout_outside_off.setClickable(true);

                if (noiseCancelopened) {
                    noiseCancelopened = false;
                    fadeOutAnimation(layout_noiseCancel_Expand);
                    noiseCancel_content.startAnimation(bCollapseAnimation);
                }

                if (offopened) {
                    offopened = false;
                }

                ambientopened = true;

                // Low models send level 1 (SEEKBAR_MIN) and show no slider; only the expand
                // animation, built with ambiHeight 0, runs.
                if (!lowModel) {
                    deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT, (ambient_seek_value + 1));
                    fadeInAnimation(layout_anbient_Expand);
                } else {
                    deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT, SEEKBAR_MIN);
                }

                ambient_content.startAnimation(eExpandAnimation);

                setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
                setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
                setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
            }
        });

        layout_outside_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // アニメーション中はクリックイベントを無効
                if (isFadeIning || isFadeOuting) {
                    return;
                }

                if (offopened) {
                    return;
                }

                noiseCancel_content.setClickable(true);
                ambient_content.setClickable(true);
                layout_outside_off.setClickable(false);

                if (noiseCancelopened) {
                    noiseCancelopened = false;
                    fadeOutAnimation(layout_noiseCancel_Expand);
                    noiseCancel_content.startAnimation(bCollapseAnimation);
                }

                if (ambientopened) {
                    ambientopened = false;
                    fadeOutAnimation(layout_anbient_Expand);
                    ambient_content.startAnimation(eCollapseAnimation);
                }

                offopened = true;
                // Off is sent with level 0; the seek fields are kept, so a later mode choice sends
                // its old level again.
                deviceMmi.setOutsideCtrl(DeviceMmiConstants.OUTSIDE_CTRL_UNSET, 0);
                setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
                setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
                setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
            }
        });

        // Syncs rows, flags and headers with the device's current mode without animation, after
        // the listeners are in place.
        setOutsideCtrl();
    }

    /**
     * The three headers share one layout, so each icon and title is found inside its own header.
     */
    private void setTitleImage() {
        ImageView imgNoise = findViewById(R.id.outside_header_noise).findViewById(R.id.img_icon);
        imgNoise.setImageResource(R.drawable.icon_list_noisecanceling);

        ImageView imgAmbient = findViewById(R.id.outside_header_ambient).findViewById(R.id.img_icon);
        imgAmbient.setImageResource(R.drawable.icon_list_ambient);

        ImageView imgOutside = findViewById(R.id.outside_header_cancel).findViewById(R.id.img_icon);
        imgOutside.setImageResource(R.drawable.icon_list_off);
    }

    private void setTitleText() {
        TextView imgNoise = findViewById(R.id.outside_header_noise).findViewById(R.id.label_title);
        imgNoise.setText(R.string.text_noise_cancelling);

        TextView imgAmbient = findViewById(R.id.outside_header_ambient).findViewById(R.id.label_title);
        imgAmbient.setText(R.string.text_ambient);

        TextView imgOutside = findViewById(R.id.outside_header_cancel).findViewById(R.id.label_title);
        imgOutside.setText(R.string.text_outside_off);
    }

    /**
     * Any mode other than noise cancelling or ambient, such as OUTSIDE_CTRL_UNSET, selects the off
     * radio.
     */
    private void setTitleRadioButton(DeviceMmiConstants mode) {
        switch (mode) {
            case OUTSIDE_CTRL_NOISE_CANSELLING:
                selectNoiseCancel.setImageResource(R.drawable.radiobutton);
                selectAmbient.setImageResource(R.drawable.radiobutton_inactive);
                selectOutsideOff.setImageResource(R.drawable.radiobutton_inactive);
                break;

            case OUTSIDE_CTRL_AMBIENT:
                selectNoiseCancel.setImageResource(R.drawable.radiobutton_inactive);
                selectAmbient.setImageResource(R.drawable.radiobutton);
                selectOutsideOff.setImageResource(R.drawable.radiobutton_inactive);
                break;

            default:
                selectNoiseCancel.setImageResource(R.drawable.radiobutton_inactive);
                selectAmbient.setImageResource(R.drawable.radiobutton_inactive);
                selectOutsideOff.setImageResource(R.drawable.radiobutton);
                break;

        }
    }

    /**
     * The selected header gets OutSideControlTitleBackgroundColor and the others
     * SoundModeBackgroundColor; any other mode marks the off header, as in setTitleRadioButton.
     */
    private void setTitleBackGround(DeviceMmiConstants mode) {
        switch (mode) {
            case OUTSIDE_CTRL_NOISE_CANSELLING:
                layout_noiseCancel.setBackgroundColor(getResources().getColor(R.color.OutSideControlTitleBackgroundColor));
                layout_ambient.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                layout_outside_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                break;

            case OUTSIDE_CTRL_AMBIENT:
                layout_noiseCancel.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                layout_ambient.setBackgroundColor(getResources().getColor(R.color.OutSideControlTitleBackgroundColor));
                layout_outside_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                break;

            default:
                layout_noiseCancel.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                layout_ambient.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                layout_outside_off.setBackgroundColor(getResources().getColor(R.color.OutSideControlTitleBackgroundColor));
                break;

        }
    }

    /**
     * On low models the ambient and other cases leave outside_control_anc_1 hidden, as onCreate
     * set it.
     */
    private void setAnchorVisible(DeviceMmiConstants mode) {
        switch (mode) {
            case OUTSIDE_CTRL_NOISE_CANSELLING:
                outside_control_anc_1.setVisibility(View.GONE);
                outside_control_anc_2.setVisibility(View.VISIBLE);
                break;
            case OUTSIDE_CTRL_AMBIENT:
                if(!lowModel) {
                    outside_control_anc_1.setVisibility(View.VISIBLE);
                    outside_control_anc_2.setVisibility(View.GONE);
                } else {
                    outside_control_anc_1.setVisibility(View.GONE);
                    outside_control_anc_2.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if(!lowModel) {
                    outside_control_anc_1.setVisibility(View.VISIBLE);
                }
                outside_control_anc_2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sets rows, flags and headers straight from the device's current value, without fades or
     * resize animations, and needs that value to be non-null. Modes other than noise cancelling
     * and ambient are shown as off.
     */
    private void setOutsideCtrl() {

        // Get the current outside control setting of the device
        outsideCtrlSetting = deviceMmi.getOutsideCtrl();
        final OutsideCtrl ctrl = outsideCtrlSetting.getValue();

        switch (ctrl.getNowMode()) {
            case OUTSIDE_CTRL_NOISE_CANSELLING:
                layout_noiseCancel_Expand.setVisibility(View.VISIBLE);
                layout_anbient_Expand.setVisibility(View.GONE);
                noiseCancelopened = true;
                ambientopened = false;
                offopened = false;
                setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
                setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
                setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
                break;

            case OUTSIDE_CTRL_AMBIENT:
                layout_noiseCancel_Expand.setVisibility(View.GONE);
                if(!lowModel) {
                    layout_anbient_Expand.setVisibility(View.VISIBLE);
                } else {
                    layout_anbient_Expand.setVisibility(View.GONE);
                }

                noiseCancelopened = false;
                ambientopened = true;
                offopened = false;
                setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
                setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
                setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
                break;

            default:
                layout_noiseCancel_Expand.setVisibility(View.GONE);
                layout_anbient_Expand.setVisibility(View.GONE);
                noiseCancelopened = false;
                ambientopened = false;
                offopened = true;
                setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
                setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
                setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
                break;
        }

        // The sliders are redrawn from the device levels, but the seek fields are not written
        // here; they keep the values from onCreate or the observer.
        seekBar_noiseCancel_setProgress(ctrl.getNoiseCancelLevel() - SEEKBAR_MIN);
        seekBar_ambient_setProgress(ctrl.getAmbientLevel() - SEEKBAR_MIN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The action bar's up arrow closes this screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Fades the view from alpha 1 to 0 in 300 ms, then hides it; isFadeOuting is set before the
     * start and cleared at the end, so it covers the whole fade.
     */
    void fadeOutAnimation(final View viewToFadeOut) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f, 0f);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is left at alpha 0; fadeInAnimation resets alpha when it shows the view
                // again.
                viewToFadeOut.setVisibility(View.GONE);
                isFadeOuting = false;
            }
        });
        isFadeOuting = true;
        animator.start();
    }

    /**
     * The view is made visible at alpha 0 when the animation starts. isFadeIning is cleared when
     * the fade ends, so it blocks input for the whole fade.
     */
    void fadeInAnimation(final View viewToFadeIn) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The row is GONE after a fade-out or setOutsideCtrl, so it must be made visible
                // for the fade to be seen.
                viewToFadeIn.setVisibility(View.VISIBLE);
                viewToFadeIn.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFadeIning = false;
            }
        });
        isFadeIning = true;
        animator.start();
    }

    /**
     * Applies a device report of noise cancelling the way the noise cancelling click does, but
     * sends nothing to the device.
     */
    private void receiveIndNoiseCancel() {

        // The animations exist only after onWindowFocusChanged, so earlier reports are left to
        // setOutsideCtrl.
        if (bCollapseAnimation == null || eCollapseAnimation == null || bExpandAnimation == null || eExpandAnimation == null) {
            return;
        }

        // Ignore while a fade animation is running
        if (isFadeIning || isFadeOuting) {
            // A report that arrives during a fade leaves the rows as they are; only the observer's
            // slider update applies.
            return;
        }

        if (noiseCancelopened) {
            return;
        }

        noiseCancel_content.setClickable(false);
        ambient_content.setClickable(true);
        layout_outside_off.setClickable(true);

        if (ambientopened) {
            ambientopened = false;
            fadeOutAnimation(layout_anbient_Expand);
            ambient_content.startAnimation(eCollapseAnimation);
        }

        if (offopened) {
            offopened = false;
        }

        noiseCancelopened = true;
        fadeInAnimation(layout_noiseCancel_Expand);
        noiseCancel_content.startAnimation(bExpandAnimation);

        setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
        setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
        setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_NOISE_CANSELLING);
    }

    /**
     * Applies a device report of ambient the way the ambient click does, without the device write;
     * on low models only the section animation runs.
     */
    private void receiveIndAmbient() {

        if (bCollapseAnimation == null || eCollapseAnimation == null || bExpandAnimation == null || eExpandAnimation == null) {
            return;
        }

        // Ignore while a fade animation is running
        if (isFadeIning || isFadeOuting) {
            return;
        }

        if (ambientopened) {
            return;
        }

        noiseCancel_content.setClickable(true);
        ambient_content.setClickable(false);
        layout_outside_off.setClickable(true);

        if (noiseCancelopened) {
            noiseCancelopened = false;
            fadeOutAnimation(layout_noiseCancel_Expand);
            noiseCancel_content.startAnimation(bCollapseAnimation);
        }

        if (offopened) {
            offopened = false;
        }

        ambientopened = true;

        if (!lowModel) {
            fadeInAnimation(layout_anbient_Expand);
        }

        ambient_content.startAnimation(eExpandAnimation);
        setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
        setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
        setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_AMBIENT);
    }

    /**
     * Collapses whichever slider row is open and marks off as selected, without writing to the
     * device.
     */
    private void receiveIndOff() {

        if (bCollapseAnimation == null || eCollapseAnimation == null || bExpandAnimation == null || eExpandAnimation == null) {
            return;
        }

        // Ignore while a fade animation is running
        if (isFadeIning || isFadeOuting) {
            return;
        }

        if (offopened) {
            return;
        }

        noiseCancel_content.setClickable(true);
        ambient_content.setClickable(true);
        layout_outside_off.setClickable(false);

        if (noiseCancelopened) {
            noiseCancelopened = false;
            fadeOutAnimation(layout_noiseCancel_Expand);
            noiseCancel_content.startAnimation(bCollapseAnimation);
        }

        if (ambientopened) {
            ambientopened = false;
            fadeOutAnimation(layout_anbient_Expand);
            ambient_content.startAnimation(eCollapseAnimation);
        }
        offopened = true;
        setTitleRadioButton(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
        setTitleBackGround(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
        setAnchorVisible(DeviceMmiConstants.OUTSIDE_CTRL_UNSET);
    }
}
