// The host's A2DP link to a headset, as a phone keeps it: a headset that restarts drops its A2DP
// link and makes it again, one switched off or on drops it or makes it; the phone's A2DP profile
// then reports the device disconnected or connected, each with its ACTION_CONNECTION_STATE_CHANGED
// broadcast. Robolectric's A2DP shadow
// only holds the states; this sends the broadcasts too, on the main looper as the phone does.
package hoststub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class HostA2dp {
    private HostA2dp() {
    }

    /** Drops the device's A2DP link, and makes it again downMs later (phone time); callable from any thread. */
    public static void relink(Context context, BluetoothDevice device, long downMs) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> power(context, device, false));
        main.postDelayed(() -> power(context, device, true), downMs);
    }

    /** Makes the device's A2DP link, or drops it, as the headset is switched on or off. */
    public static void power(Context context, BluetoothDevice device, boolean on) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                set(context, (BluetoothA2dp) proxy, device, on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }

    private static void set(Context context, BluetoothA2dp a2dp, BluetoothDevice device, int state) {
        int previous = a2dp.getConnectionState(device);
        shadowOf(a2dp).addDevice(device, state);
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
