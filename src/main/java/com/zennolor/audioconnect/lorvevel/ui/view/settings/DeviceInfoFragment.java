/*
 * Shows details for the Bluetooth device selected in DeviceManager (model, color, firmware version
 * and state, address) and runs the firmware-over-the-air transfer for it. onCreateView resolves
 * the address and DeviceMmi and inflates the layout. Each onResume calls refresh, which looks the
 * views up again, re-registers observers on the DeviceMmi LiveData and draws the screen. Those
 * observers lead into dispFw, which picks text and button visibility from the firmware state and
 * from battery flags that the left and right battery observers derive through checkBattery. A
 * transfer starts from the confirmation dialog, or directly in refresh when the EXEC_FOTA argument
 * is set; it shows FotaTransferDialogFragment, blocks Back through doFota, and the two error
 * observers undo that state.
 */
package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceFotaLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.lorvevel.util.Utility;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.view.FittingActivity;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;

/**
 * デバイス詳細画面
 */

public class DeviceInfoFragment extends Fragment {

    /** Bluetoothアドレス */
    private String address;
    /** デバイス制御 */
    private DeviceMmi deviceMmi;
    /** デバイス情報DB */
    private DataStore dataStore;
    /** ベースアクティビティインスタンス */
    private BaseActivity baseActivity;
    /** アクションバー */
    private ActionBar actionbar;

    /* ---------- viewインスタンス ---------- */
    /** TextViewモデル */
    private TextView textViewModelId;
    /** Textviewモデル色 */
    private TextView textViewModelColor;
    /** Textviewファームウェアバージョン */
    private TextView textViewFirmVer;
    /** Textviewファームウェア状態 */
    private TextView textViewFirmState;
    /** Textviewファームウェア進捗状況 */
    private TextView textViewFirmProgress;
    /** ボタン */
    private Button buttonTransfer;
    /** MACアドレス */
    private TextView textViewBTAddress;
    /** ファームアップデートボタン領域 */
    private View layout_fw_update;
    /** ボタン(モデル色) */
    private Button buttonModelColor;
    /** モデル色の表示領域 */
    private ViewGroup viewGroupModelColor;

    private String model;

    /* ---------- LiveData ---------- */
    /** モデルID */
    private MutableLiveData<DeviceMmiConstants> modelId;
    /** モデル色 */
    private Constants.DeviceColor modelColor;
    /** ファームウェアバージョン */
    private MutableLiveData<String> firmwareVersion;
    /** ファームウェア進捗 */
    private MutableLiveData<Integer> firmwareProgress;
    /** ファームウェア状態 */
    private MutableLiveData<Integer> firmwareState;
    /** ファームウェア更新可能 */
    private MutableLiveData<Boolean> isUpdatable;
    /** ファームウェア転送可能 */
    private MutableLiveData<Boolean> isTransferable;
    /** バッテリー残量 */
    private MutableLiveData<Integer> batteryL;
    /**
     * Right-channel battery level from DeviceMmi, paired with batteryL; the observers in refresh
     * read -1 as no reading and any value below 40 as too low.
     */
    private MutableLiveData<Integer> batteryR;
    /** バッテリー不足 */
    private MutableLiveData<Boolean> batteryNotSufficient;
    /** 転送進捗 */
    private MutableLiveData<Integer> updateProgress;
    /** 転送エラー */
    private MutableLiveData<Boolean> firmTransferError;
    /** アップデートエラー */
    private MutableLiveData<Boolean> firmUpdateError;

    /**
     * LRバッテリー状態を保持（-1:取得不可, 0:不足, 1:十分, 2:初期値）
     */
    /** Lchバッテリー状態 */
    private int LState = 2;
    /** Rchバッテリー状態 */
    private int RState = 2;

    /* ---------- 色選択ダイアログ ---------- */
    /** ダイアログ */
    private AlertDialog colorList;
    /** 色名の一覧 */
    private String[] slist;
    /** デバイス色 */
    private ArrayList<Constants.DeviceColor> deviceColors;
    /** ダイアログ（転送確認） */
    private AlertDialog tranferWarningDialog;

    /** 片側使用判定用フラグ */
    private boolean isSingleUse = false;

    /** FOTAエラー発生か */
    private boolean isFotaError = false;

    /**
     * 表示中フラグ
     * true：ダイアログを表示中、遷移先アクティビティに遷移する処理中、のいずれか
     * false：いずれでもない
     */
    private boolean isShowing = false;

    /** 表示時にFOTAを実行するか */
    private boolean isExecFota = false;

    /* ---------- ダイアログ ---------- */
    /** 転送中ダイアログ */
    private FotaTransferDialogFragment fotaTransferDialogFragment;
    /** FOTA関連のLiveDataを監視するObserver */
    private Observer fotaObserver;
    /** 転送時エラー */
    private AlertDialog transferErrDialog;
    /** アップデートエラー */
    private AlertDialog updateErrDialog;
    /** ブラウザ未検出ダイアログ */
    private AlertDialog noBrowserDialog = null;
    /** FOTAフラグ */
    private boolean doFota = false;

    /** getInstance */
    public static Fragment getInstance() {
        // Creates a fragment with no arguments, so isExecFota stays false and nothing starts
        // automatically; an automatic transfer needs arguments holding EXEC_FOTA set before the
        // fragment is created.
        return new DeviceInfoFragment();
    }

    /**
     * {@inheritDoc}
     * @param inflater 新しいビューオブジェクトに適用する設定を埋め込むインブラデータ
     * @param container 親ビュー
     * @param savedInstanceState 保存されているインスタンス状態
     * @return 生成したビュー、生成しない場合はnull
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView:");

        // FOTA実行フラグ取得
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing bundle or key leaves the flag false; refresh consumes it once and clears
            // it, so a later resume does not start a second transfer.
            isExecFota = bundle.getBoolean("EXEC_FOTA", false);
        }
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView: isExecFota = " + isExecFota);


        // ベースアクティビティ
        baseActivity = (BaseActivity)getActivity();

        // ActionBar
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // The host must be an AppCompatActivity with a support action bar; the baseActivity cast
        // above likewise needs a BaseActivity host, and that reference is used by the link,
        // fitting and maintenance navigation.
        actionbar = appCompatActivity.getSupportActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.xml.custom_actionbar);
        // The title is looked up on the activity, not on the inflated layout, because it lives in
        // the custom action bar view set just above.
        TextView titleTextView = appCompatActivity.findViewById(R.id.tvTitle);
        titleTextView.setText(R.string.title_device_info);

        // 「＜」ボタンの表示
        actionbar.setDisplayHomeAsUpEnabled(true);
        // The up button is turned off again while a transfer runs and restored by the two error
        // observers.
        actionbar.setHomeButtonEnabled(true);

        // データストア
        dataStore = new DataStore(getContext());

        // パーミッションチェック
        PermissionManager pm = PermissionManager.getInstance();
        // Without Bluetooth permission the fragment gets no view; onResume repeats the same check
        // and skips refresh, which would otherwise look up views that were never inflated.
        if(!pm.isBluetoothPermission())
        {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreateView: Bluetooth Permission was denied.");
            return null;
        }

        // Bluetoothアドレスの取得
        address = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        // An empty address means no device has been chosen yet, so the user is sent to device
        // selection and the host activity is finished instead of drawing an empty screen.
        if (address.equals("")) {
            // 未選択時、デバイス選択画面へ遷移
            BaseActivity baseActivity = (BaseActivity)getActivity();
            Intent intent = new Intent(baseActivity, SelectDeviceActivity.class);
            // The selection screen is started as a new task through BaseActivity, and null is
            // returned because this screen is being closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            baseActivity.startActivityAssumedAsync(intent, baseActivity);
            getActivity().finish();
            return null;
        }
        // Every later call reaches the device through this object; refresh casts it to
        // DeviceMmiLorvevel for the FOTA parts.
        deviceMmi = DeviceManager.getInstance().getDeviceMmi(address);

        // Fragmentの設定
        View v = inflater.inflate(R.layout.fragment_device_info, container, false);

        // キーイベント
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the event, so Back is swallowed only on key release and
                // only while doFota is set, keeping the user on this screen during a transfer;
                // otherwise Back passes on to the activity.
                return (keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP) && doFota;
            }
        });

        // The root view must be focusable and hold focus to receive the key events handled above.
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        return v;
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
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");

        super.onResume();

        // パーミッションチェック
        PermissionManager pm = PermissionManager.getInstance();
        if(!pm.isBluetoothPermission())
        {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume: Bluetooth Permission was denied.");
            return;
        }
        // 画面復帰時
        isShowing = false;
        // Clearing isShowing first re-enables the link, fitting and maintenance actions once their
        // screen has closed; refresh then redraws everything, which is also how a color change is
        // shown, because the color dialog calls onResume directly.
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");

        super.onPause();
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
        // Dialogs tied to this screen are closed here so none stays attached to the window after
        // the fragment is gone.
        super.onDestroy();


        // 表示しているかもしれない各ダイアログ
        if(null != transferErrDialog && transferErrDialog.isShowing())
            transferErrDialog.dismiss();
        if(null != updateErrDialog && updateErrDialog.isShowing())
            updateErrDialog.dismiss();

        if (null != fotaTransferDialogFragment) {
            // Also nulls fotaTransferDialogFragment, so nothing keeps a reference to the transfer
            // dialog.
            dismissModalFotaTransfer();
        }

        if(null != colorList && colorList.isShowing())
            colorList.dismiss();


        // dataStore is set in onCreateView before the permission check; the device recorded as
        // under update is released here even if a transfer is still running.
        if(null != dataStore)
        {
            // 更新中デバイスの保持を解除する
            dataStore.setCurrentUpdateDevice("");
        }
    }

    /**
     * 情報を更新する
     */
    private void refresh() {

        /** TextViewモデルID */
        textViewModelId = getActivity().findViewById(R.id.textViewModelId);
        /** Textviewモデル色 */
        textViewModelColor = getActivity().findViewById(R.id.textViewModelColor);
        /** Textviewファームウェアバージョン */
        textViewFirmVer = getActivity().findViewById(R.id.textViewFirmwareVersion);
        /** Textviewファームウェア状態 */
        textViewFirmState = getActivity().findViewById(R.id.textViewFirmwareState);
        /** Textviewファームウェア進捗状況 */
        textViewFirmProgress = getActivity().findViewById(R.id.textViewFirmwareProgress);
        /** ボタン */
        buttonTransfer = getActivity().findViewById(R.id.buttonTransfer);


        /** ファームアップデートボタン */
        layout_fw_update = getActivity().findViewById(R.id.layout_firmware_update_buttons);
        // The update area starts hidden on each refresh; dispFw makes it visible for the
        // transferring, updating and two-sided transfer-ready states.
        layout_fw_update.setVisibility(View.GONE);
        /** MACアドレス */
        textViewBTAddress = getActivity().findViewById(R.id.textViewBTAdress);
        /** ボタン(モデル色) */
        buttonModelColor = getActivity().findViewById(R.id.buttonModelColor);
        /** モデル色の表示領域 */
        viewGroupModelColor = getActivity().findViewById(R.id.layout_modelcolor);

        // refresh runs on every onResume, so views are looked up again through the activity and
        // click listeners are replaced rather than added.
        buttonTransfer.setText(getString(R.string.pref_button_device_info_update));

        // Modeld
        modelId = deviceMmi.getModelId();
        // Removing this fragment's observers before observing again keeps repeated refresh calls
        // from stacking observers; because the fragment is already resumed, LiveData hands any
        // current value to the new observer at once.
        modelId.removeObservers(this);
        modelId.observe(this, new Observer<DeviceMmiConstants>() {
            @Override
            public void onChanged(DeviceMmiConstants deviceMMIConstants) {
                dispModeld(deviceMMIConstants);
            }
        });

        // モデル色
        modelColor = dataStore.getColor(address);
        dispColor(dataStore.getColor(address));

        // Example: a model whose color list holds one entry hides the button, while a list of two
        // or more shows it; showModelColorDialog builds its choices from the same list.
        if (Constants.getDeviceColors(modelId.getValue()).size() == 1) {
            // 色のバリエーションがないデバイスはボタンを表示しない
            buttonModelColor.setVisibility(View.GONE);
        } else {
            //　ボタンを表示する
            buttonModelColor.setVisibility(View.VISIBLE);
        }
        //　押下時に色選択ダイアログを表示する
        buttonModelColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModelColorDialog();
            }
        });

        // FWバージョン
        firmwareVersion = deviceMmi.getFwVersion();
        // The version is written once here directly; the observer that keeps it current is
        // registered only when a FOTA object exists below.
        textViewFirmVer.setText(firmwareVersion.getValue());

        // The FOTA block needs both a non-null object and existDeviceForaLorvevel() returning
        // true; on a first refresh without them firmwareState stays null and dispFw returns
        // without drawing.
        DeviceMmiLorvevel deviceMmiLorvevel = (DeviceMmiLorvevel) deviceMmi;
        // The FOTA LiveData, its observers and the transfer button listener are set up only when
        // an Lorvevel FOTA object exists.
        if (null != deviceMmiLorvevel && deviceMmiLorvevel.existDeviceForaLorvevel()) {

            // Each field keeps the device's LiveData so dispFw and checkBattery can read current
            // values; firmwareProgress and updateProgress both come from getTransferProgress.
            isUpdatable = deviceMmi.getdoUpdatePossible();
            isTransferable = deviceMmi.getdoTransferPossible();
            firmwareState = deviceMmi.getFwState();
            firmwareProgress = deviceMmi.getTransferProgress();
            batteryNotSufficient = deviceMmi.isLowBattery();
            updateProgress = deviceMmi.getTransferProgress();
            batteryL = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_LEFT);
            batteryR = deviceMmi.getBattery(DeviceMmiConstants.DEVICE_RIGHT);
            firmTransferError = deviceMmi.getTransferError();
            firmUpdateError = deviceMmi.getUpdateError();
            // Each source loses this fragment's observers before new ones are added, for the same
            // reason as the model id above.
            isUpdatable.removeObservers(this);
            isTransferable.removeObservers(this);
            firmwareState.removeObservers(this);
            batteryNotSufficient.removeObservers(this);
            firmwareVersion.removeObservers(this);
            firmwareProgress.removeObservers(this);
            firmTransferError.removeObservers(this);
            firmUpdateError.removeObservers(this);
            batteryL.removeObservers(this);
            batteryR.removeObservers(this);

            /** FOTA関連のLiveDataを監視するObserverインスタンス */
            fotaObserver = new Observer() {
                @Override
                public void onChanged(Object o) {
                    // One observer instance serves four sources, so a change in any of them
                    // redraws through dispFw; while the transfer dialog exists the redraw is
                    // skipped, until dismissModalFotaTransfer nulls the field.
                    if (fotaTransferDialogFragment == null) {
                        // 転送中以外
                        dispFw();
                        return;
                    }
                    // 転送中は、何もしない
                }
            };

            // バージョンアップの可否に応じて表示を切り替える
            isUpdatable.observe(this, fotaObserver);

            // ファームウェアの転送の可否に応じて表示を切り替える
            isTransferable.observe(this, fotaObserver);

            // ファームウェアの状態に応じて、表示を切り替える。
            firmwareState.observe(this, fotaObserver);

            // バッテリー残量によっては、表示を切り替える。
            batteryNotSufficient.observe(this, fotaObserver);

            // ファームウェアバージョンは表示のみ
            firmwareVersion.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // Unlike the shared observer, this one redraws even while the transfer dialog
                    // is open.
                    textViewFirmVer.setText(s);
                    // ファームウェアバージョン表示後に、ファームウェアの状態に応じて、表示を切り替える。
                    dispFw();
                }
            });

            // 転送の進捗率を反映させる
            firmwareProgress.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer progress) {
                    // 画面下部の文字列を更新する
                    String str = getString(R.string.pref_message_device_info_firmware_transfer_in_progress_TWS) + "    " + progress + "%";
                    // Example: a progress of 42 gives the in-progress message, four spaces and
                    // "42%".
                    textViewFirmProgress.setText(str);
                    // A null progress still prints as "null" in the text above but is not passed
                    // to the dialog.
                    if(null != fotaTransferDialogFragment && null != progress)
                    {
                        // ダイアログを更新する。
                        fotaTransferDialogFragment.setProgress(progress);
                    }
                }
            });

            // 転送異常を検知
            transferErrDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.pref_message_device_info_interruption)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .create();
            // The error dialog is built once per refresh, cannot be cancelled by Back or an
            // outside touch, and its OK button only closes it; the observer below decides when it
            // appears.
            firmTransferError.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    MyLogger.getInstance().debugLog(10, "DeviceInfoFragment firmTransferError observe onChanged:");
                    // Only true counts as an error; null or false is logged and ignored.
                    if ( aBoolean == null || !aBoolean) {
                        MyLogger.getInstance().debugLog(40, "DeviceInfoFragment firmTransferError observe onChanged: aBoolean was null or false.");
                        return;
                    }

                    // 更新中デバイスの保持を解除する
                    dataStore.setCurrentUpdateDevice("");

                    // The stored update device is released before this check, so it is cleared
                    // even when the update-error path already handled the transfer. isFotaError
                    // lets only the first of the two error observers recover, and is reset when a
                    // new transfer starts. Recovery redraws from refreshed FOTA info, sets the
                    // state back to transfer-ready, shows the message, restores up navigation,
                    // clears doFota so Back works, and closes the transfer dialog last, after
                    // which the shared observer redraws on later changes.
                    if (!isFotaError) {
                        // エラー発生時の処理
                        isFotaError = true;
                        // fotaInfoを更新
                        ((DeviceMmiLorvevel) deviceMmi).fotaInfo();
                        // 表示を反映
                        dispFw();
                        // 状態を転送可能に戻す
                        deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                        // エラーメッセージの表示
                        transferErrDialog.show();
                        // 「＜」ボタンの表示
                        actionbar.setDisplayHomeAsUpEnabled(true);
                        // FOTAが実行中のフラグを解除
                        setDoFota(false);
                        // 転送中ダイアログを閉じる
                        dismissModalFotaTransfer();
                    }
                }
            });

            // アップデートエラーを検知
            updateErrDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.pref_message_device_info_commit_failure)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .create();
            firmUpdateError.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    // Same pattern as the transfer-error observer: null or false is ignored and
                    // the stored update device is released first.
                    if ( aBoolean == null || !aBoolean) {
                        return;
                    }

                    // 更新中デバイスの保持を解除する
                    dataStore.setCurrentUpdateDevice("");

                    // If the transfer-error observer already recovered, the second dialog and
                    // reset are skipped.
                    if (isFotaError) {
                        // 画面更新済みの場合
                        return;
                    }
                    // The steps match the transfer-error recovery, except that the update-failure
                    // dialog is shown.
                    isFotaError = true;
                    // fotaInfoを更新
                    ((DeviceMmiLorvevel) deviceMmi).fotaInfo();
                    // 表示を反映
                    dispFw();
                    // 状態を転送可能に戻す
                    deviceMmi.setFwState(DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId());
                    // エラーメッセージの表示
                    updateErrDialog.show();
                    // 「＜」ボタンの表示
                    actionbar.setDisplayHomeAsUpEnabled(true);
                    // FOTAが実行中のフラグを解除
                    setDoFota(false);
                    // 転送中ダイアログを閉じる
                    dismissModalFotaTransfer();
                }
            });

            // 片側使用の確認
            batteryL.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer i) {
                    // The left level is sorted into LState: -1 is no reading, below 40 too low,
                    // anything else enough. stateChanged is true only when the class moves from a
                    // different known class; leaving the initial 2 never counts. Example: LState 1
                    // then a value of 30 gives LState 0 with stateChanged true, while a first
                    // value of 30 from 2 gives LState 0 with stateChanged false.
                    boolean stateChanged;
                    if(i == -1)
                    {
                        // バッテリー情報が取得できない（機器が装着されていない）状態とする
                        if(LState == -1 || LState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        LState = -1;
                    }
                    else if( i < 40)
                    {
                        if(LState == 0 || LState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        LState = 0;
                    }
                    else
                    {
                        if(LState == 1 || LState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        LState = 1;
                    }
                    // Both channel states are passed, so a change on either side re-evaluates
                    // one-sided use and low battery together.
                    checkBattery(LState, RState, stateChanged);
                }
            });
            batteryR.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer i) {
                    boolean stateChanged;
                    // Same sorting for the right channel; example: RState 0 followed by -1 gives
                    // RState -1 and stateChanged true.
                    if(i == -1)
                    {
                        // バッテリー情報が取得できない（機器が装着されていない）状態とする
                        if(RState == -1 || RState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        RState = -1;
                    }
                    else if( i < 40)
                    {
                        if(RState == 0 || RState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        RState = 0;
                    }
                    else
                    {
                        if(RState == 1 || RState == 2)
                        {
                            // すでにこの状態の場合は、stateChangedをfalseとする
                            stateChanged = false;
                        }
                        else
                        {
                            stateChanged = true;
                        }
                        RState = 1;
                    }
                    checkBattery(LState, RState, stateChanged);
                }
            });

            // ボタンのイベントリスナー
            buttonTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only opens a confirmation dialog; the transfer itself starts from that
                    // dialog's positive button.
                    MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] buttonTransfer.setOnClickListener()");

                    // ここで、注意メッセージを出して、問題なければ、転送を開始する。
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.pref_dialog_message_device_info_message_1) + "\n"
                            + getString(R.string.pref_dialog_message_device_info_message_2));


                    // okボタン
                    builder.setPositiveButton(R.string.id_00659, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // isFotaError is reset so the error observers handle a failure in this
                            // new transfer, and the device address stays recorded as under update
                            // until an error observer or onDestroy clears it.
                            MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment dialog decide positiveButton");

                            // フラグ初期化
                            isFotaError = false;

                            // 通知をすべて閉じる
                            NotificationManager notificationManager = new NotificationManager();
                            notificationManager.cancelAllNotification();

                            // 転送・アップデート中のデバイスを保持する
                            dataStore.setCurrentUpdateDevice(address);

                            // 転送・更新中はFOTA以外の操作をできないようにする
                            actionbar.setDisplayHomeAsUpEnabled(false);

                            // Up navigation and both buttons are turned off and dimmed to half
                            // opacity; dispFw re-enables the color button, and the transfer button
                            // in the transfer-ready state.
                            buttonTransfer.setEnabled(false);
                            buttonTransfer.setAlpha(0.5f);

                            buttonModelColor.setEnabled(false);
                            buttonModelColor.setAlpha(0.5f);
                            // fotaを実行しているフラグをON
                            setDoFota(true);
                            // ファームウェアを更新する
                            deviceMmi.fotaDoTransfer();
                            // The confirmation closes itself after the press, so its field is
                            // cleared for dispFw; once the transfer dialog below exists, the
                            // shared observer stops redrawing and progress goes to the dialog.
                            tranferWarningDialog = null;

                            // ローディング画面を表示する。
                            showModalFotaTransferDialog();
                        }

                    });


                    // キャンセルボタン
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment dialog decide negativeButton");
                            // Cancelling starts nothing; the field is cleared so dispFw does not
                            // try to dismiss it again.
                            dialogInterface.cancel();
                                    tranferWarningDialog = null;
                        }
                    });


                    // The dialog closes only through its buttons, and keeping it in the field lets
                    // dispFw dismiss it if the device switches to one-sided use while it is open.
                    builder.setCancelable(false);
                    tranferWarningDialog = builder.create();
                    tranferWarningDialog.show();
                }
            });
        }

        // TWSのみフィッティング画面への導線を表示する
        if (Constants.isTws(modelId.getValue())) {
            // フィッティング画面
            Button tvFitting = getActivity().findViewById(R.id.buttonFitting);
            // The fitting button may be missing from the layout, so it is wired only when found;
            // non-TWS models hide the fitting row and its line instead.
            if (tvFitting != null) {
                tvFitting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoFittingActivity();
                    }
                });
            }
        } else {
            // Each lookup may return null, and each view is hidden only when found.
            RelativeLayout relativeLayout = getActivity().findViewById(R.id.rowFitting);
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
            }
            View viewGroupFitting = getActivity().findViewById(R.id.lineRowFitting);
            if (viewGroupFitting != null) {
                viewGroupFitting.setVisibility(View.GONE);
            }
        }

        // Drawn after the FOTA setup so dispFw reads the LiveData fields just assigned; it returns
        // at once when no FOTA object was found.
        menuMaintenance();
        dispFw();

        textViewBTAddress.setText(address);

        // FOTA実行が指定されている場合は、そのまま転送を開始する
        if (isExecFota == true) {
            // フラグ初期化
            isFotaError = false;

            // 通知をすべて閉じる
            NotificationManager notificationManager = new NotificationManager();
            // With EXEC_FOTA set, the confirmation's positive-button steps run here without asking
            // the user.
            notificationManager.cancelAllNotification();

            // 転送・アップデート中のデバイスを保持する
            dataStore.setCurrentUpdateDevice(address);

            // 転送・更新中はFOTA以外の操作をできないようにする
            actionbar.setDisplayHomeAsUpEnabled(false);

            buttonTransfer.setEnabled(false);
            buttonTransfer.setAlpha(0.5f);

            buttonModelColor.setEnabled(false);
            buttonModelColor.setAlpha(0.5f);
            // fotaを実行しているフラグをON
            setDoFota(true);
            // ファームウェアを更新する
            deviceMmi.fotaDoTransfer();
            // The flag is cleared at the end of this block so a later onResume does not start the
            // transfer again.
            tranferWarningDialog = null;

            // ローディング画面を表示する。
            showModalFotaTransferDialog();

            // 処理完了
            isExecFota = false;
        }
    }


    /**
     * 状態に応じた表示に変更する。
     *
     */
    private void dispFw() {
        // Used by the observers and refresh, where no battery class change is being reported.
        dispFw(false);
    }

    /**
     * 状態に応じた表示に変更する。
     * @param stateChanged Lch, Rchでの片側のみの設定が変更された
     */
    private void dispFw (boolean stateChanged) {
        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw()");

        // A null firmwareState means the FOTA setup in refresh never ran, so nothing is drawn.
        if (null == firmwareState) {
            return;
        }
        Integer values = firmwareState.getValue();
        // DeviceMmi is told on every call whether a battery class changed, before the screen is
        // drawn.
        deviceMmi.reloadFwNotification(stateChanged);

        // バッテリー残量に関わらず、ファームウェアが同じである場合。
        if((DeviceFotaLorvevel.getState(values) == DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_LATEST) ||
                (DeviceFotaLorvevel.getState(values) == DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DOWNLOADING))
        {
            // Latest and downloading share this text and hide the update area whatever the battery
            // state, and the color button is enabled again.
            textViewFirmState.setText(R.string.pref_message_device_info_firmware_version_is_latest);
            textViewFirmProgress.setVisibility(View.GONE);
            layout_fw_update.setVisibility(View.GONE);
            buttonModelColor.setEnabled(true);
            buttonModelColor.setAlpha(1.0f);
            MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is latest");
        }
        else
        {

            // Low battery takes over only for states whose id is not above
            // FIRM_STATE_DO_TRANSFER's id; later states keep their own text. The Boolean is
            // unboxed, so batteryNotSufficient must already hold a value.
            if(batteryNotSufficient.getValue() && ((DeviceFotaLorvevel.getState(values).getId() <= DeviceFotaLorvevel.FirmwareStateEnum.FIRM_STATE_DO_TRANSFER.getId())))
            {
                MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is not latest");

                // バッテリーが足りない場合となる。
                textViewFirmState.setText(R.string.pref_message_device_info_firmware_version_not_latest_please_charge_TWS);
                // checkBattery sets isSingleUse before calling here, so the one-side note matches
                // the latest battery readings.
                if(isSingleUse) {
                    // 片側使用の場合、追加メッセージ
                    textViewFirmState.append("\n" + getString(R.string.pref_message_device_info_using_oneside));
                }
                textViewFirmProgress.setVisibility(View.GONE);
                layout_fw_update.setVisibility(View.GONE);

                // 転送できない場合でもモデル色ボタンを有効にする
                buttonModelColor.setEnabled(true);
                buttonModelColor.setAlpha(1.0f);
            }
            else
            {
                switch (DeviceFotaLorvevel.getState(values)) {
                    case FIRM_STATE_DOWNLOADING:
                    case FIRM_STATE_LATEST: {
                        // ダウンロード中は最新状態と同じ表示にする
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is latest");

                        // ファームウェアが同じ場合。
                        textViewFirmState.setText(R.string.pref_message_device_info_firmware_version_is_latest);
                        textViewFirmProgress.setVisibility(View.GONE);
                        layout_fw_update.setVisibility(View.GONE);

                        buttonModelColor.setEnabled(true);
                        buttonModelColor.setAlpha(1.0f);
                        break;
                    }
                    // During transfer the progress text stays hidden and the update area is shown;
                    // progress is reported through the transfer dialog.
                    case FIRM_STATE_TRANSFERRING: {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is not latest and it is transferring now");

                        textViewFirmState.setText(R.string.pref_message_device_info_firmware_version_not_latest_TWS);
                        textViewFirmProgress.setVisibility(View.GONE);
                        layout_fw_update.setVisibility(View.VISIBLE);
                        break;
                    }
                    // In the updating state an open transfer dialog is asked to check the update;
                    // with no dialog only the text changes.
                    case FIRM_STATE_UPDATING:
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is not latest and it is updating now");

                        // バージョンとメッセージ
                        textViewFirmState.setText(R.string.pref_message_device_info_firmware_updating);
                        textViewFirmProgress.setVisibility(View.GONE);
                        layout_fw_update.setVisibility(View.VISIBLE);

                        // 転送中ダイアログがあれば、アップデートの確認を行う
                        if (null != fotaTransferDialogFragment) {
                            fotaTransferDialogFragment.createCheckFotaUpdate();
                        }

                        break;
                    // Update-ready only logs, so the screen keeps whatever the previous call drew.
                    case FIRM_STATE_DO_UPDATE:
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is not latest and it can be updated");
                        break;
                    case FIRM_STATE_DO_TRANSFER: {
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() tws firmware version is not latest and it can transfer new firmware");

                        // setText replaces the old text first, so the link or one-side note
                        // appended below never piles up across calls.
                        String str = getString(R.string.pref_message_device_info_firmware_version_not_latest_TWS);
                        textViewFirmState.setText(str);
                        textViewFirmProgress.setVisibility(View.GONE);
                        layout_fw_update.setVisibility(View.VISIBLE);

                        // Two-sided use gets a tappable link to the update content page. One-sided
                        // use gets a note instead, hides the update area and closes any open
                        // confirmation, so no transfer can be confirmed in that state.
                        if (!isSingleUse) {

                            // リンクの追加
                            String url = "\n" + getString(R.string.pref_dialog_message_device_info_message_4);
                            String word_url = getString(R.string.pref_dialog_message_device_info_firmware_transfer_info_message_6);
                            url += "\n" + word_url;
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    // The link keeps the surrounding text color; super still
                                    // applies the default link styling such as the underline.
                                    ds.setColor(textViewFirmState.getCurrentTextColor());
                                }

                                @Override
                                public void onClick(View v) {
                                    gotoUpdateContentLink();
                                }
                            };
                            // The span is handed to Utility.MakeHasURLLinkWordText with the full
                            // text and the link word; LinkMovementMethod is required for a
                            // ClickableSpan in a TextView to receive taps.
                            CharSequence spannable = Utility.MakeHasURLLinkWordText(url, word_url, clickableSpan);
                            textViewFirmState.append(spannable);
                            textViewFirmState.setMovementMethod(LinkMovementMethod.getInstance());

                        } else {
                            // 右耳か左耳のみの場合
                            textViewFirmState.append("\n" + getString(R.string.pref_message_device_info_using_oneside));
                            // ボタンを表示させない
                            layout_fw_update.setVisibility(View.GONE);

                            // 転送確認ダイアログが表示されている可能性があるので、消す
                            if (null != tranferWarningDialog) {
                                tranferWarningDialog.dismiss();
                                tranferWarningDialog = null;
                            }

                        }

                        // 更新ボタン押下可
                        buttonTransfer.setEnabled(true);
                        // Both buttons return to full opacity here, undoing the dimming applied
                        // when a transfer starts.
                        buttonTransfer.setAlpha(1.0f);

                        // モデル色ボタンを有効にする
                        buttonModelColor.setEnabled(true);
                        buttonModelColor.setAlpha(1.0f);

                        break;
                    }
                    default: {
                        // 起こり得ないはず。
                        MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment [method] dispFw() error");
                        // Any state not listed above ends in an exception instead of leaving the
                        // screen half drawn.
                        throw new IllegalStateException("Unexpected value: " + firmwareState.getValue());
                    }
                }
            }
        }

    }

    /**
     * URLリンクを押下し、外部ブラウザで表示する。
     */
    private void gotoUpdateContentLink() {
        // isShowing blocks a second tap until onResume or the no-browser dialog's dismissal clears
        // it.
        if(isShowing)
        {
            return;
        }
        isShowing = true;

        // ブラウジング機能の呼び出し
        String url = getString(Constants.getUpdateContentLinkID(deviceMmi.getModelId().getValue()));
        // The URL comes from a string resource chosen by the current model id.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        if ( baseActivity == null ) {
            MyLogger.getInstance().debugLog(40, "DeviceInfoFragment gotoUpdateContentLink: failed to move to " +
                    "nextActivity, because parent activity of this fragment was not BaseActivity.");
            return;
        }

        // With no app for ACTION_VIEW, startActivity throws ActivityNotFoundException and a
        // message is shown; dismissing it clears isShowing, since no other screen opened.
        try {
            baseActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ブラウザがないか、見つけられない場合
            MyLogger.getInstance().debugLog(10, "[class] DeviceInfoFragment gotoUpdateContentLink ActivityNotFoundException");

            noBrowserDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.text_no_browser)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowing = false;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    /**
     * Shows the model's string resource, or the unset label when Constants has no model for this
     * id.
     */
    private void dispModeld(DeviceMmiConstants deviceMMIConstants) {
        Constants.DeviceModel model = Constants.getDeviceModel(deviceMMIConstants);
        if (model == null) {
            MyLogger.getInstance().debugLog(30, "DeviceInfoFragment dispModeld : modelId was null, so setText unset.");
            textViewModelId.setText(getString(R.string.model_id_UNSET));
        } else {
            textViewModelId.setText(model.getResourceId());
        }
    }


    /**
     * The parameters shadow the fields and carry the same values.
     */
    private void checkBattery(int LState, int RState, Boolean stateChanged) {
        MyLogger.getInstance().debugLog(30, "DeviceInfoFragment checkBattery");

        // Example: L 1 and R -1 gives isSingleUse true without low battery; L 0 and R 1 gives low
        // battery; an initial 2 on a side counts as neither.
        if(LState == -1 || RState == -1)
        {
            // Lch/Rchのどちらかが取得できない場合、片側使用とする
            isSingleUse = true;
        }
        else
        {
            isSingleUse = false;
        }

        // One channel below 40 is enough to block a transfer, even when the other side is fully
        // charged.
        if(LState == 0 || RState == 0)
        {
            // Lch/Rchのどちらかが残量不足の場合、転送できないものとする
            batteryNotSufficient.postValue(true);
        }
        else
        {
            batteryNotSufficient.postValue(false);
        }
        // postValue applies the value on the main thread later, so this log and the dispFw call
        // below may still see the previous value; the shared observer on batteryNotSufficient
        // redraws when the new value arrives, unless the transfer dialog is open.
        MyLogger.getInstance().debugLog(30, "DeviceInfoFragment checkBattery: isSingleUse is "
                                                + isSingleUse + ", batteryNotSufficient is " + batteryNotSufficient.getValue() + ", stateChanged is " + stateChanged);

        // 状態に応じて表示を更新する
        dispFw(stateChanged);
    }

    /**
     *　モデル色表示
     * @param deviceColor
     */
    private void dispColor(Constants.DeviceColor deviceColor) {
        int id = deviceColor.getResourceId();

        textViewModelColor.setText(id);
    }

    /**
     * モデル色設定画面表示
     */
    private void showModelColorDialog() {
        // A second tap while the list is open is ignored.
        if(colorList != null && colorList.isShowing()) {
            return;
        }

        // 表示色設定

        deviceColors = Constants.getDeviceColors(modelId.getValue());
        Constants.DeviceColor deviceColor = dataStore.getColor(address);

        // A one-element array lets the anonymous listeners change the chosen index, which a plain
        // local could not, because captured locals must be effectively final.
        final int[] index = new int[1];
        // A stored color not offered for this model falls back to the position of UNSET in the
        // list.
        if (!deviceColors.contains(deviceColor)) {
            index[0] = deviceColors.indexOf(Constants.DeviceColor.UNSET);
        } else {
            index[0] = deviceColors.indexOf(deviceColor);
        }


        Integer i = 0;
        // Names are built in list order, so a dialog position maps straight back to the same entry
        // in deviceColors.
        slist = new String[deviceColors.size()];
        for (Constants.DeviceColor color : deviceColors) {
            slist[i++] = getActivity().getString(color.getResourceId());
        }

        colorList = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_model_color)
                .setSingleChoiceItems(slist, index[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        index[0] = i;
                    }
                })
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is saved through DeviceManager, and onResume is called
                        // directly so refresh redraws the color and clears isShowing.
                        DeviceManager.getInstance().setDeviceColor(address, deviceColors.get(index[0]));

                        // 表示を更新する
                        onResume();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), null)
                .setCancelable(false)
                .show();
    }

    /**
     * FOTA実行中フラグを設定する
     * @param value 実行中の場合true
     */
    private void setDoFota (boolean value) {
        // doFota is read only by the Back key listener set in onCreateView.
        doFota = value;
    }

    /**
     * 転送中対話型ダイアログを表示する。
     */
    private void showModalFotaTransferDialog() {
        // An existing instance is reused; a new one is given deviceMmi once on creation, and it is
        // shown under the tag fotaTransfer on the activity's fragment manager.
        if (null == fotaTransferDialogFragment) {
            fotaTransferDialogFragment =
                FotaTransferDialogFragment.newInstance();

            fotaTransferDialogFragment.setDeviceMmi(deviceMmi);

        }
        fotaTransferDialogFragment.show(getActivity().getSupportFragmentManager(), "fotaTransfer");
    }

    /**
     * 対話型ダイアログを非表示にする
     */
    private void dismissModalFotaTransfer() {
        if (null != fotaTransferDialogFragment) {
            // onDismiss is called directly with the fragment's own Dialog, and the field is nulled
            // so the shared observer redraws again and the next transfer creates a fresh dialog.
            fotaTransferDialogFragment.onDismiss(fotaTransferDialogFragment.getDialog());
            fotaTransferDialogFragment = null;
        }
    }

    /**
     * フィッティング画面に遷移する。
     */
    private boolean gotoFittingActivity() {
        // Returns false while another screen is already opening; otherwise isShowing stays set
        // until onResume clears it.
        if (isShowing) {
            return false;
        }
        isShowing = true;

        // The fitting screen is started as a new task through BaseActivity, like the device
        // selection screen.
        Intent intent = new Intent(baseActivity, FittingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivityAssumedAsync(intent, baseActivity);
        return true;
    }

    /**
     * Maintenance site and maintenance reminder rows each follow their own model check, so a model
     * may have either, both or neither.
     */
    private void menuMaintenance() {
        // メンテナンス非対応モデルは、項目を非表示にする
        if (!Constants.isMaintenanceModel(modelId.getValue())) {
            RelativeLayout relativeLayout = getActivity().findViewById(R.id.rowMaintenance);
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
            }
            View viewGroupFitting = getActivity().findViewById(R.id.lineRowMaintenance);
            if (viewGroupFitting != null) {
                viewGroupFitting.setVisibility(View.GONE);
            }
        } else {
            // 補修サイトを表示
            Button tvMaintenance = getActivity().findViewById(R.id.buttonMaintenance);
            if (tvMaintenance != null) {
                tvMaintenance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoMaintenanceWebPage();
                    }
                });
            }
        }

        if (!Constants.isMaintenanceReminder(modelId.getValue())) {
            RelativeLayout relativeLayout = getActivity().findViewById(R.id.rowMaintenanceNotification);
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
            }
            View viewGroupFitting = getActivity().findViewById(R.id.lineRowMaintenanceNotification);
            if (viewGroupFitting != null) {
                viewGroupFitting.setVisibility(View.GONE);
            }
        } else {
            // メンテナンス通知設定
            final Switch switchReminder = getActivity().findViewById(R.id.switchReminder);
            final TextView summary = getActivity().findViewById(R.id.textViewMaintenanceSummary);
            // The model is captured once, so the switch listener stores the setting for the model
            // shown when refresh ran.
            final DeviceMmiConstants model = modelId.getValue();
            // Summary text and switch both start from the stored reminder setting and are updated
            // together when it changes.
            int value = dataStore.isMaintenanceReminder(model)?
                    R.string.pref_summary_device_info_notification_valid :
                    R.string.pref_summary_device_info_notification_invalid;
            summary.setText(getResources().getString(value));
            switchReminder.setChecked(dataStore.isMaintenanceReminder(model));
            switchReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int value = isChecked?
                            R.string.pref_summary_device_info_notification_valid :
                            R.string.pref_summary_device_info_notification_invalid;
                    summary.setText(getResources().getString(value));
                    dataStore.setMaintenanceReminder(model, isChecked);
                    // Turning the reminder on also stores an empty maintenance date for the model;
                    // turning it off leaves the stored date as it is.
                    if (isChecked) {
                        dataStore.setMaintenanceDate(model, "");
                    }
                }
            });
        }
    }

    private boolean gotoMaintenanceWebPage() {
        if (isShowing) {
            return false;
        }
        isShowing = true;

        // Unlike gotoUpdateContentLink, this path clears isShowing before returning when there is
        // no BaseActivity host.
        if ( baseActivity == null ) {
            MyLogger.getInstance().debugLog(40, "gotoMaintenanceWebPage: failed to move to " +
                    "nextActivity, because parent activity of this fragment was not BaseActivity.");
            isShowing = false;
            return false;
        }
        // The no-browser dialog is only built here and passed to
        // BaseActivity.gotoMaintenanceWebPage; if it is shown, its dismissal clears isShowing.
        noBrowserDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.text_no_browser)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowing = false;
                    }
                })
                .setCancelable(false)
                .create();
        // A false result clears isShowing at once; the method still returns true once the call has
        // been made.
        if (!baseActivity.gotoMaintenanceWebPage(modelId.getValue(), noBrowserDialog)) {
            isShowing = false;
        }
        return true;
    }
}
