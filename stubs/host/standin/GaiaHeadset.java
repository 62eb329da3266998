/*
 * Stand-in for a "gaia" headset (this machine has none): it sits behind the RFCOMM socket that
 * Robolectric's ShadowBluetoothSocket hands to GAIABREDRService, reads the GAIA frames the app
 * writes, answers the basic (vendor 10) and Panoem (vendor 0x3A) commands from the settings it
 * keeps, sends the notifications registered with it, and takes a firmware image over the upgrade
 * commands. After its option codecs are set it re-makes its A2DP link (HostA2dp.relink), as a
 * headset does. It takes each new RFCOMM connection the app opens (a new process's, say); the
 * settings it keeps stay. plugIn also lets GaiaLink's bindService reach a GAIABREDRService. Frames
 * are coded here, not with the stubs/lib packets, so the two sides check each other. end() switches it off for
 * good at the end of a run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import hoststub.HostA2dp;
import jp.melvalia.lib.baristacore.service.GAIABREDRService;

public class GaiaHeadset {
    private static final int BASIC = 10, PANOEM = 0x3A;
    private static final int ACK = 0x8000, REGISTER = 0x4001, CANCEL = 0x4002, EVENT = 0x4003;
    private static final int UPGRADE_EVENT = 0x12;
    private static final int NOT_SUPPORTED = 1, INVALID_PARAMETER = 5;
    /** How long the A2DP link is down while the headset re-makes it; how long end() waits for the app to close its socket. */
    private static final long RELINK_MS = 300, END_MS = 10000;

    // What the headset keeps.
    public volatile int battery = 80, modelId = 1, modelColor = 11, optionCodecs = 1, noiseCancelling = 0,
            presetEQ = 0, autoPowerOffMode = 1, autoPowerOffTime = 30, promptLanguage = 0;
    public volatile boolean ambient = false, bassBoost = false;
    /**
     * Codec, sampling frequency, channel mode, bit rate (kbps), VBR flag of the stream, in
     * BluetoothCodecConfig's values (codec 4: LDAC).
     */
    public volatile int[] codec = {4, 0x02, 0x02, 990, 1};
    /** The firmware image last committed. */
    public volatile byte[] installedImage;

    /** Commands left unanswered, and commands refused with the given status. */
    public final Set<Integer> silent = ConcurrentHashMap.newKeySet();
    public final Map<Integer, Integer> refused = new ConcurrentHashMap<>();

    private final Set<Integer> registered = ConcurrentHashMap.newKeySet();
    private final Application app;
    private final BluetoothDevice device;
    /** the headset's threads, one a connection */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private boolean ended;
    /** the link in use */
    private volatile BluetoothSocket socket;
    private volatile OutputStream toApp;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageSize, imageCrc;

    private GaiaHeadset(Application app, BluetoothDevice device) throws IOException {
        this.app = app;
        this.device = device;
        take(listen());
    }

    /**
     * Makes the socket the app's next connection gets. Once the app connects, the socket for the one
     * after it is made, then the connect completes and the link is served until the app closes it.
     */
    private BluetoothSocket listen() throws IOException {
        ShadowBluetoothDevice.reset(); // the next socket asked for is a new one
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(link).blockConnect();
        Thread thread = new Thread(() -> {
            try {
                while (!link.isConnected()) {
                    Thread.sleep(2);
                }
                synchronized (threads) {
                    if (ended) {
                        return; // switched off: the app's connect waits for good
                    }
                    listen();
                }
            } catch (InterruptedException | IOException e) {
                return; // switched off
            }
            take(link);
            shadowOf(link).unblockConnect();
            serve(shadowOf(link).getOutputStreamSink());
        }, "GaiaHeadset");
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
        return link;
    }

    /** A new link: nothing is registered on it yet. */
    private void take(BluetoothSocket link) {
        registered.clear();
        socket = link;
        toApp = shadowOf(link).getInputStreamFeeder();
    }

    /** Puts a headset behind the device's RFCOMM socket and makes GAIABREDRService bindable. */
    public static GaiaHeadset plugIn(Application app, BluetoothDevice device) throws IOException {
        GAIABREDRService service = Robolectric.setupService(GAIABREDRService.class);
        Intent intent = new Intent(app, GAIABREDRService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GAIABREDRService.class), service.onBind(intent));
        return new GaiaHeadset(app, device);
    }

    /**
     * Switches the headset off for good, as at the end of a run: a link the app holds ends (its sends
     * go nowhere from then on), it takes no new one, and once the app has closed its socket, the
     * headset's threads end too.
     */
    public void end() throws IOException, InterruptedException {
        synchronized (threads) {
            ended = true;
        }
        if (socket.isConnected()) { // connected, and not closed by the app
            toApp.close();
            for (long until = System.currentTimeMillis() + END_MS; socket.isConnected() && System.currentTimeMillis() < until; ) {
                Thread.sleep(1);
            }
        }
        for (Thread thread : threads) {
            thread.interrupt();
            thread.join();
        }
    }

    /** Writes bytes as they are, e.g. a damaged frame. */
    public synchronized void sendRaw(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    public void setBattery(int level) throws IOException {
        battery = level;
        notify(PANOEM, 1, level);
    }

    /** A frame: SOF, version 1, checksum flag, length, vendor, command, payload, checksum. */
    static byte[] frame(int vendor, int command, byte[] payload) {
        byte[] f = new byte[9 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = 1;
        f[2] = 1;
        f[3] = (byte) payload.length;
        f[4] = (byte) (vendor >> 8);
        f[5] = (byte) vendor;
        f[6] = (byte) (command >> 8);
        f[7] = (byte) command;
        System.arraycopy(payload, 0, f, 8, payload.length);
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    /** Sends first, then each value, one byte each. */
    private void send(int vendor, int command, int first, int... values) throws IOException {
        byte[] payload = new byte[values.length + 1];
        payload[0] = (byte) first;
        for (int i = 0; i < values.length; i++) payload[i + 1] = (byte) values[i];
        sendRaw(frame(vendor, command, payload));
    }

    private void ack(int vendor, int command, int status, int... values) throws IOException {
        send(vendor, command | ACK, status, values);
    }

    private void notify(int vendor, int event, int... values) throws IOException {
        if (registered.contains(vendor << 8 | event)) send(vendor, EVENT, event, values);
    }

    private void serve(InputStream fromApp) {
        try {
            while (true) {
                int sof;
                while ((sof = fromApp.read()) != 0xFF) {
                    if (sof < 0) return;
                }
                byte[] header = readFully(fromApp, 7);
                int length = header[2] & 0xFF;
                byte[] payload = readFully(fromApp, length + ((header[1] & 1) != 0 ? 1 : 0));
                int vendor = (header[3] & 0xFF) << 8 | (header[4] & 0xFF);
                int command = (header[5] & 0xFF) << 8 | (header[6] & 0xFF);
                handle(vendor, command, Arrays.copyOf(payload, length));
            }
        } catch (IOException e) {
            // The app closed the link.
        }
    }

    private static byte[] readFully(InputStream fromApp, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int n = fromApp.read(bytes, done, count - done);
            if (n < 0) throw new IOException("closed");
            done += n;
        }
        return bytes;
    }

    private synchronized void handle(int vendor, int command, byte[] p) throws IOException {
        if ((command & ACK) != 0 || silent.contains(command)) return;
        if (refused.containsKey(command)) {
            ack(vendor, command, refused.get(command));
            return;
        }
        if (command == REGISTER || command == CANCEL) {
            if (command == REGISTER) registered.add(vendor << 8 | p[0]);
            else registered.remove(vendor << 8 | p[0]);
            ack(vendor, command, 0);
        } else if (vendor == BASIC) {
            handleBasic(command, p);
        } else if (vendor == PANOEM) {
            handlePanoem(command, p);
        } else {
            ack(vendor, command, NOT_SUPPORTED);
        }
    }

    private void handleBasic(int command, byte[] p) throws IOException {
        switch (command) {
            case 770: ack(BASIC, command, 0, battery >> 8, battery); break;
            case 658: ack(BASIC, command, 0, promptLanguage); break;
            case 530:
                promptLanguage = p[0];
                ack(BASIC, command, 0);
                notify(PANOEM, 5, promptLanguage);
                break;
            case 772: ack(BASIC, command, 0, 0, 1, 0, 10, 0, modelId, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0, 7); break;
            case 661: ack(BASIC, command, 0, bassBoost ? 1 : 0); break;
            case 533:
                bassBoost = p[0] == 1;
                ack(BASIC, command, 0);
                break;
            case 1600:
            case 1601: ack(BASIC, command, 0); break;
            case 1602: upgradeControl(p); break;
            case 1603:
                int offset = (p[0] & 0xFF) << 24 | (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
                if (offset != image.size()) {
                    ack(BASIC, command, INVALID_PARAMETER);
                    break;
                }
                image.write(p, 4, p.length - 4);
                ack(BASIC, command, 0);
                break;
            default: ack(BASIC, command, NOT_SUPPORTED);
        }
    }

    private void upgradeControl(byte[] p) throws IOException {
        ack(BASIC, 1602, 0);
        switch (p[0]) {
            case 1: // start: size, CRC-32
                int size = (p[1] & 0xFF) << 24 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
                int crc = (p[5] & 0xFF) << 24 | (p[6] & 0xFF) << 16 | (p[7] & 0xFF) << 8 | (p[8] & 0xFF);
                if (size != imageSize || crc != imageCrc) image.reset();
                imageSize = size;
                imageCrc = crc;
                int held = image.size();
                notify(BASIC, UPGRADE_EVENT, 0x81, 0, held >> 24, held >> 16, held >> 8, held);
                break;
            case 2: // validate
                CRC32 check = new CRC32();
                check.update(image.toByteArray());
                if (image.size() == imageSize && (int) check.getValue() == imageCrc) {
                    notify(BASIC, UPGRADE_EVENT, 0x82);
                } else {
                    notify(BASIC, UPGRADE_EVENT, 0x8F, 0, 1);
                }
                break;
            case 3: // apply: the headset restarts on the new image and asks for the commit
                if (p[1] == 1) notify(BASIC, UPGRADE_EVENT, 0x83);
                break;
            case 4: // commit
                if (p[1] == 1) {
                    installedImage = image.toByteArray();
                    notify(BASIC, UPGRADE_EVENT, 0x84);
                }
                image.reset();
                break;
            case 5: // abort
                image.reset();
                break;
        }
    }

    private void handlePanoem(int command, byte[] p) throws IOException {
        switch (command) {
            case 257: ack(PANOEM, command, 0, 0, modelId); break;
            case 259: ack(PANOEM, command, 0, modelColor); break;
            case 513: ack(PANOEM, command, 0, optionCodecs); break;
            case 515: ack(PANOEM, command, 0, noiseCancelling); break;
            case 517: ack(PANOEM, command, 0, presetEQ); break;
            case 519: ack(PANOEM, command, 0, ambient ? 1 : 0); break;
            case 521: ack(PANOEM, command, 0, autoPowerOffMode, autoPowerOffTime); break;
            case 769: ack(PANOEM, command, 0, codec[0], codec[1], codec[2], codec[3] >> 8, codec[3], codec[4]); break;
            case 770: ack(PANOEM, command, 0, battery); break;
            case 260:
            case 514:
            case 516:
            case 520:
            case 522:
                if (p.length < (command == 522 ? 2 : 1)) {
                    ack(PANOEM, command, INVALID_PARAMETER);
                    break;
                }
                if (command == 260) modelColor = p[0];
                if (command == 514) optionCodecs = p[0];
                if (command == 516) noiseCancelling = p[0];
                if (command == 520) ambient = p[0] == 1;
                if (command == 522) {
                    autoPowerOffMode = p[0];
                    autoPowerOffTime = p[1];
                }
                ack(PANOEM, command, 0);
                if (command == 516) notify(PANOEM, 3, noiseCancelling);
                if (command == 520) notify(PANOEM, 4, ambient ? 1 : 0);
                // the new codecs take effect as the A2DP link is made again
                if (command == 514) HostA2dp.relink(app, device, RELINK_MS);
                break;
            default: ack(PANOEM, command, NOT_SUPPORTED);
        }
    }
}
