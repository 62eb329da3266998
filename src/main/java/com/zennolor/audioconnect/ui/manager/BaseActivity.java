/*
 * Base screen for the app: it keeps each screen in step with Bluetooth, pairing and A2DP events
 * and with the view state that DataStore persists. onCreate either sends the user to
 * CheckPermissionActivity (Android 12+ without Bluetooth permission once the state has reached
 * PERMISSION_OK) or registers three listeners through static setters on BluetoothStateReceiver.
 * Those listeners choose between the permission, device selection, main and first-registration
 * screens, mostly from the view state and the mode-changing flag. Each transition goes through
 * startActivityAssumedAsync, which delegates to the app's lifecycle handler. onResume starts or
 * stops ServiceManager. Helper methods also upload logs and run a 10-second timeout for the
 * trouble-info progress dialog.
 */
package com.zennolor.audioconnect.ui.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmi;
import com.zennolor.audioconnect.lorvevel.data.DeviceMmiConstants;
import com.zennolor.audioconnect.lorvevel.ui.view.MainActivity;
import com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.gaia.data.DeviceModel;
import com.zennolor.audioconnect.gaia.util.TransitionHelper;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.manager.ServiceManager;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.receiver.LocationStateReceiver;
import com.zennolor.audioconnect.ui.view.CheckPermissionActivity;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.LogStorage;
import com.zennolor.audioconnect.util.LogStorageListener;
import com.zennolor.audioconnect.util.MyLogger;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.melvalia.lib.baristacore.Barista;

/**
 * Common base activity.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Resolved during field initialisation from the static application context. The cast requires
     * that context to be a MyApplication.
     */
    MyApplication myApp = (MyApplication) MyApplication.getAppContext();
    /**
     * Assigned only in onCreate. The listeners and onResume read it, so they rely on onCreate
     * having run first.
     */
    DataStore dataStore;
    NotificationManager notificationManager = new NotificationManager();

    /** 画面表示時に共通で使用するリスナーのインスタンス */
    private BluetoothStateReceiver.BluetoothPowerListener btPowerListener = null;
    /**
     * Listener instances built by the set... methods below. Registration uses static setters on
     * the receiver classes, and removal passes null rather than a specific instance.
     */
    private BluetoothStateReceiver.BluetoothPairingListener btPairingListener = null;
    private BluetoothStateReceiver.BluetoothA2dpListener btA2dpListener = null;
    private LocationStateReceiver.GPSPowerListener gpsPowerListener = null;

    private Handler handler = new Handler();

    /**
     * Static, so all BaseActivity instances share it. It is handed to
     * TransitionHelper.enterMainWhenConnected in moveToConnectedGaiaView.
     */
    private static CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Static and public, so at most one Barista fallback timer exists across all screens.
     * moveToConnectedGaiaView creates it; its own task or any instance's onDestroy clears it.
     */
    public static Timer baristaConnectTimer = null;
    /**
     * Set to true by btA2dpOn only while a mode change is in progress. Subclasses can observe it.
     */
    public MutableLiveData<Boolean> connected = new MutableLiveData<>();
    /**
     * deviceModelName, deviceVersion and modelList feed the log upload methods; the two strings
     * are skipped there when null.
     */
    public String deviceModelName = null;
    public String deviceVersion = null;
    public ArrayList<String> modelList = new ArrayList<>();
    /**
     * Progress dialog shared by infoGetTimer and progressDialogClose; null means no dialog is
     * showing.
     */
    public AlertDialog mProgressDialog = null;
    public Handler infoGetHandler = new Handler();
    /**
     * Non-null exactly while an infoGetTimer timeout is posted and has not run or been released.
     */
    public Runnable infoGetRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10,"BaseActivity onCreate:");
        super.onCreate(savedInstanceState);
        // Created before the permission check because that check reads the stored view state.
        dataStore = new DataStore(this);

        // Android 12以上では、Bluetooth権限の有無をチェックする
        // 端末 OS Android 12 SDK 31 以上で、Bluetooth権限がない場合は、権限画面を表示する。
        if((Build.VERSION_CODES.S <= Build.VERSION.SDK_INT)
                && !PermissionManager.getInstance().isBluetoothPermission()){
            MyLogger.getInstance().debugLog(10, "BaseActivity onCreate : Bluetooth Permission was denied.");
            // The redirect happens only when the state has already reached PERMISSION_OK. Earlier
            // startup states fall through to setListener even without permission;
            // setBtPairingListener then returns early on its own permission check.
            if(ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId() <= dataStore.getViewState()){
                // Without this exclusion the permission screen would relaunch itself on every
                // create.
                if(((AppCompatActivity)this) instanceof CheckPermissionActivity){
                    MyLogger.getInstance().debugLog(10, "BaseActivity onCreate : Bluetooth Permission was denied, activity was CheckBluetoothPermission so not move to CheckPermission.");
                }else {
                    MyLogger.getInstance().debugLog(10, "BaseActivity onCreate : Bluetooth Permission was denied, so move to CheckPermission.");
                    Intent intent = new Intent(this, CheckPermissionActivity.class);
                    // NEW_TASK | CLEAR_TASK empties the back stack, so Back cannot return to a
                    // screen that needs the missing permission.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityAssumedAsync(intent, this);
                }
                // Both branches return before setListener, so no Bluetooth listeners are
                // registered while permission is missing in this state.
                return;
            }
        }
        // リスナを生成
        setListener();
    }

    @Override
    protected void onStart() {
        MyLogger.getInstance().debugLog(10,"BaseActivity onStart:");
        super.onStart();
        // Runs on every start, so a screen requested while the app was in the background is shown
        // once any BaseActivity becomes visible. The boolean result is not used here.
        moveToCalledActivityOnBackground();
    }

    @Override
    protected void onResume() {
        MyLogger.getInstance().debugLog(10,"BaseActivity onResume:");
        super.onResume();

        // Android 14以上の場合は、検索が有効かつ位置情報権限がすべて許可されているときのみサービスを起動し、それ以外はサービスを停止する。
        // Android 14未満の場合は、常にサービスを起動する。
        if(dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_NG.getId()){
            // Android 14 (API 34) and above need search enabled plus both foreground and
            // background location permission before the service may run.
            if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT){
                if(dataStore.isSerachEnabled()){
                    if(PermissionManager.getInstance().isLocationPermission()
                            && PermissionManager.getInstance().isBackgroundLocationPermission()){
                        MyLogger.getInstance().debugLog(10, "BaseActivity onResume: location permission is all true.");
                        LaunchServiceManager();
                    } else {
                        MyLogger.getInstance().debugLog(10, "BaseActivity onResume : move to SelectDeviceActivity");
                        // Clearing the search flag means later resumes take the plain stop branch
                        // until search is enabled again.
                        dataStore.setSerachEnabled(false);
                        stopServiceManager();
                    }
                } else {
                    stopServiceManager();
                }
            } else {
                // Below Android 14 the service is (re)started on every resume;
                // LaunchServiceManager skips the start if it is already running.
                LaunchServiceManager();
            }
        }
    }

    @Override
    protected void onPause() {
        MyLogger.getInstance().debugLog(10,"BaseActivity onPause:");
        super.onPause();
    }

    @Override
    protected void onStop() {
        MyLogger.getInstance().debugLog(10,"BaseActivity onStop:");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLogger.getInstance().debugLog(10,"BaseActivity onDestroy:");
        super.onDestroy();

        // baristaConnectTimer is static, so destroying any BaseActivity also cancels a fallback
        // that another screen scheduled.
        if (baristaConnectTimer != null) {
            baristaConnectTimer.cancel();
            baristaConnectTimer = null;
        }
    }

    /**
     * オブザーバの生成
     */
    private void setListener() {
        // Bluetooth OFFリスナを設定
        setBluetoothOffListener();
        // BTペアリング リスナを設定
        setBtPairingListener();
        // BTA2DP リスナを設定
        setBtA2dpListener();
    }

    /**
     * オブザーバの解除
     */
    public void removeListener() {
        // Bluetooth OFFリスナを解除
        removeBluetoothOffListener();
        // BTペアリングリスナを解除
        removeBtPairingListener();
        // BTA2DPリスナを解除
        removeBtA2dpListener();
    }

    /**
     * Bluetoothのオンオフリスナ設定。
     */
    private void setBluetoothOffListener() {
        // Bluetooth OFFリスナを追加
        MyLogger.getInstance().debugLog(10, "BaseActivity setBluetoothOffListener()");
        // The anonymous listener captures this activity, and its transitions start from it.
        btPowerListener = new BluetoothStateReceiver.BluetoothPowerListener() {
            // Bluetoothオン時の処理
            @Override
            public void btPowerOn() {
                // アプリが表示されていないときのみ処理する
                if(!myApp.getMyLifecycleHandler().isAppOnDisplay()){
                    // Power-on is handled only while no screen of the app is displayed; a visible
                    // permission screen handles it itself.
                    MyLogger.getInstance().debugLog(10, "BaseActivity btPowerOn was fired on background.");
                    if(dataStore.getViewState() == ViewState.ViewStateEnum.STATE_PERMISSION_NG.getId()){
                        MyLogger.getInstance().debugLog(10, "BaseActivity btPowerOn was executed, because viewState was : STATE_PERMISSION_NG.");
                        // GPSが有効かつ位置情報権限が許可されている場合のみ次の画面へ進む
                        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        // Moves on only when the GPS provider is on and fine location is granted;
                        // otherwise the event is dropped without a transition.
                        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                            if (ActivityCompat.checkSelfPermission(
                                    BaseActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED){
                                // Re-reads the view state. After the equality check above, this
                                // only fails if the state changed in between; that case is logged
                                // at level 40.
                                if(dataStore.getViewState() <= ViewState.ViewStateEnum.STATE_PERMISSION_NG.getId()){
                                    StartupViewManager startupViewManager = new StartupViewManager();
                                    startupViewManager.showNextViewFromCheckPermission(BaseActivity.this);
                                } else {
                                    MyLogger.getInstance().debugLog(40, "BaseActivity btPowerOn: ViewState error. Now ViewState is : " + dataStore.getViewState());
                                }
                            }
                        }
                    }
                }
            }

            // Bluetoothオフ時の処理
            @Override
            public void btPowerOff() {
                MyLogger.getInstance().debugLog(10, "BaseActivity btPowerOff()");
                // Turning Bluetooth off at any state from PERMISSION_OK upward drops the DeviceMmi
                // and restarts at the permission screen, whether or not the app is visible.
                if(dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId()){
                    // 権限確認画面へ遷移
                    MyLogger.getInstance().debugLog(10, "BaseActivity move to Checkpermission by switching BT off.");
                    DeviceManager.getInstance().clearDeviceMmi();
                    Intent intent = new Intent(BaseActivity.this, CheckPermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityAssumedAsync(intent, BaseActivity.this);
                }
            }
        };
        // イベント通知設定
        BluetoothStateReceiver.setBtPowerListener(btPowerListener);
    }

    /**
     * Bluetooth OFFリスナ削除
     */
    private void removeBluetoothOffListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity removeBluetoothOffListener()");
        // Passing null clears whatever power listener is registered, even one set by another
        // activity.
        BluetoothStateReceiver.setBtPowerListener(null);
    }

    /**
     * Bluetoothペアリングリスナ設定。
     */
    private void setBtPairingListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity setBtPairingListener()");

        // ペアリング済みのデバイスをここで確認
        if(!PermissionManager.getInstance().isBluetoothPermission()){
            MyLogger.getInstance().debugLog(10, "BaseActivity setBtPairingListener()");
            return;
        }
        // Called for its effect on DeviceManager; the return value is not used here.
        DeviceManager.getInstance().getPairingBluetoothDevices();

        // Bluetoothペアリング リスナを追加
        btPairingListener = new BluetoothStateReceiver.BluetoothPairingListener() {
            // Bluetoothペアリング時の処理
            @Override
            public void btPairingOn(BluetoothDevice device) {
                // アプリが表示されていないときのみ処理する
                if(!myApp.getMyLifecycleHandler().isAppOnDisplay()) {
                    // Reached only in the background. Pairing while a screen is visible is left to
                    // that screen.
                    MyLogger.getInstance().debugLog(10, "BaseActivity btPairingOn Listen.");
                    // 権限確認済み以降の画面状態のときのみ画面遷移を行う
                    if (dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId()) {
                        // The state is set to SELECT_DEVICE before showNextViewFromStartPairing
                        // runs, so that step sees the new state.
                        dataStore.setViewState(ViewState.ViewStateEnum.STATE_SELECT_DEVICE);
                        MyLogger.getInstance().debugLog(10, "BaseActivity btPairingOn was executed, because viewState was : STATE_PERMISSION_OK or higher than.");
                        StartupViewManager startupViewManager = new StartupViewManager();
                        startupViewManager.showNextViewFromStartPairing(BaseActivity.this);
                    }
                }
            }

            // Bluetoothペアリングオフ時の処理
            @Override
            public void btPairingOff(BluetoothDevice device) {
                // 権限がないときは、どうにもできない
                if(dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId()){
                    // 画面遷移の可能性があるViewStateの場合は、処理をしない
                    int view = dataStore.getViewState();
                    // These two startup states may be moving between screens on their own, so an
                    // unpair event is ignored there.
                    if(view == ViewState.ViewStateEnum.STATE_INIT_SETTING.getId()
                            || view == ViewState.ViewStateEnum.STATE_PAIRING_START_UP.getId()){
                        return;
                    }
                    // 選択機器画面へ遷移
                    MyLogger.getInstance().debugLog(10, "BaseActivity move to SelectDeviceActivity by BT pairing off.");
                    // During a mode change the device drops and reconnects, so unpairing then
                    // keeps the DeviceMmi and the current screen.
                    if(!dataStore.isModeChanging()){
                        DeviceManager.getInstance().clearDeviceMmi();
                        Intent intent = new Intent(BaseActivity.this, SelectDeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivityAssumedAsync(intent, BaseActivity.this);
                    }
                }
            }
        };

        // イベント通知設定
        BluetoothStateReceiver.setBtPairingListener(btPairingListener);
    }

    /**
     * Bluetoothペアリングリスナ削除
     */
    private void removeBtPairingListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity removeBtPairingListener()");
        BluetoothStateReceiver.setBtPairingListener(null);
    }

    /**
     * BluetoothA2DP接続リスナ設定。
     */
    private void setBtA2dpListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity setBtA2dpListener()");
        // BluetoothA2DPリスナ追加
        btA2dpListener = new BluetoothStateReceiver.BluetoothA2dpListener() {
            // Bluetooth接続時の処理
            @Override
            public void btA2dpOn(BluetoothDevice device) {
                MyLogger.getInstance().debugLog(10,"BaseActivity btA2dpOn:");
                // Mode-change branch: re-marks the service notification as connected, reselects
                // the device and sets connected to true. setValue, unlike postValue, must be
                // called on the main thread.
                if (dataStore.isModeChanging()) {
                    DeviceManager.getInstance().changeDispServiceNotification(true,
                            device.getAddress(),
                            device.getName(),
                            null);
                    BluetoothDeviceInfo btDeviceInfo = new BluetoothDeviceInfo(device,true);
                    DeviceManager.getInstance().setSelectBluetoothDevice(btDeviceInfo);
                    connected.setValue(true);
                }else{

                    // 選択機器画面・接続画面の状態のときのみ画面遷移の処理を行う
                    int viewState = dataStore.getViewState();
                    // Only the device selection and connect screens move on to the connected view;
                    // other states just log the event.
                    if(   viewState == ViewState.ViewStateEnum.STATE_SELECT_DEVICE.getId()
                            || viewState == ViewState.ViewStateEnum.STATE_CONNECT_DEVICE.getId()){
                        MyLogger.getInstance().debugLog(10, "BaseActivity btA2dpOn Listen.");
                        moveToConnectedView(device);
                    } else {
                        MyLogger.getInstance().debugLog(10, "BaseActivity btA2dpOn Listen, but ViewSate was :" + viewState);
                    }
                }
            }
            // Bluetooth切断時の処理
            @Override
            public void btA2dpOff(BluetoothDevice device) {
                MyLogger.getInstance().debugLog(10,"BaseActivity btA2dpOff:");
                // isDisconnectConnectingDevice also clears the selection, chipset sessions and
                // notifications when it returns true, before any view-state check below.
                Boolean isDisconnect= isDisconnectConnectingDevice(device);
                if(isDisconnect){
                    MyLogger.getInstance().debugLog(10,"BaseActivity btA2dpOff: isDisconnectConnectingDevice was true.");
                    int viewState = dataStore.getViewState();
                    if( viewState == ViewState.ViewStateEnum.STATE_CONNECT_DEVICE.getId()){
                        // Registered device and all permissions: back to device selection. Missing
                        // permissions: permission screen. An unregistered device with all
                        // permissions granted gets no transition.
                        if(isDeviceRegistered(device.getAddress()) && PermissionManager.getInstance().permissionCheck()) {
                            // 機器登録済み及び全ての権限が許可されているときは、選択機器画面へ遷移
                            reviewSelectDeviceDelay();
                        } else {
                            // 権限が許可されていないときは、権限確認画面へ遷移
                            if(!PermissionManager.getInstance().permissionCheck()) {
                                MyLogger.getInstance().debugLog(10, "BaseActivity move to Checkpermission by btA2dpOff.");
                                DeviceManager.getInstance().clearDeviceMmi();
                                Intent intent = new Intent(BaseActivity.this, CheckPermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivityAssumedAsync(intent, BaseActivity.this);
                            }
                        }
                    } else if(viewState == ViewState.ViewStateEnum.STATE_INIT_SETTING.getId()) {
                        // In INIT_SETTING, a background disconnect returns to device selection
                        // only if the address matches the one stored from the launching intent.
                        if (!myApp.getMyLifecycleHandler().isAppOnDisplay()) {
                            reconnectPreviousConnectedDevice(device.getAddress(), myApp.getMyLifecycleHandler().getBDAddressInIntent(),BaseActivity.this);
                        }
                    }
                } else {
                    MyLogger.getInstance().debugLog(10,"BaseActivity btA2dpOff: isDisconnectConnectingDevice was false.");
                }
            }
        };

        // イベント通知設定
        BluetoothStateReceiver.setBtA2dpListener(btA2dpListener, "BaseActivity");
    }

    /**
     * BluetoothA2DP接続リスナ削除
     */
    private void removeBtA2dpListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity removeBtA2dpListener()");
        // Clears the slot with an empty tag, whichever activity registered it.
        BluetoothStateReceiver.setBtA2dpListener(null, "");
    }

    /**
     * Location機能オフリスナ設定。
     *   GPSのオフのみ処理し、GPS単体のオンのイベントは処理しない。
     */
    private void setGPSOffListener() {
        // GPS OFFリスナを追加
        MyLogger.getInstance().debugLog(10, "BaseActivity setGPSOffListener()");
        // GPSPowerOn is left empty on purpose; only switching location off causes a transition.
        gpsPowerListener = new LocationStateReceiver.GPSPowerListener() {
            // GPSオン時の処理
            @Override
            public void GPSPowerOn() {
            }

            // GPSオフ時の処理
            @Override
            public void GPSPowerOff() {
                // Same rule as Bluetooth power-off: from PERMISSION_OK upward, drop the DeviceMmi
                // and restart at the permission screen.
                if(dataStore.getViewState() >= ViewState.ViewStateEnum.STATE_PERMISSION_OK.getId()){
                    // 権限確認画面へ遷移
                    MyLogger.getInstance().debugLog(10, "BaseActivity move to Checkpermission by switching BT off.");
                    DeviceManager.getInstance().clearDeviceMmi();
                    Intent intent = new Intent(BaseActivity.this, CheckPermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityAssumedAsync(intent, BaseActivity.this);
                }
            }
        };

        // イベント通知設定
        LocationStateReceiver.setGPSPowerListener(gpsPowerListener);
    }

    /**
     * Location機能オフリスナ解除。
     */
    private void removeGPSOffListener() {
        MyLogger.getInstance().debugLog(10, "BaseActivity removeGPSOffListener()");
        LocationStateReceiver.setGPSPowerListener(null);
    }


    /**
     * 接続済み機器での分岐処理
     */
    protected void moveToConnectedView(BluetoothDevice device) {
        // 機器が接続中かを確認する
        String bdAddress = device.getAddress();
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Returns without any transition when DeviceManager reports this device as not connected.
        boolean isTrouble = deviceManager.isBTConnected(device);
        if(!isTrouble){
            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView "+ bdAddress + " is not Connected");
           return;
        }
        // デバイス名からチップセットのモデルのIDを取得
        Constants.DeviceModel deviceModel =Constants.getDeviceModel(device.getName());
        // A device name that Constants.getDeviceModel does not recognise gives null and ends the
        // flow.
        if(deviceModel == null){
            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView : deviceModel was null.");
            return;
        }else {
            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView : deviceModelName was "+ deviceModel.getModelName());
        }
        // Membership is tested by searching the list's string form for the model's string form.
        // For example, a list printing as "[A, B]" matches model "A". The match is on text, not
        // element equality.
        if(Constants.DeviceModelListGaia().toString().contains(deviceModel.toString()))
        {
            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView : chipset of connecting was gaia.");
            // Gaia chipsets use the static Barista path below.
            BaseActivity.moveToConnectedGaiaView(this, device);
        }else if(Constants.DeviceModelListTws().toString().contains(deviceModel.toString())){
            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView : chipset of connecting was lorvevel.");
            // Clears all chipset sessions before taking the DeviceMmi for this address. A null
            // DeviceMmi means nothing happens.
            DeviceManager.getInstance().clearAllChipSetSession();
            DeviceMmi deviceMmi = DeviceManager.getInstance().getDeviceMmi(bdAddress);
            if(deviceMmi != null){
                MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView: deviceMmi was not null, so tried to connect lorvevel.");
                // データ取得＆アップデートプロンプト表示が完了したらMainActivityへ（observerの生成）
                deviceMmi.getDataAcquisitionManager().getAllDataAcquired().observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isDataAcquired) {
                        // Two observers, one per condition. Each calls checkGotoMain, which goes
                        // on only when both are ready, so the later of the two triggers the
                        // transition. Each observer removes itself after its first qualifying
                        // value.
                        if (isDataAcquired != null && isDataAcquired) {
                            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView: allDataAcquired onChanged");
                            checkGotoMain(deviceMmi,device);
                            deviceMmi.getDataAcquisitionManager().getAllDataAcquired().removeObserver(this);
                        }
                    }
                });
                // Any non-null value counts here, true or false; only the data-acquired observer
                // above needs true.
                deviceMmi.getIsGetFwUpdatePromote().observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isGetFwUpdatePromote) {
                        if(isGetFwUpdatePromote != null){
                            MyLogger.getInstance().debugLog(10, "BaseActivity moveToConnectedView: isGetFwUpdatePromote onChanged");
                            checkGotoMain(deviceMmi,device);
                            deviceMmi.getIsGetFwUpdatePromote().removeObserver(this);
                        }
                    }
                });
            }
        }else{
            MyLogger.getInstance().debugLog(40, "BaseActivity moveToConnectedView: modelId of connecting device was incorrect for this app.");
        }
    }

    /**
     * Needs isGetFwUpdatePromote non-null and allDataAcquired true. Then it needs a set model id
     * and a DeviceMmi address equal to the device's address. Only then does it open Main
     * (registered) or the first-registration flow.
     */
    private void checkGotoMain(DeviceMmi deviceMmi,BluetoothDevice device){
        MyLogger.getInstance().debugLog(40, "BaseActivity checkGotoMain:");
        // アップデートプロンプト表示が完了しているか判定
        Boolean isGetFwUpdatePromote = deviceMmi.getIsGetFwUpdatePromote().getValue();
        // データ取得が完了しているか判定
        Boolean allDataAcquired = deviceMmi.getDataAcquisitionManager().getAllDataAcquired().getValue();
        MyLogger.getInstance().debugLog(10, "BaseActivity checkGotoMain: isGetFwUpdatePromote was " + isGetFwUpdatePromote + ", allDataAcquired was " + allDataAcquired);
        if(    isGetFwUpdatePromote != null
                && allDataAcquired != null && allDataAcquired){
            // 取得した機器IDから機器名を取得し配置
            DeviceMmiConstants deviceMmiConstants = deviceMmi.getModelId().getValue();
            // A null or UNSET model id stops here. It cannot choose a registration screen, and the
            // observers have already been removed.
            if(deviceMmiConstants == null || deviceMmiConstants == DeviceMmiConstants.MODEL_NAME_UNSET){
                MyLogger.getInstance().debugLog(40, "BaseActivity checkGotoMain: modelId onChanged, but receive modelId was null or UNSET.");
                return;
            }
            // 接続中の機器と同じか確認する。
            String bdDeviceMmi = DeviceManager.getInstance().getDeviceMmiBDAddress();
            String bdAddress = device.getAddress();
            // If the DeviceMmi now belongs to another address, the connected device changed in the
            // meantime, so the stale DeviceMmi is discarded.
            if(bdDeviceMmi.equals(bdAddress)){
                DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(device,true));
                // 登録済みの場合にはMAIN画面
                String address = device.getAddress();
                if(isDeviceRegistered(address)){
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TASK together with CLEAR_TOP makes Main the only screen in the new
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("DEVICE_ADDRESS", address);
                    // アップデートした機器の場合
                    if (address.equals(dataStore.getCurrentUpdateDevice())) {
                        intent.putExtra("DEVICE_UPDATED", true);
                    }
                    startActivityAssumedAsync(intent, this);
                }else{
                    // 初回登録からの機器接続
                    AddNewViewManager addNewViewManager = new AddNewViewManager();
                    // An unregistered device starts the first-registration flow with the model
                    // id's integer value.
                    Intent view = addNewViewManager.getFirstAddNewView(address,null,false);
                    addNewViewManager.moveToFirstAddNewView(this,view,deviceMmiConstants.getInt());
                }
            }else {
                MyLogger.getInstance().debugLog(40, "BaseActivity checkGotoMain: modelId onChanged, but this device has been disconnected yet.");
                DeviceManager.getInstance().clearDeviceMmi();
            }
        }
    }

    /**
     * Intentで指定されたBDアドレスが接続機器と一致する場合、選択機器画面へ遷移する
     */
    protected void reconnectPreviousConnectedDevice(String connectedAddress,String bdAddressInIntent,Activity activity) {
        // A null or empty intent address means there is nothing to compare, so no transition.
        if (bdAddressInIntent == null || bdAddressInIntent.isEmpty()) {
            return;
        }
        if (bdAddressInIntent.equals(connectedAddress)) {
            // Calls reviewSelectDevice directly, so unlike reviewSelectDeviceDelay this path
            // ignores the mode-changing flag.
            reviewSelectDevice();
        }
    }

    /**
     * 選択機器画面への遷移（モード切替中は遷移しない）
     */
    protected void reviewSelectDeviceDelay() {
        MyLogger.getInstance().debugLog(10, "BaseActivity reviewSelectDeviceDelay");
        // No delay is applied. The only difference from reviewSelectDevice is that a mode change
        // suppresses the transition.
        if(!dataStore.isModeChanging()){
            reviewSelectDevice();
        }
    }


    /**
     * 選択機器画面への遷移
     */
    public void reviewSelectDevice() {
        // Already in SELECT_DEVICE: returning here avoids relaunching the screen and clearing the
        // DeviceMmi again.
        if(dataStore.getViewState() == ViewState.ViewStateEnum.STATE_SELECT_DEVICE.getId()){
            MyLogger.getInstance().debugLog(10, "BaseActivity reviewSelectDevice: viewState was STATE_SELECT_DEVICE, so return.");
            return;
        }
        // Bluetoothが有効でない場合、選択機器画面への遷移をしない
        if(!PermissionManager.getInstance().isBluetoothEnabled()){
            MyLogger.getInstance().debugLog(10, "BaseActivity reviewSelectDevice: BluetoothPermission was false, so return.");
            return;
        }
        // The state is stored before launching, so the guard above blocks repeat calls while the
        // launch is pending.
        dataStore.setViewState(ViewState.ViewStateEnum.STATE_SELECT_DEVICE);
        MyLogger.getInstance().debugLog(10, "BaseActivity move to SelectDevice by Headset connection off.");
        DeviceManager.getInstance().clearDeviceMmi();

        Intent intent = new Intent(this, SelectDeviceActivity.class);
        // SINGLE_TOP plus CLEAR_TASK gives a fresh task with only SelectDeviceActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAssumedAsync(intent, this);
    }

    /**
     * 接続切断したデバイスが、選択機器画面で選択している機器かを判定
     * @param disConnectedDevice 切断デバイス
     * @return 切断した機器かの結果（true：切断した機器である／false：切断した機器でない）
     */
    public boolean isDisconnectConnectingDevice(BluetoothDevice disConnectedDevice) {
        String connectingDevice = DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress();
        String disconnectedDeviceBDAddress = disConnectedDevice.getAddress();

        MyLogger.getInstance().debugLog(10, "BaseActivity isDisconnectConnectingDevice: connectingDevice bdAddress was " + connectingDevice);
        MyLogger.getInstance().debugLog(10, "BaseActivity isDisconnectConnectingDevice: argument disConnectedDevice bdAddress was " + disconnectedDeviceBDAddress);

        // 選択中のデバイスがあり、切断デバイスと異なる場合は無視
        if(connectingDevice.isEmpty() || disconnectedDeviceBDAddress.equals(connectingDevice)) {
            MyLogger.getInstance().debugLog(10, "BaseActivity isDisconnectConnectingDevice: argument disConnectedDevice bdAddress was equal to connectingDevice, so execute clear task.");
            DeviceManager.getInstance().clearSelectBluetoohDevice();
            // Chipset sessions survive a mode change because the same device is expected to come
            // back.
            if (!dataStore.isModeChanging()) {
                DeviceManager.getInstance().clearAllChipSetSession();
            }
            // アップデート中の機器が切断された場合は、通知を削除しない
            if (!disconnectedDeviceBDAddress.equals(dataStore.getCurrentUpdateDevice())) {
                notificationManager.cancelAllNotification();
            }
            // Switches the service notification to disconnected for this device in every matching
            // case.
            DeviceManager.getInstance().changeDispServiceNotification(false, disconnectedDeviceBDAddress, disConnectedDevice.getName(), null);
            return true;
        }
        MyLogger.getInstance().debugLog(10, "BaseActivity isDisconnectConnectingDevice: argument disConnectedDevice bdAddress was not equal to connectingDevice, so no action.");
        return false;
    }

    /**
     * 機器登録済みかを判定
     * 機器登録済みの場合呼称が登録されていると判断し、呼称の有無を判定とする
     * @return 登録済み（true）／未登録（false）
     */
    private boolean isDeviceRegistered(String bdAddress) {
        // A device counts as registered exactly when its stored nickname is non-empty.
        String nickname = dataStore.getNickname(bdAddress);
        if(nickname.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * バックグラウンド時に呼び出されたActivityへの遷移
     * @return MyLifecycleHandlerでの遷移結果
     */
    protected boolean moveToCalledActivityOnBackground(){
        return  myApp.getMyLifecycleHandler().moveToCalledActivityOnBackground();
    }

    /**
     * 画面遷移時など、タイムラグを考慮して行うActivity起動
     * @param intent 遷移先ActivityのIntent
     * @param activity 遷移元のActivity
     */
    public void startActivityAssumedAsync(Intent intent, Activity activity){
        // Every screen change in this class goes through here; the lifecycle handler decides when
        // the launch actually happens.
        myApp.getMyLifecycleHandler().startActivityOnAsync(intent, activity);
    }

    /**
     * アプリがバックグランドのときに、Finishを排除する
     */
    @Override
    public void finish() {
        // While the app is in the background, finish() is ignored and the activity stays alive.
        if(myApp.getMyLifecycleHandler().isAppOnDisplay()){
            super.finish();
        }else{
            MyLogger.getInstance().debugLog(10, "BaseActivity finish was called, but this app was background and was not executed.");
        }
    }


    /**
     * メイン画面へ遷移（接続済み）
     *
     */
    public static void moveToConnectedGaiaView(BaseActivity activity, BluetoothDevice device) {
        // デバイス情報をセット
        DeviceManager.getInstance().clearAllChipSetSession();
        // Connect is requested, then the session state is read straight away. Main opens only if
        // the GAIA session is already open and DeviceModel marks the connection valid.
        Barista.connect(MyApplication.getAppContext(), device);
        Boolean isOpenGAIASession = DeviceModel.INSTANCE.getConnectionState().isGAIASessionOpened().getValue();
        // DeviceModelでのバリデーションを通過しているか
        Boolean isValid = DeviceModel.INSTANCE.getValidConnection();
        if (isOpenGAIASession && isValid) {
            MyLogger.getInstance().debugLog(10, activity.getLocalClassName() + " moveToConnectedView : gaia isGAIASessionOpened was true.");
            DeviceModel.INSTANCE.updateAll();
            TransitionHelper.INSTANCE.gotoMain(activity, true);
        } else {
            MyLogger.getInstance().debugLog(10, activity.getLocalClassName() + " moveToConnectedView : no connection. move to SelectDeviceActivity.");
            // Otherwise connection mode is turned off, state is refreshed, and a fallback back to
            // device selection is armed.
            DeviceModel.INSTANCE.setSetConnectionMode(false);
            DeviceModel.INSTANCE.updateAll();
            // If a fallback is already pending, no second timer is created, but
            // enterMainWhenConnected below still runs.
            if (baristaConnectTimer == null) {
                baristaConnectTimer = new Timer();
                // After 5000 ms, on the Timer's own thread rather than the main thread, Barista is
                // stopped and SelectDeviceActivity is launched. Only a later transition or
                // onDestroy cancels it first.
                baristaConnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Barista.stop(MyApplication.getAppContext());
                        Intent intent = new Intent(MyApplication.getAppContext(), SelectDeviceActivity.class);
                        // Uses CLEAR_TOP rather than CLEAR_TASK, so screens below an existing
                        // SelectDeviceActivity instance are kept.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityAssumedAsync(intent, activity);
                        MyLogger.getInstance().debugLog(10, activity.getLocalClassName() + " moveToConnectedView : timer run.");
                        // Cancelled and cleared after firing so that the next failed attempt can
                        // schedule a new fallback.
                        if (baristaConnectTimer != null) {
                            baristaConnectTimer.cancel();
                        }
                        baristaConnectTimer = null;
                    }
                }, 5000L);
            }
            // Waits for the connection using the shared static disposable and opens Main if it
            // completes.
            TransitionHelper.INSTANCE.enterMainWhenConnected(activity, compositeDisposable);
        }
    }

    /**
     * 取扱説明書表示処理
     * @param deviceModelId       取扱説明書指定
     */
    public boolean gotoMaintenanceWebPage(DeviceMmiConstants deviceModelId,AlertDialog progressDialog) {
        // インターネットブラウザ表示
        int urlId = Constants.getMaintenanceUrlResorceId(deviceModelId);
        // The URL is a string resource chosen from the model id by
        // Constants.getMaintenanceUrlResorceId.
        String url = getString(urlId);
        MyLogger.getInstance().debugLog(40,"gotoMaintenanceWebPage url is empty.");
        // An empty URL returns false without showing the dialog.
        if((url == null) || url.isEmpty()){return false;}
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            MyLogger.getInstance().debugLog(10,"[class] gotoMaintenanceWebPage ActivityNotFoundException");
            // With no app to handle ACTION_VIEW, the dialog passed in by the caller is shown and
            // the method returns false.
            progressDialog.show();
            return false;
        }
        return true;
    }

    /**
     * メーカーログアップロード（トラブル）
     */
    public void startLogUploadTrouble(int error_code){
        MyLogger.getInstance().debugLog(10, "ViewController startLogUploadTrouble():");
        DataUploadManager dataUploadManager = new DataUploadManager(this);
        String postData = "";
        // A NullPointerException while building the payload is only logged. The upload still
        // starts, with an empty postData if the failure came before getLogJSONString returned.
        try{
            dataUploadManager.setUploadDate();
            if(deviceVersion != null){
                dataUploadManager.setDeviceVersion(deviceVersion);
            }
            if(deviceModelName != null){
                dataUploadManager.setModelName(deviceModelName);
            }
            dataUploadManager.setDeviceToken(dataStore.getDeviceToken());
            // Trouble uploads pass the caller's error_code and isChange=false.
            postData = dataUploadManager.getLogJSONString("isTrouble", modelList,error_code,null,false);
        }
        catch (java.lang.NullPointerException e){
            MyLogger.getInstance().debugLog(10, "ViewController startLogUploadTrouble():" + e.getLocalizedMessage());
        }
        dataUploadManager.startLogUpload(postData, "isTrouble");
    }

    /**
     * メーカーログアップロード（解決）
     */
    public void startLogUploadResolve(boolean isChange){
        MyLogger.getInstance().debugLog(10, "ViewController startLogUploadResolve():");
        // メーカーログアップロード処理の準備
        DataUploadManager dataUploadManager = new DataUploadManager(this);
        String postData = "";
        try{
            dataUploadManager.setUploadDate();
            if(deviceVersion != null){
                dataUploadManager.setDeviceVersion(deviceVersion);
            }
            if(deviceModelName != null){
                dataUploadManager.setModelName(deviceModelName);
            }
            dataUploadManager.setDeviceToken(dataStore.getDeviceToken());
            // Resolve uploads always send error code 0 and pass the caller's isChange.
            postData = dataUploadManager.getLogJSONString("isResolve", modelList,0,null,isChange);
        }
        catch (java.lang.NullPointerException e){
            MyLogger.getInstance().debugLog(10, "ViewController startLogUploadResolve():" + e.getLocalizedMessage());
        }
        dataUploadManager.startLogUpload(postData, "isResolve");
    }

    /**
     * トラブルシューティング検索進捗ダイアログ表示タイマー
     * @param listener 情報検索状態の変化通知
     */
    public void infoGetTimer(LogStorageListener listener) {
        MyLogger.getInstance().debugLog(10, "BaseActivity: infoGetTimer");
        // Only one timeout can be pending. A call while one is pending is ignored, including its
        // listener argument.
        if (infoGetRunnable == null) {
            infoGetRunnable = new Runnable() {
                @Override
                public void run() {
                    MyLogger.getInstance().debugLog(10, "BaseActivity: infoGetTimer: timeout");
                    // Cleared first, so a new timer can be armed even if this run returns early.
                    infoGetRunnable = null;
                    // With no progress dialog open, the timeout does nothing.
                    if (mProgressDialog != null) {
                        // 検索中のコンテンツがない場合は処理しない
                        if (TroubleInfoManager.getInstance().getContentPath().equals("")) {
                            return;
                        }
                        // Clears the path, detaches the page listener and closes the dialog before
                        // showing the network error dialog.
                        TroubleInfoManager.getInstance().setContentPath("");
                        // Webページ表示のリスナーを停止
                        LogStorage.getInstance().removeListener(listener);
                        // 進捗ダイアログを閉じる
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        // 接続エラーダイアログを表示
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        };
                        TroubleInfoManager.getInstance().showNetworkDialog(BaseActivity.this, listener);
                    }
                }
            };
            // Fires 10 seconds after arming unless releaseInfoGetTimer removes it first.
            infoGetHandler.postDelayed(infoGetRunnable, 10000L); // トラブルシューティング検索進捗ダイアログ表示タイマー
        }
    }

    /**
     * トラブルシューティング検索進捗ダイアログ表示タイマー解除
     * @return タイマー稼働中：true, タイマー未起動：false
     */
    public boolean releaseInfoGetTimer() {
        MyLogger.getInstance().debugLog(10, "BaseActivity: releaseInfoGetTimer");
        if (infoGetRunnable != null) {
            MyLogger.getInstance().debugLog(10, "BaseActivity: releaseInfoGetTimer: release");
            // Removing the callback and nulling the field lets the next infoGetTimer call arm a
            // new timeout.
            infoGetHandler.removeCallbacks(infoGetRunnable);
            infoGetRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * トラブルシューティング検索進捗ダイアログ表示消去
     */
    public void progressDialogClose() {
        MyLogger.getInstance().debugLog(10, "BaseActivity: progressDialogClose");
        // The dialog is closed only when the content path is empty. While a search is pending, the
        // infoGetTimer timeout closes it instead.
        if (mProgressDialog != null) {
            // 検索中のコンテンツがある場合は処理しない
            if (TroubleInfoManager.getInstance().getContentPath().equals("")) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    private void LaunchServiceManager(){
        MyLogger.getInstance().debugLog(10, "BaseActivity LaunchServiceManager :");
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans running services for ServiceManager's class name, so a second start is skipped.
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if(ServiceManager.class.getName().equals(service.service.getClassName())){
                MyLogger.getInstance().debugLog(10, "BaseActivity LaunchServiceManager : ServiceManager has already launched, so did not start ServiceManager.");
                isServiceRunning = true;
            }
        }
        if(!isServiceRunning) {
            MyLogger.getInstance().debugLog(10, "BaseActivity LaunchServiceManager : Location Permission was denied on background, so restart ServiceManager.");
            // Started as a foreground service, which the OS expects to call startForeground soon
            // after starting.
            startForegroundService(new Intent(getApplicationContext(), ServiceManager.class));
        }
    }

    private void stopServiceManager(){
        MyLogger.getInstance().debugLog(10, "BaseActivity stopServiceManager()");
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Same scan as LaunchServiceManager; stopService is sent only when the service was found
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceManager.class.getName().equals(service.service.getClassName())) {
                MyLogger.getInstance().debugLog(10, "BaseActivity stopServiceManager : ServiceManager is running.");
                isServiceRunning = true;
            }
        }
        if (isServiceRunning) {
            MyLogger.getInstance().debugLog(10, "BaseActivity stopServiceManager : stop ServiceManager.");
            stopService(new Intent(getApplicationContext(), ServiceManager.class));
        } else {
            MyLogger.getInstance().debugLog(10, "BaseActivity stopServiceManager : ServiceManager was not running.");
        }
    }

}
