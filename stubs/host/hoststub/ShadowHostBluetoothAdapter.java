// The host's Bluetooth adapter as a phone has it: a profile proxy asked for with getProfileProxy
// reaches its listener later, on the main looper, as the bound profile service's answer does (the
// plain ShadowBluetoothAdapter calls the listener before getProfileProxy returns).
package hoststub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowHostBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        new Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
        return true;
    }
}
