// A Bluetooth device as the phone pairs it: createBond on a device near the phone
// (ShadowHostBluetoothAdapter.nearby) goes from BOND_BONDING to BOND_BONDED a moment later, each
// with its ACTION_BOND_STATE_CHANGED broadcast, and the device joins the adapter's bonded devices;
// then, as a headset does once paired, it makes its A2DP link (HostA2dp.power). The plain
// ShadowBluetoothDevice only sets the state, and only when a test allowed it beforehand.
package hoststub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothDevice.class)
public class ShadowHostBluetoothDevice extends ShadowBluetoothDevice {
    /** how long pairing takes on the phone's clock */
    private static final int BOND_MS = 1000;
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (getBondState() != BluetoothDevice.BOND_NONE || !((ShadowHostBluetoothAdapter) Shadow.extract(adapter)).isNearby(device)) {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> bond(BluetoothDevice.BOND_BONDING));
        main.postDelayed(() -> {
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            bond(BluetoothDevice.BOND_BONDED);
            HostA2dp.power(RuntimeEnvironment.getApplication(), device, true);
        }, BOND_MS);
        return true;
    }

    private void bond(int state) {
        int previous = getBondState();
        setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }
}
