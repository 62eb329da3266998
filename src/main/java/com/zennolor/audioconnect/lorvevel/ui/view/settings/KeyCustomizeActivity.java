/*
 * Drives the screen where the user assigns functions to the left and right earbud touch sensors of
 * the selected Bluetooth device and turns that feature on or off. onCreate looks up the device's
 * DeviceMmi and KeyCustomizeManager, then wires LiveData observers: battery levels set per-ear
 * show flags, show flags swap the ear images, and the device's key-enable value drives the switch
 * and the visible areas. Button and dialog handlers send changes through DeviceMmi only for ears
 * whose show flag is true, and record them in the manager's flags. Leaving with pending edits
 * first goes through a save-or-discard dialog, then returns to SettingsActivity.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lorvevel.android.lib.util.Keymap;
import com.google.android.material.tabs.TabLayout;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.KeyCustomizeViewPager;
import com.zennolor.audioconnect.lorvevel.ui.view.KeyCustomizeViewerAdapter;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.KeyCustomizeManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.List;

public class KeyCustomizeActivity extends BaseActivity {

    /**
     * The platform line separator; two in a row leave a blank line between the joined note and
     * dialog strings.
     */
    private final String NEW_LINE_CHARACTER = System.getProperty("line.separator");// 改行するための文字

    /** データProvide */
    private KeyCustomizeManager keyCustomizeManager;// キー割り当て変更Manager
    /**
     * Taken from KeyCustomizeManager in onCreate; the battery observers post to these flags and
     * setShowObserver reacts to them.
     */
    private MutableLiveData<Boolean> isShowLeft;// Lスイッチの有効 / 無効の判断
    private MutableLiveData<Boolean> isShowRight;// Rスイッチ有効 / 無効の判断
    /**
     * Looked up by the selected device address; every keymap and enable-state write to the device
     * goes through it.
     */
    private DeviceMmi deviceMmi;
    /**
     * Battery level per ear; a negative value means that ear is not in use, and 0 or more means it
     * is.
     */
    private MutableLiveData<Integer> batteryL;// Lバッテリー
    private MutableLiveData<Integer> batteryR;// Rバッテリー
    /**
     * Device-reported feature state; its observer acts only on KEY_ENABLE_ON and KEY_ENABLE_OFF.
     */
    private MutableLiveData<Integer> keyEnableSetting;// キー割り当て機能駆動時のToggleValue
    private boolean isTimeout;
    /**
     * Supplies the function tabs; its page count also sets the pager's offscreen limit.
     */
    private KeyCustomizeViewerAdapter adapter;

    /** ダイアログ */
    private AlertDialog initWarningDialog; // 初期化警告ダイアログ
    /**
     * The dialogs are held in fields so onDestroy can dismiss any that is still showing; some
     * button handlers set their field back to null when they close.
     */
    private AlertDialog backWarningDialog; // 戻る警告ダイアログ
    private AlertDialog decisionWarningDialog; // 決定警告ダイアログ
    private AlertDialog switchOffDialog; // キーカスタマイズ無効ダイアログ

    /** UI */
    private KeyCustomizeViewPager viewPager;// 機能タブViewer
    private TabLayout tabLayout;// キー割り当て機能タブ

    private LinearLayout keyCustomizeTwsImageArea;// キー割り当て画面上段(TWSと画像)
    private LinearLayout keyCustomizeChangeMessageArea;// キー割り当て画面上段メッセージ（影響範囲）
    private Button initButton;// 初期化ボタン
    private Button decisionButton;// 決定ボタン
    private Switch touchSensorOperationSwitch;//センサー操作有効/無効 Switch
    /**
     * Click target for the switch: taps land here and go through a dialog or the device instead of
     * flipping the switch directly.
     */
    private View touchSensorOperationView;// センサー操作有効/無効 Switchを操作するView
    /**
     * One of switchOnArea and switchOffArea is shown at a time, matching the switch's checked
     * state.
     */
    private LinearLayout switchOnArea;// 有効時メッセージ
    private LinearLayout switchOffArea;// 無効時メッセージ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_customize);
        setActionBar();

        // Without Bluetooth permission, setup stops here, so the manager, observers and button
        // handlers below are never set up and those fields stay null.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }

        // An empty address means no device is selected, so the user is sent to device selection
        // and this screen closes.
        String deviceAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        if ("".equals(deviceAddress)) {
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAssumedAsync(intent, this);
            this.finish();
            return;
        }

        this.deviceMmi = DeviceManager.getInstance().getDeviceMmi(deviceAddress);
        this.keyCustomizeManager = KeyCustomizeManager.getInstance(this, this.deviceMmi);
        this.isShowLeft = this.keyCustomizeManager.getIsShowLeft();
        this.isShowRight = this.keyCustomizeManager.getIsShowRight();
        this.touchSensorOperationSwitch = findViewById(R.id.touchSensorOperationSwitch);
        touchSensorOperationView = findViewById(R.id.touchSensorOperationView);
        switchOnArea = findViewById(R.id.switchOnArea);
        switchOffArea = findViewById(R.id.switchOffArea);
        TextView switchOffNoteText = findViewById(R.id.keySensorSwitchOffText);
        // Two line separators put a blank line between the two note strings.
        switchOffNoteText.setText(getString(R.string.id_00782) + NEW_LINE_CHARACTER + NEW_LINE_CHARACTER
                + getString(R.string.id_00783));

        // ViewPager設定
        this.adapter = new KeyCustomizeViewerAdapter(this.getSupportFragmentManager(), this.getApplicationContext());

        this.viewPager = findViewById(R.id.tabViewer);
        this.viewPager.setSwipePager(false);// スライド無効設定
        // With the limit equal to the page count, no tab page falls outside the retained range, so
        // switching tabs does not rebuild the pages.
        this.viewPager.setOffscreenPageLimit(this.adapter.getCount());// ページキャッシュ設定
        this.viewPager.setAdapter(this.adapter);

        // キー割り当て機能タブ設定
        this.tabLayout = findViewById(R.id.keyCustomizeTabLayout);// キー割り当て画面タブ設定
        this.tabLayout.setVisibility(View.VISIBLE);
        // Binds the tabs to the pager, so tab titles come from the adapter and selecting a tab
        // changes the page.
        this.tabLayout.setupWithViewPager(this.viewPager);

        // キー割り当て画面上段TWSと画像設定
        this.keyCustomizeTwsImageArea = findViewById(R.id.keyCustomizeTwsImageArea);
        // キー割り当て画面上段メッセージ（影響範囲）設定
        this.keyCustomizeChangeMessageArea = findViewById(R.id.keyCustomizeChangeMessageArea);

        // ボタン設定
        this.initButton = findViewById(R.id.buttonInitialSetting);
        this.decisionButton = findViewById(R.id.buttonSettingDecision);

        // keyEnableSetting and the battery LiveData must be assigned before the observer setup
        // below, which calls observe on each of them.
        if (this.deviceMmi != null) {
            this.keyEnableSetting = this.deviceMmi.getKeyEnableSetting();
        }

        if (this.keyCustomizeManager != null) {
            this.batteryL = this.keyCustomizeManager.getBatteryL();
            this.batteryR = this.keyCustomizeManager.getBatteryR();
        }

        // Observers registered with this activity as owner receive the latest value once it is
        // started, if a value has been set, so the initial battery, show and enable states redraw
        // the screen without explicit calls.
        setTouchSensorOperationViewOnClickListener();
        setBatteryObserver();
        setShowObserver();
        setKeyEnableSettingObserver();

        // 初期化ボタン設定
        this.initButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createInitWarningDialog();
            }
        });
        // 決定ボタン設定
        this.decisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execSetKeymap();
            }
        });

    }

    /**
     * The callbacks from onStart to onStop only log and call through to the superclass.
     */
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

        // Releases the manager, then dismisses any dialog still open so none outlives the
        // activity's window; these fields are null when onCreate stopped early or a dialog already
        // cleared itself.
        if (this.keyCustomizeManager != null) {
            this.keyCustomizeManager.destroy();
        }
        if (this.backWarningDialog != null) {
            this.backWarningDialog.dismiss();
            this.backWarningDialog = null;
        }
        if (this.decisionWarningDialog != null) {
            this.decisionWarningDialog.dismiss();
            this.decisionWarningDialog = null;
        }
        if (this.switchOffDialog != null) {
            this.switchOffDialog.dismiss();
            this.switchOffDialog = null;
        }
        if (this.initWarningDialog != null) {
            this.initWarningDialog.dismiss();
            this.initWarningDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up (home) button is handled here; every other item goes to the superclass.
        if (android.R.id.home != item.getItemId()) {
            return super.onOptionsItemSelected(item);
        }

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected MenuItem: home");

        // A fragment tagged KEY_CUSTOMIZE_FUNCTION_TAG counts as an open function screen; the
        // first match found is used.
        Fragment functionFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if ("KEY_CUSTOMIZE_FUNCTION_TAG".equals(fragment.getTag())) {
                functionFragment = fragment;
                break;
            }
        }
        // 各機能画面を閉じる
        if (functionFragment != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected close fragment");
            // Closing that screen keeps this activity open: the action bar title and up button are
            // applied again, and the switch, tab and bottom areas are made visible.
            getSupportFragmentManager().beginTransaction().remove(functionFragment).commit();
            setActionBar();
            showKeyCustomizeItem();// キー割り当て関連の画面を表示

        } else {
            // With no function screen open, up leaves this activity. Pending edits (isEdit) raise
            // the save-or-discard dialog; otherwise SettingsActivity is brought forward with
            // CLEAR_TOP, which removes activities above an existing instance, and this one
            // finishes.
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected finish KeyCustomizeActivity");
            //変更中はダイアログで保存するかしないかを確認する。
            if (this.keyCustomizeManager != null && this.keyCustomizeManager.isEdit()) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected finish KeyCustomizeActivity function edit");
                createBackWarningDialog();
            } else {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onOptionsItemSelected finish KeyCustomizeActivity function no edit");
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityAssumedAsync(intent, this);
                this.finish();
            }
        }
        // Returning true marks the home press as consumed, even when only a dialog was shown.
        return true;
    }

    /**
     * 戻るボタン活性
     */
    @Override
    public void onBackPressed() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onBackPressed:");

        // Makes the same decision as the up button in onOptionsItemSelected. super.onBackPressed
        // is never called, so the default back behaviour does not run.
        Fragment functionFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if ("KEY_CUSTOMIZE_FUNCTION_TAG".equals(fragment.getTag())) {
                functionFragment = fragment;
                break;
            }
        }
        // 各機能画面を閉じる
        if (functionFragment == null) {
            //変更中はダイアログで保存するかしないかを確認する。
            if (this.keyCustomizeManager != null && this.keyCustomizeManager.isEdit()) {
                createBackWarningDialog();
            } else {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onBackPressed finish KeyCustomizeActivity function no edit");
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityAssumedAsync(intent, this);
                this.finish();
            }
        } else {
            getSupportFragmentManager().beginTransaction().remove(functionFragment).commit();
            setActionBar();
            showKeyCustomizeItem();// キー割り当て関連の画面を表示
        }
    }

    /**
     * Actionbar設定
     */
    private void setActionBar() {
        // Applied again after a function fragment is removed, so the bar shows this screen's title
        // and up button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.xml.custom_actionbar);
            TextView textView = findViewById(R.id.tvTitle);
            // setTextSize(float) takes scaled pixels, which matches 18sp. The 4dp elevation is
            // converted to pixels with the display density, so at a density of 2.0 it becomes 8px.
            textView.setText(R.string.title_key_customize);
            //android:textSize="18sp"
            textView.setTextSize(18);
            //android:elevation="4dp"
            actionBar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, getResources().getDisplayMetrics()));
            actionBar.setDisplayHomeAsUpEnabled(true);// 画面戻るボタン表示
            actionBar.setHomeButtonEnabled(true);// 画面戻るボタン押下有効化
        }
    }

    /**
     * キー割り当て機能 - 有効/無効切り替え項目表示
     */
    private void showKeyCustomizeSwitchingItem() {
        // isShown is false if the switch or any ancestor is hidden. In that case the switch and
        // its click overlay are made visible again, because changeEditView hides them while
        // editing.
        if (!this.touchSensorOperationSwitch.isShown()) {
            touchSensorOperationSwitch.setVisibility(View.VISIBLE);
            touchSensorOperationView.setVisibility(View.VISIBLE);
        }
        // The message area follows the switch's current checked state. That state changes only in
        // the keyEnableSetting observer and in the switch-off dialog's cancel handler.
        if (touchSensorOperationSwitch.isChecked()) {
            switchOffArea.setVisibility(View.GONE);
            switchOnArea.setVisibility(View.VISIBLE);
        } else {
            switchOnArea.setVisibility(View.GONE);
            switchOffArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * キー割り当て機能 - 項目表示
     */
    private void showKeyCustomizeItem() {
        // Each area is looked up by id and null-checked, so a missing id leaves the other areas
        // unaffected.
        FrameLayout touchSensorOperationSwitchArea = findViewById(R.id.keyCustomizeSwitchArea);
        if (touchSensorOperationSwitchArea != null) {
            touchSensorOperationSwitchArea.setVisibility(View.VISIBLE);
        }
        LinearLayout keyCustomizeTabArea = findViewById(R.id.keyCustomizeTab);
        if (keyCustomizeTabArea != null) {
            keyCustomizeTabArea.setVisibility(View.VISIBLE);
        }
        LinearLayout keyCustomizeBottomArea = findViewById(R.id.bottomArea);
        if (keyCustomizeBottomArea != null) {
            keyCustomizeBottomArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turning the feature off goes through a confirmation dialog; turning it on is sent to the
     * device at once. This path never calls setChecked, so the redraws that follow use the
     * switch's old state until a new key-enable value reaches the observer.
     */
    private void setTouchSensorOperationViewOnClickListener() {
        touchSensorOperationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (touchSensorOperationSwitch.isChecked()) {
                    createSwitchOffDialog();
                } else {
                    execToggleChange(true);
                    showKeyCustomizeSwitchingItem();// キー割り当て - 有効/無効切り替え項目表示
                    changeEditView();
                }
            }
        });
    }

    /**
     * バッテリー監視設定
     */
    private void setBatteryObserver() {
        // Show flags are posted only when they differ from the current value, so repeated battery
        // updates do not post the same flag again; a null show value posts nothing.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setBatteryObserver:");
        // 左耳のバッテリー値監視
        this.batteryL.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer intValue) {
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity batteryL observe onChanged:");
                if (intValue != null) {
                    // Example: batteryL of -1 while the left ear is shown tells the manager that
                    // ear is not in use and posts false, and the show observer then calls
                    // changeImage with false.
                    if (intValue < 0) { // 負の値は未使用扱い
                        // 左耳使用中OFFを通知
                        keyCustomizeManager.setLBattery(false);
                        // 左耳状況をOFFへ変更
                        if (isShowLeft.getValue() != null && isShowLeft.getValue()) {
                            // postValue delivers on the main thread later, so the show observers
                            // run after this callback returns.
                            isShowLeft.postValue(false);// 左耳の表示OFF
                        }
                    } else {
                        // A level of 0 or more restores the ear only if it was hidden and the
                        // device reports a keymap set for that side. For example, 50 with the
                        // keymap set posts true; 50 without it leaves the ear hidden but still
                        // reports it in use to the manager.
                        if (isShowLeft.getValue() != null && !isShowLeft.getValue() && deviceMmi.isSetKeyMapLeft()) {
                            isShowLeft.postValue(true);// 左耳の表示ON
                        }
                        // 左耳使用中ONを通知
                        keyCustomizeManager.setLBattery(true);
                    }
                }
            }
        });
        // 右耳のバッテリー値監視
        this.batteryR.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer intValue) {
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity batteryR observe onChanged:");
                if (intValue != null) {
                    // Mirrors the left-ear logic, using isShowRight, setRBattery and
                    // isSetKeyMapRight.
                    if (intValue < 0) { // 負の値は未使用扱い
                        // 右耳使用中OFFを通知
                        keyCustomizeManager.setRBattery(false);
                        // 右耳状況をOFFへ変更
                        if (isShowRight.getValue() != null && isShowRight.getValue()) {
                            isShowRight.postValue(false);// 右耳の表示OFF
                        }
                    } else {
                        if (isShowRight.getValue() != null && !isShowRight.getValue() && deviceMmi.isSetKeyMapRight()) {
                            isShowRight.postValue(true);// 右耳の表示ON
                        }
                        // 右耳使用中ONを通知
                        keyCustomizeManager.setRBattery(true);
                    }
                }
            }
        });
    }

    /**
     * Every non-null show-flag change swaps that ear's sensor image and re-evaluates the editing
     * layout; null values are ignored.
     */
    private void setShowObserver() {
        // 左耳の表示状態監視
        this.isShowLeft.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value != null) {
                    changeImage(R.id.touch_sensor_left, value, KeyCustomizeManager.Ear.LEFT);
                    changeEditView();
                }
            }
        });
        // 右耳の表示状態監視
        this.isShowRight.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value != null) {
                    changeImage(R.id.touch_sensor_right, value, KeyCustomizeManager.Ear.RIGHT);
                    changeEditView();
                }
            }
        });
    }

    /**
     * 機能有効/無効の切り替え受信
     */
    private void setKeyEnableSettingObserver() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setKeyEnableSettingObserver:");
        // A null value, or any value other than KEY_ENABLE_ON and KEY_ENABLE_OFF, leaves the
        // switch and layout untouched.
        this.keyEnableSetting.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer intValue) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " setKeyEnableSettingObserver onChanged Integer:" + intValue);
                if (intValue != null && (DeviceMmiConstants.KEY_ENABLE_OFF.getInt() == intValue || DeviceMmiConstants.KEY_ENABLE_ON.getInt() == intValue)) {
                    // スイッチ状態を受信値に合わせる
                    if (DeviceMmiConstants.KEY_ENABLE_ON.getInt() == intValue) {
                        // The switch is set first because showKeyCustomizeSwitchingItem and
                        // changeEditView both read isChecked.
                        touchSensorOperationSwitch.setChecked(true);
                        showKeyCustomizeSwitchingItem();// キー割り当て - 有効/無効切り替え項目表示
                        changeEditView();
                    } else {
                        touchSensorOperationSwitch.setChecked(false);
                        showKeyCustomizeSwitchingItem();// キー割り当て - 有効/無効切り替え項目表示
                        changeEditView();
                    }
                }
            }
        });
    }

    /**
     * 表示画像の差し替え
     *
     * @param viewId    差し替えViewID
     * @param isBattery バッテリー残量0%か否か
     */
    private void changeImage(int viewId, boolean isBattery, KeyCustomizeManager.Ear ear) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeImage:");
        ImageView imageView = findViewById(viewId);
        if (imageView != null) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeImage() isBattery:" + isBattery + " ear:" + ear.toString());
            // The flag passed in is the ear's show state from setShowObserver; the manager maps
            // that flag and the ear to an image resource. If no view has the given id, the update
            // is skipped.
            int iconResId = this.keyCustomizeManager.getHeadPhoneImageResourceId(isBattery, ear);

            imageView.setImageResource(iconResId);
        }
    }

    /**
     * ボタン表示切り替え
     */
    private void changeEditView() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton:");
        // While the feature is enabled, isEdit picks one of two layouts. Editing hides the device
        // image, init button and switch, and shows the change message and decide button; not
        // editing does the reverse. While disabled, only the two buttons are hidden, and the image
        // and message areas keep their current visibility.
        if (this.touchSensorOperationSwitch.isChecked()) {
            if (this.keyCustomizeManager.isEdit()) {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton: keyCustomizeManager isEdit: true");
                this.keyCustomizeTwsImageArea.setVisibility(View.GONE);
                this.keyCustomizeChangeMessageArea.setVisibility(View.VISIBLE);
                this.initButton.setVisibility(View.GONE);
                this.decisionButton.setVisibility(View.VISIBLE);
                touchSensorOperationSwitch.setVisibility(View.GONE);
                touchSensorOperationView.setVisibility(View.GONE);
            } else {
                MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " changeButton: keyCustomizeManager isEdit: false");
                this.keyCustomizeTwsImageArea.setVisibility(View.VISIBLE);
                this.keyCustomizeChangeMessageArea.setVisibility(View.GONE);
                this.initButton.setVisibility(View.VISIBLE);
                this.decisionButton.setVisibility(View.GONE);
                touchSensorOperationSwitch.setVisibility(View.VISIBLE);
                touchSensorOperationView.setVisibility(View.VISIBLE);
            }
        } else {
            this.initButton.setVisibility(View.GONE);
            this.decisionButton.setVisibility(View.GONE);
        }
    }

    /**
     * 変更中に戻る際の警告ダイアログ
     */
    private void createBackWarningDialog() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createBackWarningDialog:");
        // Save sends the keymaps through execSetKeymap and stays on this screen, because nothing
        // in that path finishes the activity. Discard returns to SettingsActivity and finishes
        // this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(this.getString(R.string.id_00841));
        //「保存する」ボタン
        builder.setPositiveButton(R.string.text_dialog_button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity createBackWarningDialog onClick positiveButton:");
                dialogInterface.cancel();
                backWarningDialog = null;
                execSetKeymap();
            }
        });
        //「保存しない」ボタン
        builder.setNegativeButton(R.string.text_dialog_button_not_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity createBackWarningDialog onClick negativeButton:");
                //元の画面に戻る
                Intent intent = new Intent(KeyCustomizeActivity.this, SettingsActivity.class);
                // CLEAR_TOP brings back an existing SettingsActivity and removes the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityAssumedAsync(intent, KeyCustomizeActivity.this);
                KeyCustomizeActivity.this.finish();
            }
        });
        // Not cancelable, so back presses and outside taps cannot close it; only the two buttons
        // do.
        builder.setCancelable(false);
        this.backWarningDialog = builder.create();
        this.backWarningDialog.show();
    }

    /**
     * 設定初期化時警告ダイアログ
     */
    private void createInitWarningDialog() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createInitWarningDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(this.getString(R.string.id_00838));

        //「OK」ボタン
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK resets the keymap on the device for each shown ear; a hidden ear is left as
                // it is.
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity createInitWarningDialog onClick positiveButton:");
                // 左右片側ずつ初期化する。
                execInitKeymap();

                // Manager側に変更する項目を通知
                if (keyCustomizeManager.getIsShowLeft().getValue() != null && keyCustomizeManager.getIsShowLeft().getValue()) {
                    // The init flag for each side is set after execInitKeymap and on the same show
                    // condition, so the manager's flags match the sides that were actually reset.
                    keyCustomizeManager.setIsInitSettingLeftFlg(true);
                }
                if (keyCustomizeManager.getIsShowRight().getValue() != null && keyCustomizeManager.getIsShowRight().getValue()) {
                    keyCustomizeManager.setIsInitSettingRightFlg(true);
                }
            }
        });

        //「キャンセル」ボタン
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity createInitWarningDialog onClick negativeButton:");
                // Cancel changes nothing on the device and only drops the dialog reference.
                dialogInterface.cancel();
                initWarningDialog = null;
            }
        });
        builder.setCancelable(false);
        this.initWarningDialog = builder.create();
        this.initWarningDialog.show();
    }

    /**
     * キーカスタマイズ無効ダイアログ
     */
    private void createSwitchOffDialog() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " createSwitchOffDialog:");
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        // The message joins three strings with a blank line between each pair.
        builder1.setMessage(
                this.getString(R.string.dialog_title_touch_sensor_enable) + NEW_LINE_CHARACTER + NEW_LINE_CHARACTER
                        + this.getString(R.string.key_customize_disable_message1) + NEW_LINE_CHARACTER + NEW_LINE_CHARACTER
                        + this.getString(R.string.key_customize_disable_message2));
        builder1.setCancelable(false);
        //「キャンセル」ボタン
        builder1.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel restores the checked state, so the switch still reads enabled afterwards.
                MyLogger.getInstance().debugLog(20, "KeyCustomizeActivity onCheckedChanged onClick NegativeButton");
                // キャンセルの場合は押す前の状態に戻す。
                touchSensorOperationSwitch.setChecked(true);
                switchOffDialog = null;
            }
        });
        //「OK」ボタン
        builder1.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyLogger.getInstance().debugLog(20, "KeyCustomizeActivity onCheckedChanged onClick PositiveButton");
                // OK sends KEY_ENABLE_OFF to the device, then redraws from the switch's current
                // checked state.
                execToggleChange(false);
                showKeyCustomizeSwitchingItem();// キー割り当て - 有効/無効切り替え項目表示
                changeEditView();
                switchOffDialog = null;
            }
        });
        this.switchOffDialog = builder1.create();
        this.switchOffDialog.show();
    }

    /**
     * 設定Init値呼出
     */
    private void execInitKeymap() {
        MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity execInitKeymap:");

        // 左右片側ずつ初期化する。

        // Lchのデータ初期化を実施
        if (keyCustomizeManager.getIsShowLeft().getValue() != null && keyCustomizeManager.getIsShowLeft().getValue()) {
            // Each side is reset only when its show flag is true; with both flags false or null,
            // nothing is sent.
            this.deviceMmi.initKeymap(DeviceMmiConstants.DEVICE_LEFT.getInt());
        }

        // Rchのデータ初期化を実施
        if (keyCustomizeManager.getIsShowRight().getValue() != null && keyCustomizeManager.getIsShowRight().getValue()) {
            this.deviceMmi.initKeymap(DeviceMmiConstants.DEVICE_RIGHT.getInt());
        }

    }

    /**
     * Keymap設定呼出
     */
    private void execSetKeymap() {
        MyLogger.getInstance().debugLog(10, "KeyCustomizeActivity execSetKeymap:");

        // For each shown side, three keymaps (music, incoming call, talking) are built from the
        // manager's edited state and sent with that side's channel number, and then the manager's
        // setting flag for the side is set. A hidden side is neither sent nor flagged.
        if (keyCustomizeManager.getIsShowLeft().getValue() != null && keyCustomizeManager.getIsShowLeft().getValue()) {
            // Lch用のDataのcreateを実施し、keymapをLibに通知
            int lch = DeviceMmiConstants.DEVICE_LEFT.getInt();
            Keymap audioFunction = keyCustomizeManager.createMusicFeatures(DeviceMmiConstants.DEVICE_LEFT);
            Keymap incomingCall = keyCustomizeManager.createIncomingCall(DeviceMmiConstants.DEVICE_LEFT);
            Keymap talking = keyCustomizeManager.createTalking(DeviceMmiConstants.DEVICE_LEFT);

            this.deviceMmi.setKeymap(lch, audioFunction, incomingCall, talking);
            this.keyCustomizeManager.setIsSettingLeftFlg(true);
        }

        if (keyCustomizeManager.getIsShowRight().getValue() != null && keyCustomizeManager.getIsShowRight().getValue()) {
            // Rch用のDataのcreateを実施し、keymapをLibに通知
            int rch = DeviceMmiConstants.DEVICE_RIGHT.getInt();
            Keymap audioFunctionRight = keyCustomizeManager.createMusicFeatures(DeviceMmiConstants.DEVICE_RIGHT);
            Keymap incomingCallRight = keyCustomizeManager.createIncomingCall(DeviceMmiConstants.DEVICE_RIGHT);
            Keymap talkingRight = keyCustomizeManager.createTalking(DeviceMmiConstants.DEVICE_RIGHT);

            this.deviceMmi.setKeymap(rch, audioFunctionRight, incomingCallRight, talkingRight);
            this.keyCustomizeManager.setIsSettingRightFlg(true);
        }

    }

    /**
     * 機能有効/無効切り替え時処理
     *
     * @param isEnable 有効(true)/無効(false)
     */
    private void execToggleChange(boolean isEnable) {
        MyLogger.getInstance().debugLog(20, "KeyCustomizeActivity execToggleChange");
        // A null deviceMmi skips the send without any notice.
        if (this.deviceMmi != null) {
            this.deviceMmi.setKeyEnableSettingLib(getKeyEnableSettingConstants(isEnable));
        }
    }

    /**
     * Libs機能有効/無効設定
     *
     * @param isEnable 有効(true)/無効(false)
     * @return KEY_ENABLE_ON(有効) / KEY_ENABLE_OFF(無効)
     */
    private DeviceMmiConstants getKeyEnableSettingConstants(boolean isEnable) {
        // Defaults to KEY_ENABLE_OFF, so only true yields KEY_ENABLE_ON.
        DeviceMmiConstants result = DeviceMmiConstants.KEY_ENABLE_OFF;
        if (isEnable) {
            result = DeviceMmiConstants.KEY_ENABLE_ON;
        }

        return result;
    }
}
