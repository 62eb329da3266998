/*
 * Holds a Bluetooth device's name and address, fixed at construction either from a BluetoothDevice
 * or from given strings; the firmware version and build number stay null until assigned.
 */
package jp.melvalia.lib.baristacore.model;

import android.bluetooth.BluetoothDevice;

/**
 * 端末の情報を入れるクラス
 */
public class DeviceInfo {
    /**
     * デバイス名
     */
    public final String deviceName;
    /**
     * BDアドレス
     */
    public final String bdAddress;

    /**
     * ファームウェアバージョン
     */
    public String fwVersion = null;

    /**
     * Build number
     */
    public Long buildNumber = null;

    /**
     * Same result as the BluetoothDevice constructor; a null device throws NullPointerException
     * when its name is read.
     */
    public static DeviceInfo extract(BluetoothDevice device) {
        return new DeviceInfo(device);
    }

    public DeviceInfo(BluetoothDevice device) {
        this.deviceName = device.getName();
        this.bdAddress = device.getAddress();
    }

    /**
     * Builds an entry without a BluetoothDevice; neither argument is checked, so null values are
     * kept as given.
     */
    public DeviceInfo(String deviceName, String bdAddress) {
        this.deviceName = deviceName;
        this.bdAddress = bdAddress;
    }
}
