/*
 * Static entry point that configures the Barista service and starts Bluetooth connections. create
 * records the service class and keeps the current instance, whose chained setters write static
 * fields shared by every caller. start needs that instance because it stores the context in it.
 * Each connect and stop call first checks that background mode is on when the SDK is above N_MR1
 * and that a service class is set, then registers or unregisters the shared receiver and hands the
 * work to BaristaService. withFeatures merges the feature bit flags and passes the listener map to
 * the receiver.
 */
package jp.melvalia.lib.baristacore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import java.util.Map;

import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.model.Preference;

public class Barista {

    /**
     * Each flag is a distinct single bit, so features can hold several at once; BASICS combined
     * with VENDOR gives 0x11.
     */
    public static final int BASICS = 0x00000001;
    public static final int UPGRADE = 0x00000002;
    public static final int EQUALIZER = 0x00000004;
    public static final int PARTITION = 0x00000008;
    public static final int VENDOR = 0x00000010;

    private static final boolean assertionsOff = true;
    public static int features = 0;
    public static Boolean backgroundMode = false;
    private static Barista current = null;

    private static void checkConfiguration() {
        // Above N_MR1 these calls are refused unless setBackgroundMode(true) ran first, while on
        // older SDKs background mode is not required.
        if (!backgroundMode && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            throw new IllegalStateException("Not in background mode condition");
        }

        if (BaristaService.serviceClass == null) {
            throw new IllegalStateException("Service Class not set");
        }
    }

    public static Integer vendorId;
    private static BaristaReceiver receiver = new BaristaReceiver();

    public static void connect(Context context, BluetoothDevice device) {
        checkConfiguration();
        receiver.register(context);
        BaristaService.performActionConnect(context, device);
    }

    public static void connectBasicProfiles(Context context, BluetoothDevice device) {
        checkConfiguration();
        receiver.register(context);
        BaristaService.performActionConnectBasicProfiles(context, device);
    }

    public static void connectGAIA(Context context, BluetoothDevice device) {
        checkConfiguration();
        receiver.register(context);
        BaristaService.performActionConnectGaia(context, device);
    }

    public static Barista create(Class service) {
        BaristaService.serviceClass = service;
        current = new Barista();

        return current;
    }

    public static Barista instance() {
        if (!assertionsOff && current != null) throw new AssertionError();
        return current;
    }

    public static boolean isGaiaConnected(Context context) {
        return BaristaService.isServiceRunning(context) && GaiaLink.getInstance() != null &&
                GaiaLink.getInstance().isConnected();
    }

    public Barista setBackgroundMode(boolean enable) {
        this.backgroundMode = enable;

        return this;
    }

    public Barista debug(Boolean enable) {
        Preference.DEBUG = enable;

        return this;
    }

    public Barista setVendorID(int vendorID) {
        this.vendorId = vendorID;

        return this;
    }

    public static void start(Context context) {
        if (BaristaService.serviceClass == null) {
            throw new IllegalStateException("Service Class not set");
        }

        receiver.register(context);

        // Throws NullPointerException if create has not run, since current is still null.
        current.appContext = context;
    }

    public static void stop(Context context) {
        checkConfiguration();
        receiver.unregister(context);
        BaristaService.performActionDisconnect(context);
    }

    public static Barista withFeatures(Map<Integer, BaristaAPI.Listener> features) {

        for (@Features int feature : features.keySet()) {
            // Bits are ORed in and never cleared here, so repeated calls accumulate flags.
            Barista.features |= feature;
        }

        receiver.registerListeners(features);
        return Barista.current;
    }

    private Context appContext = null;

    public @interface Features {

    }
}
