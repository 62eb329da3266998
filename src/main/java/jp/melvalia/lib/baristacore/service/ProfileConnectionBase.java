/*
 * open() registers a receiver for the connection and audio broadcasts and asks for the profile
 * proxy. The proxy arrives later in onServiceConnected, which fills connectedDevices. The
 * broadcasts then keep that list and device up to date and call the subclass hooks. close() undoes
 * both. The profile and action fields must be set before open(), which reads them.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Holds the proxy of one Bluetooth profile (the headset profile here; A2dpProfileLink changes it),
 * the profile's connected devices, and tells the subclass about connection and audio changes.
 */
public abstract class ProfileConnectionBase implements BluetoothProfile.ServiceListener {
    /** connect() could not ask the profile to connect. */
    static final int ERROR_CONNECT_FAILED = 1;

    protected final Context context;
    /** The device last connected, or asked to connect. */
    protected BluetoothDevice device;
    protected BluetoothProfile profileProxy;
    protected final List<BluetoothDevice> connectedDevices = new ArrayList<>();

    /**
     * Headset defaults; a subclass constructor may replace them, and open() and the receiver read
     * them.
     */
    int profile = BluetoothProfile.HEADSET;
    String connectionAction = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
    String audioAction = BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED;
    int audioOnState = BluetoothHeadset.STATE_AUDIO_CONNECTED;

    private BroadcastReceiver receiver;

    public ProfileConnectionBase(Context context) {
        this.context = context;
    }

    public void open() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        // The receiver is registered only once; a repeated open() asks for the proxy again but
        // does not register twice.
        if (receiver == null) {
            receiver = new StateReceiver();
            IntentFilter filter = new IntentFilter(connectionAction);
            filter.addAction(audioAction);
            // From API 33 the flag form is used; RECEIVER_EXPORTED lets the system's Bluetooth
            // broadcasts reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
        // Asynchronous: profileProxy stays null until onServiceConnected runs.
        adapter.getProfileProxy(context, this, profile);
    }

    public void close() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && profileProxy != null) {
            adapter.closeProfileProxy(profile, profileProxy);
        }
        profileProxy = null;
        connectedDevices.clear();
    }

    /**
     * Asks the profile to connect the device (a hidden method of the profile proxy).
     *
     * @return false if there is no proxy or the request failed
     */
    public boolean connect(BluetoothDevice device) {
        // The device is stored even when there is no proxy and the call fails.
        this.device = device;
        if (profileProxy == null) return false;
        boolean requested;
        try {
            // Calls the proxy's connect(BluetoothDevice) by reflection. A null or non-Boolean
            // result throws a RuntimeException while unboxing, which counts as false.
            requested = (Boolean) profileProxy.getClass()
                    .getMethod("connect", BluetoothDevice.class).invoke(profileProxy, device);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("ProfileConnectionBase", "connect: " + e);
            requested = false;
        }
        // A failure is reported to the subclass as well as returned.
        if (!requested) onConnectionError(ERROR_CONNECT_FAILED);
        return requested;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** The first connected device, or null. */
    public BluetoothDevice getConnectedDevice() {
        return connectedDevices.isEmpty() ? null : connectedDevices.get(0);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        profileProxy = proxy;
        connectedDevices.clear();
        // Replaces the list with the devices the proxy reports as connected right now.
        connectedDevices.addAll(proxy.getConnectedDevices());
    }

    @Override
    public void onServiceDisconnected(int profile) {
        profileProxy = null;
        connectedDevices.clear();
    }

    abstract void onAudioStateChanged(boolean streamed);

    abstract void onConnectionError(int errorCode);

    abstract void onConnectionStateChanged(int state);

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            // Broadcasts without a device extra are ignored; a missing state reads as -1.
            if (changed == null) return;
            Utils.LogDebug("ProfileConnectionBase", intent.getAction() + ": " + state);
            // Any connection or audio broadcast updates device.
            device = changed;
            if (connectionAction.equals(intent.getAction())) {
                // Removing first avoids duplicates; any state other than connected leaves the
                // device out of the list.
                connectedDevices.remove(changed);
                if (state == BluetoothProfile.STATE_CONNECTED) connectedDevices.add(changed);
                onConnectionStateChanged(state);
            } else {
                // Audio counts as on only when the state equals audioOnState.
                onAudioStateChanged(state == audioOnState);
            }
        }
    }
}
