package com.zennolor.audioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.util.HttpDigestAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import hoststub.ShadowHostBluetoothAdapter;
import hoststub.ShadowHostBluetoothDevice;
import hoststub.ShadowHostInstrumentation;
import hoststub.ShadowHostJobScheduler;
import standin.ServerTests;
import standin.StandInServers;

/**
 * The app started from its launcher, walked unattended with the launcher's default presses: the
 * first start ends at pairing without a headset, and at the dashboard with a paired one (whose
 * daily settings log goes out once usage logs are agreed to).
 */
@RunWith(Launcher.Host.class)
@Config(shadows = {ShadowHostBluetoothAdapter.class, ShadowHostBluetoothDevice.class, ShadowHostInstrumentation.class, ShadowHostJobScheduler.class})
public class LauncherTest {
    @Before
    public void newProcess() throws Exception {
        // The app's singletons outlive a test here (one sandbox); a phone starts the app in a new process.
        Launcher.newProcess();
    }

    /** The screens of the default walk, then the presses {@code more} (each after a ';'). */
    private static List<String> screens(String headset, String more) throws Exception {
        return new Launcher(new PrintStream(OutputStream.nullOutputStream()), null)
                .walk(headset, Launcher.defaultPresses(headset) + more, false);
    }

    private static String lastScreen(String headset, String more) throws Exception {
        List<String> screens = screens(headset, more);
        return screens.get(screens.size() - 1);
    }

    /** Fresh server stand-ins offering firmware 01.03 for the RZ-S50 earbuds: its info and its image. */
    private static StandInServers firmwareServers() throws Exception {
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
        return servers;
    }

    @Test
    public void noHeadsetWalksTheFirstStartToPairing() throws Exception {
        assertTrue(lastScreen("none", "").startsWith("== com.zennolor.audioconnect.ui.view.StartPairingActivity "));
    }

    @Test
    public void pairedTwsEarbudsReachTheDashboardWithTheirBattery() throws Exception {
        StandInServers servers = ServerTests.freshServers();
        // usage logs agreed to in the setup: the day's settings log goes to the log storage
        List<String> screens = screens("tws", "");
        String dashboard = screens.get(screens.size() - 1);
        // setup's colour step offers the model's colours only
        assertTrue(screens.toString(), screens.stream().anyMatch(screen -> screen.startsWith("== com.zennolor.audioconnect.ui.view.AddNewDeviceColorActivity ")
                && screen.contains("[Green](off)") && !screen.contains("Brown")));
        assertTrue(dashboard, dashboard.startsWith("== com.zennolor.audioconnect.lorvevel.ui.view.MainActivity "));
        // the stand-in reports 80 % (right, the agent) and 70 % (left); the app draws one bar up
        assertTrue(dashboard, dashboard.contains("<#batteryPieChartR:bar_battery_r_90>"));
        assertTrue(dashboard, dashboard.contains("<#batteryPieChartL:bar_battery_l_80>"));
        // the day's settings log, once uploaded, tells each side's level
        DataUploadManager upload = DeviceManager.getInstance().getDeviceMmi().getDataUploadManager();
        ServerTests.idleUntil(() -> Boolean.TRUE.equals(upload.getCompleteLogUpload().getValue()));
        String path = servers.requests().stream().filter(put -> put.path.contains("/AndroidLog_")).findFirst().get().path;
        JSONObject log = new JSONObject(new String(servers.get("log-storage.example", path), StandardCharsets.UTF_8));
        assertEquals(80, log.getInt("battery_right"));
        assertEquals(70, log.getInt("battery_left"));
    }

    @Test
    public void twsEarbudsSwitchedOffAndOnComeBackThroughPowerOnToTheDashboard() throws Exception {
        // off: the device list shows them not connected, and their row leads to PowerOnActivity;
        // on: the app opens a new link, which the earbuds take
        List<String> screens = screens("tws", ";OK?;Agree?;@off;RZ-S50W;@on");
        String powerOn = screens.get(screens.size() - 2), dashboard = screens.get(screens.size() - 1);
        assertTrue(powerOn, powerOn.startsWith("== com.zennolor.audioconnect.ui.view.PowerOnActivity "));
        assertTrue(dashboard, dashboard.startsWith("== com.zennolor.audioconnect.lorvevel.ui.view.MainActivity "));
        assertTrue(dashboard, dashboard.contains("<#batteryPieChartR:bar_battery_r_90>"));
    }

    @Test
    public void pairedGaiaHeadsetReachesTheDashboardWhoseConnectionModeFollowsTheHeadset() throws Exception {
        // the connection-mode button turns the headset's mode from connectivity to sound quality;
        // the headset re-makes its A2DP link and the app reads the new mode back
        String dashboard = lastScreen("gaia", ";#imageViewConnectionMode");
        assertTrue(dashboard, dashboard.startsWith("== com.zennolor.audioconnect.gaia.ui.MainActivity "));
        assertTrue(dashboard, dashboard.contains("Battery | 80 |"));
        // the stand-in streams codec 4, LDAC in BluetoothCodecConfig's numbering
        assertTrue(dashboard, dashboard.contains("<#imageViewCodec:icon_codec_ldac>"));
        assertTrue(dashboard, dashboard.contains("[#imageViewConnectionMode:button_connectmode_sound]"));
    }

    @Test
    public void gaiaHeadsetBackFromOffLeavesSettingsShownAndTakesItsNewColour() throws Exception {
        // back on, the dashboard opens once, and Settings stays while the connection mode re-makes the A2DP link;
        // the colour chosen in Device information is the one the headset then reports
        String info = lastScreen("gaia", ";@off;@on;#buttonSettings;Connection mode;Sound quality priority;@back;Device information;Change colour;Brown;OK");
        assertTrue(info, info.startsWith("== com.zennolor.audioconnect.gaia.ui.SettingsActivity "));
        assertTrue(info, info.contains("Model colour | Brown"));
    }

    @Test
    public void twsFirmwareUpdateFromDeviceInformationEndsInTheNewVersion() throws Exception {
        firmwareServers();
        // the earbuds take the image, restart into it, and Device information shows the version they run
        String deviceInfo = lastScreen("tws", ";OK;Agree?;#buttonSettings;Device information;Update;Start;#buttonSettings;Device information");
        assertTrue(deviceInfo, deviceInfo.contains("Firmware version | 01.03 | The firmware is up to date."));
        // the phone tells that the update is complete
        StatusBarNotification[] posted = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
        assertTrue(Arrays.stream(posted).anyMatch(notification -> "The firmware update is complete."
                .equals(String.valueOf(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    /**
     * A firmware update started from Settings' notices whose earbuds are switched off as they restart into it:
     * when the transfer dialog's 180 s wait for them runs out, the app leaves the notices for the device list
     * (the dialog, which no key closes, stayed there for good).
     */
    @Test
    public void twsFirmwareUpdateFromTheNoticesWhoseEarbudsStayOffEndsInTheDeviceList() throws Exception {
        StandInServers servers = firmwareServers();
        // the change log, whose text makes the new firmware a notice
        servers.put("log-storage.example", "/change_log/en.xml", "<ChangeLog><Model ModelType=\"RZ-S50\">"
                + "<VersionInfo ver=\"00010300\"><str>Better sound.</str></VersionInfo></Model></ChangeLog>\n");
        // set up offline (setup's own update prompt has no Later); online, the restarted app finds the new firmware
        List<String> screens;
        try {
            screens = new Launcher(new PrintStream(OutputStream.nullOutputStream()), null).walk("tws", Launcher.FIRST_START
                    + ";@offline;RZ-S50W?;Next;Agree?;Next;Next;Next;Next;Next;OK?;@online;@restart;Later;#buttonSettings;Notices"
                    + ";New firmware is available.;@off:restart;Update;@wait:181", false);
        } finally {
            ServerTests.freshServers(); // no change log for a later walk's setup
        }
        String restarting = screens.get(screens.size() - 2), last = screens.get(screens.size() - 1);
        assertTrue(restarting, restarting.startsWith("== com.zennolor.audioconnect.ui.view.InformationListActivity ")
                && restarting.contains("The headphones restart to apply it."));
        assertTrue(last, last.startsWith("== com.zennolor.audioconnect.lorvevel.ui.view.SelectDeviceActivity "));
    }

    @Test
    public void twsCustomSoundModeDrawsEachKnobAtTheGainTheEarbudsKeep() throws Exception {
        // a touch high on 100 Hz and a drag down 1 kHz; back in Sound mode, each knob's middle marks its band's gain
        Launcher launcher = new Launcher(new PrintStream(OutputStream.nullOutputStream()), null);
        launcher.walk("tws", Launcher.defaultPresses("tws")
                + ";OK;Agree?;#imageViewSoundMode;Custom;#touch_area_100@0.5,0.2;#touch_area_1k@0.5,0.5>0.5,0.9;@back;#imageViewSoundMode", false);
        Activity soundMode = launcher.current();
        float[] marks = new float[3];
        int[][] bands = {{R.id.img_knob_100, R.id.space_move_100}, {R.id.img_knob_315, R.id.space_move_315}, {R.id.img_knob_1k, R.id.space_move_1k}};
        for (int band = 0; band < bands.length; band++) {
            View knob = soundMode.findViewById(bands[band][0]), track = soundMode.findViewById(bands[band][1]);
            assertEquals(View.VISIBLE, knob.getVisibility());
            // where on its track (0 its top, 1 its bottom) the knob's middle stands
            marks[band] = (knob.getTop() + knob.getHeight() / 2f - track.getTop()) / track.getHeight();
        }
        assertTrue(Arrays.toString(marks), marks[0] > 0f && marks[0] < 0.25f);
        assertEquals(0.5f, marks[1], 0.05f);
        assertTrue(Arrays.toString(marks), marks[2] > 0.9f && marks[2] <= 1f);
    }
}
