/*
 * Connects by GATT and drives setup through the callback. After connectGatt reports a connection,
 * services are discovered. The GAIA service's command characteristic is then stored, and
 * notifications on its response characteristic are switched on with a descriptor write. A
 * successful write marks GAIA ready. Incoming notifications are forwarded to handlers as packets,
 * and sending writes to the command characteristic. Clients reach the service through the binder's
 * getService.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * GAIA over BLE: packets are written to the GAIA command characteristic and arrive as
 * notifications of the response characteristic. GAIA is ready once those notifications are on.
 */
public class GAIABLEService extends GaiaServiceBase {
    private static final String TAG = "GAIABLEService";
    static final UUID GAIA_SERVICE = UUID.fromString("00001100-D102-11E1-9B23-00025B00A5A5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-D102-11E1-9B23-00025B00A5A5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-D102-11E1-9B23-00025B00A5A5");
    /**
     * The standard Client Characteristic Configuration descriptor, which turns on notifications
     * when written.
     */
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final IBinder binder = new LocalBinder();
    /**
     * Set from connectToDevice until disconnectDevice; while set, another connect is refused.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(BluetoothProfile.STATE_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing and clearing gatt here lets a later connectToDevice start again.
                disconnectDevice();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(GAIA_SERVICE);
            // Handlers learn whether the device has the GAIA service; without it the link is
            // dropped.
            sendMessage(MESSAGE_GATT_SUPPORT, service != null);
            if (service == null) {
                disconnectDevice();
                return;
            }
            commandCharacteristic = service.getCharacteristic(GAIA_COMMAND);
            BluetoothGattCharacteristic response = service.getCharacteristic(GAIA_RESPONSE);
            sendMessage(MESSAGE_GATT_READY, null);
            // Enabling locally and writing the descriptor are both needed for the device to send
            // notifications. GAIA becomes ready only if that write succeeds, so a failed write
            // leaves isGaiaReady() false.
            gatt.setCharacteristicNotification(response, true);
            BluetoothGattDescriptor descriptor = response.getDescriptor(CLIENT_CONFIGURATION);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setGaiaReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (GAIA_RESPONSE.equals(characteristic.getUuid())) {
                // Each notification value is forwarded as one whole packet.
                sendMessage(MESSAGE_GAIA_PACKET, characteristic.getValue());
            }
        }
    };

    @Override
    String tag() {
        return TAG;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public synchronized boolean connectToDevice(String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null || gatt != null) {
            return false;
        }
        setState(BluetoothProfile.STATE_CONNECTING);
        gatt = device.connectGatt(this, false, callback);
        return gatt != null;
    }

    @Override
    public synchronized void disconnectDevice() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        commandCharacteristic = null;
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] packet) {
        if (gatt == null || commandCharacteristic == null || !isGaiaReady()) {
            return false;
        }
        commandCharacteristic.setValue(packet);
        return gatt.writeCharacteristic(commandCharacteristic);
    }

    public class LocalBinder extends Binder {
        public BluetoothGaia getService() {
            return GAIABLEService.this;
        }
    }
}
