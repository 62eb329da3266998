package jp.melvalia.lib.baristacore.gaia;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.melvalia.lib.baristacore.Barista;
import jp.melvalia.lib.baristacore.service.BluetoothGaia;
import jp.melvalia.lib.baristacore.service.GAIABLEService;
import jp.melvalia.lib.baristacore.service.GAIABREDRService;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * GAIALink is an object to handle GAIA packets and send these packet.
 * Therefore, GAIALink has a connection and instance of BluetoothService.
 * Also, BluetoothService needs to know handler of messages from this class.
 */
public class GaiaLink {

    /**
     * Key under which connect() passes the device address to the bound service in the bind intent.
     */
    public static final String BLUETOOTH_ADDRESS_KEY = "Device Bluetooth address";

    /**
     * Process-wide single instance; it stays null until setInstance is first called.
     */
    private static GaiaLink instance;

    private Context context;

    /**
     * Set of handlers
     */
    private Set<Handler> handlers = new HashSet<>();

    /** The object service. This is a bridge between GAIA commands and bluetooth connection */
    private BluetoothGaia bluetoothService;

    /** Bluetooth device which is connected currently */
    private BluetoothDevice connectedDevice;

    private BluetoothServiceHandler serviceHandler;

    /**
     * Managers in registration order, which is also the order in which they receive state changes
     * and packets. Entries are only ever added.
     */
    private ArrayList<AGaiaManager> managers;

    /** Connection with BluetoothService */
    private ServiceConnection serviceConnection;

    private GaiaLink(Context context) {
        this.context = context;
        this.managers = new ArrayList<>();
    }

    /**
     * Returns null if setInstance has not been called yet.
     */
    public static GaiaLink getInstance() {
        return instance;
    }


    /**
     * Only the first call creates the link, so the context passed then is kept and later contexts
     * are ignored.
     */
    public static GaiaLink setInstance(final Context context) {
        if (instance == null) {
            instance = new GaiaLink(context);
        }

        return instance;
    }

    /**
     * Adds a handler for messages from here and from {@link BluetoothGaia}
     *
     * @param handler a handler to be added
     */
    public void addHandler(final Handler handler) {
        // Only a handler new to the set is forwarded, and only while a service is bound; handlers
        // added before that are forwarded in startConnect.
        if (handlers.add(handler) && bluetoothService != null) {
            bluetoothService.addHandler(handler);
        }
    }

    public void confirmGAIAPacket(byte[] packet) {
        Utils.LogDebug("GaiaLink", "confirmGAIAPacket: " + Utils.getStringFromBytes(packet));
        Intent intent = new Intent("jp.melvalia.barista.ACTION_CONFIRM_PACKET");
        intent.putExtra("jp.melvalia.barista.EXTRA_PACKET", packet);
        // sendBroadcastSync runs the local receivers on the calling thread before returning.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Connects to the given device. If the Bluetooth service is not bound yet, the BR/EDR service
     * is bound first and the connection starts once it is available.
     *
     * @param device a Bluetooth device to connect
     * @return always true
     */
    public boolean connect(final BluetoothDevice device) {
        final String deviceName = device.getAddress(), deviceType = device.getName();
        // Stored before binding, because startConnect reads it when the service connection
        // arrives.
        connectedDevice = device;

        Utils.LogDebug("GaiaLink", "connect " + deviceType + "(" + deviceName + ")");

        // If the service is bound but not yet delivered, nothing is sent here; startConnect
        // connects to the device stored above once onServiceConnected fires.
        if (serviceConnection != null) {
            Utils.LogDebug("GaiaLink", "Already service connected");
            final boolean serviceIsRunning = (bluetoothService != null), deviceIsConnected = (connectedDevice != null);
            if (serviceIsRunning & deviceIsConnected) {
                bluetoothService.connectToDevice(connectedDevice.getAddress());
            }
        } else {
            final Intent intent = new Intent(context, GAIABREDRService.class);
            intent.putExtra(BLUETOOTH_ADDRESS_KEY, deviceName);

            serviceConnection = new LinkServiceConnection(this);
            // BIND_AUTO_CREATE creates the service if needed; the device connection itself starts
            // in startConnect.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        return true;
    }

    /**
     * Disconnects the device and clears the service, the device and the service handler.
     */
    private void clearConnection() {
        // The device is disconnected before the service reference is dropped.
        if (bluetoothService != null) {
            bluetoothService.disconnectDevice();
            if (serviceHandler != null) {
                bluetoothService.removeHandler(serviceHandler);
            }
            bluetoothService = null;
        }

        connectedDevice = null;
        serviceHandler = null;
    }

    /**
     * Clears the current connection and unbinds from the Bluetooth service if it is bound.
     */
    public void disconnect() {
        // The connection is cleared before unbinding, since an explicit unbind does not trigger
        // onServiceDisconnected.
        if (serviceConnection != null) {
            clearConnection();
            context.unbindService(serviceConnection);
            serviceConnection = null;
        } else {
            clearConnection();
        }
    }

    public BluetoothGaia getBluetoothService() {
        return bluetoothService;
    }

    public BluetoothDevice getConnectedDevice() {
        // A device is reported only once GAIA is ready, so this is null while a connection is
        // still in progress.
        return isConnected() ? connectedDevice : null;
    }

    public <T extends AGaiaManager> T getManager(Class<T> cls) {
        // Matches the exact runtime class, so a subclass instance is not returned for its parent
        // class. Returns null if no such manager is registered.
        for (AGaiaManager manager : managers) {
            if (manager.getClass() == cls) {
                return (T)manager;
            }
        }

        return null;
    }

    public boolean isConnected() {
        return bluetoothService != null && bluetoothService.isGaiaReady();
    }

    private void notifyConnectionStateChanged(final int connectionState) {
        // Managers hear the change before the broadcast goes out.
        for (final AGaiaManager manager : managers) {
            manager.onConnectionStateChanged(connectionState);
        }

        final Intent intent = new Intent("jp.melvalia.lib.baristacore.gaia.action.CONNECTION_STATE_CHANGED");
        intent.putExtra("jp.melvalia.lib.baristacore.gaia.extra.STATE", connectionState);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, connectedDevice);
        // Global broadcast, unlike the packet broadcasts, so receivers registered with
        // LocalBroadcastManager do not get it. The device extra is null after clearConnection.
        context.sendBroadcast(intent);
    }

    private void onPacketReceived(byte[] packet) {
        Utils.LogDebug("GaiaLink", "onGAIAPacketReceived: " + Utils.getStringFromBytes(packet));

        // Managers handle the packet first; local receivers then run synchronously on this thread.
        for (AGaiaManager manager : managers) {
            manager.onReceiveGAIAPacket(packet);
        }

        Intent intent = new Intent("jp.melvalia.barista.ACTION_RECEIVE_PACKET");
        intent.putExtra("jp.melvalia.barista.EXTRA_PACKET", packet);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    private void notifyGaiaReady() {
        for (AGaiaManager manager : managers) {
            manager.onGaiaReady();
        }

        final Intent intent = new Intent("jp.melvalia.lib.baristacore.gaia.action.SESSION_STATE_CHANGED_");
        intent.putExtra("jp.melvalia.lib.baristacore.gaia.extra.STATE", 1);
        context.sendBroadcast(intent);
    }

    /**
     * Removes a handler from here and from {@link BluetoothGaia}
     *
     * @param handler a handler to be removed
     */
    public void removeHandler(final Handler handler) {
        // The service is told even if the handler was not in the set.
        handlers.remove(handler);
        if (bluetoothService != null) {
            bluetoothService.removeHandler(handler);
        }
    }

    /**
     * Write GAIA via BluetoothService
     * @param packet the GAIA packet to send
     * @return false if there is no service or sending failed
     */
    public boolean sendGAIAPacket(final byte[] packet) {
        // Returns false without sending while no service is bound.
        return bluetoothService != null && bluetoothService.sendGAIAPacket(packet);
    }

    private void addManager(AGaiaManager manager) {
        // contains compares with equals, so a manager is skipped only if an equal one is already
        // registered.
        if (!managers.contains(manager)) {
            managers.add(manager);
        }
    }

    /**
     * This method is able to be called after connected and start to communicate between
     * BluetoothGaia and a smart phone.
     *
     * @param service the bound Bluetooth service
     */
    private void startConnect(final BluetoothGaia service) {
        Utils.LogDebug("GaiaLink", "startConnect");

        // Without both a service and a target device nothing is kept, so bluetoothService stays
        // null and the link remains unconnected.
        if (service != null && connectedDevice != null) {
            bluetoothService = service;

            // Handlers registered before binding are attached first, so they see every message
            // from the connection attempt.
            for (final Handler handler : handlers) {
                bluetoothService.addHandler(handler);
            }

            // Managers are registered according to the feature bits of Barista.features
            if ((Barista.features & 1) == 1) {
                // Each feature bit adds its own managers. For example, features 0x05 registers
                // Main, Barista, Equalizer and CustomEqualizer, in that order.
                addManager(new MainGaiaManager(context, 1));
                addManager(new BaristaGaiaManager(context, 1));
            }
            if ((Barista.features & 4) == 4) {
                addManager(new EqualizerGaiaManager(context, 1));
                addManager(new CustomEqualizerGaiaManager(context, 1));
            }
            if ((Barista.features & 8) == 8) {
                addManager(new PartitionGaiaManager(context, 1));
            }
            if ((Barista.features & 2) == 2) {
                addManager(new UpgradeGaiaManager(context, 1));
            }
            if ((Barista.features & 0x10) == 16) {
                VendorGaiaHandler vendorGaiaHandler = new VendorGaiaHandler(context);
                addManager(new VendorGaiaManager(Barista.vendorId, vendorGaiaHandler, 1));
            }

            // Added after the managers exist and before connectToDevice, so the first state change
            // and packet already reach them.
            serviceHandler = new BluetoothServiceHandler(this);
            bluetoothService.addHandler(serviceHandler);
            bluetoothService.connectToDevice(connectedDevice.getAddress());
        }
    }

    /**
     * The handler of BluetoothService. This handler is able to contain some information sent from a
     * service to GaiaLink.
     */
    private static class BluetoothServiceHandler extends Handler {

        /**
         * Weak reference so queued messages do not keep the link alive; messages arriving after it
         * is collected are dropped.
         */
        final WeakReference<GaiaLink> linkRef;

        BluetoothServiceHandler(GaiaLink link) {
            linkRef = new WeakReference<>(link);
        }

        @Override
        public void handleMessage(final Message msg) {
            GaiaLink link = linkRef.get();

            if (link == null) {
                Utils.LogDebug("GaiaLink", "GaiaLink has been cleared");
                return;
            }

            // Codes not listed are ignored; 1, 2 and 5 are only logged.
            switch (msg.what) {
                case 0: // connection state changed

                    Utils.LogDebug("GaiaLink", "Handle a message from Bluetooth service: " + "CONNECTION_STATE_HAS_CHANGED");
                    // msg.obj must be an Integer; null or another type throws here.
                    link.notifyConnectionStateChanged((int)msg.obj);
                    break;

                case 1: // bond state changed

                    Utils.LogDebug("GaiaLink", "Handle a message from Bluetooth service: " + "DEVICE_BOND_STATE_HAS_CHANGED");
                    break;

                case 2: // GATT support

                    Utils.LogDebug("GaiaLink", "Handle a message from Bluetooth service: " + "GATT_SUPPORT");
                    break;

                case 5: // GATT ready

                    Utils.LogDebug("GaiaLink", "Handle a message from Bluetooth service: " + "GATT_READY");
                    break;

                case 3: // GAIA packet received

                    // msg.obj must be a byte array.
                    link.onPacketReceived((byte[])msg.obj);
                    Utils.LogDebug("GaiaLink", "GAIA_PACKET");
                    break;

                case 4: // GAIA ready

                    Utils.LogDebug("GaiaLink", "Handle a message from Bluetooth service: " + "GAIA_READY");
                    link.notifyGaiaReady();
                    break;

            }
        }
    }

    private static class LinkServiceConnection implements ServiceConnection {

        /**
         * Weak so the binding does not keep the link alive; if the link is gone, the delivered
         * service is not used.
         */
        final WeakReference<GaiaLink> linkRef;

        LinkServiceConnection(GaiaLink link) {
            linkRef = new WeakReference<>(link);
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            Utils.LogDebug("GaiaLink", "onServiceConnected");

            BluetoothGaia bluetoothService;

            // The component class name decides which LocalBinder the binder is cast to; any other
            // service is logged and ignored.
            if (name.getClassName().equals(GAIABLEService.class.getName())) {
                bluetoothService = ((GAIABLEService.LocalBinder) iBinder).getService();
            } else if (name.getClassName().equals(GAIABREDRService.class.getName())) {
                bluetoothService = ((GAIABREDRService.LocalBinder) iBinder).getService();
            } else {
                Log.e("GaiaLink", "ILLEGAL");
                return;
            }

            GaiaLink link;
            if ((link = linkRef.get()) != null) {
                link.startConnect(bluetoothService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Android calls this when a bound service is lost unexpectedly; only the two GAIA
            // services clear the connection.
            if (name.getClassName().equals(GAIABLEService.class.getName())
                    || name.getClassName().equals(GAIABREDRService.class.getName())) {
                GaiaLink link;
                if ((link = linkRef.get()) != null) {
                    link.clearConnection();
                }
            } else {
                Log.e("GaiaLink", "ILLEGAL");
            }
        }

    }
}
