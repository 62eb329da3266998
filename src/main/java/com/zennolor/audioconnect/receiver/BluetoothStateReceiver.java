/*
 * Turns system Bluetooth broadcasts into calls on three listeners that other code installs through
 * the static setters. Adapter power changes go to BluetoothPowerListener, bond changes go to
 * BluetoothPairingListener, and A2DP connection changes go to BluetoothA2dpListener. Bond and A2DP
 * events first pass isConnectDeviceTarget, so only devices whose name matches an entry of
 * Constants.DeviceModelListPana() reach a listener. Power-off also updates notifications through
 * the app's NotificationManager, using DataStore to decide whether to cancel them all. Each
 * listener slot holds one listener at a time; while a slot is null, its events are only logged.
 */
package com.zennolor.audioconnect.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.NotificationManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.MyLogger;

/**
 * Bluetooth状態に変化があった場合の処理を扱う
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * btPowerOn fires on STATE_ON, while btPowerOff fires already on STATE_TURNING_OFF rather than
     * on STATE_OFF.
     */
    public static interface BluetoothPowerListener  {
        public void btPowerOn();
        public void btPowerOff();
    }
    /**
     * btPairingOn fires on BOND_BONDED. btPairingOff fires on BOND_NONE only during initial setup
     * or for a device with a stored nickname.
     */
    public static interface BluetoothPairingListener {
        public void btPairingOn(BluetoothDevice device);
        public void btPairingOff(BluetoothDevice device);
    }
    /**
     * These callbacks fire only for the settled STATE_CONNECTED and STATE_DISCONNECTED states; the
     * connecting and disconnecting states are ignored.
     */
    public static interface BluetoothA2dpListener  {
        public void btA2dpOn(BluetoothDevice device);
        public void btA2dpOff(BluetoothDevice device);
    }

    /**
     * The listeners are static, so a listener set once through a setter is seen by every instance
     * of this receiver. Each setter replaces the previous listener, and setting null silences that
     * kind of event because every call site checks for null first.
     */
    private static BluetoothPowerListener btPowerListener;
    private static BluetoothPairingListener btPairingListener;
    private static BluetoothA2dpListener btA2dpListener;
    /**
     * Each receiver instance builds its own NotificationManager and DataStore when it is
     * constructed. The DataStore is given the application context from MyApplication, not the
     * context passed to onReceive.
     */
    private NotificationManager notificationManager = new NotificationManager();
    private DataStore dataStore = new DataStore(MyApplication.getAppContext());

    @Override
    public void onReceive(Context context, Intent intent) {
        // BluetoothStateの状態ログ
        String action = intent.getAction();
        MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver onReceive action is : " + action);
        // A broadcast without an action has nothing to dispatch on, so it is dropped after
        // logging.
        if (action == null) {
            return;
        }
        switch (action) {
            // Bluetooth電源のON/OFF
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver onReceive ACTION_STATE_CHANGED");
                // A missing EXTRA_STATE yields -1, which matches no case and ends in the default
                // branch, which only logs.
                int powerState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver ACTION_STATE_CHANGED powerState is : " + powerState);
                switch (powerState) {
                    case BluetoothAdapter.STATE_ON:
                        MyLogger.getInstance().debugLog(40,"BluetoothStateReceiver ACTION_STATE_CHANGED state is : STATE_ON");
                        if(btPowerListener != null){
                            btPowerListener.btPowerOn();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        MyLogger.getInstance().debugLog(40,"BluetoothStateReceiver ACTION_STATE_CHANGED state is : STATE_OFF");
                        // When getCurrentUpdateDevice returns an empty string, every notification
                        // is cancelled; otherwise existing notifications are kept. In both cases
                        // the service notification is then changed with empty texts and false.
                        if (dataStore.getCurrentUpdateDevice().equals("")) {
                            notificationManager.cancelAllNotification();
                        }
                        notificationManager.changeDispServiceNotification("", "", false, null);
                        break;
                    // The turning-on state needs no handling, because listeners are told only once
                    // the adapter reports STATE_ON.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    // btPowerOff is sent while the adapter is still turning off, so listeners hear
                    // of it before STATE_OFF arrives.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        MyLogger.getInstance().debugLog(40,"BluetoothStateReceiver ACTION_STATE_CHANGED state is : STATE_TURNING_OFF");
                        if(btPowerListener != null) {
                            btPowerListener.btPowerOff();
                        }
                        break;
                    default:
                        MyLogger.getInstance().debugLog(40,"BluetoothStateReceiver ACTION_STATE_CHANGED state is : invalid");
                        break;
                }
                break;
            // 端末がペアリングされたタイミング
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // 接続デバイスを取得
                BluetoothDevice connectDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 対象デバイスの接続以外では処理を行わない
                if (!isConnectDeviceTarget(connectDevice)){
                    // Bond events for devices outside the model list stop here, before the bond
                    // state is read, so no listener hears of them.
                    MyLogger.getInstance().debugLog(30, "BluetoothStateReceiver receive pairing ACTION_BOND_STATE_CHANGED, but device was not target of App. Device name was :" + connectDevice.getName());
                    return;
                }

                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver onReceive ACTION_BOND_STATE_CHANGED");
                // A missing EXTRA_BOND_STATE gives -1, which falls to the ignored default branch.
                // BOND_BONDING is ignored too, so only completed bonding and unbonding reach the
                // listener.
                int pairingState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver ACTION_BOND_STATE_CHANGED pairingState is : " + pairingState);
                switch (pairingState) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if(btPairingListener != null){
                            btPairingListener.btPairingOn(connectDevice);
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // 初期設定中以外で未登録の機器の場合、ペアリング解除を通知しない
                        DeviceManager.getInstance().getConnectedBluetoothDevices();
                        // btPairingOff is sent while the stored view state equals the id of
                        // STATE_INIT_SETTING. Outside that state, it is sent only if DataStore
                        // holds a non-empty nickname for the device's address; otherwise the
                        // unpairing is just logged.
                        if(dataStore.getViewState() == ViewState.ViewStateEnum.STATE_INIT_SETTING.getId() ||
                            !dataStore.getNickname(connectDevice.getAddress()).isEmpty()) {
                            if(btPairingListener != null){
                                btPairingListener.btPairingOff(connectDevice);
                            }
                        }
                        else {
                            MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver BOND_NONE device has not registered to app yet.");
                        }
                        break;
                    default:
                        break;
                }
                break;
            // 音声通信系の接続に変化があった場合に通知
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                // 接続デバイスを取得
                BluetoothDevice profileDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 対象デバイスの接続以外では処理を行わない
                if (!isConnectDeviceTarget(profileDevice)){
                    // A2DP changes for devices outside the model list are logged and dropped, in
                    // the same way as bond events.
                    MyLogger.getInstance().debugLog(30, "BluetoothStateReceiver receive BluetoothA2dp.ACTION_BOND_STATE_CHANGED, but device was not target of App. Device name was :" + profileDevice.getName());
                    return;
                }

                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver onReceive A2DP ACTION_CONNECTION_STATE_CHANGED");
                // The state is read from BluetoothProfile.EXTRA_STATE; a missing extra gives -1
                // and reaches no listener.
                int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver A2DP ACTION_CONNECTION_STATE_CHANGED a2dpState is : " + a2dpState);
                switch (a2dpState) {
                    case BluetoothA2dp.STATE_CONNECTED:
                        if(btA2dpListener != null){
                            btA2dpListener.btA2dpOn(profileDevice);
                        }
                        break;
                    case BluetoothA2dp.STATE_DISCONNECTED:
                        if(btA2dpListener != null){
                            btA2dpListener.btA2dpOff(profileDevice);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public static void setBtPowerListener(BluetoothPowerListener listener){
        btPowerListener = listener;
    }

    public static void setBtPairingListener(BluetoothPairingListener listener){
        btPairingListener = listener;
    }

    /**
     * className is used only in the log line, to record which caller installed the listener; the
     * new listener replaces any earlier one.
     */
    public static void setBtA2dpListener(BluetoothA2dpListener listener, String className){
        MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver setBtA2dpListener: from class was " + className);
        btA2dpListener = listener;
    }

    /**
     * Compares the device's name with each model name in Constants.DeviceModelListPana() for
     * exact, case-sensitive equality and returns true at the first match. Because equals is called
     * on the model name, a device that reports a null name never matches, and the method returns
     * false. For example, a device named exactly like a model passes, while the same name with
     * different case or an extra space does not.
     */
    private boolean isConnectDeviceTarget(BluetoothDevice connectDevice){
        MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver isConnectDeviceTarget connect deviceName was :" + connectDevice.getName());

        for (Constants.DeviceModel model : Constants.DeviceModelListPana()){
            MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver isConnectDeviceTarget compared panasonic ModelName was :" + model.getModelName());

            if (model.getModelName().equals(connectDevice.getName())){
                MyLogger.getInstance().debugLog(10, "BluetoothStateReceiver isConnectDeviceTarget connect device was panasonic model.");
                return true;
            }
        }
        return false;
    }
}
