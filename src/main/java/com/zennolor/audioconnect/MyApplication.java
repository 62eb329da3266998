/*
 * Sets up process-wide state at app start: a one-time preference wipe, a stored install UUID,
 * notification channels, an activity lifecycle tracker, the Barista device service and three
 * broadcast receivers. onCreate runs these in a fixed order, and it stores the static context
 * first because the data stores built next depend on it. The feature list maps feature codes to
 * callback listeners that are handed to Barista. Companion gives static access to that list and to
 * the context.
 */
package com.zennolor.audioconnect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;

import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.gaia.data.DeviceModel;
import com.zennolor.audioconnect.gaia.service.DeviceListenerService;
import com.zennolor.audioconnect.gaia.service.UpgradeStateListener;
import com.zennolor.audioconnect.gaia.util.NotificationHelper;
import com.zennolor.audioconnect.receiver.BluetoothStateReceiver;
import com.zennolor.audioconnect.receiver.ConnectNoticeReceiver;
import com.zennolor.audioconnect.receiver.LocationStateReceiver;
import com.zennolor.audioconnect.util.MyLifecycleHandler;
import com.zennolor.audioconnect.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.melvalia.lib.baristacore.Barista;

import kotlin.collections.CollectionsKt;

public class MyApplication extends Application {

    /**
     * Set in onCreate, so it is null before the Application has been created.
     */
    private static Context context;

    /**
     * Feature codes 1, 16, 4 and 2, in that order. onCreate turns each code into a key of the
     * Barista feature map.
     */
    private static final ArrayList features;

    static {
        features = CollectionsKt.arrayListOf(1, 16, 4, 2);
    }

    public static String upgradeChannelId = "Upgrade";
    public static String connectionChannelId = "Connection";
    public static String maintenanceChannelId = "Maintenance";
    public static String debugChannelId = "Debug";

    /**
     * True from API 26 upward, since N_MR1 is API 25. The value is passed to Barista's
     * setBackgroundMode.
     */
    public static final boolean backgroundModeEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    private MyLifecycleHandler myLifecycleHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();

        MyApplication.context = getApplicationContext();

        //Delete all preference data
        DataStore dataStore = new DataStore(context);
        // When the data store reports the flag unset, every key in the named preferences file is
        // removed with a synchronous commit. The flag is then set, so later launches skip the
        // wipe.
        if (!dataStore.getDeleteAllDataStoreFlg()) {
            MyLogger.getInstance().debugLog(10, "MyApplication: deleteAllFlg was false so clear preference.");
            final SharedPreferences pref = context.getSharedPreferences("com.zennolor.audioconnect.data", MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
            dataStore.setDeleteAllDataStoreFlg();
        }

        // Create UUID
        if ("".equals(dataStore.getUUID())) {
            dataStore.setUUID(UUID.randomUUID().toString());
        }
        // Create NotificationChannel
        createNotificationChannel(connectionChannelId, getString(R.string.text_connection_notification_channel_name), getString(R.string.text_connection_notification_channel_description), android.app.NotificationManager.IMPORTANCE_LOW, false);
        // Upgrade and maintenance are high-importance channels with a badge, unlike the
        // low-importance connection channel above. The five-argument overload turns off vibration
        // and sound for all three.
        createNotificationChannel(upgradeChannelId, getString(R.string.text_upgrade_notification_channel_name), getString(R.string.text_upgrade_notification_channel_description), android.app.NotificationManager.IMPORTANCE_HIGH, true);
        createNotificationChannel(maintenanceChannelId, getString(R.string.text_maintenance_notification_channel_name), getString(R.string.text_maintenance_notification_channel_description), android.app.NotificationManager.IMPORTANCE_HIGH, true);
        // The six-argument overload is called here with vibration enabled and the badge hidden,
        // and it leaves this channel with the default sound.
        createNotificationChannel(getString(R.string.okomari_notification_channel_id), getString(R.string.okomari_notification_channel_name),
                getString(R.string.okomari_notification_channel_description), android.app.NotificationManager.IMPORTANCE_HIGH, true, false);

        // Registers the lifecycle callbacks once. getMyLifecycleHandler also creates the handler
        // lazily if this has not run.
        setMyLifecycleHandler();

        // Initialises the separate DataStore class in the gaia package with the application
        // context.
        com.zennolor.audioconnect.gaia.data.DataStore.Companion.init(context);

        //channelIDを設定
        NotificationHelper.INSTANCE.initChannelIfNeeded(context);

        Map map = new HashMap();  //コールバックリスナーをMap形式に
        Iterator iterator = features.iterator();

        // Builds an Integer-to-listener map. Code 2 gets a new UpgradeStateListener, while 1, 4,
        // 16 and any other code get the shared DeviceModel instance. With the current list the map
        // holds four entries, and three of them point at the same object.
        while (iterator.hasNext()) {
            int key = (Integer) iterator.next();
            Object value;
            switch (key) {
                case 1:
                    value = DeviceModel.INSTANCE;
                    break;
                case 2:
                    value = new UpgradeStateListener(getApplicationContext());
                    break;
                case 4:
                    value = DeviceModel.INSTANCE;
                    break;
                case 16:
                    value = DeviceModel.INSTANCE;
                    break;
                default:
                    value = DeviceModel.INSTANCE;
            }

            map.put(key, value);
        }

        // Barista is created with the service class, configured through the object returned by
        // withFeatures (vendor ID 58, background mode, logging off), and then started with the
        // application context.
        Barista.create(DeviceListenerService.class);
        Barista barista = Barista.withFeatures(map).setVendorID(58).setBackgroundMode(backgroundModeEnabled);
        boolean logging = false;
        barista.debug(logging);
        Barista.start(getApplicationContext());
        // Each of these setters builds a new receiver, so calling one again registers a second
        // receiver for the same actions.
        setConnectListener();
        setLocationStateListener();
        setConnectNoticeListener();
    }

    /**
     * Does nothing below API 26, where channels do not exist. The channel is public on the lock
     * screen, with no sound and no vibration. Android only updates the name and description of a
     * channel ID that already exists, so changing the importance or sound needs a new ID.
     */
    @SuppressLint("NewApi")
    private void createNotificationChannel(String id, String name, String description, int importance, boolean showBadge) {
        // 通知チャネル作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channelを作る
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null,null);
            channel.setShowBadge(showBadge);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // With a null manager the channel is skipped and only a level-40 message is logged.
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            } else {
                MyLogger.getInstance().debugLog(40, "MyApplication createNotificationChannel: NotificationManager instance was null, probably no notification show.");
            }
        }
    }

    /**
     * Same as the five-argument version, except that vibration is configurable and setSound is
     * never called, so the channel keeps the system default sound.
     */
    @SuppressLint("NewApi")
    private void createNotificationChannel(String id, String name, String description, int importance, boolean enableVibration, boolean showBadge) {
        // 通知チャネル作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channelを作る
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(enableVibration);
            channel.setShowBadge(showBadge);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            } else {
                MyLogger.getInstance().debugLog(40, "MyApplication createNotificationChannel: NotificationManager instance was null, probably no notification show.");
            }
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext(){
        return context;
    }

    private void setMyLifecycleHandler() {
        if(myLifecycleHandler == null){
            myLifecycleHandler = new MyLifecycleHandler();
            registerActivityLifecycleCallbacks(myLifecycleHandler);
        }
    }

    /**
     * Registers the handler lazily if onCreate has not yet done so, so callers never get null.
     */
    public MyLifecycleHandler getMyLifecycleHandler(){

        if(myLifecycleHandler == null){
            setMyLifecycleHandler();
        }

        return myLifecycleHandler;
    }

    /**
     * Static-style accessors. getFeatures is an instance method, so a Companion object must be
     * constructed to call it.
     */
    public static final class Companion {

        public final ArrayList getFeatures() {
            return MyApplication.features;
        }

        public static Context getAppContext() {
            return MyApplication.context;
        }
    }

    public void setConnectListener() {
        BroadcastReceiver bluetoothStateBroadcastReceiver = new BluetoothStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // One receiver handles adapter on/off, pairing changes and A2DP connection changes.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothStateBroadcastReceiver, intentFilter);
    }

    private void setLocationStateListener() {
        BroadcastReceiver locationStateBroadcastReceiver = new LocationStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationStateBroadcastReceiver, intentFilter);
    }

    private void setConnectNoticeListener() {
        BroadcastReceiver bluetoothStateBroadcastReceiver = new ConnectNoticeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // A custom action name. From API 33 the receiver is registered with the exported flag, so
        // broadcasts of this action from other apps are delivered to it.
        intentFilter.addAction("ACTION_PANA_CONNECT_NOTICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(bluetoothStateBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothStateBroadcastReceiver, intentFilter);
        }
    }
}
