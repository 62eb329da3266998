/*
 * Keeps the handler set and the connection and ready flags for both transports. Subclasses report
 * changes through setState and setGaiaReady, which send a message to each handler. Ready is
 * cleared whenever the state leaves CONNECTED. onDestroy disconnects through the subclass.
 */
package jp.melvalia.lib.baristacore.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * What both GAIA transport services share: the handlers and the connection state they are told
 * about.
 */
abstract class GaiaServiceBase extends Service implements BluetoothGaia {
    /**
     * Copy-on-write, so handlers may be added or removed from other threads while sendMessage
     * iterates; adding one twice has no effect.
     */
    private final Set<Handler> handlers = new CopyOnWriteArraySet<>();
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean gaiaReady = false;

    abstract String tag();

    @Override
    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    @Override
    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    @Override
    public boolean isGaiaReady() {
        return gaiaReady;
    }

    int getState() {
        return state;
    }

    BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    void setState(int newState) {
        // A repeated state sends no message.
        if (newState == state) return;
        Utils.LogDebug(tag(), "state " + state + " -> " + newState);
        state = newState;
        // Ready is cleared before handlers hear of the change.
        if (newState != BluetoothProfile.STATE_CONNECTED) gaiaReady = false;
        sendMessage(MESSAGE_CONNECTION_STATE_HAS_CHANGED, newState);
    }

    void setGaiaReady() {
        gaiaReady = true;
        sendMessage(MESSAGE_GAIA_READY, null);
    }

    void sendMessage(int what, Object obj) {
        for (Handler handler : handlers) {
            // Each handler gets its own Message, delivered on that handler's thread.
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        super.onDestroy();
    }
}
