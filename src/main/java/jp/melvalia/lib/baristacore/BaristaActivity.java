package jp.melvalia.lib.baristacore;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Activity that binds BaristaService. You should override
 * {@link #restoreDeviceToConnect()} to specify the device to connect.
 * <p/>
 * Override onCreate, onResume and onDestroy method of this class if you want to
 * do some operation in these methods.
 */
public abstract class BaristaActivity extends AppCompatActivity {
    /**
     * Set only by ActivityServiceConnection once the binding arrives, and cleared on disconnect or
     * destroy. Until then it is null, and connect() drops requests.
     */
    BaristaService service;
    private final ServiceConnection serviceConnection = new ActivityServiceConnection(this);
    private boolean bound;

    private void initService() {
        Utils.LogDebug("BaristaServiceActivity", "initService");
        connect(restoreDeviceToConnect());
    }

    private boolean bindBaristaService() {
        return bindService(new Intent(this, BaristaService.serviceClass),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Connects to the device through BaristaService, if it is bound.
     *
     * @param device Remote device to connect
     */
    protected void connect(BluetoothDevice device) {
        if (device != null && service != null) {
            service.connect(device);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bound = bindBaristaService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever the binding was made. The field is cleared first so later calls see
        // the activity as unbound.
        service = null;
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the binding hasn't arrived yet, the connection callback performs the connect instead.
        // Every later resume connects again.
        if (service != null) {
            initService();
        } else {
            Utils.LogDebug("BaristaServiceActivity", "BaristaService not bound yet.");
        }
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
     * Return device to connect such as restored connected device. Override
     * this method to specify the device to connect.
     *
     * @return Device to connect or null
     */
    protected BluetoothDevice restoreDeviceToConnect() {
        return null;
    }

    private static class ActivityServiceConnection implements ServiceConnection {
        /**
         * Held weakly so a pending or lingering binding doesn't keep the activity alive.
         */
        final WeakReference<BaristaActivity> activityRef;

        ActivityServiceConnection(BaristaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            BaristaActivity activity = activityRef.get();
            // The binder is cast only for BaristaService's component. For any other component the
            // field keeps its previous value.
            if (className.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaService.LocalBinder binder = (BaristaService.LocalBinder) rawBinder;
                activity.service = binder.getService();
            }
            // initService runs before the subclass hook, so the device connect is issued before
            // onServiceConnected.
            if (activity.service != null) {
                activity.initService();
                activity.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(BaristaService.serviceClass.getName())) {
                BaristaActivity baristaActivity = activityRef.get();
                baristaActivity.service = null;
                baristaActivity.onServiceDisconnected();
            }
        }
    }
}
