package jp.melvalia.lib.baristacore.service;

import android.os.Handler;

/**
 * A Bluetooth transport over which GAIA packets flow. Implementations send these messages to
 * every added handler.
 */
public interface BluetoothGaia {
    /** obj: the connection state as an Integer (BluetoothProfile.STATE_*). */
    int MESSAGE_CONNECTION_STATE_HAS_CHANGED = 0;
    int MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED = 1;
    int MESSAGE_GATT_SUPPORT = 2;
    /** obj: the received packet as a byte array. */
    int MESSAGE_GAIA_PACKET = 3;
    int MESSAGE_GAIA_READY = 4;
    int MESSAGE_GATT_READY = 5;

    void addHandler(Handler handler);

    void removeHandler(Handler handler);

    /**
     * @param address Bluetooth address of the device
     * @return false if the connection cannot be started
     */
    boolean connectToDevice(String address);

    void disconnectDevice();

    boolean isGaiaReady();

    boolean sendGAIAPacket(byte[] packet);
}
