/*
 * Provides one shared Bluetooth manager that holds the default adapter and two inner links, one
 * for A2DP and one for the headset profile, each built on a profile connection base class. Callers
 * create it once with instantiate, call open to request the profile proxies, then call
 * openToConnect, which connects through A2DP when its proxy is ready and otherwise through the
 * headset. Link callbacks turn profile events into app broadcasts built from the ACTION_ and
 * EXTRA_ constants, so callers learn outcomes by receiving intents rather than from return values.
 * Each link arms its own timeout after an accepted connect request and cancels it on a connected,
 * disconnected or error event; if none arrives in time, it broadcasts a failure.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.melvalia.lib.baristacore.util.Utils;

@SuppressWarnings("unused")
public class BluetoothLink {

    /**
     * AUDIO intents carry EXTRA_AUDIO_STREAMED and EXTRA_DEVICE, CONNECTION intents carry
     * EXTRA_CONNECTION_CONNECTED and EXTRA_DEVICE, and SERVICE intents carry only
     * EXTRA_SERVICE_AVAILABLE.
     */
    public static final String ACTION_A2DP_AUDIO = "jp.melvalia.barista.ACTION_A2DP_AUDIO";
    public static final String ACTION_A2DP_CONNECTION = "jp.melvalia.barista.ACTION_A2DP_CONNECTION";
    public static final String ACTION_A2DP_SERVICE = "jp.melvalia.barista.ACTION_A2DP_SERVICE";
    public static final String ACTION_HEADSET_AUDIO = "jp.melvalia.barista.ACTION_HEADSET_AUDIO";
    public static final String ACTION_HEADSET_CONNECTION = "jp.melvalia.barista.ACTION_HEADSET_CONNECTION";
    public static final String ACTION_HEADSET_SERVICE = "jp.melvalia.barista.ACTION_HEADSET_SERVICE";

    public static final String EXTRA_AUDIO_STREAMED = "jp.melvalia.barista.EXTRA_AUDIO_STREAMED";
    public static final String EXTRA_CONNECTION_CONNECTED = "jp.melvalia.barista.EXTRA_CONNECTION_CONNECTED";
    public static final String EXTRA_DEVICE = "jp.melvalia.barista.EXTRA_DEVICE";
    public static final String EXTRA_SERVICE_AVAILABLE = "jp.melvalia.barista.EXTRA_SERVICE_AVAILABLE";

    /**
     * Lazy singleton, set by the first instantiate call and never cleared here.
     */
    private static BluetoothLink instance;

    /**
     * Null on devices without Bluetooth; then both links stay null and every other public method
     * falls back to null, false, an empty list or doing nothing.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private A2dpLink a2dpLink;
    /**
     * Connect timeout in milliseconds, shared by both links; null until the first openToConnect,
     * which defaults it to 10000, and later calls keep whatever value is already set.
     */
    private Integer connectTimeout;
    private HeadsetLink headsetLink;

    /**
     * With the adapter switched off this only logs a warning, and the links are still built.
     */
    private BluetoothLink(final Context context) {
        if (adapter == null) {
            Log.e("BluetoothLink", "Bluetooth is not supported");
            return;
        }

        if (!adapter.isEnabled()) Log.w("BluetoothLink", "Bluetooth OFF");

        a2dpLink = new A2dpLink(context);
        headsetLink = new HeadsetLink(context);
    }

    /**
     * Returns null until instantiate has run at least once.
     */
    public static BluetoothLink getInstance() {
        return instance;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static BluetoothLink instantiate(final Context context) {
        if (instance == null) instance = new BluetoothLink(context);
        return instance;
    }

    /**
     * Closes each link only if it was created, so calling this without an adapter does nothing.
     */
    public void close() {
        if (a2dpLink != null) a2dpLink.close();

        if (headsetLink != null) headsetLink.close();
    }

    public void enable() {
        // The request is fire-and-forget: its boolean result is dropped and the adapter turns on
        // asynchronously.
        if (adapter != null) adapter.enable();
    }

    public BluetoothA2dp getA2dpProfile() {
        return a2dpLink == null ? null : (BluetoothA2dp) a2dpLink.profileProxy;
    }

    /**
     * The address is checked first because getRemoteDevice throws IllegalArgumentException for a
     * malformed address; a bad address or missing adapter yields null instead.
     */
    public BluetoothDevice getBluetoothDevice(String mac) {
        return !BluetoothAdapter.checkBluetoothAddress(mac)
                || adapter == null
                ? null
                : adapter.getRemoteDevice(mac);
    }

    /**
     * Returns the first device in the A2DP link's list, or null when the link is missing or the
     * list is empty.
     */
    public BluetoothDevice getConnectedA2DPDevice() {
        return a2dpLink == null
                ? null
                : a2dpLink.connectedDevices.isEmpty() ? null : a2dpLink.connectedDevices.get(0);
    }

    /**
     * Headset devices come first, then A2DP ones, with duplicates skipped; for example headset [X]
     * and A2DP [X, Y] give [X, Y], so a device on both profiles appears once.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        final List<BluetoothDevice> devices = new ArrayList<>();
        if (headsetLink != null)
            for (final BluetoothDevice device : headsetLink.connectedDevices)
                if (!devices.contains(device))
                    devices.add(device);
        if (a2dpLink != null)
            for (final BluetoothDevice device : a2dpLink.connectedDevices)
                if (!devices.contains(device))
                    devices.add(device);
        return devices;
    }

    public BluetoothDevice getConnectedHeadsetDevice() {
        return headsetLink == null
                ? null
                : headsetLink.connectedDevices.isEmpty() ? null : headsetLink.connectedDevices.get(0);
    }

    public BluetoothHeadset getHeadsetProfile() {
        return headsetLink == null ? null : (BluetoothHeadset) headsetLink.profileProxy;
    }

    /**
     * Always returns a new list the caller may change; a missing adapter or a null bonded set
     * gives an empty list.
     */
    public List<BluetoothDevice> getPairedDevices() {
        if (adapter == null) return new ArrayList<>();
        final Set<BluetoothDevice> devices = adapter.getBondedDevices();
        return devices == null ? new ArrayList<BluetoothDevice>() : new ArrayList<>(devices);
    }

    /**
     * Delegates to the link's own getConnectedDevice rather than reading its connectedDevices
     * list.
     */
    public boolean isA2dpDeviceConnected() {
        return a2dpLink != null && a2dpLink.getConnectedDevice() != null;
    }

    public boolean isAudioDeviceConnected() {
        return isA2dpDeviceConnected() || isHeadsetDeviceConnected();
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isHeadsetDeviceConnected() {
        return headsetLink != null && headsetLink.getConnectedDevice() != null;
    }

    /**
     * Each link is opened only while its proxy is still null, so a profile already bound is not
     * requested again.
     */
    public void open() {
        if (getA2dpProfile() == null && a2dpLink != null) a2dpLink.open();

        if (getHeadsetProfile() == null && headsetLink != null) headsetLink.open();
    }

    /**
     * The target device is stored on both links before any connect, so later callbacks and timeout
     * broadcasts report it.
     */
    public void openToConnect(BluetoothDevice device) {
        if (a2dpLink != null) a2dpLink.setDevice(device);
        if (headsetLink != null) headsetLink.setDevice(device);

        // Defaulting only when null means a timeout set by an earlier call stays in force for
        // later calls.
        if (connectTimeout == null) connectTimeout = 10000;

        // At most one profile connect is tried per call, with A2DP preferred; when neither proxy
        // is ready, this call only requests them and issues no connect.
        if (getA2dpProfile() != null) {
            a2dpLink.connect(device);
        } else if (getHeadsetProfile() != null) {
            headsetLink.connect(device);
        } else {
            open();
        }
    }

    /**
     * Passing null as timeout falls back to the 10000 ms default in the one-argument overload.
     */
    public void openToConnect(BluetoothDevice device, Integer timeout) {
        connectTimeout = timeout;
        openToConnect(device);
    }

    /**
     * Silently does nothing for a malformed address or a missing adapter; no broadcast is sent.
     */
    public void openToConnect(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac) || adapter == null) return;
        openToConnect(adapter.getRemoteDevice(mac));
    }

    /**
     * Wraps the A2DP profile, arms the shared timeout on connect and reports profile events as the
     * A2DP broadcasts.
     */
    private class A2dpLink extends A2dpProfileLink {

        /**
         * Created lazily in connect on the calling thread's Looper, and set back to null whenever
         * the timeout is cancelled or fires, so the next connect builds a fresh one.
         */
        private Handler handler = null;
        // Reports a failed connection when no state change arrives before the timeout.
        private final Runnable connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.LogDebug("BluetoothLink", "connectTimeoutRunnable: A2DP");

                // Two accepted connect calls post this runnable twice; removing its callbacks here
                // drops the second post, so the failure is broadcast once.
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }

                Intent broadcastConnection = new Intent(ACTION_A2DP_CONNECTION);
                broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
                context.sendBroadcast(broadcastConnection);
            }
        };

        A2dpLink(Context context) {
            super(context);
        }

        /**
         * The timeout is armed only when the base connect reports success; a rejected request
         * sends no broadcast from here.
         */
        @Override
        public boolean connect(BluetoothDevice device) {
            boolean success = super.connect(device);
            if (success) {
                if (handler == null) handler = new Handler();
                // Repeated connects reuse the existing handler and add another post of the same
                // runnable.
                handler.postDelayed(connectTimeoutRunnable, connectTimeout);
            }
            return success;
        }

        @Override
        void onAudioStateChanged(boolean streamed) {
            final Intent broadcastAudio = new Intent(ACTION_A2DP_AUDIO);
            broadcastAudio.putExtra(EXTRA_AUDIO_STREAMED, streamed);
            broadcastAudio.putExtra(BluetoothLink.EXTRA_DEVICE, device);
            context.sendBroadcast(broadcastAudio);
        }

        /**
         * The error code is not included in the broadcast; receivers see only a false connection
         * result.
         */
        @Override
        void onConnectionError(int errorCode) {
            Utils.LogDebug("BluetoothLink", "onConnectionError: A2DP");

            if (handler != null) {
                handler.removeCallbacks(connectTimeoutRunnable);
                handler = null;
            }

            final Intent broadcastConnection = new Intent(ACTION_A2DP_CONNECTION);
            broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
            broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
            context.sendBroadcast(broadcastConnection);
        }

        @Override
        void onConnectionStateChanged(int state) {
            Utils.LogDebug("BluetoothLink", "onConnectionStateChanged: A2DP");

            final Intent broadcastConnection;
            // Only connected and disconnected states are broadcast; any other state is ignored and
            // leaves the timeout armed.
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Cancelling here keeps the timer from later broadcasting a false failure
                    // after a success.
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutRunnable);
                        handler = null;
                    }

                    broadcastConnection = new Intent(ACTION_A2DP_CONNECTION);
                    broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, true);
                    broadcastConnection.putExtra(EXTRA_DEVICE, device);
                    context.sendBroadcast(broadcastConnection);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A disconnect also ends the attempt, so the pending timeout is dropped before
                    // the failure is broadcast.
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutRunnable);
                        handler = null;
                    }

                    broadcastConnection = new Intent(ACTION_A2DP_CONNECTION);
                    broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                    broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
                    context.sendBroadcast(broadcastConnection);
                    break;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The base handler runs before the broadcast; the service intent carries no device
            // extra.
            super.onServiceConnected(profile, proxy);
            Utils.LogDebug("BluetoothLink", "onServiceConnected: A2DP");

            final Intent broadcastService = new Intent(ACTION_A2DP_SERVICE);
            broadcastService.putExtra(EXTRA_SERVICE_AVAILABLE, true);
            context.sendBroadcast(broadcastService);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            super.onServiceDisconnected(profile);
            Utils.LogDebug("BluetoothLink", "onServiceDisconnected: A2DP");

            final Intent broadcastService = new Intent(ACTION_A2DP_SERVICE);
            broadcastService.putExtra(EXTRA_SERVICE_AVAILABLE, false);
            context.sendBroadcast(broadcastService);
        }
    }

    /**
     * Mirrors A2dpLink for the headset profile but extends a different base class, and it reports
     * through the HEADSET actions.
     */
    private class HeadsetLink extends ProfileConnectionBase {

        private Handler handler = null;
        // Reports a failed connection when no state change arrives before the timeout.
        private final Runnable connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.LogDebug("BluetoothLink", "connectTimeoutRunnable: Headset");

                // Removing callbacks here also drops a second pending post from a repeated
                // connect, so only one failure broadcast is sent.
                if (handler != null) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler = null;
                }
                Intent broadcastConnection = new Intent(ACTION_HEADSET_CONNECTION);
                broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
                context.sendBroadcast(broadcastConnection);
            }
        };

        HeadsetLink(final Context context) {
            super(context);
        }

        @Override
        public boolean connect(BluetoothDevice device) {
            // As with A2DP, the timeout uses the shared connectTimeout and is armed only on an
            // accepted request.
            boolean success = super.connect(device);
            if (success) {
                if (handler == null) handler = new Handler();
                handler.postDelayed(connectTimeoutRunnable, connectTimeout);
            }
            return success;
        }

        @Override
        void onAudioStateChanged(final boolean streamed) {
            final Intent broadcastAudio = new Intent(ACTION_HEADSET_AUDIO);
            broadcastAudio.putExtra(EXTRA_AUDIO_STREAMED, streamed);
            broadcastAudio.putExtra(BluetoothLink.EXTRA_DEVICE, device);
            context.sendBroadcast(broadcastAudio);
        }

        @Override
        void onConnectionError(int errorCode) {
            Utils.LogDebug("BluetoothLink", "onConnectionError: Headset");
            // Cancelling first keeps a later timeout from sending a second failure broadcast for
            // the same attempt.
            if (handler != null) {
                handler.removeCallbacks(connectTimeoutRunnable);
                handler = null;
            }
            final Intent broadcastConnection = new Intent(ACTION_HEADSET_CONNECTION);
            broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
            broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
            context.sendBroadcast(broadcastConnection);
        }

        @Override
        void onConnectionStateChanged(final int state) {
            Utils.LogDebug("BluetoothLink", "onConnectionStateChanged: Headset");

            final Intent broadcastConnection;
            // States other than connected and disconnected are ignored, and the timeout stays
            // pending for them.
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutRunnable);
                        handler = null;
                    }
                    broadcastConnection = new Intent(ACTION_HEADSET_CONNECTION);
                    broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, true);
                    broadcastConnection.putExtra(EXTRA_DEVICE, device);
                    context.sendBroadcast(broadcastConnection);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutRunnable);
                        handler = null;
                    }
                    broadcastConnection = new Intent(ACTION_HEADSET_CONNECTION);
                    broadcastConnection.putExtra(EXTRA_CONNECTION_CONNECTED, false);
                    broadcastConnection.putExtra(BluetoothLink.EXTRA_DEVICE, device);
                    context.sendBroadcast(broadcastConnection);
                    break;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            super.onServiceConnected(profile, proxy);
            Utils.LogDebug("BluetoothLink", "onServiceConnected: Headset");

            final Intent broadcastService = new Intent(ACTION_HEADSET_SERVICE);
            broadcastService.putExtra(EXTRA_SERVICE_AVAILABLE, true);
            context.sendBroadcast(broadcastService);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Unlike the A2DP link, this path logs nothing before broadcasting that the service is
            // gone.
            super.onServiceDisconnected(profile);

            final Intent broadcastService = new Intent(ACTION_HEADSET_SERVICE);
            broadcastService.putExtra(EXTRA_SERVICE_AVAILABLE, false);
            context.sendBroadcast(broadcastService);
        }
    }
}
