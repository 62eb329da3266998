package com.zennolor.audioconnect;

import static org.junit.Assert.assertTrue;

import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.GPSManager;
import com.zennolor.audioconnect.manager.PermissionManager;
import com.zennolor.audioconnect.util.HttpDigestAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import hoststub.ShadowHostBluetoothAdapter;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.service.BluetoothLink;
import standin.ServerTests;
import standin.StandInServers;

/**
 * The tws earbuds' firmware update as a person does it from the launcher: set up, Settings, Device
 * information, Update, Start; the earbuds take the image, restart into it, and Device information
 * then shows the version they run. The screen is tall enough for the whole settings list.
 */
@RunWith(Launcher.Host.class)
@Config(shadows = ShadowHostBluetoothAdapter.class, qualifiers = "w320dp-h1400dp")
public class FirmwareUpdateWalkTest {
    @Before
    public void newProcess() throws Exception {
        // as LauncherTest: the app's singletons outlive a test here; a phone starts the app in a new process
        Object[][] singletons = {{DeviceManager.class, "Inst"}, {PermissionManager.class, "Inst"},
                {GPSManager.class, "gpsManager"}, {GaiaLink.class, "instance"}, {BluetoothLink.class, "instance"}};
        for (Object[] singleton : singletons) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void updateFromDeviceInformationEndsInTheNewVersion() throws Exception {
        StandInServers servers = ServerTests.freshServers();
        servers.requireDigest("fwinfo.example", HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
        servers.requireDigest("firmware-download.example", HttpDigestAuth.USER_ID, HttpDigestAuth.PASSWORD);
        servers.put("fwinfo.example", "/pinfo/RZ-S50/",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Pinfo><Target name=\"BT\" ver=\"00010300\">"
                        + "<URI>https://firmware-download.example/bin/fw_0103.bin</URI></Target></Pinfo>\n");
        // the image: its version text, then a pattern
        byte[] image = new byte[6000];
        for (int i = 16; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        System.arraycopy("01.03".getBytes(), 0, image, 0, 5);
        servers.put("firmware-download.example", "/bin/fw_0103.bin", image);

        List<String> screens = new Launcher(new PrintStream(OutputStream.nullOutputStream()), null).walk("tws",
                Launcher.defaultPresses("tws") + ";OK;Agree?;#buttonSettings;Device information;Update;Start;"
                        + "#buttonSettings;Device information");
        String deviceInfo = screens.get(screens.size() - 1);
        assertTrue(deviceInfo, deviceInfo.contains("Firmware version | 01.03 | The firmware is up to date."));
    }
}
