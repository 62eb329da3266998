package com.zennolor.audioconnect;

import static org.junit.Assert.assertTrue;

import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import hoststub.ShadowHostBluetoothAdapter;
import hoststub.ShadowHostInstrumentation;
import hoststub.ShadowHostJobScheduler;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.service.BluetoothLink;

/**
 * The app started from its launcher, walked unattended with the launcher's default presses: the
 * first start ends at pairing without a headset, and at the dashboard with a paired one.
 */
@RunWith(Launcher.Host.class)
@Config(shadows = {ShadowHostBluetoothAdapter.class, ShadowHostInstrumentation.class, ShadowHostJobScheduler.class})
public class LauncherTest {
    @Before
    public void newProcess() throws Exception {
        // The app's singletons outlive a test here (one sandbox); a phone starts the app in a new process.
        Object[][] singletons = {{DeviceManager.class, "Inst"}, {PermissionManager.class, "Inst"},
                {PermissionManager.class, "isDeviceGpsSupport"}, {GPSManager.class, "gpsManager"}, {GaiaLink.class, "instance"}, {BluetoothLink.class, "instance"}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static String lastScreen(String headset) throws Exception {
        List<String> screens = new Launcher(new PrintStream(OutputStream.nullOutputStream()), null)
                .walk(headset, Launcher.defaultPresses(headset), false);
        return screens.get(screens.size() - 1);
    }

    @Test
    public void noHeadsetWalksTheFirstStartToPairing() throws Exception {
        assertTrue(lastScreen("none").startsWith("== com.zennolor.audioconnect.ui.view.StartPairingActivity "));
    }

    @Test
    public void pairedTwsEarbudsReachTheDashboardWithTheirBattery() throws Exception {
        String dashboard = lastScreen("tws");
        assertTrue(dashboard, dashboard.startsWith("== com.zennolor.audioconnect.lorvevel.ui.view.MainActivity "));
        // the stand-in reports 80 % (right, the agent) and 70 % (left); the app draws one bar up
        assertTrue(dashboard, dashboard.contains("<#batteryPieChartR:bar_battery_r_90>"));
        assertTrue(dashboard, dashboard.contains("<#batteryPieChartL:bar_battery_l_80>"));
    }

    @Test
    public void pairedGaiaHeadsetReachesTheDashboardWithItsBattery() throws Exception {
        String dashboard = lastScreen("gaia");
        assertTrue(dashboard, dashboard.startsWith("== com.zennolor.audioconnect.gaia.ui.MainActivity "));
        assertTrue(dashboard, dashboard.contains("Battery | 80 |"));
    }
}
