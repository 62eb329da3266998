/*
 * Tracks the bonded Bluetooth devices whose names map to a known model, which of them are
 * connected over A2DP, and which one the user selected. The constructor requests HEADSET and A2DP
 * profile proxies, and the listener keeps the A2DP proxy. Once two proxy connections have arrived,
 * the listener rebuilds the device lists. Most getters call reacquireBluetoothDevices first, which
 * clears and refills the shared lists, so a returned list changes on the next refresh. Connect and
 * disconnect work through reflection on the A2DP proxy and return at once while it is null.
 */
package com.zennolor.audioconnect.manager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.Constants;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;
import com.zennolor.audioconnect.util.MyLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Bluetooth接続周りを管理するクラス.
 */

public class BluetoothManager {

    /**
     * Used immediately by startMonitoringBluetoothProfile in the constructor.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set asynchronously by profileListener; it is null until the A2DP proxy connects and again
     * after it disconnects, and every method that uses it checks for null.
     */
    private BluetoothA2dp bluetoothA2dp;

    /**
     * Null means no device is selected; it is cleared in the constructor and on every profile
     * disconnect.
     */
    private BluetoothDeviceInfo selectBluetoothDevice;
    /**
     * Rebuilt by reacquireBluetoothDevices; connectedDevices holds a subset of the same
     * BluetoothDeviceInfo objects.
     */
    private List<BluetoothDeviceInfo> paringDevices;
    private List<BluetoothDeviceInfo> connectedDevices;
    /**
     * Kept equal to the list sizes during a refresh, while the count getters use the list sizes.
     */
    private int nowPairingDeviceCount = 0;
    private int nowConnectedDeviceCount = 0;
    /**
     * Counts onServiceConnected callbacks and is reset to 0 each time it reaches 2.
     */
    private int profileConnectionCount = 0;

    private Context mContext;


    /**
     * コンストラクター.
     */
    public BluetoothManager() {
        // The adapter and context must be set before startMonitoringBluetoothProfile uses them.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = MyApplication.getAppContext();
        //HeadSetとA2DPの接続監視開始
        startMonitoringBluetoothProfile();
        // A new manager starts with no selected device.
        clearSelectBluetoohDevice();
        paringDevices = new ArrayList<>();
        connectedDevices = new ArrayList<>();
    }

    /**
     * Bluetoothデバイス一覧とそれぞれのA2DP接続状態の再取得.
     */
    private void reacquireBluetoothDevices() {
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] reacquireBluetoothDevices()");
        // 接続済みデバイスとBluetoothデバイス一覧を一旦クリアする
        paringDevices.clear();
        connectedDevices.clear();
        nowPairingDeviceCount = 0;
        nowConnectedDeviceCount = 0;
        // Reads the bonded set from the default adapter; iteration order is whatever that set
        // gives.
        Set<BluetoothDevice> pairingBluetoothDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Iterator<BluetoothDevice> iterator = pairingBluetoothDevices.iterator();
        while (iterator.hasNext()) {
            final BluetoothDevice bondDevice = iterator.next();
            /* 以下のチェックを行う
             * 1.デバイスの名称が期待しているデバイスに一致することの確認.
             * 2.デバイスとA2DPが接続しているかの確認.
             */

            // デバイス名の取得とログ出力
            String bondDeviceName = bondDevice.getName();
            MyLogger.getInstance().debugLog(10,
                    "BluetoothManager reacquireBluetoothDevices: bondDevice name was " + bondDeviceName);

            // Devices whose names yield no model are skipped entirely and appear in neither list.
            Constants.DeviceModel deviceModelPana = Constants.getDeviceModelPana(bondDeviceName);
            if (deviceModelPana == null) {
                MyLogger.getInstance().debugLog(10,
                        "BluetoothManager reacquireBluetoothDevices: BuildConfig was Panasonic, but get model was null, so continue.");
                continue;

            } else {
                MyLogger.getInstance().debugLog(10,
                        "BluetoothManager reacquireBluetoothDevices: BuildConfig was Panasonic, get model was " + deviceModelPana.getModelName());
            }

            /* 各Bluetoothデバイスが接続状態かを取得.
             * A2DPの接続中デバイスに含まれていたら接続状態とする.
             */
            boolean currentBluetoohDeviceConnectionState = false;
            // Before the A2DP proxy arrives, every bonded device is recorded as not connected.
            boolean existA2DP = bluetoothA2dp != null;
            MyLogger.getInstance().debugLog(10,
                    "BluetoothManager reacquireBluetoothDevices: existA2DP was " + existA2DP);

            // Membership uses BluetoothDevice.equals, which compares hardware addresses.
            if (existA2DP && bluetoothA2dp.getConnectedDevices().contains(bondDevice)) {
                MyLogger.getInstance().debugLog(10,
                        "BluetoothManager reacquireBluetoothDevices :" + bondDevice.getAddress() + " was connected with  A2DP.");
                currentBluetoohDeviceConnectionState = true;
                nowConnectedDeviceCount++;
            } else {
                MyLogger.getInstance().debugLog(10,
                        "BluetoothManager reacquireBluetoothDevices :" + bondDevice.getAddress() + " was not connected  A2DP.");
            }
            // BluetoothDevice　から　BluetoothDeviceInfo　作成し　状態を保持する。
            BluetoothDeviceInfo currentBluetoothDevie =
                    new BluetoothDeviceInfo(bondDevice, currentBluetoohDeviceConnectionState);
            // Example: with three bonded devices, two with recognized names and one of those on
            // A2DP, paringDevices has 2 entries and connectedDevices has 1, and the counters end
            // at 2 and 1.
            paringDevices.add(currentBluetoothDevie);
            nowPairingDeviceCount++;
            // A2DPが接続している場合、第二引数を利用し、接続中のデバイスとしてのリストに加える。
            if (currentBluetoohDeviceConnectionState) {
                connectedDevices.add(currentBluetoothDevie);
            }

        }
    }

    /**
     * 接続済みBluetoothデバイス一覧に対しプロパティを加えた、パリングしているBluetoothデバイス一覧の取得.
     *
     * @return Bluetoothデバイス一覧
     */
    public List<BluetoothDeviceInfo> getPairingBluetoothDevices() {
        // Returns the field itself, so the caller's list is cleared and refilled by any later
        // refresh.
        reacquireBluetoothDevices();
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] getParingBluetoothDevices()");
        return paringDevices;
    }

    /**
     * 接続中のBluetoothデバイス一覧の取得.
     *
     * @return 接続中のデバイス一覧
     */
    public List<BluetoothDeviceInfo> getConnectedBluetoothDevices() {
        reacquireBluetoothDevices();
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] getConnectedBluetoothDevices()");
        return connectedDevices;
    }


    /**
     * パリングしているBluetoothデバイスの数の取得.
     *
     * @return パリングしているBluetoothデバイスの数
     */
    public int getPairingBluetoothDevicesCount() {
        MyLogger.getInstance().debugLog(10, "[class] BluetoothManager [Method] getPairingBluetoothDeviceCount()");
        // Each count call performs a full refresh through the list getter.
        return getPairingBluetoothDevices().size();
    }

    /**
     * 接続中のBluetoothデバイスの数の取得.
     *
     * @return 接続中のデバイスの数
     */
    public int getConnectedBluetoothDevicesCount() {
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] getConnectedBluetoothDevicesCount()");
        return getConnectedBluetoothDevices().size();
    }


    /**
     * 接続(A2DP)されているBluetoothデバイスの取得.
     *
     * @return BluetoothDeviceInfo → 接続中のデバイス 、　null →接続中のデバイスが無しもしくは複数台の場合
     */
    public BluetoothDeviceInfo getDeviceConnectAndOnce() {
        // Only exactly one connected device yields a result; 0 or 2 or more connected devices give
        // null.
        reacquireBluetoothDevices();
        if (connectedDevices.size() == 0) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] getDeviceConnectAndOnce() 接続中のデバイスが無し");
            return null;
        } else if (connectedDevices.size() == 1) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] getDeviceConnectAndOnce() 接続中のデバイスが1台");
            return connectedDevices.get(0);
        } else {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] getDeviceConnectAndOnce() 接続中のデバイスが複数台");
            return null;
        }
    }


    /**
     * BLuetoothプロファイルの監視を開始.
     */
    private void startMonitoringBluetoothProfile() {
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] startMonitoringBluetoothProfile()");
        // Each proxy request later produces one onServiceConnected call, and the listener counts
        // these toward two.
        bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEADSET);
        bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.A2DP);
    }

    /**
     * Bluetoothプロファイルの監視を終了.
     */
    private void StopMonitoringBluetoothProfile() {
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] StopMonitoringBluetoothProfile()");
        // Only the A2DP proxy is closed; the HEADSET proxy is left open.
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
    }

    /**
     * BluetoothのプロファイルListener.
     * <p>「onServiceConnected」「onServiceDisconnected」
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only the A2DP proxy is stored; the HEADSET proxy is counted but not kept.
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = (BluetoothA2dp) proxy;
                MyLogger.getInstance().debugLog(10, "[class] BluetoothManager" +
                        " [Method] onServiceConnected() BluetoothA2dp");
            }
            // HEADSETとA2DPの両方の接続が揃ったらデバイス一覧を再取得する
            profileConnectionCount++;
            // Example: HEADSET connects and the count becomes 1, then A2DP connects and the count
            // becomes 2, so the lists are refreshed and the count returns to 0 for a later pair.
            if (profileConnectionCount == 2) {
                profileConnectionCount = 0;
                reacquireBluetoothDevices();
                MyLogger.getInstance().debugLog(10, "[class] BluetoothManager" +
                        " [Method] onServiceConnected() BluetoothHeadset BluetoothA2dp 取得");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                MyLogger.getInstance().debugLog(10, "[class] BluetoothManager" +
                        " [Method] onServiceDisconnected() BluetoothA2dp");
                bluetoothA2dp = null;
            }
            // The selection is cleared on any profile disconnect, HEADSET included.
            clearSelectBluetoohDevice();
        }
    };


    /**
     * A2DPプロファイルの接続をする.
     *
     * @param bluetoothDevice A2DPプロファイルの接続をするBluetoothデバイス
     */
    public void connectionBluetooth(BluetoothDevice bluetoothDevice) {
        MyLogger.getInstance().debugLog(10,
                "[class] BluetoothManager [Method] connectionBluetooth()");
        if (bluetoothA2dp == null) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [method] connectionBluetooth(): bluetoothA2dp is null");
            return;
        }
        try {
            // A device that is already connected is left untouched.
            if (!bluetoothA2dp.getConnectedDevices().contains(bluetoothDevice)) {
                // Below API 28 the device's priority is set through a reflective setPriority call
                // before connecting; from Android P on, only connect is invoked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    Method method = bluetoothA2dp.getClass().getDeclaredMethod("setPriority", BluetoothDevice.class, int.class);
                    // 100: 優先度ON
                    method.invoke(bluetoothA2dp, bluetoothDevice, 100);
                }
                Method method = bluetoothA2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                // Any reflection or invocation failure is caught and logged at level 40, so the
                // caller gets no signal of failure.
                method.invoke(bluetoothA2dp, bluetoothDevice);
                MyLogger.getInstance().debugLog(10, "[class] BluetoothManager" +
                        " [Method] connectionBluetooth() BluetoothA2dp");
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(40,
                    "[class] BluetoothManager [Method] connectionBluetooth() [error]" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A2DPプロファイルの切断をする.
     *
     * @param bluetoothDevice A2DPプロファイルの切断をするBluetoothデバイス
     */
    public void disconnectBluetooth(BluetoothDevice bluetoothDevice) {
        try {
            if (bluetoothA2dp == null) {
                MyLogger.getInstance().debugLog(10,
                        "[class] BluetoothManager [method] disconnectBluetooth() bluetoothA2dp is null");
                return;
            }
            // Only a device in the proxy's connected list is disconnected; any other device is
            // ignored.
            if (bluetoothA2dp.getConnectedDevices().contains(bluetoothDevice)) {
                Method method = bluetoothA2dp.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                method.invoke(bluetoothA2dp, bluetoothDevice);
                MyLogger.getInstance().debugLog(10, "[class] BluetoothManager" +
                        " [Method] disconnectBluetooth() BluetoothA2dp");
            }
        } catch (Exception e) {
            MyLogger.getInstance().debugLog(40, "[class] BluetoothManager" +
                    " [Method] disconnectBluetooth() [error]" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * A2DPプロファイルが接続されているかの取得.
     *
     * @param bluetoothDevice 接続されているかを調べたいBluetoothデバイス
     * @return true → A2DPプロファイルに接続、false → A2DPプロファイルが未接続
     */
    public boolean isConnected(BluetoothDevice bluetoothDevice) {
        // Refreshes the lists, although the answer itself comes straight from the proxy.
        reacquireBluetoothDevices();
        if (bluetoothA2dp == null) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] isConnected() [return] false : bluetoothA2dp is null");
            return false;
        }
        if (bluetoothA2dp.getConnectedDevices().contains(bluetoothDevice)) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] isConnected() [return] true");
            return true;
        } else {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method] isConnected() [return]false");
            return false;
        }
    }


    public String getSelectBluetoothDeviceBDAddress() {
        // Returns an empty string when nothing is selected, rather than null.
        if (selectBluetoothDevice == null) {
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method]getSelectBluetoothDeviceBDAddress() [return]'' ");
            return "";
        } else {
            String bdAddress = selectBluetoothDevice.getBluetoothDevice().getAddress();
            MyLogger.getInstance().debugLog(10,
                    "[class] BluetoothManager [Method]getSelectBluetoothDeviceBDAddress() [return]" + bdAddress);
            return bdAddress;
        }
    }


    public BluetoothDeviceInfo getsSlectBluetoothDevice() {
        // May be null when no device is selected.
        return selectBluetoothDevice;
    }

    public void setSelectBluetoothDevice(BluetoothDeviceInfo bluetoothDeviceInfo) {
        // Stores the given object as is, including null.
        selectBluetoothDevice = bluetoothDeviceInfo;
        MyLogger.getInstance().debugLog(10, "[class] BluetoothManager [Method] setSelectBluetoothDevice()");
    }

    public void clearSelectBluetoohDevice() {
        selectBluetoothDevice = null;
        MyLogger.getInstance().debugLog(10, "[class] BluetoothManager [Method] clearSelectBluetoohDevice()");
    }


}
