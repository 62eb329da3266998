package com.zennolor.audioconnect.lorvevel.ui.view.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.zennolor.audioconnect.Launcher;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.util.BluetoothDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Voice assistant screen without device data. No launcher walk reaches it: a disconnect on a
 * settings screen clears the device data only outside a mode change, and then also leaves for the
 * device list (during a change the data is kept), so the screen is built here in SettingsActivity
 * after the earbuds dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantSelectFragmentTest {
    private static final String ADDRESS = "00:1B:66:0A:0B:0C";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process's managers: those of another test would still hold its context. */
    @Before
    public void freshManagers() throws Exception {
        Launcher.newProcess();
    }

    @Test
    public void smartphoneAndOffDoNothingWithoutDeviceData() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice earbuds = adapter.getRemoteDevice(ADDRESS);
        shadowOf(earbuds).setName("RZ-S50W");
        DeviceManager.getInstance().setSelectBluetoothDevice(new BluetoothDeviceInfo(earbuds, true));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // the earbuds drop: the selection and their device data go, and the user opens Voice assistant
        settings.isDisconnectConnectingDevice(earbuds);
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_settings_container, AssistantSelectFragment.getInstance()).commitNow();
        assertNull(DeviceManager.getInstance().getDeviceMmi(DeviceManager.getInstance().getSelectBluetoothDeviceBDAddress()));
        int dialogs = ShadowDialog.getShownDialogs().size();

        settings.findViewById(R.id.radioTextAssistantSmartPhone1).performClick();
        settings.findViewById(R.id.radioTextAssistantOff).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // no change begins (no indicator) and the screen stays
        assertFalse(settings.isFinishing());
        assertFalse(ShadowDialog.getShownDialogs().size() > dialogs);
    }
}
