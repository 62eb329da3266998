// The host's Bluetooth adapter as a phone has it: a profile proxy asked for with getProfileProxy
// reaches its listener later, on the main looper, as the bound profile service's answer does (the
// plain ShadowBluetoothAdapter calls the listener before getProfileProxy returns), and closing it
// leaves the profile there for the next one (the plain one drops it). A search
// (startDiscovery) finds the devices near the phone that are not paired, each with ACTION_FOUND,
// and ends with ACTION_DISCOVERY_FINISHED, as cancelDiscovery does (the plain shadow only keeps a
// flag); ShadowHostBluetoothDevice bonds a device found so.
package hoststub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class ShadowHostBluetoothAdapter extends ShadowBluetoothAdapter {
    private final Handler search = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> nearby = new ArrayList<>();

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        new Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
        return true;
    }

    /** Closing a proxy unbinds that proxy only: the profile is there for the next getProfileProxy (the plain shadow drops it). */
    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
    }

    /** Puts devices near the phone, in pairing mode: a search finds them until they are paired. */
    public void nearby(BluetoothDevice... devices) {
        nearby.addAll(Arrays.asList(devices));
    }

    public boolean isNearby(BluetoothDevice device) {
        return nearby.contains(device);
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isDiscovering()) {
            super.startDiscovery();
            for (BluetoothDevice device : nearby) {
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    search.post(() -> send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())));
                }
            }
            search.post(this::cancelDiscovery);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        search.removeCallbacksAndMessages(null);
        if (isDiscovering()) {
            super.cancelDiscovery();
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    private static void send(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
    }
}
