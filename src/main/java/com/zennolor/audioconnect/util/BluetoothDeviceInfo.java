/*
 * Pairs a Bluetooth device with a connection flag that is fixed at construction. The nickname is
 * resolved on each call by looking up the device's hardware address in a DataStore built from the
 * application context, so it reflects whatever is stored at call time.
 */
package com.zennolor.audioconnect.util;

import android.bluetooth.BluetoothDevice;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.data.DataStore;

public class BluetoothDeviceInfo {

    private BluetoothDevice bluetoothDevice; // 端末インスタンス
    private boolean isConnection; // 接続状態
    private DataStore dataStore;

    public BluetoothDeviceInfo(BluetoothDevice bluetoothDevice, boolean isConnection) {
        this.bluetoothDevice = bluetoothDevice;
        this.isConnection = isConnection;
        this.dataStore = new DataStore(MyApplication.getAppContext());
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public boolean isConnection() {
        return this.isConnection;
    }

    /**
     * bluetoothDevice must be non-null here, because its address is read directly.
     */
    public String getNickName() {
        String deviceAddr = this.bluetoothDevice.getAddress();
        String nickName = this.dataStore.getNickname(deviceAddr); // ニックネームを取得

        return nickName;
    }

}
