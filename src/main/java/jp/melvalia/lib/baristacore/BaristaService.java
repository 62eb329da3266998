/*
 * An Android Service that holds a device's basic Bluetooth profile link (BluetoothLink) and its
 * GaiaLink, and drives both from start intents. The static performAction* helpers build an intent
 * for serviceClass, mark it with an ACTION_* string and start the service. onStartCommand then
 * sends each action to connect, connectBasicProfile, connectGaia, disconnect or reconnect, and
 * uses the result to decide whether to stay alive. The address of the last device passed with
 * ACTION_CONNECT is kept in the "Barista" SharedPreferences, so reconnect can reach that device
 * again after a restart. The links are created in onCreate, so every connect path depends on
 * onCreate having run first.
 */
package jp.melvalia.lib.baristacore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.receiver.ConnectionStateReceiver;
import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Base class to implement Barista service in your application.
 */
public abstract class BaristaService extends Service
        implements ConnectionStateReceiver.Listener
{

    /**
     * onStartCommand matches these strings with TextUtils.equals. ACTION_RECONNECT, a null intent
     * and any unknown action all go to reconnect().
     */
    public static final String ACTION_CONNECT_BASIC_PROFILES = "jp.melvalia.barista.ACTION_CONNECT_BASIC_PROFILES";
    public static final String ACTION_CONNECT_GAIA = "jp.melvalia.barista.ACTION_CONNECT_GAIA";
    public static final String EXTRA_BLUETOOTH_DEVICE = "jp.melvalia.barista.EXTRA_BLUETOOTH_DEVICE";
    public static final String ACTION_CONNECT = "jp.melvalia.barista.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "jp.melvalia.barista.ACTION_DISCONNECT";
    public static final String ACTION_RECONNECT = "jp.melvalia.barista.ACTION_RECONNECT";

    /**
     * createIntent and isServiceRunning both read this, so it has to be assigned before either is
     * called. isServiceRunning calls getName() on it directly.
     */
    public static Class serviceClass;

    /**
     * onBind returns this same binder every time, and it hands back this service instance.
     */
    private final IBinder localBinder = new LocalBinder();

    /**
     * Holds the success of the last onStartCommand. In background mode it stops startForeground
     * from being called again while the service is already running successfully.
     */
    private Boolean foregroundActive = false;

    /**
     * Assigned in onCreate and used by connect, connectBasicProfile, reconnect and getSavedDevice.
     */
    private BluetoothLink bluetoothLink;

    private GaiaLink gaiaLink;

    private ConnectionStateReceiver connectionStateReceiver;

    @Override
    public IBinder onBind(Intent intent)
    {
        Utils.LogDebug("BaristaService", "onBind");
        return localBinder;
    }

    @Override
    public void onBluetoothEnabled()
    {

    }

    @Override
    public void onBluetoothDisabled()
    {

    }

    /**
     * When audio connects, a GAIA connection to the same device follows. The other receiver
     * callbacks are empty hooks that a subclass can override.
     */
    @Override
    public void onBluetoothAudioConnected(BluetoothDevice device)
    {
        connectGaia(device);
    }

    @Override
    public void onBluetoothAudioDisconnected(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothAudioStartPlaying(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothAudioStopPlaying(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothAudioAvailable(BluetoothA2dp proxy)
    {

    }

    @Override
    public void onBluetoothAudioUnavailable(BluetoothA2dp proxy)
    {

    }

    @Override
    public void onBluetoothHeadsetConnected(BluetoothDevice device)
    {
    }

    @Override
    public void onBluetoothHeadsetDisconnected(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothHeadsetSessionOpened(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothHeadsetSessionClosed(BluetoothDevice device)
    {

    }

    @Override
    public void onBluetoothHeadsetAvailable(BluetoothHeadset proxy)
    {

    }

    @Override
    public void onBluetoothHeadsetUnavailable(BluetoothHeadset proxy)
    {

    }

    @Override
    public void onGaiaConnected(BluetoothDevice device)
    {

    }

    @Override
    public void onGaiaDisconnected(BluetoothDevice device)
    {

    }

    @Override
    public void onGaiaSessionOpened()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Utils.LogDebug("BaristaService", "onCreate");
        // AGaiaManager sends its packets through GaiaLink.getInstance(), and that happens in the
        // same call that links GaiaLink to this service.
        gaiaLink = GaiaLink.setInstance(this);
        bluetoothLink = BluetoothLink.instantiate(this);

        // Register a receiver for Bluetooth HEADSET and A2DP Profiles.
        connectionStateReceiver = new ConnectionStateReceiver(this);
        // The registerReceiver overload that takes an export flag exists only from API 33, so
        // older releases use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectionStateReceiver, ConnectionStateReceiver.getActionFilter(), RECEIVER_EXPORTED);
        } else {
            registerReceiver(connectionStateReceiver, ConnectionStateReceiver.getActionFilter());
        }
    }

    /**
     * Retrieve an intent to bind to this service.
     *
     * @param context Context, do not hold after processing.
     * @return Associated intent.
     */
    static Intent createIntent(Context context)
    {
        return new Intent(context, serviceClass);
    }

    /**
     * Action to start and connect to a device.
     *
     * @param context Context, do not hold after processing.
     * @param device  Device with which a connection should be attempted.
     */
    static void performActionConnect(Context context, BluetoothDevice device)
    {
        Utils.LogDebug("BaristaService", "performActionConnect");
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startServiceCompat(context, intent);
    }

    /**
     * From API 26, startForegroundService obliges the started service to call startForeground soon
     * after. onStartCommand does this in background mode whenever foregroundActive is false.
     */
    private static void startServiceCompat(Context context, Intent intent) {
        if (    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && Barista.backgroundMode) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Action to start and connect the basic Bluetooth profiles of a device.
     *
     * @param context Context, do not hold after processing.
     * @param device  Device with which a connection should be attempted.
     */
    static void performActionConnectBasicProfiles(Context context, BluetoothDevice device)
    {
        Utils.LogDebug("BaristaService", "performActionConnectBasicProfiles");
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT_BASIC_PROFILES);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startServiceCompat(context, intent);
    }

    /**
     * Checks whether the configured service class is currently running.
     *
     * @param context Context, do not hold after processing.
     * @return true if the service is running.
     */
    static boolean isServiceRunning(Context context)
    {
        // Asks for up to Integer.MAX_VALUE entries and matches them by class name against
        // serviceClass. It returns on the first match.
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true, whatever bluetoothLink.open() does.
     */
    protected boolean openBasicProfile()
    {
        bluetoothLink.open();
        return true;
    }

    void clearSavedDevice()
    {
        // apply() writes in the background, so a read straight afterwards in this process already
        // sees the change.
        getSharedPreferences("Barista", MODE_PRIVATE).edit().remove("BluetoothDeviceAddress").apply();
    }

    void saveDevice(BluetoothDevice device)
    {
        getSharedPreferences("Barista", MODE_PRIVATE).edit()
                .putString("BluetoothDeviceAddress", device.getAddress())
                .apply();
    }

    /**
     * stopForeground runs only in background mode, which is the only mode in which onStartCommand
     * calls startForeground.
     */
    public void stop()
    {
        if (Barista.backgroundMode) {
            stopForeground(true);
        }
        stopSelf();
        foregroundActive = false;
    }

    /**
     * Always returns false. For ACTION_DISCONNECT this makes onStartCommand call stop() and return
     * START_NOT_STICKY, so the service ends once the device is forgotten.
     */
    protected boolean disconnect()
    {
        clearSavedDevice();
        gaiaLink.disconnect();
        return false;
    }

    /**
     * Action to end a Bluetooth connection.
     *
     * @param context Context, do not hold after processing.
     */
    static void performActionDisconnect(Context context)
    {
        Utils.LogDebug("BaristaService", "performActionDisconnect");
        Intent intent = createIntent(context);
        intent.setAction(ACTION_DISCONNECT);
        startServiceCompat(context, intent);
    }

    /**
     * Action to start and connect GAIA to a device.
     *
     * @param context Context, do not hold after processing.
     * @param device  Device with which a connection should be attempted.
     */
    static void performActionConnectGaia(Context context,
                                         BluetoothDevice device)
    {
        Utils.LogDebug("BaristaService", "performActionConnectGAIA");
        Intent intent = createIntent(context);
        intent.setAction(ACTION_CONNECT_GAIA);
        intent.putExtra(EXTRA_BLUETOOTH_DEVICE, device);
        startServiceCompat(context, intent);
    }

    protected boolean connectGaia(BluetoothDevice remoteDevice)
    {
        // A null device returns false without calling gaiaLink.
        if (remoteDevice != null) {
            gaiaLink.connect(remoteDevice);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy()
    {
        Utils.LogDebug("BaristaService", "onDestroy");

        // Disconnect transport.
        bluetoothLink.close();
        gaiaLink.disconnect();

        // Unregister receiver.
        if(connectionStateReceiver != null) {
            unregisterReceiver(connectionStateReceiver);
            connectionStateReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Utils.LogDebug("BaristaService", "onUnbind");
        return super.onUnbind(intent);
    }

    protected boolean connect(BluetoothDevice device)
    {
        // The && short-circuits at the first failure. If Bluetooth is disabled nothing is opened,
        // and a null device stops at connectBasicProfile, so GAIA is never tried and the result is
        // false.
        return bluetoothLink.isEnabled()
                && connectBasicProfile(device)
                && connectGaia(device);
    }

    protected boolean connectBasicProfile(BluetoothDevice bluetoothDevice)
    {
        if (bluetoothDevice != null) {
            bluetoothLink.openToConnect(bluetoothDevice);
            return true;
        } else {
            return false;
        }
    }

    /**
     * In background mode, onStartCommand passes this to startForeground. It is protected so a
     * subclass can supply the notification.
     */
    protected Notification getServiceNotification()
    {
        return null;
    }

    protected boolean reconnect()
    {
        // Returns false when no saved address resolves to a device, and in that case no connection
        // is attempted.
        BluetoothDevice savedDevice = getSavedDevice();
        if (savedDevice != null) {
            return connect(savedDevice);
        }
        return false;
    }

    BluetoothDevice getSavedDevice()
    {
        // Gives null when nothing has been saved, or after clearSavedDevice has run.
        String savedAddress = getSharedPreferences("Barista", MODE_PRIVATE).getString("BluetoothDeviceAddress", null);
        return bluetoothLink.getBluetoothDevice(savedAddress);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean success = true;

        // The system restarts a START_STICKY service with a null intent, and that restart is
        // treated as a reconnect to the saved device.
        if (intent == null || TextUtils.equals(intent.getAction(), ACTION_RECONNECT)) {
            success = reconnect();
        } else {
            // Main flow if started with an intent.
            if (TextUtils.equals(intent.getAction(), ACTION_CONNECT)) {
                // Remember the device and connect to it.
                BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
                // The device is saved before connecting, so a later reconnect targets it even when
                // this attempt fails.
                saveDevice(device);
                success = connect(device);
            } else if (TextUtils.equals(intent.getAction(), ACTION_CONNECT_GAIA)) {
                BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
                success = connectGaia(device);
            } else if (TextUtils.equals(intent.getAction(), ACTION_CONNECT_BASIC_PROFILES)) {
                BluetoothDevice device = intent.getParcelableExtra(EXTRA_BLUETOOTH_DEVICE);
                success = connectBasicProfile(device);
            } else if (TextUtils.equals(intent.getAction(), ACTION_DISCONNECT)) {
                success = disconnect();
            } else {
                success = reconnect();
            }
        }

        // In background mode, enter the foreground if not already there.
        if (Barista.backgroundMode && !foregroundActive) {
            startForeground(1, getServiceNotification());
        }

        if (!success) {
            stop();
        }

        // This overwrites the false that stop() set, so after a failure the next start enters the
        // foreground again.
        foregroundActive = success;

        // Success keeps the service sticky, so a system restart returns through the null-intent
        // reconnect path. Failure lets it stay stopped.
        return success ? Service.START_STICKY : START_NOT_STICKY;
    }

    /**
     * Represents an interface for binding.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Retrieve the service.
         */
        public BaristaService getService()
        {
            // Clients that bind receive this instance directly through LocalBinder.
            return BaristaService.this;
        }
    }
}
