package jp.melvalia.lib.baristacore;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import jp.melvalia.lib.baristacore.service.BluetoothLink;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * The application class which uses BaristaService. It will establish connection
 * with BaristaService. This class will need to implement
 * {@link #restoreDeviceToConnect()} to specify the device to connect.
 */
public abstract class BaristaApplication extends Application {
    /**
     * Set only by ApplicationServiceConnection once the binding arrives, and cleared on
     * disconnect. Until then it is null, and only the BluetoothLink part of connect() runs.
     */
    BaristaService service;
    private final ServiceConnection serviceConnection = new ApplicationServiceConnection(this);

    /**
     * Runs on every bind. restoreDeviceToConnect decides what, if anything, is connected.
     */
    private void initService() {
        Utils.LogDebug("BaristaApplication", "initService");
        connect(restoreDeviceToConnect());
    }

    /**
     * Connect to the device.
     *
     * @param device Remote device to connect
     */
    protected void connect(BluetoothDevice device) {
        // A null device, such as a null from restoreDeviceToConnect, makes this a no-op.
        if (device == null) {
            return;
        }
        // When the service is unbound only the service connect is skipped. The basic-profile
        // connect below still runs.
        if (service != null) {
            service.connect(device);
        }
        // Proceed to connect Bluetooth basic profile
        BluetoothLink.getInstance().openToConnect(device);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, BaristaService.serviceClass),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handler of the event when {@link BaristaService} binding is completed.
     */
    protected void onServiceConnected() {
    }

    /**
     * Handler of the event when {@link BaristaService} disconnect.
     */
    protected void onServiceDisconnected() {
    }

    /**
     * Opens the basic profiles through BaristaService.
     *
     * @return false if BaristaService is not bound
     */
    protected boolean openBasicProfile() {
        if (service == null) {
            return false;
        }
        service.openBasicProfile();
        return true;
    }

    /**
     * Return device to connect such as restored connected device.
     *
     * @return device to connect
     */
    protected abstract BluetoothDevice restoreDeviceToConnect();

    private static class ApplicationServiceConnection implements ServiceConnection {
        /**
         * Held weakly so the binding doesn't keep the application object reachable.
         */
        final WeakReference<BaristaApplication> applicationRef;

        ApplicationServiceConnection(BaristaApplication application) {
            applicationRef = new WeakReference<>(application);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            BaristaApplication application = applicationRef.get();
            // The binder is cast only for BaristaService's component. For any other component the
            // field keeps its previous value.
            if (className.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaService.LocalBinder binder = (BaristaService.LocalBinder) rawBinder;
                application.service = binder.getService();
            }
            // initService runs before the subclass hook, so the device connect is issued before
            // onServiceConnected.
            if (application.service != null) {
                application.initService();
                application.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaApplication baristaApplication = applicationRef.get();
                baristaApplication.service = null;
                baristaApplication.onServiceDisconnected();
            }
        }
    }
}
