/*
 * Shows a sound mode picker for the selected Bluetooth device, with four rows (bass enhancer,
 * clear voice, custom, off) and a five-band equalizer. The current mode and the gains come from
 * the device's DeviceMmi LiveData. A row tap goes to one of the tap methods, which collapse the
 * open row, expand the chosen one, restyle every header and send the new mode to the device. Row
 * heights, resize animations and click listeners are set up once, on the first window focus.
 * Dragging a band turns a screen y into a gain from -6 to 6, and finger-up sends all gains;
 * onPause sends a fix command when the gains differ from those read on first load.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.view.SplashActivity;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.ResizeAnimation;

import java.util.Arrays;

/**
 * State lives in the four opened flags, which track the device mode, and in the two gain arrays.
 * The fade flags and isRunning stop a second tap from starting while a row change is under way.
 */
public class SoundModeActivity extends BaseActivity {
    //region Variables
    private int originalHeight = 0;
    private View bassEnhance_content;
    private View clearVoice_content;
    private View custom_content;
    /**
     * The observer, setSoundMode and the tap methods each leave at most one of these four set.
     * They decide which row a tap must close, and whether a tap on the row already selected is
     * ignored.
     */
    private boolean bassEnhanceopened = false;
    private boolean clearVoiceopened = false;
    private boolean customopened = false;
    private boolean offopened = false;
    private View layout_bassEnhance;
    private View layout_clearVoice;
    private View layout_custom;
    private View layout_soundMode_off;
    private View layout_bassEnhance_Expand;
    private View layout_clearVoice_Expand;
    private View layout_custom_Expand;
    private ImageView selectBassEnhance;
    private ImageView selectClearVoice;
    private ImageView selectCustom;
    private ImageView selectSoundModeOff;
    private ImageView icon_bassEnhance;
    private ImageView icon_clearVoice;
    private ImageView icon_custom;
    private ImageView icon_soundMode_off;
    private TextView title_bassEnhance;
    private TextView title_clearVoice;
    private TextView title_custom;
    private TextView title_soundMode_off;
    /**
     * True while a 300 ms fade-out or fade-in runs; every row click listener returns early while
     * either one is set.
     */
    private boolean isFadeIning = false;
    private boolean isFadeOuting = false;
    /**
     * Makes the first setSoundMode call copy the device gains into startUpEqualizerValue; that
     * call then clears it.
     */
    private boolean isEqualizerGetFirst = false;
    /**
     * Baseline gains, one per band. onPause and the row click listeners compare gain with it, and
     * gain is restored from it whenever custom is entered or left.
     */
    private float startUpEqualizerValue[] = new float[5];
    /**
     * Makes onWindowFocusChanged run its setup only on the first focus change.
     */
    private boolean isRowSettingEnd = false;
    /**
     * Heights of the bass, clear voice and custom expanded rows; the custom one is derived as 1.5
     * times the clear voice height.
     */
    private int beHeight;
    private int cvHeight;
    private int ctHeight;
    private String address;
    private MutableLiveData<DeviceMmiConstants> soundMode;
    private DeviceMmi deviceMmi;
    private View noise_cancel_anc_1;
    private View noise_cancel_anc_2;
    private View noise_cancel_anc_3;

    /**
     * Working gains for the five bands, in the tag order 0 to 4 of the touch areas. Drags write
     * values between -6 and 6 here, and finger-up sends the whole array to the device.
     */
    private float gain[] = new float[5];
    /**
     * A row click sets this before it starts a change, and the tap methods clear it. It is cleared
     * at once if the row is already selected, so only one change starts at a time. It stays set
     * while the save dialog is open.
     */
    private boolean isRunning = false;

    /**
     * For each band, the space view is the track whose height maps to the gain range, and the
     * touch view is the area that receives drags. Array index matches the tag order 0 to 4.
     */
    private View view_space_100;
    private View view_space_315;
    private View view_space_1k;
    private View view_space_315k;
    private View view_space_10k;
    private View view_touch_100;
    private View view_touch_315;
    private View view_touch_1k;
    private View view_touch_315k;
    private View view_touch_10k;
    private ScrollView scroll_sound;

    /**
     * touchTag holds the tag of the view that got the last event, which is -1 for the scroll view.
     * touchType is the band chosen on finger-down and kept until finger-up; -1 means no band.
     */
    private int touchTag = -1;
    private int touchType = -1;

    /**
     * Target mode passed to showEqDialog, so the "not save" choice can run the matching tap
     * method.
     */
    private enum SoundModeEnum {
        BusEnhancer,
        ClearVoice,
        Custom,
        Off
    }
    //endregion

    //region Methods

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the action bar, looks up views and wires the equalizer touch handling. The
        // device part runs only with Bluetooth permission; without it deviceMmi stays null, and
        // setSoundMode later does nothing.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_mode);

        // Setting ActionBar
        ActionBar actionBar = getSupportActionBar();
        // Only the custom bar view is shown, so the screen title is set on its tvTitle rather than
        // through the activity title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.xml.custom_actionbar);
        actionBar.setBackgroundDrawable(this.getDrawable(R.color.TWS_Sound_Outside_ActionBar_Back));

        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.title_soundmode);
        title.setTextSize(18);
        actionBar.setDisplayHomeAsUpEnabled(true);


        this.bassEnhance_content = this.findViewById(R.id.bassEnhance_content);
        this.clearVoice_content = this.findViewById(R.id.clearVoice_content);
        this.custom_content = this.findViewById(R.id.custom_content);
        this.layout_soundMode_off = this.findViewById(R.id.soudmode_header_off);
        this.layout_bassEnhance = this.findViewById(R.id.soudmode_header_bass);
        this.layout_clearVoice = this.findViewById(R.id.soudmode_header_clear);
        this.layout_custom = this.findViewById(R.id.soudmode_header_custom);
        this.layout_bassEnhance_Expand = this.findViewById(R.id.soudmode_row_bass);
        this.layout_clearVoice_Expand = this.findViewById(R.id.soudmode_row_clear);
        this.layout_custom_Expand = this.findViewById(R.id.soudmode_row_custom);

        // Every header row reuses one layout, so the radio image, icon and title are found inside
        // each header by the same ids.
        this.selectBassEnhance = this.layout_bassEnhance.findViewById(R.id.img_radio);
        this.selectClearVoice = this.layout_clearVoice.findViewById(R.id.img_radio);
        this.selectCustom = this.layout_custom.findViewById(R.id.img_radio);
        this.selectSoundModeOff = this.layout_soundMode_off.findViewById(R.id.img_radio);
        this.icon_bassEnhance = this.layout_bassEnhance.findViewById(R.id.img_icon);
        this.icon_clearVoice = this.layout_clearVoice.findViewById(R.id.img_icon);
        this.icon_custom = this.layout_custom.findViewById(R.id.img_icon);
        this.icon_soundMode_off = this.layout_soundMode_off.findViewById(R.id.img_icon);
        this.title_bassEnhance = this.layout_bassEnhance.findViewById(R.id.label_title);
        this.title_clearVoice = this.layout_clearVoice.findViewById(R.id.label_title);
        this.title_custom = this.layout_custom.findViewById(R.id.label_title);
        this.title_soundMode_off = this.layout_soundMode_off.findViewById(R.id.label_title);

        // Colors the underline below the section header.
        findViewById(R.id.noise_cansel_header_line).setBackgroundColor(getResources().getColor(R.color.TWS_TitleUnderLineColor));
        noise_cancel_anc_1 = findViewById(R.id.noise_cancel_anc_1);
        noise_cancel_anc_2 = findViewById(R.id.noise_cancel_anc_2);
        noise_cancel_anc_3 = findViewById(R.id.noise_cancel_anc_3);

        scroll_sound = findViewById(R.id.scroll_sound);

        // The touch listeners and band tags must be in place before any drag. Knob positions are
        // set later, once the custom row has expanded.
        getEqualizerViews();
        setEqualizerViewsTouchEvent();

        setTitleText();
        setRowIllust();

        // Set before the first setSoundMode so that call records the starting gains as the
        // baseline.
        this.isEqualizerGetFirst = true;

        // Returning here leaves address and deviceMmi unset and adds no observer.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            // When Bluetooth Permission was denied, return.
            return;
        }

        // get mmi and observers
        this.address = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        this.deviceMmi = DeviceManager.getInstance().getDeviceMmi(this.address);
        // Long presses on the rows are turned off so that only plain clicks reach the row
        // listeners.
        bassEnhance_content.setLongClickable(false);
        clearVoice_content.setLongClickable(false);
        custom_content.setLongClickable(false);
        layout_soundMode_off.setLongClickable(false);
        // With no DeviceMmi for the selected address, the app restarts at the splash screen in a
        // new task, and this activity's task is cleared.
        if (deviceMmi == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityAssumedAsync(intent, this);
        } else {
            // The observer only keeps the opened flags in step with the device mode; restyling the
            // rows is left to setSoundMode and the tap methods. Any value other than bass, clear
            // voice or custom, such as SOUNDE_MODE_UNSET, counts as off.
            this.deviceMmi.getSoundMode().observe(this, new Observer<DeviceMmiConstants>() {
                @Override
                public void onChanged(DeviceMmiConstants data) {
                    switch (data) {
                        case SOUNDE_MODE_BASS_ENHANCER:
                            bassEnhanceopened = true;
                            clearVoiceopened = false;
                            customopened = false;
                            offopened = false;
                            break;
                        case SOUNDE_MODE_CLEAR_VOICE:
                            bassEnhanceopened = false;
                            clearVoiceopened = true;
                            customopened = false;
                            offopened = false;
                            break;
                        case SOUNDE_MODE_CUSTOM:
                            bassEnhanceopened = false;
                            clearVoiceopened = false;
                            customopened = true;
                            offopened = false;
                            break;
                        default:
                            bassEnhanceopened = false;
                            clearVoiceopened = false;
                            customopened = false;
                            offopened = true;
                            break;
                    }
                }
            });
        }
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

        // Clears the click guard on return, so a change still marked as running before the pause
        // does not block row taps.
        isRunning = false;
    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();

        // Arrays.equals compares element by element, so a single band dragged away from its
        // baseline triggers fixSoundmode. Restoring gain from the baseline, as the tap methods do
        // when custom is left, avoids the command.
        if (!Arrays.equals(gain, startUpEqualizerValue)) {
            MyLogger.getInstance().debugLog(10, " the equalizer value changed so to send fix command to tws");
            this.deviceMmi.fixSoundmode();
        }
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times; the setup runs only on the first change, after the rows
        // have been laid out and getHeight returns their sizes.
        if (isRowSettingEnd)
            return;
        isRowSettingEnd = true;
        // Heights are read once. The custom expanded row is then resized to 1.5 times the clear
        // voice row and rounded; for example, cvHeight 200 px gives ctHeight 300 px.
        if (originalHeight == 0) {
            originalHeight = this.layout_bassEnhance.getHeight();
            beHeight = this.layout_bassEnhance_Expand.getHeight();
            cvHeight = this.layout_clearVoice_Expand.getHeight();
            RelativeLayout.LayoutParams paramCv = (RelativeLayout.LayoutParams) layout_custom_Expand.getLayoutParams();
            paramCv.height = (int) Math.round(cvHeight * 1.5);
            layout_custom_Expand.setLayoutParams(paramCv);
            ctHeight = paramCv.height;
        }
        // Each collapse animation gets the negated row height and header-plus-row height; each
        // expand animation gets the row height and the header height. With a 100 px header and a
        // 240 px bass row, collapse gets (-240, 340) and expand gets (240, 100). All six last 300
        // ms, the same as the fades.
        ResizeAnimation bCollapseAnimation = new ResizeAnimation(bassEnhance_content, -beHeight, originalHeight + beHeight);
        bCollapseAnimation.setDuration(300);

        ResizeAnimation eCollapseAnimation = new ResizeAnimation(clearVoice_content, -cvHeight, originalHeight + cvHeight);
        eCollapseAnimation.setDuration(300);

        ResizeAnimation cCollapseAnimation = new ResizeAnimation(custom_content, -ctHeight, originalHeight + ctHeight);
        cCollapseAnimation.setDuration(300);

        ResizeAnimation bExpandAnimation = new ResizeAnimation(bassEnhance_content, beHeight, originalHeight);
        bExpandAnimation.setDuration(300);

        ResizeAnimation eExpandAnimation = new ResizeAnimation(clearVoice_content, cvHeight, originalHeight);
        eExpandAnimation.setDuration(300);

        ResizeAnimation cExpandAnimation = new ResizeAnimation(custom_content, ctHeight, originalHeight);
        cExpandAnimation.setDuration(300);
        // Only the custom expand animation has a listener: once it ends, the knobs are placed from
        // gain and the screen scrolls to the bottom.
        cExpandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setEqualizerProgress();
                scroll_bottom();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        View.OnClickListener bassEnhanceClickListener;
        // Every row listener follows the same order. It ignores taps during a fade, ignores taps
        // while another change runs, sets the guard, and then either changes rows or, if the row
        // is already selected, just clears the guard.
        bassEnhance_content.setOnClickListener(bassEnhanceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Bass Enhance Clicked.
                MyLogger.getInstance().debugLog(10, "bassEnhance_content Clicked.");
                // Fades last 300 ms, and ignoring taps until both have ended keeps two row changes
                // from overlapping.
                if (isFadeIning || isFadeOuting) {
                    MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:return isFadeIning is " + isFadeIning + ", isFadeOuting is " + isFadeOuting);
                    return;
                }
                if (isRunning) {
                    return;
                }
                isRunning = true;

                if (bassEnhanceopened == false) {
                    // Leaving custom with edited gains asks the user first; otherwise the switch
                    // happens at once. The dialog receives all six animations because its answer
                    // chooses the tap method later.
                    if (customopened && !Arrays.equals(gain, startUpEqualizerValue)) {
                        showEqDialog(eCollapseAnimation, cCollapseAnimation, bExpandAnimation, bCollapseAnimation, eExpandAnimation, cExpandAnimation, SoundModeEnum.BusEnhancer);
                    } else {
                        tapBas(eCollapseAnimation, cCollapseAnimation, bExpandAnimation);
                    }
                } else {
                    // Tapping the row that is already selected only releases the guard.
                    isRunning = false;
                }
            }
        });
        clearVoice_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Clear Voice Clicked.
                MyLogger.getInstance().debugLog(10, "clearVoice_content Clicked.");
                if (isFadeIning || isFadeOuting) {
                    MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:return isFadeIning is " + isFadeIning + ", isFadeOuting is " + isFadeOuting);
                    return;
                }
                if (isRunning)
                    return;
                isRunning = true;
                if (clearVoiceopened == false) {

                    // Same check as in the bass listener, with ClearVoice as the dialog target.
                    if (customopened && !Arrays.equals(gain, startUpEqualizerValue)) {
                        showEqDialog(eCollapseAnimation, cCollapseAnimation, bExpandAnimation, bCollapseAnimation, eExpandAnimation, cExpandAnimation, SoundModeEnum.ClearVoice);
                    } else {
                        tapClear(bCollapseAnimation, cCollapseAnimation, eExpandAnimation);
                    }
                } else {
                    isRunning = false;
                }
            }
        });
        custom_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Custom Clicked.
                MyLogger.getInstance().debugLog(10, "custom_content Clicked.");
                if (isFadeIning || isFadeOuting) {
                    MyLogger.getInstance().debugLog(10, "custom_content onClick:return isFadeIning is " + isFadeIning + ", isFadeOuting is " + isFadeOuting);
                    return;
                }
                if (isRunning)
                    return;
                isRunning = true;

                // No unsaved-edit check is made before entering custom; tapCustom resets gain to
                // the baseline itself.
                if (customopened == false) {
                    tapCustom(bCollapseAnimation, eCollapseAnimation, cExpandAnimation);
                } else {
                    isRunning = false;
                }
            }
        });
        layout_soundMode_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //"Off" Clicked.
                MyLogger.getInstance().debugLog(10, "layout_soundMode_off Clicked.");
                if (isFadeIning || isFadeOuting) {
                    MyLogger.getInstance().debugLog(10, "layout_soundMode_off onClick:return isFadeIning is " + isFadeIning + ", isFadeOuting is " + isFadeOuting);
                    return;
                }
                if (isRunning)
                    return;
                isRunning = true;

                if (offopened == false) {
                    // Same check as in the bass listener, with Off as the dialog target.
                    if (customopened && !Arrays.equals(gain, startUpEqualizerValue)) {
                        showEqDialog(eCollapseAnimation, cCollapseAnimation, bExpandAnimation, bCollapseAnimation, eExpandAnimation, cExpandAnimation, SoundModeEnum.Off);
                    } else {
                        tapOff(bCollapseAnimation, eCollapseAnimation, cCollapseAnimation);
                    }
                } else {
                    isRunning = false;
                }

            }
        });
        // Brings the rows to the mode the observer last reported, using the tap method a click
        // would run; that method also sends the mode back to the device. When no flag is set, as
        // without a DeviceMmi, none of these run.
        if (bassEnhanceopened) {
            tapBas(eCollapseAnimation, cCollapseAnimation, bExpandAnimation);
        } else if (clearVoiceopened) {
            tapClear(bCollapseAnimation, cCollapseAnimation, eExpandAnimation);
        } else if (customopened) {
            tapCustom(bCollapseAnimation, eCollapseAnimation, cExpandAnimation);
        } else if (offopened) {
            tapOff(bCollapseAnimation, eCollapseAnimation, cCollapseAnimation);
        }
        // Runs after the tap, so the final visibility, styling and flags come straight from the
        // LiveData value. On the first call it also records the baseline gains.
        setSoundMode();
    }
    //endregion

    //region Setting methods

    private void setSoundMode() {
        // Without a DeviceMmi the rows keep their layout defaults and the baseline stays all zero.
        if (this.deviceMmi == null)
            return;
        this.soundMode = this.deviceMmi.getSoundMode();
        // Sets the rows directly, with no animation. The chosen mode's expanded row is visible and
        // the others are gone; its radio, background, icon and white title are active and the rest
        // inactive. Any value other than the three named modes is shown as off.
        switch (this.soundMode.getValue()) {
            case SOUNDE_MODE_BASS_ENHANCER:
                this.layout_bassEnhance_Expand.setVisibility(View.VISIBLE);
                this.layout_clearVoice_Expand.setVisibility(View.GONE);
                this.layout_custom_Expand.setVisibility(View.GONE);
                this.bassEnhanceopened = true;
                this.clearVoiceopened = false;
                this.customopened = false;
                this.offopened = false;
                this.selectBassEnhance.setImageResource(R.drawable.radiobutton);
                this.selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
                this.selectCustom.setImageResource(R.drawable.radiobutton_inactive);
                this.selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
                this.layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
                this.layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer_active);
                this.icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
                this.icon_custom.setImageResource(R.drawable.icon_list_custom);
                this.icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
                this.title_bassEnhance.setTextColor(Color.WHITE);
                this.title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
                setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER);
                break;
            case SOUNDE_MODE_CLEAR_VOICE:
                this.layout_bassEnhance_Expand.setVisibility(View.GONE);
                this.layout_clearVoice_Expand.setVisibility(View.VISIBLE);
                this.layout_custom_Expand.setVisibility(View.GONE);
                this.bassEnhanceopened = false;
                this.clearVoiceopened = true;
                this.customopened = false;
                this.offopened = false;
                this.selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
                this.selectClearVoice.setImageResource(R.drawable.radiobutton);
                this.selectCustom.setImageResource(R.drawable.radiobutton_inactive);
                this.selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
                this.layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
                this.layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
                this.icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice_active);
                this.icon_custom.setImageResource(R.drawable.icon_list_custom);
                this.icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
                this.title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_clearVoice.setTextColor(Color.WHITE);
                this.title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
                setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE);
                break;
            case SOUNDE_MODE_CUSTOM:
                this.layout_bassEnhance_Expand.setVisibility(View.GONE);
                this.layout_clearVoice_Expand.setVisibility(View.GONE);
                this.layout_custom_Expand.setVisibility(View.VISIBLE);
                this.bassEnhanceopened = false;
                this.clearVoiceopened = false;
                this.customopened = true;
                this.offopened = false;
                this.selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
                this.selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
                this.selectCustom.setImageResource(R.drawable.radiobutton);
                this.selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
                this.layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_custom.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
                this.layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
                this.icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
                this.icon_custom.setImageResource(R.drawable.icon_list_custom_active);
                this.icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
                this.title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_custom.setTextColor(Color.WHITE);
                this.title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
                setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_CUSTOM);
                break;
            default:
                this.layout_bassEnhance_Expand.setVisibility(View.GONE);
                this.layout_clearVoice_Expand.setVisibility(View.GONE);
                this.layout_custom_Expand.setVisibility(View.GONE);
                this.bassEnhanceopened = false;
                this.clearVoiceopened = false;
                this.customopened = false;
                this.offopened = true;
                this.selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
                this.selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
                this.selectCustom.setImageResource(R.drawable.radiobutton_inactive);
                this.selectSoundModeOff.setImageResource(R.drawable.radiobutton);
                this.layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
                this.layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
                this.icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
                this.icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
                this.icon_custom.setImageResource(R.drawable.icon_list_custom);
                this.icon_soundMode_off.setImageResource(R.drawable.icon_list_off_active);
                this.title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
                this.title_soundMode_off.setTextColor(Color.WHITE);
                setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_UNSET);
                break;
        }
        // Arrays.copyOf makes a new array, so drags write into gain and not into the array held by
        // the LiveData.
        this.gain = Arrays.copyOf(this.deviceMmi.getPeqGain().getValue(), this.deviceMmi.getPeqGain().getValue().length);
        // Only the first call sets the baseline. Later calls refresh gain but leave the baseline
        // alone, so edits made since the screen opened stay detectable.
        if (this.isEqualizerGetFirst) {
            this.startUpEqualizerValue = Arrays.copyOf(this.gain, this.gain.length);
            this.isEqualizerGetFirst = false;

            MyLogger.getInstance().debugLog(10, "the first equalizer value is  " + Arrays.toString(gain));
        }
    }

    /**
     * The four headers share one layout, so their titles are set in code.
     */
    private void setTitleText() {
        this.title_bassEnhance.setText(R.string.text_bass_enhance);
        this.title_clearVoice.setText(R.string.text_clear_voice);
        this.title_custom.setText(R.string.text_custom);
        this.title_soundMode_off.setText(R.string.text_soundmode_off);
    }

    /**
     * Only the bass and clear voice expanded rows get an illustration and description here.
     */
    private void setRowIllust() {
        ImageView img_illust_bass = this.layout_bassEnhance_Expand.findViewById(R.id.img_illust);
        ImageView img_illust_clear = this.layout_clearVoice_Expand.findViewById(R.id.img_illust);
        TextView label_detail_bass = this.layout_bassEnhance_Expand.findViewById(R.id.label_detail);
        TextView label_detail_clear = this.layout_clearVoice_Expand.findViewById(R.id.label_detail);

        img_illust_bass.setImageResource(R.drawable.illust_bassenhancer);
        img_illust_clear.setImageResource(R.drawable.illust_clearvoice);
        label_detail_bass.setText(R.string.text_bass_enhance_description);
        label_detail_clear.setText(R.string.text_clear_voice_description);
    }

    /**
     * Hides the anchor view that goes with the selected mode: bass hides the first, clear voice
     * the second, custom the third. Any other mode, including UNSET for off, shows all three.
     */
    private void setAnchorVisible(DeviceMmiConstants soundMode) {
        switch (soundMode) {
            case SOUNDE_MODE_BASS_ENHANCER:
                noise_cancel_anc_1.setVisibility(View.GONE);
                noise_cancel_anc_2.setVisibility(View.VISIBLE);
                noise_cancel_anc_3.setVisibility(View.VISIBLE);
                break;
            case SOUNDE_MODE_CLEAR_VOICE:
                noise_cancel_anc_1.setVisibility(View.VISIBLE);
                noise_cancel_anc_2.setVisibility(View.GONE);
                noise_cancel_anc_3.setVisibility(View.VISIBLE);
                break;
            case SOUNDE_MODE_CUSTOM:
                noise_cancel_anc_1.setVisibility(View.VISIBLE);
                noise_cancel_anc_2.setVisibility(View.VISIBLE);
                noise_cancel_anc_3.setVisibility(View.GONE);
                break;
            default:
                noise_cancel_anc_1.setVisibility(View.VISIBLE);
                noise_cancel_anc_2.setVisibility(View.VISIBLE);
                noise_cancel_anc_3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The action bar's up arrow closes the screen, which passes through onPause and its gain
        // check.
        if (id == android.R.id.home) {
            // Tapping the Back button will return to the previous screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    void fadeOutAnimation(View viewToFadeOut) {
        // Animates alpha from 1 to 0 over 300 ms, then sets the view GONE and clears isFadeOuting.
        // The flag is set before start, so clicks are blocked from the first frame.
        MyLogger.getInstance().debugLog(10, "fadeOutAnimation:start");
        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(viewToFadeOut, "alpha", 1f, 0f);
        objectAnimatorAlpha.setDuration(300);
        objectAnimatorAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToFadeOut.setVisibility(View.GONE);
                isFadeOuting = false;
                MyLogger.getInstance().debugLog(10, "fadeOutAnimation:end");
            }
        });
        isFadeOuting = true;
        objectAnimatorAlpha.start();
    }

    void fadeInAnimation(View viewToFadeIn) {
        MyLogger.getInstance().debugLog(10, "fadeInAnimation:start");
        // At start the view is made VISIBLE with alpha 0, so a GONE row appears from transparent.
        // The animation ends at alpha 1, so a later fade-out starts from fully shown. The flag
        // clears at the end.
        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(viewToFadeIn, "alpha", 0f, 1f);
        objectAnimatorAlpha.setDuration(300);
        objectAnimatorAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewToFadeIn.setVisibility(View.VISIBLE);
                viewToFadeIn.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFadeIning = false;
                MyLogger.getInstance().debugLog(10, "fadeInAnimation:end");
            }
        });
        isFadeIning = true;
        objectAnimatorAlpha.start();
    }

    private void scroll_bottom() {
        // Posting defers the scroll to a later pass of the main thread queue, so fullScroll runs
        // after the current event has finished.
        scroll_sound.post(new Runnable() {
            @Override
            public void run() {
                scroll_sound.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void getEqualizerViews() {
        view_space_100 = findViewById(R.id.space_move_100);
        view_space_315 = findViewById(R.id.space_move_315);
        view_space_1k = findViewById(R.id.space_move_1k);
        view_space_315k = findViewById(R.id.space_move_315k);
        view_space_10k = findViewById(R.id.space_move_10k);
        view_touch_100 = findViewById(R.id.touch_area_100);
        view_touch_315 = findViewById(R.id.touch_area_315);
        view_touch_1k = findViewById(R.id.touch_area_1k);
        view_touch_315k = findViewById(R.id.touch_area_315k);
        view_touch_10k = findViewById(R.id.touch_area_10k);
    }

    /**
     * Hides all five knobs. Each one reappears only through setEqualizerProgress(int, float),
     * after its top-limit view changes layout.
     */
    private void setEqualizerKnobsInvisible() {
        findViewById(R.id.img_knob_100).setVisibility(View.GONE);
        findViewById(R.id.img_knob_315).setVisibility(View.GONE);
        findViewById(R.id.img_knob_1k).setVisibility(View.GONE);
        findViewById(R.id.img_knob_315k).setVisibility(View.GONE);
        findViewById(R.id.img_knob_10k).setVisibility(View.GONE);
    }

    private void setEqualizerViewsTouchEvent() {
        // One listener serves the five touch areas and the scroll view, and the view's tag tells
        // them apart: 0 to 4 for bands, -1 for the scroll view.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchTag = (int) view.getTag();
                MyLogger.getInstance().debugLog(10, view + " onTouch: " + motionEvent + "tag:" + touchTag);
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A finger-down on a band area uses that area's tag. A finger-down that
                        // reaches the scroll view is hit-tested by screen position against the
                        // five areas; a press inside the third area gives touchType 2.
                        touchType = (touchTag == -1)
                                ? getEqualizerTouchType(motionEvent.getRawX(), motionEvent.getRawY())
                                : touchTag;
                        if (touchType != -1)
                            equalizerViewsTouchMove((int) motionEvent.getRawY());
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        // With no band chosen, move and up return false, so the event is not
                        // consumed here and the scroll view's own handling gets it.
                        if (touchType == -1)
                            return false;
                        equalizerViewsTouchMove((int) motionEvent.getRawY());
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        if (touchType == -1)
                            return false;
                        equalizerViewsTouchUp();
                    }
                    break;
                }
                // Everything else is consumed, including a finger-down that hit no band.
                return true;
            }
        };
        view_touch_100.setOnTouchListener(listener);
        view_touch_315.setOnTouchListener(listener);
        view_touch_1k.setOnTouchListener(listener);
        view_touch_315k.setOnTouchListener(listener);
        view_touch_10k.setOnTouchListener(listener);
        scroll_sound.setOnTouchListener(listener);
        // Tags are the band indexes used for gain and for every per-band array, so they must match
        // the array order in the helper methods.
        view_touch_100.setTag(0);
        view_touch_315.setTag(1);
        view_touch_1k.setTag(2);
        view_touch_315k.setTag(3);
        view_touch_10k.setTag(4);
        scroll_sound.setTag(-1);
    }

    private void equalizerViewsTouchMove(int rawY) {
        // Turns the raw screen y into a y within the chosen touch area, then into a gain; it moves
        // that band's marker and stores the gain. Nothing is sent to the device until finger-up.
        int offsetY = calcEqualizerTouchAbsolute(touchType, rawY);
        float val = calcEqualizerValue(touchType, offsetY);
        setEqualizerProgress(touchType, val);
        gain[touchType] = val;

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " Move equalizer seek: type = " + touchType + " val = " + val);
    }

    private void equalizerViewsTouchUp() {
        // Clears the touch state so the next gesture starts fresh, then sends all five gains in
        // one call.
        touchTag = -1;
        touchType = -1;
        deviceMmi.setRealtimePeq(gain);
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " Up equalizer seek:");
    }

    private int getEqualizerTouchType(float x, float y) {
        // Returns the tag of the first area whose screen rectangle contains the point, with edges
        // included, or -1 when none does.
        View touchViews[] = {view_touch_100, view_touch_315, view_touch_1k, view_touch_315k, view_touch_10k};

        for (int i = 0; i < touchViews.length; i++) {
            View view = touchViews[i];
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float viewLeft = location[0];
            float viewRight = viewLeft + view.getWidth();
            float viewTop = location[1];
            float viewBottom = viewTop + view.getHeight();

            if (x >= viewLeft && x <= viewRight && y >= viewTop && y <= viewBottom) {
                return (int) view.getTag();
            }
        }
        return -1;
    }

    /**
     * Gives targetY relative to the top of the band's touch area on screen; for example, raw y 900
     * with the area top at 700 gives 200.
     */
    private int calcEqualizerTouchAbsolute(int type, int targetY) {
        View touchViews[] = {view_touch_100, view_touch_315, view_touch_1k, view_touch_315k, view_touch_10k};
        View touchView = touchViews[type];

        int[] location = new int[2];
        touchView.getLocationOnScreen(location);
        return targetY - location[1];
    }

    /**
     * Maps y to a gain over 12 units. Each unit is height / 12 pixels, counted up from the track
     * bottom, and the result is shifted by -6. With getTop 0, getBottom 240 and height 240 (20 px
     * per unit), y 60 gives (240 - 60) / 20 - 6 = 3.
     */
    private float calcEqualizerValue(int type, int targetY) {
        View spaceViews[] = {view_space_100, view_space_315, view_space_1k, view_space_315k, view_space_10k};
        View spaceView = spaceViews[type];

        float val = 0;
        int viewTop = spaceView.getTop();
        int viewBottom = spaceView.getBottom();
        val = viewBottom - targetY;
        // Dividing height by 1200 and multiplying by 100 is the same as height / 12, the pixels
        // per gain unit.
        val /= spaceView.getHeight() / 1200f * 100f;
        // Clamps the result: a y at or above the track top gives 6, and a y at or below the bottom
        // gives -6.
        if (targetY > viewTop) {
            if (targetY >= viewBottom) {
                val = -6f;
            } else {
                val -= 6f;
            }
        } else {
            val = 6f;
        }
        return val;
    }

    /**
     * Places every knob from gain once the five tracks have been laid out. Each track is tagged
     * with its index and gets a one-shot global layout listener, which reads that tag, places the
     * band and removes itself.
     */
    private void setEqualizerProgress() {
        View moveAreas[] = new View[5];
        moveAreas[0] = view_space_100;
        moveAreas[1] = view_space_315;
        moveAreas[2] = view_space_1k;
        moveAreas[3] = view_space_315k;
        moveAreas[4] = view_space_10k;
        ViewTreeObserver tree_observer[] = {moveAreas[0].getViewTreeObserver(), moveAreas[1].getViewTreeObserver(), moveAreas[2].getViewTreeObserver(),
                moveAreas[3].getViewTreeObserver(), moveAreas[4].getViewTreeObserver()};
        int index = 0;
        for (View move : moveAreas) {
            // The tag is read back inside the listener to pick this track's gain and observer.
            move.setTag(index);
            tree_observer[index].addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int type = (int) move.getTag();
                    setEqualizerProgress(type, gain[type]);
                    tree_observer[type].removeOnGlobalLayoutListener(this);
                }
            });
            index++;
        }
    }

    /**
     * Inverse of calcEqualizerValue: the position is the track bottom minus (val + 6) units of
     * height / 12 pixels, clamped to the track. With top 0 and height 240, val 3 gives 240 - 20 ×
     * 9 = 60, val -6 gives 240 and val 6 gives 0.
     */
    private void setEqualizerProgress(int type, float val) {
        View tops[] = {findViewById(R.id.space_top_100), findViewById(R.id.space_top_315), findViewById(R.id.space_top_1k),
                findViewById(R.id.space_top_315k), findViewById(R.id.space_top_10k)};
        View moveAreas[] = {view_space_100, view_space_315, view_space_1k, view_space_315k, view_space_10k};
        ImageView knobs[] = {findViewById(R.id.img_knob_100), findViewById(R.id.img_knob_315), findViewById(R.id.img_knob_1k),
                findViewById(R.id.img_knob_315k), findViewById(R.id.img_knob_10k)};

        float moveAreaTop = moveAreas[type].getTop();
        float moveAreaBottom = moveAreas[type].getTop() + moveAreas[type].getHeight();
        float offset;
        // Adding 6 shifts the range -6..6 to 0..12 units before it is turned into pixels.
        offset = moveAreaBottom - (moveAreas[type].getHeight() / 1200f * (val + 6f) * 100f);
        if (offset >= moveAreaBottom) {
            offset = moveAreaBottom;
        } else if (offset <= moveAreaTop) {
            offset = moveAreaTop;
        }
        // The band position is applied as the top margin of that band's space_top view, rounded to
        // whole pixels.
        ConstraintLayout.LayoutParams limit = (ConstraintLayout.LayoutParams) tops[type].getLayoutParams();
        limit.topMargin = Math.round(offset);
        tops[type].setLayoutParams(limit);
        // The knob is shown only after that view's next layout change, so it appears at the new
        // position. The listener removes itself, so it runs once per call.
        tops[type].addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                view.removeOnLayoutChangeListener(this);
                knobs[type].setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks before a row change would throw away edited custom gains, and cannot be dismissed by
     * back or by an outside touch. Save finishes the activity, and onPause then sends fixSoundmode
     * because gain still differs from the baseline. Not save runs the target's tap method, which
     * restores gain from the baseline because custom is open.
     */
    private void showEqDialog(ResizeAnimation eCollapseAnimation, ResizeAnimation cCollapseAnimation,
                              ResizeAnimation bExpandAnimation, ResizeAnimation bCollapseAnimation,
                              ResizeAnimation eExpandAnimation, ResizeAnimation cExpandAnimation, SoundModeEnum soundModeEnum) {
        new AlertDialog.Builder(this, R.style.ProgressDialogStyle)
                .setMessage(R.string.text_dialog)
                .setPositiveButton(R.string.text_dialog_button_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity dialog decide positiveButton");
                        finish();
                    }
                })
                .setNegativeButton(R.string.text_dialog_button_not_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity dialog decide negativeButton");
                        if (soundModeEnum == SoundModeEnum.BusEnhancer) {
                            tapBas(eCollapseAnimation, cCollapseAnimation, bExpandAnimation);
                        } else if (soundModeEnum == SoundModeEnum.ClearVoice) {
                            tapClear(bCollapseAnimation, cCollapseAnimation, eExpandAnimation);
                        } else if (soundModeEnum == SoundModeEnum.Custom) {
                            tapCustom(bCollapseAnimation, eCollapseAnimation, cExpandAnimation);
                        } else {
                            tapOff(bCollapseAnimation, eCollapseAnimation, cCollapseAnimation);
                        }
                        // Closes the dialog after the tap method has switched the rows and cleared
                        // isRunning.
                        dialogInterface.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Switches to bass enhancer. It disables clicks on the bass row only, fades out and collapses
     * whichever row was open, sends the mode, then fades in and expands the bass row, restyles all
     * headers and hides the knobs. isRunning clears before the animations end; the fade flags keep
     * blocking clicks until they do.
     */
    private void tapBas(ResizeAnimation eCollapseAnimation, ResizeAnimation cCollapseAnimation, ResizeAnimation bExpandAnimation) {
        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity tapBas()");
        bassEnhance_content.setClickable(false);
        clearVoice_content.setClickable(true);
        custom_content.setClickable(true);
        layout_soundMode_off.setClickable(true);
        // Each open flag is cleared before its close animation starts, so a row is closed only
        // once.
        if (clearVoiceopened) {
            MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:clearVoice_content close");
            clearVoiceopened = false;
            fadeOutAnimation(layout_clearVoice_Expand);
            clearVoice_content.startAnimation(eCollapseAnimation);
        }
        if (customopened) {
            MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:custom_content close");
            customopened = false;
            // Leaving custom drops unsaved drags by restoring the baseline, so onPause and later
            // row taps see no change.
            gain = Arrays.copyOf(startUpEqualizerValue, startUpEqualizerValue.length);
            fadeOutAnimation(layout_custom_Expand);
            custom_content.startAnimation(cCollapseAnimation);
        }
        // Off has no expanded row, so closing it only clears its flag.
        if (offopened) {
            MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:layout_soundMode_off close");
            offopened = false;
        }
        bassEnhanceopened = true;
        deviceMmi.setSoundMode(DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER);
        MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:bassEnhance_content open");
        fadeInAnimation(layout_bassEnhance_Expand);
        bassEnhance_content.startAnimation(bExpandAnimation);
        selectBassEnhance.setImageResource(R.drawable.radiobutton);
        selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
        selectCustom.setImageResource(R.drawable.radiobutton_inactive);
        selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
        layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
        layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer_active);
        icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
        icon_custom.setImageResource(R.drawable.icon_list_custom);
        icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
        title_bassEnhance.setTextColor(Color.WHITE);
        title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
        setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_BASS_ENHANCER);
        // Knobs stay hidden while custom is closed; the custom expand animation places them again.
        setEqualizerKnobsInvisible();
        isRunning = false;
        MyLogger.getInstance().debugLog(10, "bassEnhance_content onClick:end");
    }

    /**
     * Follows the same steps as tapBas, with clear voice as the selected row and the bass row
     * among those that may close.
     */
    private void tapClear(ResizeAnimation bCollapseAnimation, ResizeAnimation cCollapseAnimation, ResizeAnimation eExpandAnimation) {
        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity tapClear()");
        bassEnhance_content.setClickable(true);
        clearVoice_content.setClickable(false);
        custom_content.setClickable(true);
        layout_soundMode_off.setClickable(true);
        if (bassEnhanceopened) {
            MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:bassEnhance_content close");
            bassEnhanceopened = false;
            fadeOutAnimation(layout_bassEnhance_Expand);
            bassEnhance_content.startAnimation(bCollapseAnimation);
        }
        if (customopened) {
            MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:custom_content close");
            customopened = false;
            gain = Arrays.copyOf(startUpEqualizerValue, startUpEqualizerValue.length);
            fadeOutAnimation(layout_custom_Expand);
            custom_content.startAnimation(cCollapseAnimation);
        }
        if (offopened) {
            MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:layout_soundMode_off close");
            offopened = false;
        }
        clearVoiceopened = true;
        deviceMmi.setSoundMode(DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE);
        MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:clearVoice_content open");
        fadeInAnimation(layout_clearVoice_Expand);
        clearVoice_content.startAnimation(eExpandAnimation);
        selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
        selectClearVoice.setImageResource(R.drawable.radiobutton);
        selectCustom.setImageResource(R.drawable.radiobutton_inactive);
        selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
        layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
        layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
        icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice_active);
        icon_custom.setImageResource(R.drawable.icon_list_custom);
        icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
        title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_clearVoice.setTextColor(Color.WHITE);
        title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
        setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_CLEAR_VOICE);
        setEqualizerKnobsInvisible();
        isRunning = false;
        MyLogger.getInstance().debugLog(10, "clearVoice_content onClick:end");
    }

    /**
     * Enters custom: it closes bass or clear voice, resets gain to the baseline and sends the
     * custom mode. Knobs are not hidden here; the end listener of the expand animation places them
     * from the reset gain.
     */
    private void tapCustom(ResizeAnimation bCollapseAnimation, ResizeAnimation eCollapseAnimation, ResizeAnimation cExpandAnimation) {
        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity tapCustom()");
        bassEnhance_content.setClickable(true);
        clearVoice_content.setClickable(true);
        custom_content.setClickable(false);
        layout_soundMode_off.setClickable(true);
        if (bassEnhanceopened) {
            MyLogger.getInstance().debugLog(10, "custom_content onClick:bassEnhance_content close");
            bassEnhanceopened = false;
            fadeOutAnimation(layout_bassEnhance_Expand);
            bassEnhance_content.startAnimation(bCollapseAnimation);
        }
        if (clearVoiceopened) {
            MyLogger.getInstance().debugLog(10, "custom_content onClick:clearVoice_content close");
            clearVoiceopened = false;
            fadeOutAnimation(layout_clearVoice_Expand);
            clearVoice_content.startAnimation(eCollapseAnimation);
        }
        if (offopened) {
            MyLogger.getInstance().debugLog(10, "custom_content onClick:layout_soundMode_off close");
            offopened = false;
        }
        // The reset happens on every entry, so each custom visit starts from the gains read when
        // the screen opened.
        gain = Arrays.copyOf(startUpEqualizerValue, startUpEqualizerValue.length);

        customopened = true;
        deviceMmi.setSoundMode(DeviceMmiConstants.SOUNDE_MODE_CUSTOM);
        MyLogger.getInstance().debugLog(10, "custom_content onClick:custom_content open");
        fadeInAnimation(layout_custom_Expand);
        custom_content.startAnimation(cExpandAnimation);
        selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
        selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
        selectCustom.setImageResource(R.drawable.radiobutton);
        selectSoundModeOff.setImageResource(R.drawable.radiobutton_inactive);
        layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_custom.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
        layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
        icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
        icon_custom.setImageResource(R.drawable.icon_list_custom_active);
        icon_soundMode_off.setImageResource(R.drawable.icon_list_off);
        title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_custom.setTextColor(Color.WHITE);
        title_soundMode_off.setTextColor(getResources().getColor(R.color.TWSTextColor));
        setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_CUSTOM);
        isRunning = false;
        MyLogger.getInstance().debugLog(10, "custom_content onClick:end");
    }

    /**
     * Selects off: it closes any open row and sends SOUNDE_MODE_UNSET, but fades in and expands
     * nothing because off has no detail row.
     */
    private void tapOff(ResizeAnimation bCollapseAnimation, ResizeAnimation eCollapseAnimation, ResizeAnimation cCollapseAnimation) {
        MyLogger.getInstance().debugLog(10, "[class] SoundModeActivity tapOff()");
        bassEnhance_content.setClickable(true);
        clearVoice_content.setClickable(true);
        custom_content.setClickable(true);
        layout_soundMode_off.setClickable(false);
        if (bassEnhanceopened) {
            MyLogger.getInstance().debugLog(10, "layout_soundMode_off onClick:bassEnhance_content close");
            bassEnhanceopened = false;
            fadeOutAnimation(layout_bassEnhance_Expand);
            bassEnhance_content.startAnimation(bCollapseAnimation);
        }
        if (clearVoiceopened) {
            MyLogger.getInstance().debugLog(10, "layout_soundMode_off onClick:clearVoice_content close");
            clearVoiceopened = false;
            fadeOutAnimation(layout_clearVoice_Expand);
            clearVoice_content.startAnimation(eCollapseAnimation);
        }
        if (customopened) {
            MyLogger.getInstance().debugLog(10, "layout_soundMode_off onClick:custom_content close");
            customopened = false;
            gain = Arrays.copyOf(startUpEqualizerValue, startUpEqualizerValue.length);
            fadeOutAnimation(layout_custom_Expand);
            custom_content.startAnimation(cCollapseAnimation);
        }
        // Off is sent as UNSET, the value that setSoundMode and setAnchorVisible also treat as off
        // through their default cases.
        deviceMmi.setSoundMode(DeviceMmiConstants.SOUNDE_MODE_UNSET);
        offopened = true;
        selectBassEnhance.setImageResource(R.drawable.radiobutton_inactive);
        selectClearVoice.setImageResource(R.drawable.radiobutton_inactive);
        selectCustom.setImageResource(R.drawable.radiobutton_inactive);
        selectSoundModeOff.setImageResource(R.drawable.radiobutton);
        layout_bassEnhance.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_clearVoice.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_custom.setBackgroundColor(getResources().getColor(R.color.SoundModeBackgroundColor));
        layout_soundMode_off.setBackgroundColor(getResources().getColor(R.color.TWS_SelectionColor));
        icon_bassEnhance.setImageResource(R.drawable.icon_list_bassenhancer);
        icon_clearVoice.setImageResource(R.drawable.icon_list_clearvoice);
        icon_custom.setImageResource(R.drawable.icon_list_custom);
        icon_soundMode_off.setImageResource(R.drawable.icon_list_off_active);
        title_bassEnhance.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_clearVoice.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_custom.setTextColor(getResources().getColor(R.color.TWSTextColor));
        title_soundMode_off.setTextColor(Color.WHITE);
        setAnchorVisible(DeviceMmiConstants.SOUNDE_MODE_UNSET);
        // Hides the knobs, as the other non-custom tap methods do.
        setEqualizerKnobsInvisible();
        isRunning = false;
        MyLogger.getInstance().debugLog(10, "layout_soundMode_off onClick:end");
    }
    //endregion
}
