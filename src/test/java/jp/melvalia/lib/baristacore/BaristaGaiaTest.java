/*
 * Exercises Barista's GAIA requests end to end against a GaiaHeadset attached to one fixed device.
 * connect resets the link singletons, registers a single Recorder for the basics, vendor and
 * upgrade features, starts Barista and its service, then opens the link and waits for it. Each
 * test sends commands through PanoemVendorCommand, BaristaAPI.Basics or BaristaAPI.Upgrade. It
 * then waits until Recorder has logged an expected event string such as "battery 80", and
 * sometimes also checks the headset's own fields. Recorder answers each set callback with the
 * matching get, so a set is confirmed by reading it back. waitUntil alternates short sleeps with
 * runs of the main looper, because the headset answers on other threads.
 */
package jp.melvalia.lib.baristacore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.melvalia.lib.barista.plugin.panoem.GAIAExPanoem;
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorCommand;
import jp.melvalia.lib.barista.plugin.panoem.PanoemVendorListener;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.service.BluetoothLink;
import standin.GaiaHeadset;

/**
 * The gaia jobs through Barista and BaristaAPI, joined as MyApplication and DeviceModel join them,
 * against the headset stand-in behind the RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaristaGaiaTest {
    /** The app's BaristaService subclass, as DeviceListenerService is. */
    public static class TestService extends BaristaService {}

    /**
     * Shared with Recorder, which sends the read-back gets through this same instance.
     */
    private final PanoemVendorCommand panoem = new PanoemVendorCommand();
    private final BaristaAPI.Basics basics = new BaristaAPI.Basics();
    private final Recorder recorder = new Recorder();
    private GaiaHeadset headset;

    @Before
    public void connect() throws Exception {
        // The link singletons and Barista's feature bits outlive a test; start each one fresh.
        for (Class<?> singleton : new Class<?>[]{GaiaLink.class, BluetoothLink.class}) {
            // Clearing the static instance field makes the next getInstance build a new link
            // instead of reusing the previous test's one.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Barista.features = 0;
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        headset = GaiaHeadset.plugIn(app, device);

        // One Recorder serves all three features, so every callback lands in the same event list.
        Map<Integer, BaristaAPI.Listener> listeners = new HashMap<>();
        listeners.put(Barista.BASICS, recorder);
        listeners.put(Barista.VENDOR, recorder);
        listeners.put(Barista.UPGRADE, recorder);
        Barista.create(TestService.class);
        Barista.withFeatures(listeners).setVendorID(58).setBackgroundMode(true);
        Barista.start(app);
        // Robolectric starts no service by itself; setupService creates TestService and runs its
        // onCreate.
        Robolectric.setupService(TestService.class);
        new BaristaAPI.Gaia().connect(device);
        // Connecting completes asynchronously, so each test starts only once the link reports
        // itself connected.
        waitUntil(() -> GaiaLink.getInstance().isConnected());
    }

    @After
    public void disconnect() {
        // Closes the link after each test; connect resets the singletons, not this method.
        GaiaLink.getInstance().getBluetoothService().disconnectDevice();
    }

    @Test
    public void batteryIsReadAndFollowsNotifications() throws Exception {
        panoem.subscribeBatteryRemainingChanged();
        // No level is set before this read, so the expected 80 is the headset's initial battery
        // level.
        panoem.getBatteryRemaining();
        // The headset answers in order, so the subscription is in place once the level arrives.
        await("battery 80");
        // No further get is sent, so 35 can only arrive through the subscription's notification.
        headset.setBattery(35);
        await("battery 35");
    }

    @Test
    public void codecInfoIsDecoded() {
        panoem.getA2DPStreamCodecInfo();
        // Fields appear in Recorder's order: codec 4, sampling frequency 2, channel mode 2, bit
        // rate 990, VBR flag true.
        await("codec 4 2 2 990 true");
    }

    @Test
    public void noiseCancellingModeIsSetAndNotified() {
        panoem.subscribeNoiseCancellingModeChanged();
        panoem.setNoiseCancellingMode(2);
        await("nc 2");
        assertEquals(2, headset.noiseCancelling);
        // Once from the notification, once from the read-back after the set.
        waitUntil(() -> recorder.events.stream().filter("nc 2"::equals).count() == 2);
    }

    @Test
    public void autoPowerOffIsSet() {
        // Mode 2 with time 60; onSetAutoPowerOffSetting reads the setting back, which produces the
        // "apo 2 60" event.
        panoem.setAutoPowerOffSetting(2, 60);
        await("apo 2 60");
        assertEquals(60, headset.autoPowerOffTime);
    }

    @Test
    public void voicePromptLanguageIsSet() {
        basics.setAudioPromptLanguage(3);
        await("lang 3");
        assertEquals(3, headset.promptLanguage);
    }

    @Test
    public void applicationVersionIsRead() {
        basics.getApplicationVersion();
        // Product id 1, version string "0102", build 7, as the headset reports them.
        await("version 1 0102 7");
    }

    @Test
    public void modelColorIsSet() {
        panoem.setModelColor(20);
        await("color 20");
        assertEquals(20, headset.modelColor);
    }

    @Test
    public void firmwareImageIsUpgraded() throws Exception {
        byte[] image = new byte[600];
        // The pattern is i*7 truncated to a byte (byte 40 holds 280 mod 256 = 24), so a byte that
        // is dropped or misplaced fails assertArrayEquals.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);

        new BaristaAPI.Upgrade().startUpgrade(file);
        // Type 1 is the only confirmation Recorder leaves unanswered, so the upgrade pauses here
        // until the test confirms it.
        await("confirm 1");
        // All 600 bytes have been sent before the type 1 confirmation is requested.
        assertTrue(recorder.events.contains("progress 100"));
        new BaristaAPI.Upgrade().sendConfirmation(1, true);
        await("upgrade finished");
        assertArrayEquals(image, headset.installedImage);
        // Step 0 is reported twice before steps 1 to 4.
        assertEquals(List.of("step 0", "step 0", "step 1", "step 2", "step 3", "step 4"),
                recorder.events.stream().filter(e -> e.startsWith("step")).toList());
        assertFalse(new BaristaAPI.Upgrade().isUpgrading());
    }

    @Test
    public void negativeAcknowledgementsReachTheFailurePaths() throws Exception {
        // refused maps a command id to the status the headset rejects it with: command 516 with
        // status 6 must reach onFailure unchanged.
        headset.refused.put(516, 6);
        panoem.setNoiseCancellingMode(1);
        await("failure 516 6");

        // Rejecting command 1603 with status 5 during the upgrade surfaces as upgrade error 2 with
        // code 5; Recorder then aborts.
        headset.refused.put(1603, 5);
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), new byte[10]);
        new BaristaAPI.Upgrade().startUpgrade(file);
        await("upgrade error 2 5");
        // The abort does not end the upgrade at once, so the test polls isUpgrading.
        waitUntil(() -> !new BaristaAPI.Upgrade().isUpgrading());
    }

    @Test
    public void requestWithoutAcknowledgementTimesOut() {
        // 770 is the command id of the battery get; the headset stays silent for it.
        headset.silent.add(770);
        panoem.getBatteryRemaining();
        // Six seconds of looper time run past the request's timeout, so the handler logs
        // onTimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowLog.getLogsForTag("VendorGaiaHandler").stream().anyMatch(l -> l.msg.equals("onTimeout")));

        headset.silent.clear();
        // Once the timeout has passed, the same request gets an answer again, so the link is still
        // usable.
        panoem.getBatteryRemaining();
        await("battery 80");
    }

    @Test
    public void malformedFramesAreDroppedAndTheLinkResynchronises() throws Exception {
        headset.silent.add(770);
        panoem.getBatteryRemaining();
        // 0x8302 is 770 with the top bit set, the acknowledgement for the silenced battery get,
        // which the test now forges.
        byte[] damaged = headsetFrame(0x8302, 55);
        // Flipping bits in the checksum byte makes the value-55 frame invalid.
        damaged[damaged.length - 1] ^= 0x5A;
        headset.sendRaw(damaged);
        headset.sendRaw(new byte[]{0x12, 0x34});
        // After the bad frame and two stray bytes the valid frame must still be found, so 56
        // arrives while 55 never does.
        headset.sendRaw(headsetFrame(0x8302, 56));
        await("battery 56");
        assertFalse(recorder.events.contains("battery 55"));
    }

    /** A Panoem acknowledgement frame with status 0 and one value byte, checksummed. */
    private static byte[] headsetFrame(int command, int value) {
        // After the start byte 0xFF, bytes 4 and 5 hold 0x003A, that is 58, the vendor id set in
        // connect; then come the two command bytes, status 0, the value, and a checksum slot that
        // starts at 0.
        byte[] f = {(byte) 0xFF, 1, 1, 2, 0, 0x3A, (byte) (command >> 8), (byte) command, 0, (byte) value, 0};
        // The checksum is the XOR of every earlier byte, so changing any byte, as the
        // malformed-frame test does, breaks it.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    private void await(String event) {
        waitUntil(() -> recorder.events.contains(event));
    }

    /** Runs the main looper until the condition holds; the headset answers on other threads. */
    private static void waitUntil(BooleanSupplier condition) {
        // Five-second deadline; the assertion inside the loop fails a condition that never holds
        // instead of hanging.
        long end = System.nanoTime() + 5_000_000_000L;
        do {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // The short sleep gives the headset's threads time to write before the main looper
                // processes what arrived.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The do-while idles the looper at least once before the first check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean());
    }

    /** Records what reaches the app's listeners and answers as DeviceModel and UpgradeStateListener do. */
    class Recorder extends PanoemVendorListener implements BaristaAPI.BasicsListener, BaristaAPI.UpgradeListener {
        /**
         * CopyOnWriteArrayList lets the test stream and search the list while callbacks keep
         * appending, without ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override protected void onFailure(int command, int status) { events.add("failure " + command + " " + status); }
        @Override protected void onGetModelColor(int color) { events.add("color " + color); }
        @Override protected void onSetModelColor() { panoem.getModelColor(); }
        @Override protected void onGetNoiseCancellingMode(int mode) { events.add("nc " + mode); }
        /**
         * The read-back is why "nc 2" appears twice: once from the notification and once from this
         * get.
         */
        @Override protected void onSetNoiseCancellingMode() { panoem.getNoiseCancellingMode(); }
        @Override protected void onGetAutoPowerOffSetting(int mode, int time) { events.add("apo " + mode + " " + time); }
        @Override protected void onSetAutoPowerOffSetting() { panoem.getAutoPowerOffSetting(); }
        @Override protected void onGetBatteryRemaining(int battery) { events.add("battery " + battery); }
        @Override protected void onGetA2DPStreamCodecInfo(GAIAExPanoem.A2DPStreamCodecInfo info) {
            events.add("codec " + info.codec + " " + info.samplingFreq + " " + info.channelMode + " " + info.bitRate + " " + info.vbrFlag);
        }
        @Override public void onGetAudioPromptLanguage(int language) { events.add("lang " + language); }
        @Override public void onSetAudioPromptLanguage() { basics.getAudioPromptLanguage(); }
        @Override public void onBatteryLevelUpdate(int level) {}
        @Override public void onGetApiVersion(int major, int minor, int patch) {}
        @Override public void onGetApplicationVersion(int productId, String version, long build) {
            events.add("version " + productId + " " + version + " " + build);
        }
        @Override public void onGetCurrentBatteryLevel(int level) {}
        @Override public void onGetLedControl(boolean enabled) {}
        @Override public void onSetLedControl() {}
        @Override public void onUserActionNotification(int action) {}

        @Override public void onUpgradeError(int error, int code) {
            events.add("upgrade error " + error + " " + code);
            // Aborting on error is what lets isUpgrading drop to false in the refusal test.
            new BaristaAPI.Upgrade().abortUpgrade();
        }
        @Override public void onUpgradeFinish() { events.add("upgrade finished"); }
        /**
         * The percentage is rounded so that a finished transfer matches "progress 100" exactly.
         */
        @Override public void onUpgradeProgress(double percent, long remaining) { events.add("progress " + Math.round(percent)); }
        @Override public void onUpgradeRequestConfirmation(int type) {
            events.add("confirm " + type);
            // Every type except 1 is confirmed here at once, so only type 1 waits for the test.
            if (type != 1) new BaristaAPI.Upgrade().sendConfirmation(type, true);
        }
        @Override public void onUpgradeStepHasChanged(int point) { events.add("step " + point); }
    }
}
