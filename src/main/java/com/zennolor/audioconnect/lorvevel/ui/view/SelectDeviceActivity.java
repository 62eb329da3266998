/*
 * Shows the registered headphones that are paired with the phone, and starts the follow-up flows
 * that a trouble notification can request. onCreate fixes the saved view state and wires the add
 * and find buttons. onResume registers for A2DP events, rebuilds the list through refreshView, and
 * then acts once on the boot type held by TroubleInfoManager: a trouble dialog, a solved check, or
 * opening a notice page in the browser. The offline choice of the trouble dialog requests a
 * pre-signed URL from LogStorage. Its answer comes back in onResponse, which closes the progress
 * dialog and opens TroubleSelectActivity with request code 100; onActivityResult handles the
 * result of that screen.
 */
package com.zennolor.audioconnect.lorvevel.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.SettingsActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.manager.TroubleAwsManager;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.SelectDeviceAdapter;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.ui.view.FindMeActivity;
import com.zennolor.audioconnect.ui.view.StartPairingActivity;
import com.zennolor.audioconnect.ui.view.TroubleSelectActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;
import com.zennolor.audioconnect.util.TwiceClickStopper;

import java.util.ArrayList;

/**
 * ペアリング申請済みデバイスを表示するActivity
 */
public class SelectDeviceActivity extends BaseActivity implements BluetoothStateReceiver.BluetoothA2dpListener , LogStorageListener {

    /**
     * The text of this key is the same as the extra that onCreate and onKeyDown read. When that
     * extra is true, onCreate keeps the saved view state instead of forcing the select-device
     * state, and the back key returns to SettingsActivity.
     */
    public static final String ACTION_FROM_SETTING = "ACTION.SELECT.DEVICE.ACTIVITY.FROM.SETTING";
    public static final String ACTION_UPDATE = "ACTION.SELECT.DEVICE.ACTIVITY.UPDATE";

    /**
     * The add button is always shown. Its start and end margins are changed by
     * changeSearchHeadphoneButtonVisible depending on whether the find button is visible.
     */
    private Button btn_add_device;
    private Button btn_find_device;

    /* Data */
    private ArrayList<BluetoothDeviceInfo> mDataset = new ArrayList<>();

    /* RecycleView */
    private SelectDeviceAdapter mAdapter;
    /**
     * Looked up again on every refreshView. The layout manager below is created once and given to
     * the view on each refresh.
     */
    private RecyclerView mRecyclerView = null;
    private LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

    private DataStore dataStore;
    /**
     * Holds the state saved before onCreate overwrites it, so the previous screen state can still
     * be read after the reset.
     */
    private ViewState.ViewStateEnum oldViewState = ViewState.ViewStateEnum.STATE_NONE;

    /**
     * A single stopper is shared by both buttons, so a press on one also blocks the other until
     * onStop or refreshView calls reset.
     */
    public TwiceClickStopper toNext = new TwiceClickStopper();

    private final  Handler handler  = new Handler();

    /**
     * デバイスリスト（ペアリング済みデバイス一覧）の定義
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        // SettingsActivity is started with this extra when the back key is pressed in onKeyDown.
        // finish() only schedules the close, so the rest of onCreate still runs and sets up the
        // layout.
        if(getIntent().getBooleanExtra("BACK_FROM_SELECT", false)){
            finish();
        }

        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity onCreate.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);

        // Find Button
        btn_add_device = findViewById(R.id.btn_add_device);
        btn_find_device = findViewById(R.id.btn_find_device);

        // 追加(+)ボタン
        btn_add_device.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ボタンダブルクリック対策
                if( !toNext.checkAndSet() ) { return; }
                // FROM_SELECT tells the pairing screen that it was opened from this list.
                Intent nextIntent = new Intent(SelectDeviceActivity.this, StartPairingActivity.class);
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.putExtra( "FROM_SELECT", true );
                startActivityAssumedAsync( nextIntent, SelectDeviceActivity.this);
            }
        });

        // Find Wireless Headphone(PANA)ボタン
        btn_find_device.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // ボタンダブルクリック対策
                if( !toNext.checkAndSet() ) { return; }
                Intent nextIntent = new Intent(SelectDeviceActivity.this, FindMeActivity.class);
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAssumedAsync( nextIntent, SelectDeviceActivity.this);
            }
        });

        dataStore = new DataStore(this);
        // Both the enum conversion and the comparison below read the state that was stored before
        // this screen changed it.
        oldViewState = ViewState.ViewStateEnum.getViewStateEnum(dataStore.getViewState());
        // Example: a saved STATE_UPDATE always becomes STATE_SELECT_DEVICE. Any other saved state
        // becomes STATE_SELECT_DEVICE unless the settings extra is true, in which case the saved
        // state is left as it is.
        if(dataStore.getViewState() == ViewState.ViewStateEnum.STATE_UPDATE.getId()){
            // Regardless of the update state saved last time, the screen state on the SelectDeviceActivity screen is the select device state
            dataStore.setViewState(ViewState.ViewStateEnum.STATE_SELECT_DEVICE);
        }
        else {
            if (!getIntent().getBooleanExtra("ACTION.SELECT.DEVICE.ACTIVITY.FROM.SETTING", false)) {
                dataStore.setViewState(ViewState.ViewStateEnum.STATE_SELECT_DEVICE);
            }
        }

        // The data store and view state are set before this check. Without permission, the find
        // button keeps its layout default and TroubleInfoManager gets no data store.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            return;
        }

        // Passing null makes the helper fetch the paired devices itself, because no list has been
        // built yet at this point.
        changeSearchHeadphoneButtonVisible(this.isContainTwsInRegistered(null));

        // TroubleInfoManager receives its own DataStore instance, not the field above.
        TroubleInfoManager.getInstance().setDataStore(new DataStore(this));
    }

    /**
     * Activityの初期設定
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
        // Without Bluetooth permission, listener registration, the list refresh and all boot-type
        // handling are skipped on this resume.
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }

        // From here on, A2DP connect and disconnect events reach btA2dpOn and btA2dpOff.
        BluetoothStateReceiver.setBtA2dpListener(this, "SelectDeviceActivity");

        // The list is refreshed before the trouble flows so that modelList holds the recognized
        // model names, which onResponse passes on to TroubleSelectActivity.
        this.refreshView();

        // Each branch resets the boot type to NONE before it shows any UI, so a later resume does
        // not repeat the flow. In this branch the reset comes before the path check, so a null or
        // empty path also consumes the request.
        if(TroubleInfoManager.BootType.TROUBLE_SELECT.equals(TroubleInfoManager.getInstance().getBootType())){
            String contentPath = TroubleInfoManager.getInstance().getContentPath();
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);
            if(contentPath != null && !contentPath.isEmpty()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The four handlers are yes, show offline, not solved and cancel. They
                        // report codes 1, 2, 0 and 0 to startLogUploadTrouble.
                        TroubleInfoManager.getInstance().showOkomariConfirmDialog(
                                SelectDeviceActivity.this
                                , (dialog, which) -> {
                            //はい
                            startLogUploadTrouble(1);
                            dialog.dismiss();
                            // The evaluation dialog appears only when both the review FAQ flag and
                            // the evaluation induction setting are true. In every other case the
                            // thanks toast is shown directly.
                            if (TroubleInfoManager.getInstance().getReviewFAQFlag()) {
                                if (dataStore.getEvaluationInduction()) {
                                    TroubleInfoManager.getInstance().showEvaluationInductionDialog(
                                            SelectDeviceActivity.this
                                            , (dialog1, which12) -> {
                                                //スキップしない
                                                TroubleInfoManager.getInstance().appReviewFlow(SelectDeviceActivity.this);
                                            }
                                            , (dialog12, which1) -> {
                                                //スキップ
                                                TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                                            }
                                    );
                                } else {
                                    TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                                }
                            } else {
                                TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                            }
                        } // はい

                        , (dialog, which) -> {
                            //オフラインで表示するボタンを押す
                            startLogUploadTrouble(2);
                            // The listener is registered before the request is sent, so the reply
                            // from LogStorage reaches onResponse on this activity.
                            TroubleInfoManager.getInstance().initializeLogStorage();
                            LogStorage.getInstance().setListener(SelectDeviceActivity.this);
                            // The progress dialog cannot be cancelled. It is closed by
                            // progressDialogClose in onResponse or in onPause.
                            mProgressDialog = new AlertDialog.Builder(SelectDeviceActivity.this)
                                    .setView(R.layout.dialog_info_get)
                                    .setCancelable(false)
                                    .create();
                            mProgressDialog.show();
                            // The timer runs alongside the request. onResponse later checks
                            // releaseInfoGetTimer to decide whether the parsed content is kept.
                            infoGetTimer(SelectDeviceActivity.this);

                            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: logstorage_requestPreSignedURL:"+contentPath);
                            // contentPath was captured before this dialog was shown. onResponse
                            // reads the path again from TroubleInfoManager to decide whether to
                            // handle the reply.
                            LogStorage.getInstance().logstorage_requestPreSignedURL(LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO, contentPath);
                            dialog.dismiss();
                            }

                        , (dialog, which) -> {
                            //解決しませんでした
                            startLogUploadTrouble(0);
                            dialog.dismiss();
                            TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                        }// いいえ

                        , dialog -> {
                                startLogUploadTrouble(0);
                                dialog.dismiss();
                                TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                        }// Cancel
                        );
                    }
                });
            }
        }
        else if(TroubleInfoManager.BootType.CONFIRM_SOLVED.equals(TroubleInfoManager.getInstance().getBootType())){
            // LogStorage is initialized, and the fixed-ID notification for the solved check is
            // cancelled before the dialog appears.
            TroubleInfoManager.getInstance().initializeLogStorage();

            // NotificationManagerを生成する
            NotificationManager mNotificationManager = new NotificationManager();
            // IDが決まっている通知のキャンセル
            mNotificationManager
                    .deleteNotification(Constants.NotificationId.OKOMARI_CONFIRM_SOLVE_NOTIFICATION_ID.getNotificationId());
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            TroubleInfoManager.getInstance().showConfirmSolvedDialog(
                    this,
                    (dialog, which) -> {
                        //はい
                        startLogUploadResolve(true);
                        dialog.dismiss();
                        // The thanks toast after yes depends on the stored toast-display setting.
                        if(dataStore.getToastDisplay()) {
                            TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                        }
                    }
                    , (dialog, which) -> {
                        //いいえ
                        startLogUploadResolve(false);
                        dialog.dismiss();
                        // After a no, the apology dialog offers either the support page or an
                        // acknowledge button. Both close the apology dialog.
                        TroubleInfoManager.getInstance().showApologyDialog(
                                SelectDeviceActivity.this
                        , (dialog1, which1) -> {
                            //すべてのページを表示
                            String supportUri = TroubleInfoManager.getInstance().getSupportUri();
                            // A null or empty support URI opens nothing and shows no toast. If no
                            // app can handle the view intent, an alert is shown instead, and its
                            // OK button may show the thanks toast.
                            if(supportUri != null && !"".equals(supportUri)) {
                                Uri uri = Uri.parse(supportUri);
                                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(browser);
                                }catch (ActivityNotFoundException e){
                                    new AlertDialog.Builder(SelectDeviceActivity.this)
                                            .setMessage(R.string.text_no_browser)
                                            .setPositiveButton(R.string.button_ok,
                                                    (dialog12, which13) -> {
                                                        dialog12.dismiss();
                                                        if(dataStore.getToastDisplay()) {
                                                            TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                                                        }
                                                    }
                                            )
                                            .setCancelable(false)
                                            .show();
                                }
                            }
                            // This is reached whether or not the browser opened. When the browser
                            // does open, no thanks toast is shown.
                            dialog1.dismiss();
                        }
                        , (dialog13, which12) -> {
                                    //了解
                                    dialog13.dismiss();
                                    if(dataStore.getToastDisplay()) {
                                        TroubleInfoManager.getInstance().showThanksToast(SelectDeviceActivity.this);
                                    }
                            }
                        );
                    }
            );
        }
        else if(TroubleInfoManager.BootType.NOTICE.equals(TroubleInfoManager.getInstance().getBootType())){
            String contentPath = TroubleInfoManager.getInstance().getContentPath();
            // The page address is built by TroubleAwsManager from the stored content path. A null
            // or empty result opens nothing.
            String uri = TroubleAwsManager.getInstance().getInfoUrl(contentPath);
            TroubleInfoManager.getInstance().setBootType(TroubleInfoManager.BootType.NONE);

            if (uri != null && !"".equals(uri)) {
                Uri url = Uri.parse(uri);
                Intent browser = new Intent(Intent.ACTION_VIEW, url);
                try {
                    startActivity(browser);
                } catch (ActivityNotFoundException e) {
                    // Unlike the support-page path, this alert shows no thanks toast when it is
                    // dismissed.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.text_no_browser)
                            .setPositiveButton(R.string.button_ok,
                                    (dialog1, which) -> {
                                        dialog1.dismiss();
                                    }
                            )
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }

    /**
     * Activityの終了処理
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();

        // Closes any progress dialog still open from the offline request when the screen leaves
        // the foreground.
        progressDialogClose();
    }

    /**
     * Activityの終了処理
     */
    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
        // Re-arms the buttons so that they work again when the user returns from a screen they
        // opened.
        toNext.reset();
    }

    /**
     * Activityの終了処理
     */
    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        // The current update device is cleared and the LogStorage listener is removed, so replies
        // are not delivered to a destroyed activity.
        dataStore.setCurrentUpdateDevice("");
        LogStorage.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * デバイスリストの定義
     */
    private void refreshView() {
        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity refreshView.");
        // Re-arms the buttons each time the list is rebuilt, including rebuilds caused by A2DP
        // events.
        toNext.reset();
        // Works on a copy of the manager's paired list. The same copy is used again below for the
        // TWS check.
        ArrayList<BluetoothDeviceInfo> bluetoothDevices = new ArrayList<>(DeviceManager.getInstance().getPairingBluetoothDevices());
        // リスト情報を保持（Bluetooth情報とビューの更新通知を紐付けるため）
        mDataset = new ArrayList<>();
        // リスト中にペアリングされているデバイス名を取得(デバイス種別判断のため)
        modelList = new ArrayList<>();
        for (BluetoothDeviceInfo info : bluetoothDevices) {
            // Only devices whose name matches a known model are listed. Their model names are
            // collected in modelList in the same order as mDataset.
            Constants.DeviceModel deviceModelPana = Constants.getDeviceModelPana(info.getBluetoothDevice().getName());
            // デバイス種が取得できなかった = ペアリング済みだがSeconclub未登録機種と判断されるため処理しない
            if (null == deviceModelPana) {
                continue;
            }
            modelList.add(deviceModelPana.getModelName());
            mDataset.add(info);
            // 最大表示デバイス数以降の考慮
            if (mDataset.size() >= 10) {
                break;
            }
        }

        // リスト表示アダプター
        mAdapter = new SelectDeviceAdapter(mDataset, this);

        // RecycleView
        mRecyclerView = findViewById(R.id.rView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        if (mDataset.size() != 0){
            DividerItemDecoration decor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            decor.setDrawable(getDrawable(R.drawable.list_devide_line));
            // Existing decorations are removed first; otherwise each refresh would add one more
            // divider decoration.
            while (mRecyclerView.getItemDecorationCount() > 0) {
                mRecyclerView.removeItemDecorationAt(0);
            }
            mRecyclerView.addItemDecoration(decor);

            mAdapter.notifyDataSetChanged();
            // The TWS check is given the full paired list, not mDataset, so a TWS model beyond the
            // tenth entry still shows the find button.
            changeSearchHeadphoneButtonVisible(isContainTwsInRegistered(bluetoothDevices));
        } else {
            mAdapter.notifyDataSetChanged();
            // With no recognized devices, the find button is hidden without scanning the list
            // again.
            changeSearchHeadphoneButtonVisible(false);
        }
    }

    /**
     * 端末情報設定画面から遷移した場合に、物理バックボタンを押したときの処理
     * @param keyCode キーコード
     * @param event   イベント
     * @return true:trueを返却（処理終了） / 上記以外:親メソッドを呼び出し、その結果を返却
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This applies only when the screen was opened from settings. SettingsActivity is reopened
        // with CLEAR_TOP and BACK_FROM_SELECT, this screen finishes, and returning true consumes
        // the key.
        if((keyCode == KeyEvent.KEYCODE_BACK) &&
                getIntent().getBooleanExtra("ACTION.SELECT.DEVICE.ACTIVITY.FROM.SETTING", false)){
            Intent nextIntent = new Intent(this, SettingsActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextIntent.putExtra("BACK_FROM_SELECT", true);
            startActivityAssumedAsync( nextIntent, this);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * リストの情報からTWSがペアリングされているかをチェックし、結果を返す
     * 入力値がある場合は、以降はこの値を判定に使う（取得済みBluetoothDeviceを再取得しないため）
     *
     * @param bluetoothDevices 既にDeviceManagerから取得済みのペアリングデバイス（必要なければnull指定でOK）
     */
    private boolean isContainTwsInRegistered(ArrayList<BluetoothDeviceInfo> bluetoothDevices) {
        // A null argument loads a fresh copy of the paired devices. Otherwise the given list is
        // scanned as it is.
        ArrayList<BluetoothDeviceInfo> deviceArray = (bluetoothDevices == null) ?
                new ArrayList<>(DeviceManager.getInstance().getPairingBluetoothDevices()) :
                bluetoothDevices;
        for (BluetoothDeviceInfo deviceInfo : deviceArray) {
            Constants.DeviceModel deviceModelPana =
                    Constants.getDeviceModelPana(deviceInfo.getBluetoothDevice().getName());
            if (deviceModelPana == null) { // Seconclub未対応の機種
                continue;
            }
            // Returns true at the first recognized model found in the TWS model list. Unrecognized
            // names are skipped, and an empty list returns false.
            if (Constants.DeviceModelListTws().contains(deviceModelPana)) {
                MyLogger.getInstance().debugLog(10, "SelectDeviceActivity isContainTwsInRegistered returned true, so appeared search headphone button.");
                return true;
            }
        }
        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity isContainTwsInRegistered returned false, so disappeared search headphone button.");
        return false;
    }

    /**
     * 「完全ワイヤレスイヤホン検索」ボタンの表示状態を変更する
     */
    private void changeSearchHeadphoneButtonVisible(boolean isVisible) {
        if (isVisible) {
            btn_find_device.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParamsAdd = btn_add_device.getLayoutParams();
            // This cast only succeeds when the add button's layout parameters are
            // MarginLayoutParams, which holds when the button sits in a layout that uses margins.
            ViewGroup.MarginLayoutParams margin = ((ViewGroup.MarginLayoutParams) layoutParamsAdd);
            margin.setMarginStart(getResources().getDimensionPixelSize(R.dimen.margin_button_outside));
            margin.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.margin_button_interval));
            // Setting the parameters again makes the changed margins take effect on the next
            // layout pass.
            btn_add_device.setLayoutParams(layoutParamsAdd);
        } else {
            btn_find_device.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParamsAdd = btn_add_device.getLayoutParams();
            ViewGroup.MarginLayoutParams margin = ((ViewGroup.MarginLayoutParams) layoutParamsAdd);
            margin.setMarginStart(getResources().getDimensionPixelSize(R.dimen.margin_selectdevice_button));
            margin.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.margin_selectdevice_button));
            btn_add_device.setLayoutParams(layoutParamsAdd);
        }
    }

    /**
     * A2DP（接続）をリッスンします。
     */
    @Override
    public void btA2dpOn(BluetoothDevice connectedDevice) {
        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOn:");
        // The list is refreshed on every connect event, even when the state check below stops the
        // move to the connected view.
        this.refreshView();
        int viewState = dataStore.getViewState();

        // The connected view opens only in the select-device or connect-device state. In any other
        // state the event changes only the list.
        if ((viewState != ViewState.ViewStateEnum.STATE_SELECT_DEVICE.getId()) &&
                (viewState != ViewState.ViewStateEnum.STATE_CONNECT_DEVICE.getId())) {
            MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOn Listen, but ViewSate was :" + viewState);
            return;
        }

        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOn Listen.");
        super.moveToConnectedView(connectedDevice);
    }

    /**
     * A2DP（切断）をリッスンします。
     */
    @Override
    public void btA2dpOff(BluetoothDevice disconnectedDevice) {
        MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOff:");
        this.refreshView();

        // reviewSelectDevice runs only when the base-class check returns true for the disconnected
        // device. Otherwise only the list is refreshed.
        if (super.isDisconnectConnectingDevice(disconnectedDevice)) {
                MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOff: executed reviewSelectDevice.");
            super.reviewSelectDevice();
        } else {
            MyLogger.getInstance().debugLog(10, "SelectDeviceActivity btA2dpOff: no execute.");
        }
    }

    @Override
    public void onResponse(LogStorage.REQUEST_CODE request_code, int result, String responsedata) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:"+request_code.toString()+":"+result);
        // Replies for other request codes are ignored, and the listener stays registered for them.
        if(!LogStorage.REQUEST_CODE.REQUEST_OKOMARIGOTO.equals(request_code)){
            return;
        }

        // An empty path means this reply has already been handled. The path is cleared right after
        // this check, so a second reply for the same request returns here.
        if(TroubleInfoManager.getInstance().getContentPath().equals("")){
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:getContentPath");
            return;
        }

        TroubleInfoManager.getInstance().setContentPath("");
        try {
            // The response data is passed to getHttp, and the returned JSON is parsed. Any
            // exception during either step sets the content data to null.
            String responseJsongData = TroubleInfoManager.getInstance().getHttp(responsedata);
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:"+responseJsongData);
            TroubleInfoManager.getInstance().setContentData(TroubleInfoManager.getInstance().parseOkomariContentsModel(responseJsongData,this));
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResponse:"+"failed parseSignedURLModel");
            TroubleInfoManager.getInstance().setContentData(null);
        }
        // When releaseInfoGetTimer returns false, the parsed content is discarded even if parsing
        // succeeded.
        if(!releaseInfoGetTimer()){
            TroubleInfoManager.getInstance().setContentData(null);
        }
        progressDialogClose();

        // The trouble screen still opens when the content is null. The raw response, device token
        // and model names are passed as extras.
        Intent nextIntent = new Intent(this, TroubleSelectActivity.class);
        nextIntent.putExtra("trouble_content", responsedata);
        nextIntent.putExtra("VERSION", "");
        nextIntent.putExtra("MODELID", "");
        nextIntent.putExtra("TOKEN",  dataStore.getDeviceToken());
        nextIntent.putStringArrayListExtra("MODELLIST", modelList);
        nextIntent.putExtra("toast_display", true);
        // Request code 100 is matched in onActivityResult.
        startActivityForResult(nextIntent,100);

        // The listener is removed after one handled reply. The offline flow registers it again
        // before each new request.
        LogStorage.getInstance().removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        if(requestCode==100) {
            // Only a cancelled result from the trouble screen shows the thanks toast. Other
            // results and request codes do nothing.
            if (resultCode == RESULT_CANCELED) {
                TroubleInfoManager.getInstance().showThanksToast(this);
            }
        }
    }

}
