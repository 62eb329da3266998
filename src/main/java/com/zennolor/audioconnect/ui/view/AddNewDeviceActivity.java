/*
 * Runs a setup screen for a newly paired device. It reads the device addresses from the launching
 * intent, stores the device's model ID and, for TWS models, shows a fitting-instructions bubble;
 * for other models it hides the bubble. It then works through an ordered queue of pending dialogs,
 * a log-consent dialog and a firmware-update flow, showing only the head entry at a time. Each
 * dialog reports its outcome through LiveData observers, which remove the finished entry and call
 * dispDialogTask to show the next one. An A2DP listener reconnects the previous device if the
 * device being set up drops, and the Next button opens the device-naming screen.
 */
package com.zennolor.audioconnect.ui.view;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiLorvevel;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareUpdateDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.FirmwareWarningDialogFragment;
import com.zennolor.audioconnect.lorvevel.ui.view.settings.LogAcceptDialogFragment;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.FotaManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.ui.manager.LogEulaParentActivity;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.CommonUtil;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * サブ機ペアリング画面
 *
 */
public class AddNewDeviceActivity extends LogEulaParentActivity
            implements BluetoothStateReceiver.BluetoothA2dpListener {

    /**
     * Read from the FROM_MAIN extra; false when the extra is absent.
     */
    private boolean isFromMain = false;
    /**
     * Guards the Next button against double taps: the first tap sets it and later taps return
     * early. onResume clears it so the button works again when the user comes back.
     */
    private boolean toNext = false;
    /**
     * Address from the DEVICE_ADDRESS extra. It is used for the device MMI lookup and model ID
     * storage, is forwarded to the naming and fitting screens, and is passed to the reconnect
     * logic.
     */
    private String deviceAddress;
    private DataStore dataStore;
    /**
     * Set only by saveModelID when a device MMI exists. It stays false otherwise, which hides the
     * fitting bubble.
     */
    private boolean isTws = false;
    private DeviceMmiLorvevel deviceMmi;
    private String selectDeviceAddress;
    /**
     * Created only when a Firmware entry reaches the head of the queue and stays null otherwise,
     * so onResume and onDestroy check for null.
     */
    private FotaManager fotaManager;
    /**
     * Pending dialogs in display order. initDispViewQueue adds at most one LogAccept followed by
     * at most one Firmware. Observers remove entries by type once each flow ends.
     */
    private List<DispViewType> dispViewQueue = new ArrayList<>();
    private FirmwareUpdateDialogFragment firmwareUpdateDialogFragment;
    private FirmwareWarningDialogFragment firmwareWarningDialogFragment;

    private enum DispViewType {
        LogAccept, Firmware
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);

        // Bluetoothパーミッションがない場合
        if (!PermissionManager.getInstance().isBluetoothPermission()) {
            MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate: Bluetooth Permission was denied.");
            // Returning here leaves dataStore, deviceMmi and the queue unset or empty, so no
            // dialog is shown. onDestroy still runs its null-guarded cleanup.
            return;
        }

        // device address をgetしておく
        deviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        selectDeviceAddress = getIntent().getStringExtra("SELECT_DEVICE_ADDRESS");
        // 切り替えによる呼び出し時は true
        isFromMain = getIntent().getBooleanExtra("FROM_MAIN", false);
        findViewById(R.id.buttonInitialSettingNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap before onResume resets the flag is ignored, so the naming screen is
                // not started twice.
                if (toNext) {
                    return;
                }
                toNext = true;
                Intent intent = new Intent(v.getContext(), AddNewDeviceNameActivity.class);
                intent.putExtra("DEVICE_ADDRESS", deviceAddress);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launches through the parent's startActivityAssumedAsync, passing the same device
                // address.
                startActivityAssumedAsync(intent, AddNewDeviceActivity.this);
            }
        });

        // データストアの生成
        dataStore = new DataStore(this);

        // データストアに保存されているServiceステータスを初期設定画面に設定
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_INIT_SETTING);

        // subデバイスのModelIDを取得、保存
        saveModelID();
        // ModelIDからTwsか否か判断をする
        if (isTws) {
            // バブル文面セット
            TextView bubbleText = findViewById(R.id.bubbleText);
            // Line separators before, between and after the two strings pad the bubble text
            // vertically.
            bubbleText.setText(System.getProperty("line.separator")
                    + getString(R.string.label_bubble_fitting_instructions)
                    + System.getProperty("line.separator")
                    + getString(R.string.label_bubble_fitting_instructions_annotation)
                    + System.getProperty("line.separator"));

            // フィッティング情報ボタンタップの処理を記述
            View bubbleArea = findViewById(R.id.buttonFittingInfo);
            // Both the fitting-info button and the whole bubble area open the same fitting video
            // screen.
            bubbleArea.setOnClickListener((v) -> {
                //フィッティング動画表示処理
                showFittingActivity();
            });
            LinearLayout bubbleAreaLayout = findViewById(R.id.bubbleArea);
            bubbleAreaLayout.setOnClickListener((v) -> {
                //フィッティング動画表示処理
                showFittingActivity();
            });
        } else {
            // 吹き出し部分、および下矢印を非表示にする
            ConstraintLayout topConstraintLayout = findViewById(R.id.topConstraintLayout);
            // findViewById returns null when the layout lacks the view, so each hide step is
            // guarded.
            if (topConstraintLayout != null) {
                topConstraintLayout.setVisibility(View.GONE);
            }
            LinearLayout bubbleAreaLayout = findViewById(R.id.bubbleArea);
            if (bubbleAreaLayout != null) {
                bubbleAreaLayout.setVisibility(View.GONE);
            }
        }

        // Must run after dataStore is created and after saveModelID, because the Firmware check
        // reads deviceMmi.
        initDispViewQueue();
        // Shows the first queued dialog. With an empty queue nothing is shown and the Next button
        // is the only path forward.
        dispDialogTask();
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

        // Fota転送中でない場合
        if (fotaManager == null || !fotaManager.isShowModalFotaTransferDialog()) {
            // While the FOTA transfer modal is showing, the listener is not re-registered here, so
            // a disconnect during transfer does not trigger a reconnect. The isComplete observer
            // registers it again once the update finishes.
            BluetoothStateReceiver.setBtA2dpListener(this, "AddNewDeviceActivity");
        }
        toNext = false;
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
        // Each observer setter checks its own target for null, so this teardown is valid even if
        // the firmware flow never started. The FOTA manager is destroyed only after
        // super.onDestroy.
        setLogAcceptDialogObserver(false);
        setFotaManagerObserver(false);
        setFirmwareUpdateDialogObserver(false);
        setFirmwareWarningDialogObserver(false);

        super.onDestroy();

        if (fotaManager != null) {
            fotaManager.destroy();
            fotaManager = null;
        }
    }

    @Override
    public void btA2dpOn(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceActivity btA2dpOn:");
    }

    @Override
    public void btA2dpOff(BluetoothDevice device) {
        MyLogger.getInstance().debugLog(10, "AddNewDeviceActivity btA2dpOff:");

        // 対象機器の接続が切断された場合:
        if (super.isDisconnectConnectingDevice(device)) {
            // 変更前のデバイスに再接続する
            MyLogger.getInstance().debugLog(10, "AddNewDeviceActivity btA2dpOff: executed reconnectPreviousConnectedDevice.");
            // Only when the parent reports that the dropped device is the one being connected does
            // the parent reconnect the previous device. It receives both the dropped address and
            // this screen's address.
            super.reconnectPreviousConnectedDevice(device.getAddress(), deviceAddress, this);
        } else {
            MyLogger.getInstance().debugLog(10, "AddNewDeviceActivity btA2dpOff: no execute.");
        }
    }

    /**
     * Looks up the MMI for deviceAddress and always stores the result in the field, null or not.
     * The model ID is saved and isTws decided only when DeviceManager reports that an MMI exists.
     */
    private void saveModelID() {
        DataStore dataStore = new DataStore(this);
        final DeviceManager dm = DeviceManager.getInstance();
        // The cast assumes the manager returns this vendor MMI type for the address.
        deviceMmi = (DeviceMmiLorvevel) dm.getDeviceMmi(deviceAddress);
        if (dm.isExistDeviceMmi()) {
            dataStore.setmodelID(deviceAddress, deviceMmi.getModelId().getValue().getInt());
            isTws = Constants.isTws(deviceMmi.getModelId().getValue());
        }
    }

    /**
     * フィッティング動画表示処理
     */
    private void showFittingActivity() {
        // Opens the fitting video for the same device that is being set up.
        Intent intent = new Intent(this, FittingActivity.class);
        intent.putExtra("DEVICE_ADDRESS", deviceAddress);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAssumedAsync(intent, this);
    }

    /**
     * 表示ビューの初期化処理
     */
    private void initDispViewQueue() {
        // LogAccept is queued when the privacy policy is agreed, logging is not yet agreed and the
        // China-specific configuration is off. Firmware is queued when the promote dialog has not
        // been shown for the currently selected device (not deviceAddress) and the MMI has a
        // non-blank promote string. For example, with both conditions met the queue is [LogAccept,
        // Firmware]: consent is asked first, and the firmware flow starts only after the user
        // answers.
        MyLogger.getInstance().debugLog(10, "[class] MainActivity initDispViewQueue:");
        // Logの同意が必要かをチェック
        if (dataStore.isPrivacyPolicyAgreed() == true && dataStore.isLogAgreed() == false) {
            if (!Constants.isSupportForChinaSpecific(getApplicationContext())) {
                appendDispViewQueue(DispViewType.LogAccept);
            }
        }
        // ファームウェア更新の表示が必要かをチェック
        if (!dataStore.getShowedFwPromoteDialog(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress())
                && deviceMmi != null
                && !CommonUtil.isEmptyTrim(deviceMmi.getPromoteString())) {
            appendDispViewQueue(DispViewType.Firmware);
        }
    }

    /**
     * 表示ビューのキャッシュに追加する
     */
    private void appendDispViewQueue(DispViewType type) {
        MyLogger.getInstance().debugLog(10, "[class] MainActivity appendDispViewQueue: dispViewQueue add " + type);
        dispViewQueue.add(type);
    }

    /**
     * 表示ビューのキャッシュから削除する
     */
    private void removeDispViewQueueAt(DispViewType type) {
        // indexOf finds the first match. A type that is not in the queue is skipped, so repeated
        // notifications remove nothing and do not throw.
        int i = dispViewQueue.indexOf(type);
        if (i != -1) {
            MyLogger.getInstance().debugLog(10, "[class] MainActivity removeDispViewQueueAt: dispViewQueue remove " + type + " at " + i);
            dispViewQueue.remove(i);
        }
    }

    /**
     * 表示ビューを表示する
     */
    private void dispDialogTask() {
        // Only the head is examined. Callers remove the finished type and call again to advance.
        // The Firmware case shows nothing by itself: it creates the manager and waits for its
        // low-battery value before the update dialog appears.
        if (!dispViewQueue.isEmpty()) {
            DispViewType type = dispViewQueue.get(0);
            switch (type) {
                case LogAccept:
                    // 確認ダイアログを表示する
                    showLogAcceptDialog();
                    break;

                case Firmware:
                    createFotaManager();
                    break;
            }
        }
    }

    /**
     * 同意ダイアログを呼び出すメソッド
     */
    private void showLogAcceptDialog() {
        DialogFragment dialog = new LogAcceptDialogFragment();
        // Observers are attached before the dialog is shown, so the first tap is not missed. They
        // are bound to this activity's lifecycle and also removed explicitly in onDestroy.
        setLogAcceptDialogObserver(true);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 同意/非同意ボタン押下監視開始/終了
     */
    private void setLogAcceptDialogObserver(final boolean isObserver) {
        MyLogger.getInstance().debugLog(10, "setLogAcceptDialogObserver(): set value is " + isObserver + ".");
        if (isObserver == true) {
            // 同意ボタンの監視を開始
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().observe(this, acceptTaped);
            // 非同意ボタンの監視を開始
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().observe(this, doNotAcceptTaped);
        } else {
            // 同意ボタンの監視を終了
            LogAcceptDialogFragment.Notification.acceptTaped.getNotify().removeObserver(acceptTaped);
            // 非同意ボタンの監視を終了
            LogAcceptDialogFragment.Notification.doNotAcceptTaped.getNotify().removeObserver(doNotAcceptTaped);
        }
    }

    /**
     * FOTAマネージャを生成し、オブザーバを設定する
     */
    private void createFotaManager() {
        // deviceMmi is non-null here, because initDispViewQueue queues Firmware only when it
        // exists.
        fotaManager = new FotaManager(this, deviceMmi);
        setFotaManagerObserver(true);
    }

    /**
     * FOTAマネージャの表示オブザーバを設定・解除
     */
    private void setFotaManagerObserver(final boolean isObserver) {
        MyLogger.getInstance().debugLog(10, "setFotaManagerObserver(): set value is " + isObserver + ".");
        // Being a no-op while the manager is null lets onDestroy call this even when no firmware
        // flow ran.
        if (fotaManager != null) {
            if (isObserver) {
                // 低電圧になった場合
                fotaManager.getIsLowBattery().observe(this, isBatteryLow);
                // FOTA処理完了した場合
                fotaManager.getIsComplete().observe(this, isComplete);
                // FOTA処理にてエラーが発生した場合
                fotaManager.getIsError().observe(this, isError);
            } else {
                // 低電圧になった場合
                fotaManager.getIsLowBattery().removeObserver(isBatteryLow);
                // FOTA処理完了した場合
                fotaManager.getIsComplete().removeObserver(isComplete);
                // FOTA処理にてエラーが発生した場合
                fotaManager.getIsError().removeObserver(isError);
            }
        }
    }

    /**
     * ファームダイアログを表示する
     */
    private void showFwUpdateDialog() {
        // The order matters: the dialog must be created before its fragment can be fetched, and
        // the button observers are attached before the bundle is built and the dialog is shown.
        fotaManager.createFwUpdateDialog();
        firmwareUpdateDialogFragment = fotaManager.getFirmwareUpdateDialogFragment();
        // ファームウェアアップデートダイアログの監視を開始
        setFirmwareUpdateDialogObserver(true);
        // ファームダイアログ設定処理
        fotaManager.createFirmwareUpdateDialogBundle();
        // ファームダイアログ表示処理
        fotaManager.showFwUpdateDialog();
    }

    /**
     * ファームウェアアップデートダイアログの監視開始/終了
     */
    private void setFirmwareUpdateDialogObserver(final boolean isObserver) {
        MyLogger.getInstance().debugLog(10, "setFirmwareUpdateDialogObserver(): set value is " + isObserver + ".");
        // Does nothing until showFwUpdateDialog has fetched the fragment.
        if (firmwareUpdateDialogFragment != null) {
            if (isObserver) {
                // アップデートボタンの監視を開始
                firmwareUpdateDialogFragment.getUpdateTaped().observe(this, updateTaped);
                // 後でボタンの監視を開始
                firmwareUpdateDialogFragment.getLaterTaped().observe(this, laterTaped);
                // OKボタンの監視を開始
                firmwareUpdateDialogFragment.getOkTaped().observe(this, okTaped);
            } else {
                // アップデートボタンの監視を終了
                firmwareUpdateDialogFragment.getUpdateTaped().removeObserver(updateTaped);
                // 後でボタンの監視を終了
                firmwareUpdateDialogFragment.getLaterTaped().removeObserver(laterTaped);
                // OKボタンの監視を終了
                firmwareUpdateDialogFragment.getOkTaped().removeObserver(okTaped);
            }
        }
    }

    /**
     * ファームウェア警告ダイアログの監視開始/終了
     */
    private void setFirmwareWarningDialogObserver(boolean isObserver) {
        // Does nothing until a warning dialog fragment has been fetched in updateTaped or okTaped.
        if (firmwareWarningDialogFragment != null) {
            if (isObserver) {
                // OKボタンの監視を開始
                firmwareWarningDialogFragment.getWarningOkTap().observe(this, waringOkTaped);
            } else {
                // OKボタンの監視を終了
                firmwareWarningDialogFragment.getWarningOkTap().removeObserver(waringOkTaped);
            }
        }
    }

    /**
     * 同意ボタンタップ通知受信時に実行されます。
     */
    private Observer<Boolean> acceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "acceptTaped(): aBoolean = " + aBoolean);
            // Only an explicit true counts. Null or false values leave the queue unchanged.
            if (aBoolean != null && aBoolean == true) {
                // データストアに同意する
                dataStore.setLogAgreed(true);
                // ログ同意ダイアログをキューから削除
                removeDispViewQueueAt(DispViewType.LogAccept);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };

    /**
     * 非同意ボタンタップ通知受信時に実行されます。
     */
    private Observer<Boolean> doNotAcceptTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "doNotAcceptTaped(): aBoolean = " + aBoolean);
            // Refusal is stored as false and still advances the queue, so declining does not block
            // the firmware flow.
            if (aBoolean != null && aBoolean == true) {
                // データストアに非同意を保存する
                dataStore.setLogAgreed(false);
                // ログ同意ダイアログをキューから削除
                removeDispViewQueueAt(DispViewType.LogAccept);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };

    /**
     * 低電圧となった場合に実行されます。
     */
    private Observer<Boolean> isBatteryLow = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "isBatteryLow(): aBoolean = " + aBoolean);
            // Any non-null value, true or false, opens the update dialog, so this value serves as
            // the signal that the manager is ready. The observer then removes itself so later
            // battery changes do not reopen the dialog.
            if (aBoolean != null) {
                showFwUpdateDialog();
                // 低電圧監視を終了
                fotaManager.getIsLowBattery().removeObserver(isBatteryLow);
            }
        }
    };

    /**
     * FOTA完了時に実行されます。
     */
    private Observer<Boolean> isComplete = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "isBatteryLow(): aBoolean = " + aBoolean);
            // Restores the A2DP listener that onResume skipped while the transfer modal was
            // showing, then moves on past the Firmware entry.
            if (aBoolean != null && aBoolean == true) {
                // Btイベント監視(A2DP)を開始
                BluetoothStateReceiver.setBtA2dpListener(AddNewDeviceActivity.this, "AddNewDeviceActivity");
                // Firmwareをキューより削除
                removeDispViewQueueAt(DispViewType.Firmware);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };

    /**
     * FOTA転送中にエラーが発生した時に実行されます。
     */
    private Observer<Boolean> isError = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            // An error ends the firmware flow like a completion, but does not re-register the A2DP
            // listener.
            if (aBoolean != null && aBoolean == true) {
                // Firmwareをキューより削除
                removeDispViewQueueAt(DispViewType.Firmware);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };

    /**
     * ファームウェアアップデートダイアログのアップデートボタン押下通知受信時に実行されます。
     */
    private Observer<Boolean> updateTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "updateTaped(): aBoolean = " + aBoolean);
            if (aBoolean != null && aBoolean == true) {
                // 低電圧状態、及びシングル使用時か判断する
                if ((boolean)fotaManager.getIsLowBattery().getValue() == true
                        || (boolean)fotaManager.getIsSingleUse().getValue() == true) {
                    // ファームウェアアップデート警告ダイアログを生成して表示する
                    fotaManager.createFwWarningDialog();
                    firmwareWarningDialogFragment = fotaManager.getFirmwareWarningDialogFragment();
                    // ファームウェアアップデート警告ダイアログの監視を開始
                    setFirmwareWarningDialogObserver(true);
                    // ファームダイアログ設定処理
                    fotaManager.createFirmwareUpdateDialogBundle();
                    // ファームダイアログ表示処理
                    fotaManager.showFwWaringDialog();
                } else {
                    // The update targets the currently selected device address. The transfer
                    // starts on the MMI and the modal transfer dialog is shown.
                    fotaManager.setUpdateAddress(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress());
                    deviceMmi.fotaDoTransfer();
                    fotaManager.showModalFotaTransferDialog();
                }

            }
        }
    };

    /**
     * ファームウェアアップデートダイアログの後でボタン押下通知受信時に実行されます。
     */
    private Observer<Boolean> laterTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "laterTaped(): aBoolean = " + aBoolean);
            // Postponing ends the firmware flow without an update and moves on to the next queued
            // dialog.
            if (aBoolean != null && aBoolean == true) {
                // Firmwareをキューより削除
                removeDispViewQueueAt(DispViewType.Firmware);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };

    /**
     * ファームウェアアップデートダイアログのOKボタン押下通知受信時に実行されます。
     */
    private Observer<Boolean> okTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "okTaped(): aBoolean = " + aBoolean);
            // OK leads to the warning dialog instead of removing the entry; the Firmware entry is
            // removed only when the warning's own OK arrives.
            if (aBoolean != null && aBoolean == true) {
                // ファームウェアアップデート警告ダイアログを生成して表示する
                fotaManager.createFwWarningDialog();
                firmwareWarningDialogFragment = fotaManager.getFirmwareWarningDialogFragment();
                // ファームウェアアップデート警告ダイアログの監視を開始
                setFirmwareWarningDialogObserver(true);
                // ファームダイアログ表示処理
                fotaManager.showFwWaringDialog();
            }
        }
    };

    /**
     * ファームウェアアップデート警告ダイアログのOKボタン押下通知受信時に実行されます。
     */
    private Observer<Boolean> waringOkTaped = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            MyLogger.getInstance().debugLog(10, "waringOkTaped(): aBoolean = " + aBoolean);
            // The last step of the low-battery, single-use or OK paths: the Firmware entry leaves
            // the queue and any remaining dialog is shown.
            if (aBoolean != null && aBoolean == true) {
                // Firmwareをキューより削除
                removeDispViewQueueAt(DispViewType.Firmware);
                // 次処理に移動
                dispDialogTask();
            }
        }
    };
}
