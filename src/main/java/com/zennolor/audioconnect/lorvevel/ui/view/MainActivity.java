/*
 * Main screen for one connected earbud device. It resolves the device, binds its LiveData (battery
 * per side, codec, outside-control mode, sound mode, firmware version) to images, and opens the
 * settings, outside-control, sound-mode and assistant screens. onCreate and onResume each run the
 * Bluetooth permission check and then setChipset, and stop early if either fails, so deviceMmi is
 * set only after both pass. Startup dialogs go through dispViewQueue. dispDialogTask shows only
 * the head entry, and each dialog's observer removes its own entry and calls it again. onResume
 * also handles a pending TroubleInfoManager boot type and, after log consent, a once-a-day data
 * upload.
 */
package com.zennolor.audioconnect.lorvevel.ui.view;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.data.OutsideCtrl;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.AssistantFromMainActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareUpdateDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareWarningDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.LogAcceptDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.OutsideControlActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.SettingsActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.SoundModeActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.FotaManager;
import com.zennolor.audioconnect.manager.InformationListManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.manager.TroubleApiGateway;
import com.zennolor.audioconnect.manager.TroubleAwsManager;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.VolumeSeekBar;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.InformationListItem;
import com.zennolor.audioconnect.ui.view.TroubleSelectActivity;
import com.zennolor.audioconnect.util.AppUpdateCheck;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * メイン画面
 */
public class MainActivity extends BaseActivity implements View.OnTouchListener, LogStorageListener {
    /**
     * Request code for the TroubleSelectActivity started in onResponse. onActivityResult checks
     * for it and shows the thanks toast when that screen is cancelled.
     */
    static private final int REQUEST_OKOMARISELECT = 100;

    private ImageButton mBtnSettings;
    private ImageButton mBtnAlexa;
    private Button buttonIncrease;
    private Button buttonDecrease;
    private ImageView imageViewOutsideControl;
    private ImageView imageViewSoundMode;
    private ImageView modelImage;
    private ImageView codecImage;
    private TextView textViewNickname;

    private ImageView imageViewBatteryL;
    private ImageView imageViewBatteryR;

    /**
     * Volume bar whose max and progress come from the STREAM_MUSIC volume in refresh. onCreate
     * routes touches on seekBarMask and on the two step buttons to onTouch, which moves this bar.
     */
    private VolumeSeekBar seekBarVolome;
    private View seekBarMask;

    /**
     * Set on ACTION_DOWN when the touch lands near the thumb and cleared on ACTION_UP. While it is
     * set, ACTION_MOVE moves the progress to the finger position.
     */
    private boolean isTouchSeekBar = false;

    /**
     * Remote device for the address resolved in setChipset. Its address keys the stored model ID,
     * color and nickname, and is passed as DEVICE_ADDRESS to the settings, outside-control and
     * sound-mode screens.
     */
    private BluetoothDevice connectingDevice;
    /**
     * Stops two screens being opened by quick repeated taps. Each click listener returns early
     * while it is set and sets it before starting an activity. refresh clears it, so it resets on
     * every onResume.
     */
    private boolean isOpening = false;

    private LinearLayout dialogAlexaGuide;
    private FrameLayout frameAlexaGuide;
    private ImageButton buttonAlexaGuide;
    private ImageView imageAlexaGuide;
    private TextView textAlexaGuide1;
    private TextView textAlexaGuide2;
    private Button buttonAlexaOK;

    /**
     * Taken from the application context in setChipset. Its adapter turns the Bluetooth address
     * string into a BluetoothDevice.
     */
    private BluetoothManager mBluetoothManager;

    /**
     * Device state object returned by DeviceManager for the current address. createFotaManager
     * casts it to DeviceMmiLorvevel, and most of the screen reads its LiveData.
     */
    private DeviceMmi deviceMmi;
    private DeviceMmiConstants deviceModel;
    private Constants.DeviceColor deviceColor;
    /**
     * Last right-side level whose image was drawn (after the 10-to-9 adjustment), or -1 when none
     * has been drawn. The observer compares ranks (level / 10) against it to skip one-rank rises.
     */
    private int batteryLevelRight = -1;
    /**
     * Same role as batteryLevelRight, for the left side.
     */
    private int batteryLevelLeft = -1;
    //Right Earbud Battery Status. 0: low, 1: high, 2:No Earbuds, -1:no battery Info.
    private int batteryStateRight = 2;
    //Left Earbud Battery Status. 0: low, 1: high, 2:No Earbuds, -1:no battery Info.
    private int batteryStateLeft = 2;


    /**
     * These LiveData references are kept so setObserver can remove this activity's observers from
     * the previous instances before binding to the current deviceMmi. A non-null batteryRight
     * marks that an earlier binding exists.
     */
    private MutableLiveData<Integer> connectCodec;
    private MutableLiveData<OutsideCtrl> outsideCtrl;
    private MutableLiveData<DeviceMmiConstants> soundMode;
    private MutableLiveData<Integer> batteryRight;
    private MutableLiveData<Integer> batteryLeft;
    private MutableLiveData<String> fwVersion;

    /**
     * Created in onCreate with this activity as context. It holds the view state, the per-address
     * model, color and nickname, and the flags for log consent, guide display and toasts.
     */
    private DataStore dataStore;
    private Handler mHandler;

    /**
     * Notice button. refreshButtonFwPromote shows it only when at least one notice is counted, and
     * the listener set last in refresh makes a tap open showInformationDialog.
     */
    private ImageButton buttonFwPromote;

    /** ダイアログインスタンス */
    private DialogFragment logDialog = null;

    /** バージョン情報チェッククラス */
    private AppUpdateCheck appUpdateCheck;

    /** 表示ViewQueue */
    private List<DispViewType> dispViewQueue = new ArrayList<>();

    /**
     * 表示タイプ
     */
    private enum DispViewType {
        /** ログ同意ダイアログ */
        LogAccept,
        /** ファーム更新 */
        Firmware,
    }

    /** アプリ更新フラグ true:更新/false:更新なし(初期値） */
    private boolean isAppUpdate = false;

    /** FOTAマネージャー */
    private FotaManager fotaManager;
    /** ファームウェアアップデートダイアログ */
    private FirmwareUpdateDialogFragment firmwareUpdateDialogFragment;
    /** ファームウェアアップデート警告ダイアログ */
    private FirmwareWarningDialogFragment firmwareWarningDialogFragment;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);

        // ステータスバーのファーム更新通知を消す
        NotificationManager manager = new NotificationManager();
        // The firmware-update notification is removed before the permission and device checks, so
        // opening this screen clears it even when onCreate stops early below.
        manager.deleteNotification(Constants.NotificationId.FW_UPDATE_NOTIFICATION_ID.getNotificationId());

        // Views are looked up before the checks, so these fields are assigned even when onCreate
        // returns early.
        setContentView(R.layout.activity_main);

        mBtnSettings = findViewById(R.id.buttonSettings);
        mBtnAlexa = findViewById(R.id.buttonAlexa);
        buttonIncrease = findViewById(R.id.buttonIncrease);
        buttonDecrease = findViewById(R.id.buttonDecrease);
        imageViewOutsideControl = findViewById(R.id.imageViewOutsideControl);
        imageViewSoundMode = findViewById(R.id.imageViewSoundMode);
        modelImage = findViewById(R.id.imageViewDevice);
        codecImage = findViewById(R.id.imageViewCodec);
        textViewNickname = findViewById(R.id.textViewNickname);
        imageViewBatteryL = findViewById(R.id.batteryPieChartL);
        imageViewBatteryR = findViewById(R.id.batteryPieChartR);
        seekBarVolome = findViewById(R.id.seekBarVolume);
        frameAlexaGuide  = findViewById(R.id.frameAlexaGuide);
        buttonAlexaGuide = findViewById(R.id.buttonAlexaGuide);
        imageAlexaGuide = findViewById(R.id.imageAlexaGuide);
        dialogAlexaGuide = findViewById(R.id.dialogAlexaGuide);
        textAlexaGuide1 = findViewById(R.id.textAlexaGuide1);
        textAlexaGuide2 = findViewById(R.id.textAlexaGuide2);
        buttonAlexaOK = findViewById(R.id.buttonAlexaOK);
        buttonFwPromote = findViewById(R.id.buttonFwPromote);

        // StateMachine process for Connect Device to Main Activity
        dataStore = new DataStore(this);
        // The view state is recorded before the checks, so it is set even when the device turns
        // out to be unusable.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_CONNECT_DEVICE);

        // パーミッション取得チェック
        if(PermissionManager.getInstance().isBluetoothPermission()) {
            //BT許可済みの場合
        }else{
            //BT未許可の場合は利用できない旨　ログ出力して処理終了
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            // Returning here skips the queue setup, the version check and the touch listeners.
            // onResume repeats the same check and also returns, so the screen stays without device
            // data.
            return;
        }

        // setChipset resolves and checks the device and assigns deviceMmi. Every later step in
        // onCreate reads deviceMmi, so this check must come first.
        if(!setChipset()) {
            //目的デバイスー　接続確認エラー　ログ出力して処理終了
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: setChipset error");
            return;
        }

        // 表示ViewQueue初期化
        initDispViewQueue();

        // バージョンチェックを実行
        appVersionCheck();

        // By this point the dialog queue is filled and the version check has started. The queue
        // must be filled first because the update observer shows its dialog at once only when the
        // queue is empty.
        dataStore.setModeChanging(false);

        // Any of the three in-progress firmware states is reset to 0 here, and other states are
        // left as they are. The enum id is the receiver of equals, so a null state value does not
        // throw.
        if (DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_TRANSFERRING.getId().equals(deviceMmi.getFwState().getValue())
                || DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_UPDATE.getId().equals(deviceMmi.getFwState().getValue())
                || DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_UPDATING.getId().equals(deviceMmi.getFwState().getValue())) {

            deviceMmi.setFwState(0);
        }

        // The mask over the seek bar and the two step buttons all share this activity as their
        // touch listener. onTouch tells them apart by view id.
        seekBarMask = findViewById(R.id.seekBarVolumeMask);
        seekBarMask.setOnTouchListener(this);
        buttonDecrease.setOnTouchListener(this);
        buttonIncrease.setOnTouchListener(this);

        //ログ同意ダイアログ表示
        dispDialogTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // MotionEvent.getX gives the position inside the touched view. isTouchSeekBar and
        // calcSeekValue compare it against the seek bar's own thumb bounds and padding.
        int x = (int)event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on any of the three volume views marks the bar as being touched through
                // setTouchSeek. ACTION_UP clears that mark again.
                if(isTouchVolumeChangeObject(v.getId())){
                    seekBarVolome.setTouchSeek(true);
                }

                // For the buttons isTouchSeekBar is always false, so they fall through to a single
                // step. A touch on the mask away from the thumb also reaches touchVolumeButton,
                // which ignores the mask id, so it changes nothing.
                isTouchSeekBar = isTouchSeekBar(v.getId(), x);
                if (!isTouchSeekBar) {
                    // SeekBar以外のタッチ処理。マイナス・プラスボタンのみ許可。
                    touchVolumeButton(v.getId());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isTouchSeekBar) {
                    // SeekBar移動中はスライダーが右端左端以外でも動作させる
                    int seek = calcSeekValue(v.getId(), x);
                    setSeekValue(v.getId(), seek);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Both touch flags are cleared on release, so ACTION_MOVE is ignored until a new
                // ACTION_DOWN lands near the thumb.
                isTouchSeekBar = false;
                seekBarVolome.setTouchSeek(false);
                break;
        }
        // Returning true consumes each event. This is needed to keep receiving ACTION_MOVE and
        // ACTION_UP for the gesture that began with ACTION_DOWN.
        return true;
    }

    /**
     * VolumeSeekBarがタッチされたか判定
     *
     * @return true：タッチされた　false:タッチされていない
     *
     * @param id タッチされたオブジェクトのID
     * @param x ViewのX座標（0～）
     */
    private boolean isTouchSeekBar(final int id, final int x) {
        boolean result = false;

        // タッチされたViewにより処理を分岐
        SeekBar seekBar = null;
        // Only the mask id maps to the volume bar. Any other id leaves seekBar null, and the
        // method returns false.
        if (id == R.id.seekBarVolumeMask) {
            seekBar = seekBarVolome;
        }

        // nullでないことが必須
        if (seekBar == null) {
            return result;
        }

        // サムの幅を利用して「サム上」をタッチしたことを判定
        // サムのX座標とサムの幅から判定
        float width = seekBar.getThumb().getBounds().width();
        // The hit area is the thumb widened by one thumb width on each side. Example: thumb bounds
        // with left 100 and right 140 (width 40) accept x from 60 to 180, inclusive.
        float thumbLeft = seekBar.getThumb().getBounds().left - width;
        float thumbRight = seekBar.getThumb().getBounds().right + width;
        if (thumbLeft <= x && thumbRight >= x) {
            result = true;
        }

        return result;
    }


    /**
     * ボリューム変更処理
     *
     * ボリュームを1ステップ分増加/減少する。
     *
     * @param id  タッチされたオブジェクトのID
     */
    private void touchVolumeButton(int id) {
        // Each press moves the bar one step. Any other id, including the mask, does nothing.
        if(id == R.id.buttonDecrease){
            setSeekVolumeStep(R.id.seekBarVolumeMask, -1);
        }else if(id == R.id.buttonIncrease){
            setSeekVolumeStep(R.id.seekBarVolumeMask,+1);
        }
    }

    /**
     * VolumeSeekBarの値を算出
     *
     * VolumeSeekBarの値を算出する。
     * VolumeSeekBarの範囲外がタッチされた場合は、範囲外値「-1」を返却する。
     *
     * @return 算出値　範囲外の場合「-1」
     *
     * @param id  タッチされたオブジェクトのID
     * @param x ViewのX座標（0～）
     */
    private int calcSeekValue(int id, int x) {
        MyLogger.getInstance().debugLog(10, "[class] MainActivity calcSeekValue: argument x was " + x);

        // タッチされたViewにより処理を分岐
        SeekBar seekBar = null;
        if (id == R.id.seekBarVolumeMask) {
            seekBar = seekBarVolome;
        }

        if (seekBar == null) {
            return -1;
        }

        // SeekBarの横幅
        int width = seekBar.getWidth();
        MyLogger.getInstance().debugLog(10, "[class] MainActivity calcSeekValue: seekBar width was " + width);
        // SeekBarの左右のパディング
        int paddingLeft = seekBar.getPaddingLeft();
        int paddingRight = seekBar.getPaddingRight();
        MyLogger.getInstance().debugLog(10, "[class] MainActivity calcSeekValue: seekBar paddingLeft was " + paddingLeft);
        MyLogger.getInstance().debugLog(10, "[class] MainActivity calcSeekValue: seekBar paddingRight was " + paddingRight);

        // 計算する : 範囲外用の値を返す為、判定する。
        if (x < paddingLeft || x > width + paddingLeft) {
            MyLogger.getInstance().debugLog(10, "[class] MainActivity calcSeekValue: tap x point was out of seekBar, so canceled calc.");
            return -1;
        }

        // Progress is the distance from the left padding divided by the pixel width of one step,
        // then rounded. Example: width 600, padding 30 on each side and max 15 give a track of 540
        // and a step of 36. Then x = 102 gives 72 / 36 = 2, and x = 620 gives 590 / 36 ≈ 16.4,
        // rounded to 16, which is above max.
        float diff = (x - paddingLeft);

        float seekWidth = (width - paddingLeft - paddingRight);

        // With max 0 the step is 0, so value becomes Infinity or NaN. Math.round turns those into
        // Integer.MAX_VALUE or 0, and of these setSeekValue accepts only 0.
        float step = seekWidth / seekBar.getMax();

        float value = diff / step;

        return Math.round(value);
    }

    /**
     * VolumeSeekBarの値を設定
     *
     * VolumeSeekBarの値を設定する。
     *
     * @param id  タッチされたオブジェクトのID
     * @param progress SeekBarに設定する値
     */
    private void setSeekValue(int id, int progress) {
        // タッチされたViewにより処理を分岐
        SeekBar seekBar = null;
        if (id == R.id.seekBarVolumeMask) {
            seekBar = seekBarVolome;
        }

        if (seekBar == null) {
            return;
        }

        // Out-of-range values, including the -1 from calcSeekValue, leave the progress unchanged.
        if (progress < 0 || progress > seekBar.getMax()) {
            return;
        }

        seekBar.setProgress(progress);
    }

    /**
     * VolumeSeekBarに一定量を設定（増減）
     *
     * VolumeSeekBarの値を1ステップ分増加または減少させる。
     *
     * @param id  タッチされたオブジェクトのID
     * @param step SeekBarに設定する値
     */
    private void setSeekVolumeStep(int id, int step) {
        // タッチされたViewにより処理を分岐
        SeekBar seekBar = null;
        if (id == R.id.seekBarVolumeMask) {
            seekBar = seekBarVolome;
        }

        if (seekBar == null) {
            return;
        }

        // Only steps of exactly +1 or -1 are applied. The check keeps progress at or below max,
        // and a step below zero is left to setProgress, which clamps to the minimum. Example: at
        // max 15, +1 from 15 is ignored, and -1 from 0 leaves 0.
        if (step == 1 ||step == -1) {
            if ((seekBar.getProgress() + step) <= seekBar.getMax()) {
                seekBar.setProgress(seekBar.getProgress()+ step);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(){
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        // The device token is logged only as "null" or as a mask, never as its value.
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " DeviceToken:" + (dataStore.getDeviceToken() == null ? "null" : "***"));
        super.onResume();

        // パーミッション取得チェック
        if(PermissionManager.getInstance().isBluetoothPermission()) {
            //BT許可済みの場合
        }else{
            //BT未許可の場合は利用できない旨　ログ出力して処理終了
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            // Same early exit as in onCreate, so nothing below runs without Bluetooth permission.
            return;
        }

        // setChipset runs again on each resume. A device that is no longer connected stops the
        // resume here and, with Bluetooth on, leads to the device-select screen. A changed
        // selection rebinds deviceMmi.
        if(!setChipset()) {
            //目的デバイスー　接続確認エラー　ログ出力して処理終了
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: setChipset error");
            return;
        }

        // refresh rebinds the LiveData observers to the current deviceMmi and resets the click
        // listeners, the nickname and the volume bar.
        refresh();
        //ログアップロード実行用ボタンを有効にするの取得処理
        if(dataStore.isLogAgreed()) {
            // Upload observers are added only after consent. Later resumes pass the same observer
            // objects with the same owner, which LiveData ignores, so they are not registered
            // twice.
            setDataUpload();
        }

        mHandler = new Handler(Looper.getMainLooper());

        // The firmware version and the model's display name are stored before the notice-list
        // call, which takes the model name as its argument.
        deviceVersion = deviceMmi.getFwVersion().getValue();
        deviceModelName = this.getString(Constants.getDeviceModel(deviceModel).getResourceId());
        // お知らせリスト取得APIのコールのみ行う
        TroubleApiGateway.getInstance().apiGatewayNoticeList(deviceModelName);
        // Observers from earlier resumes are removed before a new anonymous one is added. Without
        // this, each resume would stack another observer, and refreshButtonFwPromote would run
        // once per stacked observer.
        TroubleApiGateway.getInstance().getNoticeListResult().removeObservers(this);
        TroubleApiGateway.getInstance().getNoticeListResult().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // A true result refreshes the notice button. Null and false are ignored.
                if (aBoolean != null){
                    if (aBoolean) {
                        refreshButtonFwPromote();
                    } else {
                        // 失敗は検討しない
                    }
                }
            }
        });

        // Each boot type is read and then reset to NONE, so its dialog appears only on the first
        // resume after the type is set.
        if (TroubleInfoManager.BootType.TROUBLE_SELECT.equals(TroubleInfoManager.getInstance().getBootType())) {
            // The content path is read before the reset and kept as a final for the dialog
            // callbacks. A null or empty path skips the dialog, but the boot type is still
            // cleared.
            final String PATH = TroubleInfoManager.getInstance().getContentPath();
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            // 本処理をUIスレッド上で動作させる
            if ((PATH != null) && (!PATH.isEmpty())) {
                // onResume already runs on the UI thread, where runOnUiThread runs the Runnable at
                // once instead of posting it.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TroubleInfoManager.getInstance().showOkomariConfirmDialog(MainActivity.this,
                                // ＯＫボタンタップ
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The value given to startLogUploadTrouble records which
                                        // button was chosen: 1 for OK, 2 for details, and 0 for
                                        // cancel and for the back-key cancel.
                                        startLogUploadTrouble(1);
                                        dialog.dismiss();

                                        // 問題解決表示後(サンクスダイアログを表示)
                                        if (TroubleInfoManager.getInstance().getReviewFAQFlag()){
                                            // 初回のみレビュー誘導表示
                                            if (dataStore.getEvaluationInduction()) {
                                                // The review prompt appears only when both the FAQ
                                                // review flag and DataStore's evaluation-induction
                                                // flag are set. Every other path, and No or cancel
                                                // on the prompt itself, ends in the thanks toast.
                                                TroubleInfoManager.getInstance().showEvaluationInductionDialog(MainActivity.this,
                                                        // ＯＫボタンタップ
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // レビュー依頼フロー
                                                                TroubleInfoManager.getInstance().appReviewFlow(MainActivity.this);
                                                            }
                                                        },
                                                        // Noボタンタップ・キャンセルタップ
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // サンクスメッセージ表示
                                                                TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                                            }
                                                        });
                                            } else {
                                                // サンクスメッセージ表示（サンクスダイアログを表示）
                                                TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                            }
                                        } else {
                                            // サンクスメッセージ表示（サンクスダイアログを表示）
                                            TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                        }
                                    }
                                },
                                // 詳細表示ボタンタップ
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The details path shows a non-cancelable progress dialog,
                                        // starts the info timer and requests a pre-signed URL for
                                        // PATH. The reply arrives through onResponse, so this
                                        // activity is registered as the LogStorage listener before
                                        // the request is sent.
                                        startLogUploadTrouble(2);
                                        TroubleInfoManager.getInstance().initializeLogStorage();
                                        LogStorage.getInstance().setListener(MainActivity.this);
                                        mProgressDialog = new AlertDialog.Builder(MainActivity.this)
                                                .setView(R.layout.dialog_info_get)
                                                .setCancelable(false).create();
                                        mProgressDialog.show();
                                        infoGetTimer(MainActivity.this);
                                        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: logstorage_requestPreSignedURL:" + PATH);
                                        LogStorage.getInstance().logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO, PATH);
                                        dialog.dismiss();
                                    }
                                },
                                // キャンセルボタンタップ・キャンセル
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startLogUploadTrouble(0);
                                        dialog.dismiss();
                                        // サンクスメッセージ表示（サンクスダイアログを表示）
                                        TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                    }
                                },
                                // バックキーキャンセル
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        startLogUploadTrouble(0);
                                        dialog.dismiss();
                                        // サンクスメッセージ表示（サンクスダイアログを表示）
                                        TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                    }
                                });
                    }
                });
            }
        } else if (TroubleInfoManager.BootType.CONFIRM_SOLVED.equals((TroubleInfoManager.getInstance().getBootType()))) {
            // 問題解決
            TroubleInfoManager.getInstance().initializeLogStorage();
            // The solved-confirmation notification is removed and the boot type reset before the
            // dialog opens, so the dialog is not shown again on the next resume.
            NotificationManager manager = new NotificationManager();
            manager.deleteNotification(Constants.NotificationId.OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID.getNotificationId());
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            TroubleInfoManager.getInstance().showConfirmSolvedDialog(this,
                    // ＹＥＳボタンタップ
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // startLogUploadResolve records the yes or no answer. The thanks toast
                            // follows only when DataStore's toast-display flag is set.
                            startLogUploadResolve(true);
                            dialog.dismiss();
                            if (dataStore.getToastDisplay()) {
                                // サンクスメッセージ表示（サンクスダイアログを表示）
                                TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                            }
                        }
                    },
                    // ＮＯボタンタップ
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startLogUploadResolve(false);
                            dialog.dismiss();
                            TroubleInfoManager.getInstance().showApologyDialog(MainActivity.this,
                                    // ＯＫボタンタップ
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A null or empty support URI opens nothing, and the
                                            // apology dialog is simply dismissed.
                                            String uri = TroubleInfoManager.getInstance().getSupportUri();
                                            if ((uri != null) && (!"".equals(uri))) {
                                                Uri webpage = Uri.parse(uri);
                                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                                try {
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    new AlertDialog.Builder(MainActivity.this)
                                                            .setMessage(R.string.text_no_browser)
                                                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    if (dataStore.getToastDisplay()) {
                                                                        // サンクスメッセージ表示（サンクスダイアログを表示）
                                                                        TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                                                    }
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .show();
                                                }
                                            }
                                            dialog.dismiss();
                                        }
                                    },
                                    // キャンセルボタンタップ・キャンセル
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (dataStore.getToastDisplay()) {
                                                // サンクスメッセージ表示（サンクスダイアログを表示）
                                                TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
                                            }
                                        }
                                    });
                        }
                    });
        } else if (TroubleInfoManager.BootType.NOTICE.equals(TroubleInfoManager.getInstance().getBootType())) {
            // The NOTICE boot type turns the stored content path into a URL through
            // TroubleAwsManager and opens it in a browser. It has the same no-browser fallback but
            // shows no toast.
            String uri = TroubleAwsManager.getInstance().getInfoUrl(TroubleInfoManager.getInstance().getContentPath());
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            if ((uri != null) && (!"".equals(uri))) {
                Uri webpage = Uri.parse(uri);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.text_no_browser)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
        // The progress dialog from the trouble-details path is closed whenever the screen pauses.
        progressDialogClose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        // The listener is removed so that LogStorage no longer calls onResponse on a destroyed
        // activity.
        LogStorage.getInstance().removeListener(this);
        super.onDestroy();
    }


    // 以降、カスタム処理
    private void setObserver(){
        // The model ID is stored per address as a string and must parse as a decimal integer,
        // otherwise Integer.parseInt throws NumberFormatException.
        String str_model = dataStore.getmodelID(connectingDevice.getAddress());

        deviceModel = Constants.convertModelIDtoConstants(Integer.parseInt(str_model));
        deviceColor=dataStore.getColor((connectingDevice.getAddress()));

        // batteryRight is null only before the first call. On later calls, this activity's
        // observers are removed from the old LiveData objects so a replaced deviceMmi stops
        // driving the images.
        if (batteryRight != null) {
            connectCodec.removeObservers(this);
            outsideCtrl.removeObservers(this);
            soundMode.removeObservers(this);
            batteryRight.removeObservers(this);
            batteryLeft.removeObservers(this);
            fwVersion.removeObservers(this);
        }

        connectCodec = deviceMmi.getCodecInfo();
        outsideCtrl = deviceMmi.getOutsideCtrl();
        soundMode = deviceMmi.getSoundMode();
        batteryRight = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_RIGHT);
        batteryLeft = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_LEFT);
        fwVersion = deviceMmi.getFwVersion();


        // Model image and assistant button are set from the stored model and color before the
        // observers attach.
        setModelImage(deviceModel, deviceColor);
        setShowAlexa(deviceModel);

        // Battery levels arrive as integers, with -1 meaning no information. The image, the
        // per-side state and the firmware-notification reload are all derived from each value.
        batteryRight.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer level) {

                MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] batteryRight.observe() [value] level:" + level);
                boolean isChargeStatus = false, isRegistration = false;
                // isRegistration is true for a right-side report while the right state is still 2
                // and the left side already has a state.
                if ((batteryStateLeft != 2) && (batteryStateRight == 2)) {
                    // 現在のデバイス登録状態を取得（登録状態から未登録に変化を検出）
                    isRegistration = true;
                }

                // A -1 level draws the empty image and stores -1. isChargeStatus turns true only
                // when a state of 0 or 1 becomes -1.
                if (level.equals(-1)) {
                    // バッテリー状態の変化検出（バッテリー状態から未取得に変化）
                    if ((batteryStateRight != -1) && (batteryStateRight != 2)) {
                        isChargeStatus = true;
                    }
                    batteryStateRight = -1;
                    imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_0));
                    batteryLevelRight = level;
                } else {
                    // レベル10の場合は9として扱う
                    if (level == 10) {
                        // Example: level 10 becomes 9, so it falls in rank 0 and shows the 10
                        // image instead of the 20 image.
                        level = level - 1;
                    }
                    // 現在のバッテリーランクを取得
                    int before_batteryRank = batteryLevelRight / 10;
                    // Rank is level / 10, so 0–9 is rank 0, and 90–99 and 100–109 are ranks 9 and
                    // 10, which share the full image. A stored -1 gives rank 0 under Java integer
                    // division.
                    int current_batteryRank = level / 10;

                    // バッテリ残量４０％を境にバッテリーの状態を判定する
                    if (level < 40) {
                        // バッテリ残量４０％未満のステータス検知処理
                        if ((batteryStateRight != 0) && (batteryStateRight != 2)) {
                            // The state flips at 40: below it is 0, and 40 or more is 1.
                            // isChargeStatus is set when the previous state was -1 or the other
                            // side of 40, but not when it was the initial 2.
                            isChargeStatus = true;
                        }
                        batteryStateRight = 0;
                    } else {
                        // バッテリ残量４０％以上のステータス検知処理
                        if ((batteryStateRight != 1) && (batteryStateRight != 2)) {
                            isChargeStatus = true;
                        }
                        batteryStateRight = 1;
                    }

                    // 1ランク上昇時は画像を更新しない
                    if ((current_batteryRank - before_batteryRank == 1)&&(batteryLevelRight != -1)) {
                        MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] batteryRight.observe() : battery 1rank up so do not update battery image");
                        return;
                    } else {
                        // Rank 0 draws the 10 image, and each rank n up to 8 draws the (n+1)*10
                        // image. Ranks 9 and 10 draw the full image. Any other rank, such as one
                        // from a negative level other than -1, draws the empty image.
                        switch (level / 10) {
                            case 0:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_10));
                                break;
                            case 1:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_20));
                                break;
                            case 2:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_30));
                                break;
                            case 3:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_40));
                                break;
                            case 4:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_50));
                                break;
                            case 5:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_60));
                                break;
                            case 6:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_70));
                                break;
                            case 7:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_80));
                                break;
                            case 8:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_90));
                                break;
                            case 9:
                            case 10:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_100));
                                break;
                            default:
                                imageViewBatteryR.setImageDrawable(getDrawable(R.drawable.bar_battery_r_0));
                                break;
                        }
                        batteryLevelRight = level;
                    }
                }
                // reloadFwNotification is told whether a registration or a state change happened.
                // When the intent asks for a firmware update, the call is skipped and the state is
                // reset to 2, so the next report is not counted as a change.
                if (!(getIntent().getBooleanExtra("EXTRA_NEW_FIRMWARE",false) ||
                        getIntent().getBooleanExtra("EXTRA_FIRMWARE_UPDATABLE",false))) {
                    deviceMmi.reloadFwNotification(isRegistration || isChargeStatus);
                } else {
                    // インテントのEXTRAが更新を促している時は、通知を更新しない
                    batteryStateRight = 2;
                }
            }
        });

        // Mirrors the right-side observer for the left side. Only the isRegistration condition
        // differs: it is true while the left state is still 2 and the right side already has a
        // state.
        batteryLeft.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer level) {


                MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] batteryLeft.observe() [value] level:" + level);
                boolean isChargeStatus = false, isRegistration = false;
                if (((batteryStateLeft == 2) && (batteryStateRight != 2))) {
                    isRegistration = true;
                }

                if (level.equals(-1)) {
                    if ((batteryStateLeft != -1) && (batteryStateLeft != 2)) {
                        isChargeStatus = true;
                    }
                    batteryStateLeft = -1;
                    imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_0));
                    batteryLevelLeft = level;
                } else {
                    // レベル10の場合は9として扱う
                    if (level == 10) {
                        level = level - 1;
                    }
                    // 現在のバッテリーランクを取得
                    int before_batteryRank = batteryLevelLeft / 10;
                    int current_batteryRank = level / 10;

                    // バッテリ残量４０％を境にバッテリーの状態を判定する
                    if (level < 40) {
                        // バッテリ残量４０％未満のステータス検知処理
                        if ((batteryStateLeft != 0) && (batteryStateLeft != 2)) {
                            isChargeStatus = true;
                        }
                        batteryStateLeft = 0;
                    } else {
                        // バッテリ残量４０％以上のステータス検知処理
                        if ((batteryStateLeft != 1) && (batteryStateLeft != 2)) {
                            isChargeStatus = true;
                        }
                        batteryStateLeft = 1;
                    }

                    // 1ランク上昇時は画像を更新しない
                    if ((current_batteryRank - before_batteryRank == 1)&&(batteryLevelLeft != -1)) {
                        MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] batteryLeft.observe() : battery 1rank up so do not update battery image");
                        return;
                    } else {
                        switch (level / 10) {
                            case 0:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_10));
                                break;
                            case 1:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_20));
                                break;
                            case 2:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_30));
                                break;
                            case 3:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_40));
                                break;
                            case 4:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_50));
                                break;
                            case 5:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_60));
                                break;
                            case 6:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_70));
                                break;
                            case 7:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_80));
                                break;
                            case 8:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_90));
                                break;
                            case 9:
                            case 10:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_100));
                                break;
                            default:
                                imageViewBatteryL.setImageDrawable(getDrawable(R.drawable.bar_battery_l_0));
                                break;
                        }
                        batteryLevelLeft = level;
                    }
                }
                if (!(getIntent().getBooleanExtra("EXTRA_NEW_FIRMWARE",false) ||
                        getIntent().getBooleanExtra("EXTRA_FIRMWARE_UPDATABLE",false))) {
                    deviceMmi.reloadFwNotification(isRegistration || isChargeStatus);
                } else {
                    // インテントのEXTRAが更新を促している時は、通知を更新しない
                    batteryStateLeft = 2;
                }
            }
        });

        connectCodec.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer codec) {

                MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] connectCodec.observe() [value] codec:" + codec);

                // Three codec modes each have their own icon. Any other value shows the disabled
                // icon.
                if(codec == DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY_HIGH_RATE_SBC.getInt()){
                    codecImage.setImageDrawable(getDrawable(R.drawable.icon_codec_sbc));
                } else if(codec == DeviceMmiConstants.A2DP_CODEC_MODE_CONNECTION_PRIORITY_LOW_RATE_SBC.getInt()){
                    codecImage.setImageDrawable(getDrawable(R.drawable.icon_codec_sbc_arrow));
                } else if(codec == DeviceMmiConstants.A2DP_CODEC_MODE_SOUND_QUALITY_PRIORITY_AAC.getInt()){
                    codecImage.setImageDrawable(getDrawable(R.drawable.icon_codec_aac));
                } else {
                    codecImage.setImageDrawable(getDrawable(R.drawable.icon_codec_a2dp_dis));
                }
            }
        });

        outsideCtrl.observe(this, new Observer<OutsideCtrl>() {
            @Override
            public void onChanged(OutsideCtrl outsideCtrl) {

                MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] outsideCtrl.observe() [value] mode:" + outsideCtrl.getNowMode().name() + " noiseCancelLevel:" +outsideCtrl.getNoiseCancelLevel() + " ambientLevel:" + outsideCtrl.getAmbientLevel());

                // Noise-cancelling and ambient modes have their own images, and every other mode
                // shows the off image. refresh maps the same modes to 1, 2 and 0 for the
                // OUTSIDECTRL extra.
                switch (outsideCtrl.getNowMode()) {
                    case OUTSIDE_CTRL_NOISE_CANSELLING:
                        imageViewOutsideControl.setImageDrawable(getDrawable(R.drawable.button_noisecalcelling));
                        break;
                    case OUTSIDE_CTRL_AMBIENT:
                        imageViewOutsideControl.setImageDrawable(getDrawable(R.drawable.button_ambient));
                        break;
                    default:
                        imageViewOutsideControl.setImageDrawable(getDrawable(R.drawable.button_off));
                        break;
                }
            }
        });

        soundMode.observe(this, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants value) {

                MyLogger.getInstance().debugLog(10, "[class] MainActivity [Observer] soundMode.observe() [value] mode: " + value.name());

                // Three sound modes have their own images. Any other mode shows the off image.
                switch (value) {
                    case SOUNDE_MODE_BASS_ENHANCER:
                        imageViewSoundMode.setImageDrawable(getDrawable(R.drawable.button_bassenhanser));
                        break;
                    case SOUNDE_MODE_CLEAR_VOICE:
                        imageViewSoundMode.setImageDrawable(getDrawable(R.drawable.button_clearvoice));
                        break;
                    case SOUNDE_MODE_CUSTOM:
                        imageViewSoundMode.setImageDrawable(getDrawable(R.drawable.button_custom));
                        break;
                    default:
                        imageViewSoundMode.setImageDrawable(getDrawable(R.drawable.button_off));
                        break;
                }
            }
        });

        // Null or empty versions are skipped, so confirmLorvevelFwVersion() runs only with a real
        // version string.
        fwVersion.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String fwVersion) {
                if (null == fwVersion || fwVersion.isEmpty()) {
                    MyLogger.getInstance().debugLog(10, "MainActivity fwVersion observer onChanged: received fwVersion was null or empty.");
                    return;
                }
                MyLogger.getInstance().debugLog(10, "MainActivity fwVersion observer onChanged: received fwVersion was " + fwVersion);

                // FW バージョンと FOTA事前情報ダイアログの初期化
                DeviceManager.getInstance().confirmLorvevelFwVersion(fwVersion,
                        getIntent().getBooleanExtra("DEVICE_UPDATED",false),
                        deviceMmi.getModelId().getValue(),false);
            }
        });
    }

    private void setModelImage(DeviceMmiConstants model, Constants.DeviceColor color){
        // The image resource is picked from both model and color by
        // Constants.getMainDeviceImageID.
        modelImage.setImageDrawable(getDrawable(Constants.getMainDeviceImageID(model, color)));
    }

    private void setShowAlexa(DeviceMmiConstants model){
        // For a model that passes isValidModel, the assistant button is enabled and the one-time
        // guide may appear. Otherwise the button is disabled and set to GONE, which also removes
        // its space from the layout.
        if(Constants.isValidModel(model)){
            mBtnAlexa.setEnabled(true);
            mBtnAlexa.setVisibility(View.VISIBLE);
            // ALEXA の利用ガイドを表示する
            setAlexaGuideVisible();
        }else{
            mBtnAlexa.setEnabled(false);
            mBtnAlexa.setVisibility(View.GONE);
        }
    }

    private void refresh() {
        // Rebinding comes first, so the click listeners below read the current outsideCtrl and
        // soundMode LiveData.
        setObserver();

        // Cleared here because a launched screen leaves the flag set. Coming back through onResume
        // makes the buttons usable again.
        isOpening = false;
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpening) {
                    return;
                }
                isOpening = true;
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // The firmware flags and EXEC_FOTA are read from this activity's intent at click
                // time. The automatic click below happens before the flags are cleared, so the
                // settings screen still receives true.
                intent.putExtra("DEVICE_ADDRESS", connectingDevice.getAddress());
                intent.putExtra("EXTRA_NEW_FIRMWARE",getIntent().getBooleanExtra("EXTRA_NEW_FIRMWARE",false));
                intent.putExtra("EXTRA_FIRMWARE_UPDATABLE",getIntent().getBooleanExtra("EXTRA_FIRMWARE_UPDATABLE",false));
                intent.putExtra("EXEC_FOTA",getIntent().getBooleanExtra("EXEC_FOTA",false));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, MainActivity.this);
            }
        });

        // A firmware-update intent removes the new-firmware notification and then opens the
        // settings screen at once through performClick.
        if (getIntent().getBooleanExtra("EXTRA_NEW_FIRMWARE",false) ||
                getIntent().getBooleanExtra("EXTRA_FIRMWARE_UPDATABLE",false)) {
            NotificationManager manager = new NotificationManager();
            manager.deleteNotification(Constants.NotificationId.NEW_FW_NOTIFICATION_ID.getNotificationId());

            mBtnSettings.performClick();

            // 一旦クリアする
            getIntent().putExtra("EXTRA_NEW_FIRMWARE",false);
            // Both flags are set to false on the activity's own intent. Later resumes and the
            // battery observers then no longer treat this as a firmware-update launch.
            getIntent().putExtra("EXTRA_FIRMWARE_UPDATABLE",false);
        }

        // The maintenance extra is cleared first, so this flow runs once per intent. The prepared
        // dialog finishes this activity when it is dismissed, and it is handed to
        // gotoMaintenanceWebPage together with the model ID.
        if (getIntent().getBooleanExtra("EXTRA_MAINTENANCE",false)) {
            getIntent().putExtra("EXTRA_MAINTENANCE",false);

            // ステータスバーの通知を削除する。
            NotificationManager manager = new NotificationManager();
            manager.deleteNotification(Constants.NotificationId.MAINTENANCE_NOTIFICATION_ID.getNotificationId());

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.text_no_browser)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setCancelable(false).create();
            gotoMaintenanceWebPage(deviceMmi.getModelId().getValue(), dialog);
        }

        // The displayed name falls back in order: stored nickname, the device alias read through
        // reflection, the Bluetooth name, then the address. The first non-empty value wins.
        String deviceNickname = dataStore.getNickname(connectingDevice.getAddress());
        if(deviceNickname == null || deviceNickname.isEmpty()){

            //ニックネームが空の場合は、デバイスのエイリアスを取得する。
            try{
                // getAlias is reached by reflection. Any exception, from lookup, access,
                // invocation or the String cast, is caught and printed, leaving the next fallback
                // to apply.
                deviceNickname = (String)BluetoothDevice.class.getMethod("getAlias").invoke(connectingDevice);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if(deviceNickname == null || deviceNickname.isEmpty()){
            deviceNickname = connectingDevice.getName();
        }
        if(deviceNickname == null || deviceNickname.isEmpty()){
            deviceNickname = connectingDevice.getAddress();
        }
        textViewNickname.setText(deviceNickname);

        imageViewOutsideControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpening) {
                    return;
                }
                isOpening = true;

                // The current mode is passed as 1 for noise cancelling, 2 for ambient and 0
                // otherwise. outsideCtrl must already hold a value, because getValue() is
                // dereferenced.
                Integer nowMode = -1;
                switch (outsideCtrl.getValue().getNowMode()) {
                    case OUTSIDE_CTRL_NOISE_CANSELLING:
                        nowMode=1;
                        break;
                    case OUTSIDE_CTRL_AMBIENT:
                        nowMode=2;
                        break;
                    default:
                        nowMode=0;
                }
                Intent intent = new Intent(MainActivity.this, OutsideControlActivity.class);
                intent.putExtra("DEVICE_ADDRESS", connectingDevice.getAddress());
                intent.putExtra("OUTSIDECTRL", nowMode);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, MainActivity.this);
            }
        });

        imageViewSoundMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpening) {
                    return;
                }
                isOpening = true;
                Intent intent = new Intent(MainActivity.this, SoundModeActivity.class);
                intent.putExtra("DEVICE_ADDRESS", connectingDevice.getAddress());
                // The current sound-mode enum is passed as a Serializable extra.
                intent.putExtra("SOUNDMODE", (Serializable) soundMode.getValue());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, MainActivity.this);
            }
        });

        mBtnAlexa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpening) {
                    return;
                }
                isOpening = true;
                // The assistant screen is started without a device address.
                Intent intent = new Intent(MainActivity.this, AssistantFromMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync(intent, MainActivity.this);
            }
        });

        // The seek bar range follows the music stream, so one seek step is one volume index.
        // Example: a stream maximum of 15 at volume 7 gives max 15 and progress 7.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        seekBarVolome.setMax(maxVolume);
        seekBarVolome.setProgress(volume);

        // A blank promote string hides the button here. Either way, refreshButtonFwPromote below
        // then sets its visibility from the notice count.
        if(CommonUtil.isEmptyTrim(deviceMmi.getPromoteString())){
            //アプリ内プロモート通知文言なしの場合は非表示。
            buttonFwPromote.setVisibility(View.INVISIBLE);
        }else{
            //アプリ内プロモート通知文書ありの場合はリスナーセット。
            buttonFwPromote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createFotaManager();
                }
            });
        }

        // The background image is chosen by locale. The listener set last replaces the earlier
        // one, so a tap opens showInformationDialog.
        setImageToButtonFwPromote();
        refreshButtonFwPromote();
        buttonFwPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInformationDialog();
            }
        });
    }

    private void setObjectEnable(boolean enable){
        // Enables or disables the main controls together. The guide's OK button is not in this
        // list, so it stays tappable while the guide blocks the rest.
        mBtnSettings.setEnabled(enable);
        imageViewOutsideControl.setEnabled(enable);
        imageViewSoundMode.setEnabled(enable);
        buttonDecrease.setEnabled(enable);
        buttonIncrease.setEnabled(enable);
        mBtnAlexa.setEnabled(enable);
        seekBarVolome.setEnabled(enable);
    }

    private boolean setChipset(){
        String bdAddress;

        mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        // The intent's DEVICE_ADDRESS takes priority. Without it, the address selected earlier in
        // DeviceManager is used.
        bdAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        if(bdAddress == null || bdAddress.isEmpty()){

            MyLogger.getInstance().debugLog(10, "MainActivity setChipset: bdAddress gotten from DEVICE_ADDRESS intent was null or empty, so got bdAddress from DeviceManager.getSelectBluetoothDeviceBDAddress().");

            bdAddress = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        }else{
            // An address taken from the intent also becomes DeviceManager's selected device, so
            // later launches without the extra fall back to it.
            DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(mBluetoothManager.getAdapter().getRemoteDevice(bdAddress), true));

        }
        // connectingDevice is set before the connection check, so the field is assigned even when
        // false is returned.
        connectingDevice = mBluetoothManager.getAdapter().getRemoteDevice(bdAddress);

        // If the device is not connected and Bluetooth is enabled, the device-select screen is
        // opened and the selected DeviceMmi is cleared. With Bluetooth off, only false is
        // returned.
        if (!(DeviceManager.getInstance().isBTConnected(connectingDevice))) {
            MyLogger.getInstance().debugLog(10, "MainActivity setChipset BT error");
            if (PermissionManager.getInstance().isBluetoothEnabled()) {
                // Bluetooth有効チェック
                // 接続デバイス選択画面へ遷移
                Intent mainIntent = new Intent(this, SelectDeviceActivity.class);
                // These flags start the device-select screen in a cleared task, so this screen is
                // not left underneath it.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityAssumedAsync(mainIntent, this);

                // デバイスの選択を現在選択されているデバイスより解除する
                DeviceManager.getInstance().clearDeviceMmi();
            }
            return false;
        }

        // deviceMmi is assigned only on success, so callers must stop when this returns false.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(bdAddress);

        return true;
    }


    private void setAlexaGuideVisible(){
        // The guide appears once. Until OK is tapped the main controls stay disabled, and the flag
        // saved in DataStore then keeps the guide from showing again.
        boolean alexaGuideEnable = dataStore.isAlexaGuideShowed();

        if(alexaGuideEnable){ //Alexa利用ガイダンス表示済みの場合
            return; //アラートを出さない
        }

        MyLogger.getInstance().debugLog(10, "[class] MainActivity [Method] setAlexaGuideVisible");

        setObjectEnable(false);
        setAlexaGuide(true);

        buttonAlexaOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Alexa利用ガイダンス非表示にする
                setAlexaGuide(false);

                // 画面操作有効にする
                setObjectEnable(true);

                // ガイダンス表示済の設定
                dataStore.setAlexaGuideShowed(true);
            }
        });
    }

    private void setAlexaGuide(boolean visible){

        // GONE instead of INVISIBLE also removes the overlay views from the layout while hidden.
        int visibility = (visible ? View.VISIBLE : View.GONE);
        frameAlexaGuide.setVisibility(visibility);
        buttonAlexaGuide.setVisibility(visibility);
        imageAlexaGuide.setVisibility(visibility);
        dialogAlexaGuide.setVisibility(visibility);
        textAlexaGuide1.setVisibility(visibility);
        textAlexaGuide2.setVisibility(visibility);
        buttonAlexaOK.setVisibility(visibility);

    }

    /**
     * アップデートチェッククラスを作成し、チェック処理を起動する
     */
    private void appVersionCheck() {
        // 任意更新オブジェクトを生成
        appUpdateCheck = new AppUpdateCheck(this,true);

        // 更新判定オブザーバー
        appUpdateCheck.getIsAppUpdate().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                // The update dialog is shown now only when no queued dialog is pending. Otherwise
                // isAppUpdate stays set, and dispDialogTask shows the dialog after the queue
                // drains.
                if (result != null && result) {
                    isAppUpdate = true;
                    // QueueにアイテムがないときのみAPP更新確認を実施
                    if (dispViewQueue.isEmpty()) {
                        dispDialogTask();
                    }
                }
            }
        });

        // 本日アクセス済みの場合は、サーバーアクセスを行わない
        if (DeviceManager.getInstance().todayAlreadyAccessed(null, false)) {
            // ローカルデータからバージョン取得
            final String VERSION = dataStore.getAppLatestVersion();
            // On a day that DeviceManager reports as already accessed, the cached latest version
            // is checked locally. An empty cache falls through to the network check below.
            if (!VERSION.isEmpty()) {
                appUpdateCheck.versionCheck(VERSION, true);
                return;
            }
        }
        /* アプリ更新チェック処理実体　*/
        appUpdateCheck.execute(Constants.getAppXmlUrl(true));
    }


    private void setDataUpload(){
        setDataUploadNotification(true);
    }

    private void setDataUploadNotification(boolean start){

        MyLogger.getInstance().debugLog(10, "MainActivity setDataUploadNotification: argument was "+ start+".");

        DataUploadManager dataUploadManager = deviceMmi.getDataUploadManager();
        // true registers the three upload observers with this activity as owner, and false removes
        // them. setDataUpload, the only caller here, passes true.
        if(start){
            dataUploadManager.getAllAsyncDataReceived().observe(this, allAsyncDataReceived);
            dataUploadManager.getCompleteLogUpload().observe(this, completeLogUpload);
            dataUploadManager.getFailedLogUpload().observe(this, failedLogUpload);
        }else{
            dataUploadManager.getAllAsyncDataReceived().removeObserver(allAsyncDataReceived);
            dataUploadManager.getCompleteLogUpload().removeObserver(completeLogUpload);
            dataUploadManager.getFailedLogUpload().removeObserver(failedLogUpload);
        }
    }

    private Observer<Boolean> allAsyncDataReceived = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "MainActivity allAsyncDataReceived(): aBoolean = " + aBoolean + ".");
            // Only a true value starts startDataUpload, which then applies its own daily and
            // readiness checks.
            if(aBoolean != null && aBoolean == true){

                startDataUpload();
            }
        }
    };

    private Observer<Boolean> completeLogUpload = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "MainActivity completeLogUpload(): aBoolean = " + aBoolean + ".");
            // The current device is marked as uploaded today, so startDataUpload skips further
            // uploads for that address on the same day.
            if(aBoolean != null && aBoolean){

                DataUploadManager dataUploadManager = deviceMmi.getDataUploadManager();
                if(dataUploadManager != null){
                    dataUploadManager.setTodayUploaded(DeviceManager.getInstance().getDeviceMmiBDAddress());
                }else{
                    MyLogger.getInstance().debugLog(10, "MainActivity completeLogUpload(notification: Notification): DataUploadManager is null.");
                }
            }
        }
    };

    private Observer<Boolean> failedLogUpload = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "MainActivity failedLogUpload(): aBoolean = " + aBoolean + ".");
            // A failure is only logged. Nothing here retries the upload.
            if(aBoolean != null && aBoolean){
                MyLogger.getInstance().debugLog(10, "MainActivity failedLogUpload():");
            }
        }
    };

    private void startDataUpload(){
        MyLogger.getInstance().debugLog(10, "MainActivity startDataUpload():");
        DataUploadManager dataUploadManager = deviceMmi.getDataUploadManager();

        // Three guards run in order: no manager, already uploaded today for the current device
        // address, or the all-data-received notice not yet sent. Any one of them skips the upload.
        if(dataUploadManager == null){
            MyLogger.getInstance().debugLog(10, "MainActivity startDataUpload(): DataUploadManager is null.");
            return;
        }

        if(dataUploadManager.isTodayUploaded(DeviceManager.getInstance().getDeviceMmiBDAddress())){
            MyLogger.getInstance().debugLog(10, "MainActivity startDataUpload(): today is sent.");
            return;
        }

        if (!dataUploadManager.isAllDataReceivedNotifySent()) {
            MyLogger.getInstance().debugLog(10, "MainActivity startDataUpload(): not yet received.");
            return;
        }

        // The JSON is built at upload time, so it holds the device values current at that moment.
        // It is an empty string when a needed value was null.
        dataUploadManager.startDataUpload(makeUploadJSONString());
    }

    private String makeUploadJSONString(){
        String jsonString;
        try {
            DataUploadManager dataUploadManager = deviceMmi.getDataUploadManager();

            // Each setter stores one field, mostly read from deviceMmi's LiveData values.
            // getJSONString then serializes them all.
            dataUploadManager.setUploadDate();
            dataUploadManager.setDeviceVersion(deviceMmi.getFwVersion().getValue());
            dataUploadManager.setDeviceID(DeviceManager.getInstance().getDeviceMmiBDAddress());
            dataUploadManager.setColor(deviceColor);
            dataUploadManager.setLanguage(deviceMmi.getLang().getValue());
            dataUploadManager.setAutoPowerOff(deviceMmi.getAutoPwroff().getValue());
            dataUploadManager.setModelName(this.getString(Constants.getDeviceModel(deviceModel).getResourceId()));
            dataUploadManager.setConnectionMode(deviceMmi.getA2dpOptionCodec().getValue());
            dataUploadManager.setVoiceAssistant(deviceMmi.getAssistant().getValue());
            // For the one model type compared here, the noise-cancelling level is sent as 0. Every
            // other model sends its current level.
            dataUploadManager.setNoiseCancellingLevel(Constants.ModelType.RZ_S30 == Constants.getModelType(deviceMmi.getModelId().getValue()) ? 0 : deviceMmi.getOutsideCtrl().getValue().getNoiseCancelLevel());
            dataUploadManager.setAmbientSoundLevel(deviceMmi.getOutsideCtrl().getValue().getAmbientLevel());
            dataUploadManager.setSoundMode(deviceMmi.getSoundMode().getValue());
            dataUploadManager.setAmbientSoundControl(deviceMmi.getOutsideCtrl().getValue().getNowMode());
            dataUploadManager.setEqualizer(deviceMmi.getPeqGain().getValue());
            // The battery array order is right, then left, as setBattery reads it.
            dataUploadManager.setBattery(new int[]{(int) deviceMmi.getBattery(DeviceMmiConstants.DEVICE_RIGHT).getValue(), (int) deviceMmi.getBattery(DeviceMmiConstants.DEVICE_LEFT).getValue()});
            // App version, OS version, phone model number, phone language and region come from the
            // manager's own getters and are stored back through its setters.
            dataUploadManager.setAppVersion(dataUploadManager.getAppVersion());
            dataUploadManager.setRegisteredEarphonesUnits(countConnectionDeviceCount());
            dataUploadManager.setPhoneOsVersion(dataUploadManager.getSystemOsVersion());
            // A new DataStore on the application context supplies the search flag and the device
            // token.
            dataUploadManager.setFindHeadphones(new DataStore(getApplicationContext()).isSerachEnabled());
            dataUploadManager.setPhoneModelNumber(dataUploadManager.getSystemModelNumber());
            dataUploadManager.setDeviceToken(new DataStore(getApplicationContext()).getDeviceToken());
            dataUploadManager.setPhoneLanguage(dataUploadManager.getPhoneLanguage());
            dataUploadManager.setPhoneRegion(dataUploadManager.getPhoneRegion());

            jsonString = dataUploadManager.getJSONString();

        } catch (NullPointerException npe){
            // Any null met above, such as a LiveData without a value or a missing manager, ends in
            // an empty JSON string instead of an exception.
            MyLogger.getInstance().debugLog(10, "MainActivity makeUploadJSONString():" + npe.getLocalizedMessage());
            jsonString = "";
        }

        return jsonString;
    }

    private int countConnectionDeviceCount() {

        int count = 0;
        // The paired devices are copied into a new list before iterating, so the loop does not
        // walk DeviceManager's own collection.
        List<BluetoothDeviceInfo> list = new ArrayList<BluetoothDeviceInfo>(DeviceManager.getInstance().getPairingBluetoothDevices());
        Iterator<BluetoothDeviceInfo> it = list.iterator();

        while(it.hasNext()) {
            // A device is counted when getDeviceModelPana returns a model for its Bluetooth name.
            // The total becomes the registered-units field.
            BluetoothDeviceInfo info = it.next();

            // パナソニックのデバイスである。（モデルが取れた段階で、パナ製品のみと判断する）
            if (null != Constants.getDeviceModelPana(info.getBluetoothDevice().getName())) {
                count++;
            }
        }

        return count;
    }

    /**
     * データアップロード同意アラート設定
     */
    private void showLogAcceptDialog() {
        // オブザーバ登録
        setLogAcceptDialogObserver(true);
        // ダイアログ表示
        logDialog = new LogAcceptDialogFragment();
        // Observers are registered before show, so a tap on either button reaches acceptTaped or
        // doNotAcceptTaped.
        logDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Observerを登録・解除する。
     *
     * @param isSet true:observer登録 / false:observer解除
     */
    private void setLogAcceptDialogObserver(boolean isSet) {
        MyLogger.getInstance().debugLog(10, "setLogAcceptDialogObserver(): set value is " + isSet + ".");
        // The tap notifications are static LiveData in LogAcceptDialogFragment.Notification. After
        // either answer both observers are removed, so a later value is not handled again.
        if (isSet) {
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().observe(this, acceptTaped);
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().observe(this, doNotAcceptTaped);
        } else {
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().removeObserver(acceptTaped);
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().removeObserver(doNotAcceptTaped);
        }
    }

    /**
     * ログ送信同意通知観測
     */
    private Observer<Boolean> acceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value){
            if(value != null && value){
                MyLogger.getInstance().debugLog(10, "acceptTaped():");

                // Order of steps: the observers come off first, consent is saved, the upload
                // observers are added and an upload is attempted. Then the LogAccept entry leaves
                // the queue and the next queued dialog is shown.
                setLogAcceptDialogObserver(false);
                dataStore.setLogAgreed(true);
                logDialog = null;

                // ログアップロード送信先の設定と、ログアップロードのスタート
                setDataUpload();
                startDataUpload();

                removeDispViewQueueAt(DispViewType.LogAccept);
                dispDialogTask();
            }
        }
    };

    /**
     * ログ送信同意拒否通知観測
     */
    private Observer<Boolean> doNotAcceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value){
            if(value != null && value) {
                MyLogger.getInstance().debugLog(10, "doNotAcceptTaped():");

                setLogAcceptDialogObserver(false);
                // Declining saves false, so onResume later skips setDataUpload. The queue then
                // advances the same way as on accept.
                dataStore.setLogAgreed(false);
                logDialog = null;

                removeDispViewQueueAt(DispViewType.LogAccept);
                dispDialogTask();
            }
        }
    };

    /**
     * 表示ViewQueue初期化
     */
    private void initDispViewQueue() {

        MyLogger.getInstance().debugLog(10, "[class] MainActivity initDispViewQueue:");

        // ログ同意設定チェック
        if (dataStore.isPrivacyPolicyAgreed()) {
            // LogAccept is queued only after privacy-policy consent, and only when no consent
            // answer is stored yet or the latest consent dialog must be shown. It is not queued
            // when isSupportForChinaSpecific holds for the app context.
            if ((!dataStore.hasLogAgreedKey()) || (dataStore.isShowLatestLogAgreeDialog())) {
                if (!Constants.isSupportForChinaSpecific(getApplicationContext())) {
                     appendDispViewQueue(DispViewType.LogAccept);
                }
             }
        }

        // アップデート情報の有無
        if (!dataStore.getShowedFwPromoteDialog(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress())) {
            // Firmware is queued when the promote dialog has not yet been shown for the selected
            // device and the promote string is not blank. A queued LogAccept comes first, so
            // consent is asked before the firmware flow starts.
            if(!CommonUtil.isEmptyTrim(deviceMmi.getPromoteString())) {
                appendDispViewQueue(DispViewType.Firmware);
            }
        }
    }

    /**
     * 表示ViewQueue追加
     *
     * @param viewType {@link DispViewType}
     */
    private void appendDispViewQueue(DispViewType viewType) {

        MyLogger.getInstance().debugLog(10, "[class] MainActivity appendDispViewQueue: dispViewQueue add " + viewType);
        // Appends to the tail with no duplicate check.
        dispViewQueue.add(viewType);
    }

    /**
     * 表示ViewQueue削除
     *
     * @param viewType {@link DispViewType}
     */
    private void removeDispViewQueueAt(DispViewType viewType) {
        // Only the first matching entry is removed. An absent type leaves the queue unchanged.
        int ind = dispViewQueue.indexOf(viewType);
        if (ind != -1) {
            MyLogger.getInstance().debugLog(10, "[class] MainActivity removeDispViewQueueAt: dispViewQueue remove " + viewType + " at " + ind);
            dispViewQueue.remove(ind);
        }
    }

    /**
     * ダイアログ表示タスク
     */
    private void dispDialogTask() {
        // ダイアログ表示はQueueにアイテムが存在する場合のみ
        if (!dispViewQueue.isEmpty()) {

            // Only the head entry is shown. It stays queued until its dialog's observer removes
            // it, so calling this again without a removal would show the same dialog again.
            DispViewType viewType = dispViewQueue.get(0);
            switch (viewType) {
                case LogAccept:
                    showLogAcceptDialog();
                    break;
                // Firmware starts a FotaManager. The update dialog itself follows once a
                // low-battery value reaches isBatteryLow.
                case Firmware:
                    createFotaManager();
                    break;
                default:
                    break;
            }
        } else if (isAppUpdate) {
            // QueueにアイテムがないときはAPP更新確認を表示
            isAppUpdate = false;
            appUpdateCheck.showAppUpdateDialog(this);
        }
    }

    /**
     * FotaManagerクラスのインスタンスを生成
     */
    private void createFotaManager() {
        // deviceMmi must be a DeviceMmiLorvevel, or the cast throws. Each call creates a new
        // FotaManager and registers observers on it.
        DeviceMmiLorvevel deviceMmiLorvevel = (DeviceMmiLorvevel)deviceMmi;
        fotaManager = new FotaManager(this, deviceMmiLorvevel);
        setFotaManagerObserver(true);
    }

    /**
     * Observerを登録・解除する。
     *
     * @param isSet true:observer登録 / false:observer解除
     */
    private void setFotaManagerObserver(boolean isSet) {
        MyLogger.getInstance().debugLog(10, "setFotaManagerObserver(): set value is " + isSet + ".");
        // Without a manager there is nothing to bind or unbind.
        if (fotaManager == null) {
            return;
        }
        if (isSet) {
            fotaManager.getIsLowBattery().observe(this, isBatteryLow);
            fotaManager.getIsComplete().observe(this, isComplete);
            fotaManager.getIsError().observe(this, isError);
        } else {
            fotaManager.getIsLowBattery().removeObserver(isBatteryLow);
            fotaManager.getIsComplete().removeObserver(isComplete);
            fotaManager.getIsError().removeObserver(isError);
        }
    }

    /**
     * ファームウェアアップデートダイアログ表示
     */
    private void showFwUpdateDialog(){
        // Order of steps: create the dialog, bind to its tap LiveData, build its bundle, then show
        // it. This way the observers exist before any tap.
        fotaManager.createFwUpdateDialog();
        firmwareUpdateDialogFragment = fotaManager.getFirmwareUpdateDialogFragment();
        setFirmwareUpdateDialogObserver(true);
        fotaManager.createFirmwareUpdateDialogBundle();
        fotaManager.showFwUpdateDialog();
    }

    /**
     * Observerを登録・解除する。
     *
     * @param isSet true:observer登録 / false:observer解除
     */
    private void setFirmwareUpdateDialogObserver(boolean isSet) {
        MyLogger.getInstance().debugLog(10, "setFirmwareUpdateDialogObserver(): set value is " + isSet + ".");
        if(firmwareUpdateDialogFragment == null){
            return;
        }
        // Registers or removes the three button observers on the current update dialog fragment.
        if(isSet) {
            firmwareUpdateDialogFragment.getUpdateTaped().observe(this, updateTaped);
            firmwareUpdateDialogFragment.getLaterTaped().observe(this, laterTaped);
            firmwareUpdateDialogFragment.getOkTaped().observe(this, okTaped);
        } else {
            firmwareUpdateDialogFragment.getUpdateTaped().removeObserver(updateTaped);
            firmwareUpdateDialogFragment.getLaterTaped().removeObserver(laterTaped);
            firmwareUpdateDialogFragment.getOkTaped().removeObserver(okTaped);
        }
    }

    /**
     * Observerを登録・解除する。
     *
     * @param isSet true : observer登録 / false : observer解除
     */
    private void setFirmwareWarningDialogObserver(boolean isSet){
        if(null == firmwareWarningDialogFragment){
            return;
        }
        // Registers or removes the OK observer on the current warning dialog fragment.
        if(isSet){
            firmwareWarningDialogFragment.getWarningOkTap().observe(this, waringOkTaped);
        } else {
            firmwareWarningDialogFragment.getWarningOkTap().removeObserver(waringOkTaped);
        }
    }

    /**
     * バッテリー残量判定後にファームウェアアップデートダイアログ表示
     */
    private Observer<Boolean> isBatteryLow = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "isBatteryLow(): aBoolean = " + aBoolean);
            // Any non-null value, true or false, opens the update dialog. The observer then
            // removes itself so later battery values do not reopen it, and updateTaped reads the
            // stored value again.
            if(aBoolean != null) {
                showFwUpdateDialog();
                fotaManager.getIsLowBattery().removeObserver(isBatteryLow);
            }
        }
    };

    /**
     * ファームウェア更新処理完了後の処理
     */
    private Observer<Boolean> isComplete = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "isBatteryLow(): aBoolean = " + aBoolean);
            // Completion here and the error observer below both drop the Firmware entry and
            // advance the queue.
            if(aBoolean != null && aBoolean) {

                removeDispViewQueueAt(DispViewType.Firmware);
                dispDialogTask();
            }
        }
    };

    /**
     * ファームウェア更新処理エラー時の処理
     */
    private Observer<Boolean> isError = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            if(aBoolean != null && aBoolean) {

                removeDispViewQueueAt(DispViewType.Firmware);
                dispDialogTask();
            }
        }
    };

    /**
     * ファームウェア更新ダイアログ「UPDATE」ボタン押下処理。
     */
    private Observer<Boolean> updateTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "updateTaped(): aBoolean = " + aBoolean);
            // Low battery or single use leads to the warning dialog instead of an update. Both
            // LiveData must hold values, because their getValue() results are unboxed.
            if(aBoolean != null && aBoolean){
                // 単独利用、もしくは低電圧を検知した場合は警告を表示する。
                if( fotaManager.getIsLowBattery().getValue() ||
                        fotaManager.getIsSingleUse().getValue()) {
                    // FW アップデート警告ダイアログの生成および表示
                    fotaManager.createFwWarningDialog();
                    firmwareWarningDialogFragment = fotaManager.getFirmwareWarningDialogFragment();

                    setFirmwareWarningDialogObserver(true);
                    fotaManager.createFirmwareUpdateDialogBundle();
                    fotaManager.showFwWaringDialog();

                    return;
                }
                // Activityを再生成し、extraのEXEC_FOTAでファームアップ処理を実行させる
                NotificationManager manager = new NotificationManager();
                // Otherwise all notifications are cancelled and MainActivity is started again with
                // EXEC_FOTA, EXTRA_NEW_FIRMWARE and the device address. refresh in that launch
                // sees the flag and opens the settings screen with EXEC_FOTA true.
                manager.cancelAllNotification();

                // メインアクティビティを再起動する
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setClassName(getApplicationContext().getPackageName(),
                        MainActivity.class.getName());
                // FOTAの実行フラグをONにする
                i.putExtra("EXTRA_NEW_FIRMWARE",true);
                i.putExtra("EXEC_FOTA",true);
                // アドレスを設定する
                i.putExtra("DEVICE_ADDRESS", connectingDevice.getAddress());
                // 現在のオブジェクトを消去する
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityAssumedAsync(i, MainActivity.this);
                return;
            }
        }
    };

    /**
     * ファームウェア更新ダイアログ「LATER」ボタン押下処理。
     */
    private Observer<Boolean> laterTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "laterTaped(): aBoolean = " + aBoolean);
            // Postponing drops the Firmware entry and shows the next queued dialog or the pending
            // app-update dialog.
            if(aBoolean != null && aBoolean){

                removeDispViewQueueAt(DispViewType.Firmware);
                dispDialogTask();
            }
        }
    };

    /**
     * ファームウェア更新ダイアログ 低バッテリー残量時の「OK」ボタン押下処理。
     */
    private Observer<Boolean> okTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "okTaped(): aBoolean = " + aBoolean);
            // The low-battery OK opens the warning dialog. Unlike updateTaped, it shows the dialog
            // without rebuilding the dialog bundle.
            if(aBoolean != null && aBoolean) {

                // 警告ダイアログの生成および表示
                fotaManager.createFwWarningDialog();
                firmwareWarningDialogFragment = fotaManager.getFirmwareWarningDialogFragment();

                setFirmwareWarningDialogObserver(true);
                fotaManager.showFwWaringDialog();
            }
        }
    };

    /**
     * ファームウェア更新警告ダイアログ「OK」ボタン押下処理。
     */
    private Observer<Boolean> waringOkTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "waringOkTaped(): aBoolean = " + aBoolean);
            // Confirming the warning ends the firmware entry and advances the queue.
            if(aBoolean != null && aBoolean) {

                removeDispViewQueueAt(DispViewType.Firmware);
                dispDialogTask();
            }
        }
    };

    /**
     * アプリ内通知ボタンに適切な画像に設定
     */
    private void setImageToButtonFwPromote(){
        String dst_country = Locale.getDefault().getCountry();
        String dst_params = Locale.getDefault().getLanguage();

        // Chosen by language code: es, it and Canadian French use the frca image, and other French
        // and all unlisted languages use the English one. Example: fr_CA gives frca, and fr_FR
        // gives en.
        switch (dst_params) {
            case "ja":
                buttonFwPromote.setBackgroundResource(R.drawable.button_note_jp);
                break;
            case "ru":
                buttonFwPromote.setBackgroundResource(R.drawable.button_note_ru);
                break;
            case "de":
                buttonFwPromote.setBackgroundResource(R.drawable.button_note_de);
                break;
            case "pl":
                 buttonFwPromote.setBackgroundResource(R.drawable.button_note_pl);
                 break;
            case "es":
            case "it":
                buttonFwPromote.setBackgroundResource(R.drawable.button_note_frca);
                break;
            case "fr":
                if (dst_country.equals("CA")) {
                    buttonFwPromote.setBackgroundResource(R.drawable.button_note_frca);
                } else buttonFwPromote.setBackgroundResource(R.drawable.button_note_en);
                break;
            default:
                buttonFwPromote.setBackgroundResource(R.drawable.button_note_en);
                break;
        }
    }

    @Override
    public void onResponse(LogStorage.REQUEST_CODE code, int response, String responseParam) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:" + code.toString() + ":" + response);
        String responseParam_http;
        // Only replies to the REQUEST_OKOMARIGOTO request are handled here.
        if (!LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO.equals(code)) {
            return;
        }

        // The content path serves as a one-shot marker. An empty path means the reply was already
        // handled, so it is ignored. Otherwise the path is cleared before parsing, so a second
        // reply returns early.
        if (TroubleInfoManager.getInstance().getContentPath().equals("")) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName () + " onResponse:" + "getContentPath");
            return;
        } else {
            TroubleInfoManager.getInstance().setContentPath("");
        }

        try {
            // The reply is fetched over HTTP and parsed into content data. Any exception stores
            // null instead.
            responseParam_http = TroubleInfoManager.getInstance().getHttp(responseParam);

            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:" + responseParam_http);
            TroubleInfoManager.getInstance().setContentData(TroubleInfoManager.getInstance().parseOkomariContentsModel(responseParam_http, this));
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName () + " onResponse:" + "failed parseSignedURLModel");
            TroubleInfoManager.getInstance().setContentData(null);
        }

        // If the info timer cannot be released, the content data is also set to null, but the
        // screen below still opens.
        if (!releaseInfoGetTimer()){
            // タイマーがリリースできない場合
            TroubleInfoManager.getInstance().setContentData(null);
        }
        progressDialogClose();

        // TroubleSelectActivity receives the raw reply, firmware version, model name, token and
        // modelList. It is started for a result so that a cancel brings the thanks toast through
        // onActivityResult.
        Intent intent = new Intent(MainActivity.this, TroubleSelectActivity.class);
        intent.putExtra("trouble_content", responseParam);
        intent.putExtra("VERSION", deviceMmi.getFwVersion().getValue());
        intent.putExtra("MODELID", MainActivity.this.getString(Constants.getDeviceModel(deviceModel).getResourceId()));
        intent.putExtra("TOKEN", dataStore.getDeviceToken());
        intent.putStringArrayListExtra("MODELLIST", modelList);
        intent.putExtra("toast_display", true);

        startActivityForResult(intent, REQUEST_OKOMARISELECT);
        // The listener is removed after one handled reply. The details button registers it again
        // before its next request.
        LogStorage.getInstance().removeListener(this);
    }

    /**
     * {@inheritDoc}
    */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // LAUNCH_OKOMARISELECTからの応答
        if ((requestCode == REQUEST_OKOMARISELECT) && (resultCode == RESULT_CANCELED)) {
            // サンクスメッセージ表示（サンクスダイアログを表示）
            TroubleInfoManager.getInstance().showThanksToast(MainActivity.this);
        }
    }


    private void refreshButtonFwPromote() {
        // モデルコードを元に、必要なお知らせの表示を行う
        InformationListManager.getInstance().getInformationFromApp(MainActivity.this);

        // The model code is the display string for the model of DeviceManager's current DeviceMmi.
        // getInformationFromApp runs first, so in-app notices are included in the count.
        String modelCode = this.getString(Constants.getDeviceModel(DeviceManager.getInstance().getDeviceMmi().getModelId().getValue()).getResourceId());
        // A count above zero shows the button. Zero makes it INVISIBLE, which keeps its space in
        // the layout.
        int count = InformationListManager.getInstance().getNoticeCount(this, 1, modelCode);

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " refreshButtonFwPromote " + count);

        int visible = (count > 0 ? View.VISIBLE : View.INVISIBLE);
        buttonFwPromote.setVisibility(visible);
    }

    private void showInformationDialog() {

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " showInformationDialog");

        // 表示件数のカウントを行う
        String modelCode = this.getString(Constants.getDeviceModel(DeviceManager.getInstance().getDeviceMmi().getModelId().getValue()).getResourceId());
        int count = InformationListManager.getInstance().getNoticeCount(this, 1, modelCode);

        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " noticeCount:" + count);

        // Zero notices does nothing, one notice is opened directly by its source, and two or more
        // are shown as a list.
        if (count == 0){
            // 0件の場合は、何も行わない
        } else if (1 == count){
            // 1件の場合は、infoAcqSrcを用い、処理を分岐する
            InformationListItem item = InformationListManager.getInstance().getNoticeList(this, 1, modelCode).get(0);

            // infoAcqSrc 0 is a server notice opened from its URL and marked read only when
            // showing succeeds. Source 1 is an in-app notice whose id maps to NoticeIdFromApp, and
            // only FW_UPDATE acts, by starting the firmware flow.
            int infoAcqSrc = item.getInfoAcqSrc();
            int noticeId = item.getNoticeId();
            if (0 == infoAcqSrc) {
                // サーバーからurlを取得して開く
                if (InformationListManager.getInstance().showInformationFromServer(this, item.getInfoUrl())) {
                    // 既読をセットする
                    InformationListManager.getInstance().setNoticeRead(modelCode, infoAcqSrc, noticeId);
                }
            } else if (1 == infoAcqSrc) {
                // アプリ内通知のため、取得した情報から所望のダイアログを表示させるのみ
                InformationListManager.NoticeIdFromApp noticeIdFromApp = InformationListManager.NoticeIdFromApp.valueOf(noticeId);
                switch (noticeIdFromApp) {
                    case FW_UPDATE:
                        createFotaManager();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // 2件以上の場合は、リストにして取得し、表示させる
            InformationListManager.getInstance().showInformationList(MainActivity.this, modelCode, 1);
        }
    }

    /**
     * ボリューム変更可能なオブジェクトか否かの判定
     *
     * @param id  判定オブジェクトID
     * @return true：ボリューム変更可能　false:ボリューム変更不可
     */
    private boolean isTouchVolumeChangeObject(final int id) {

        // The mask and both step buttons count as volume controls. onTouch uses this check to set
        // the bar's touch state on ACTION_DOWN.
        if (id == R.id.seekBarVolumeMask || id ==R.id.buttonDecrease || id ==R.id.buttonIncrease ) {
            return true;
        }
        return false;
    }

}
