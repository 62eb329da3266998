/*
 * Runs a firmware upload as a state machine driven by acknowledgements and device notifications.
 * startUpgrade reads the whole file into memory, registers for upgrade events and opens the
 * session. The acknowledgement of that connect triggers sendStart, and each acknowledged data
 * packet triggers onChunkAcknowledged, which advances sent and either sends the next chunk or asks
 * for validation. onDeviceMessage reacts to device messages, and the user's answers come back
 * through sendConfirmation. The fields image, sent, resumePoint and upgrading are shared by all
 * these callbacks, and stop() resets them; every step and outcome is sent to listeners as a local
 * broadcast.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import jp.melvalia.lib.baristacore.BaristaReceiver;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Firmware upgrade over GAIA (vendor 10).
 * <p>
 * The host registers for event {@link #EVENT_UPGRADE}, opens the upgrade with VM_UPGRADE_CONNECT
 * (1600) and sends START (size and CRC-32 of the image) in VM_UPGRADE_CONTROL (1602). The device
 * answers with STARTED (resume point and the offset it already holds); the image then goes in
 * VM_UPGRADE_DATA (1603) packets of [offset (4 bytes), data], each sent once the previous one is
 * acknowledged. VALIDATE asks the device to check the image; VALIDATED means the transfer is
 * complete, which the user confirms (confirmation 1) before APPLY. The device then asks for the
 * commit (confirmation 2), and COMPLETE ends the upgrade with VM_UPGRADE_DISCONNECT (1601).
 * Device messages come as event notifications: [event, message, data]. All numbers big-endian.
 * </p>
 * Progress reaches BaristaReceiver as ACTION_UPGRADE_MESSAGE: 0 finished, 1 confirmation
 * ("ConfirmationType"), 2 step ("Point", a resume point), 3 error ("Error", "ReturnCode"),
 * 4 progress ("Percentage", "RemainingTime" in ms).
 */
public class UpgradeGaiaManager extends AGaiaManager {
    private final String logTag = "UpgradeGaiaManager";

    /**
     * manageReceivedPacket passes over notifications for any other event; the registration and
     * cancel requests name this event too.
     */
    public static final int EVENT_UPGRADE = 0x12;

    /** Host to device, first byte of a VM_UPGRADE_CONTROL payload. */
    public static final int START = 0x01;
    public static final int VALIDATE = 0x02;
    public static final int APPLY = 0x03;
    public static final int COMMIT = 0x04;
    public static final int ABORT = 0x05;

    /** Device to host, second byte of an EVENT_UPGRADE notification. */
    public static final int STARTED = 0x81;
    public static final int VALIDATED = 0x82;
    public static final int COMMIT_REQUEST = 0x83;
    public static final int COMPLETE = 0x84;
    public static final int ERROR = 0x8F;

    /** Resume points, as the step messages report them. */
    public static final int POINT_DATA_TRANSFER = 0;
    public static final int POINT_VALIDATION = 1;
    public static final int POINT_TRANSFER_COMPLETE = 2;
    public static final int POINT_IN_PROGRESS = 3;
    public static final int POINT_COMMIT = 4;

    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    public static final int CONFIRMATION_COMMIT = 2;

    /** Error kinds: the device reported an error code, refused a command, did not answer, the file is unreadable. */
    public static final int ERROR_DEVICE = 1;
    public static final int ERROR_REFUSED = 2;
    public static final int ERROR_NO_ACKNOWLEDGEMENT = 3;
    public static final int ERROR_FILE = 4;

    /** Image bytes per data packet. */
    static final int CHUNK_SIZE = 240;

    private final Context context;
    /**
     * Holds the whole image from startUpgrade until stop(), which sets it to null.
     */
    private byte[] image;
    /**
     * Offset of the first byte not yet acknowledged, which is also where the next chunk starts; a
     * STARTED message replaces it with the offset the device reports.
     */
    private int sent;
    private int resumePoint = POINT_DATA_TRANSFER;
    private boolean upgrading = false;
    /**
     * Time and offset at which the current transfer began, so the remaining-time estimate counts
     * only bytes sent in this session and not bytes the device already held.
     */
    private long transferStart;
    private int transferStartOffset;

    /**
     * The listener's callbacks are empty; this manager reacts to packets only through the
     * overridden receive and acknowledgement methods below.
     */
    public UpgradeGaiaManager(Context context, int transport) {
        super(transport);
        identifier = UPGRADE;
        mVendor = 10;
        this.context = context;
        mListener = new Listener() {
            @Override
            public void confirmGAIAPacket(byte[] commandBytes) {}

            @Override
            public void onGAIAPacketReceived(byte[] commandBytes) {}
        };
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public int getResumePoint() {
        return resumePoint;
    }

    /**
     * A call while an upgrade is running is ignored. A read failure reports ERROR_FILE with return
     * code 0 and leaves upgrading false.
     */
    public void startUpgrade(File file) {
        if (upgrading) {
            Log.w(logTag, "Upgrade already running");
            return;
        }
        try {
            image = Utils.getBytesFromFile(file);
        } catch (IOException e) {
            sendError(ERROR_FILE, 0);
            return;
        }
        upgrading = true;
        // Only a starting value; the real resume offset arrives later in the STARTED message.
        sent = 0;
        setResumePoint(POINT_DATA_TRANSFER);
        sendNotificationRequest(GAIA.COMMAND_REGISTER_NOTIFICATION);
        // Notifications are registered before the connect goes out. Its acknowledgement leads to
        // sendStart in receiveSuccessfulAcknowledgement.
        createRequest(createPacket(1600));
    }

    /**
     * Does nothing when no upgrade runs; otherwise ABORT is queued ahead of the disconnect and
     * cancel requests that stop() sends.
     */
    public void abortUpgrade() {
        if (!upgrading) return;
        sendControl(ABORT);
        stop();
    }

    /**
     * Declining the transfer-complete confirmation aborts the whole upgrade, while accepting sends
     * APPLY with argument 1. COMMIT carries 1 to accept or 0 to decline, and a decline also closes
     * the session. Other types are ignored.
     */
    public void sendConfirmation(int type, boolean accept) {
        if (!upgrading) return;
        if (type == CONFIRMATION_TRANSFER_COMPLETE) {
            if (!accept) {
                abortUpgrade();
                return;
            }
            sendControl(APPLY, 1);
            setResumePoint(POINT_IN_PROGRESS);
        } else if (type == CONFIRMATION_COMMIT) {
            sendControl(COMMIT, accept ? 1 : 0);
            if (!accept) stop();
        }
    }

    /**
     * resumePoint is reset here without a step broadcast, so listeners keep the last point they
     * were told. No finished or error message is sent.
     */
    private void stop() {
        createRequest(createPacket(1601));
        sendNotificationRequest(GAIA.COMMAND_CANCEL_NOTIFICATION);
        upgrading = false;
        image = null;
        resumePoint = POINT_DATA_TRANSFER;
    }

    /**
     * A GaiaException is only logged, so the caller goes on as if the request had been queued.
     */
    private void sendNotificationRequest(int command) {
        try {
            createRequest(GaiaPacket.buildGaiaNotificationPacket(10, command, EVENT_UPGRADE, null, getTransportType()));
        } catch (GaiaException e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Each argument is cut to one byte: sendControl(COMMIT, 1) gives the payload {0x04, 0x01}.
     */
    private void sendControl(int... message) {
        byte[] payload = new byte[message.length];
        for (int i = 0; i < message.length; i++) payload[i] = (byte) message[i];
        createRequest(createPacketWithPayload(1602, payload));
    }

    /**
     * Payload layout: byte 0 START, bytes 1 to 4 the length, bytes 5 to 8 the CRC-32. For a
     * 1000-byte image, bytes 1 to 4 are 00 00 03 E8. Casting the 32-bit CRC from long to int keeps
     * the same four bytes.
     */
    private void sendStart() {
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] payload = new byte[9];
        payload[0] = START;
        GaiaUtils.copyIntIntoByteArray(image.length, payload, 1, 4, false);
        GaiaUtils.copyIntIntoByteArray((int) crc.getValue(), payload, 5, 4, false);
        createRequest(createPacketWithPayload(1602, payload));
    }

    /**
     * Leaves sent unchanged; only the acknowledgement advances it. Example: a 1000-byte image with
     * sent = 960 gives a 40-byte chunk in a 44-byte payload whose first four bytes hold 960.
     */
    private void sendNextChunk() {
        int length = Math.min(CHUNK_SIZE, image.length - sent);
        byte[] payload = new byte[4 + length];
        GaiaUtils.copyIntIntoByteArray(sent, payload, 0, 4, false);
        System.arraycopy(image, sent, payload, 4, length);
        createRequest(createPacketWithPayload(1603, payload));
    }

    private void onChunkAcknowledged() {
        // Uses the same length formula as sendNextChunk, so sent moves by exactly the acknowledged
        // chunk.
        sent += Math.min(CHUNK_SIZE, image.length - sent);
        long elapsed = SystemClock.elapsedRealtime() - transferStart;
        Bundle params = new Bundle();
        params.putDouble("Percentage", 100.0 * sent / image.length);
        int transferred = sent - transferStartOffset;
        // Scales the elapsed time by remaining over transferred bytes: 2400 bytes in 10000 ms with
        // 7200 left gives 30000 ms. A zero byte count gives 0 instead of dividing by zero.
        params.putLong("RemainingTime", transferred <= 0 ? 0 : elapsed * (image.length - sent) / transferred);
        sendMessage(4, params);
        if (sent < image.length) {
            sendNextChunk();
        } else {
            setResumePoint(POINT_VALIDATION);
            sendControl(VALIDATE);
        }
    }

    private void onDeviceMessage(byte[] payload) {
        // Byte 0 is the event, already checked in manageReceivedPacket; messages with any other
        // value are ignored.
        int message = payload[1] & 0xFF;
        Utils.LogDebug(logTag, "device message 0x" + Integer.toHexString(message));
        switch (message) {
            case STARTED:
                // Needs event, message, resume point and a 4-byte offset; a shorter STARTED
                // message is ignored.
                if (payload.length < 7) break;
                setResumePoint(payload[2]);
                if (resumePoint == POINT_DATA_TRANSFER) {
                    // The offset is capped at the image length. With a 1000-byte image and a
                    // reported offset of 1200, sent becomes 1000, no chunk is sent and the point
                    // moves to validation.
                    sent = Math.min(GaiaUtils.extractIntFromByteArray(payload, 3, 4, false), image.length);
                    transferStart = SystemClock.elapsedRealtime();
                    transferStartOffset = sent;
                    if (sent < image.length) {
                        sendNextChunk();
                        break;
                    }
                    // Falls through to the validation branch below.
                    setResumePoint(POINT_VALIDATION);
                }
                // For the in-progress and commit points nothing is sent here; the host waits for
                // the device's next message.
                if (resumePoint == POINT_VALIDATION) {
                    sendControl(VALIDATE);
                } else if (resumePoint == POINT_TRANSFER_COMPLETE) {
                    requestConfirmation(CONFIRMATION_TRANSFER_COMPLETE);
                }
                break;
            case VALIDATED:
                setResumePoint(POINT_TRANSFER_COMPLETE);
                requestConfirmation(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case COMMIT_REQUEST:
                setResumePoint(POINT_COMMIT);
                requestConfirmation(CONFIRMATION_COMMIT);
                break;
            case COMPLETE:
                // stop() runs before the finished message, so a listener already sees
                // isUpgrading() false.
                stop();
                sendMessage(0, new Bundle());
                break;
            case ERROR:
                // The code is read from bytes 2 and 3, or is -1 when they are missing. The upgrade
                // is not stopped here.
                sendError(ERROR_DEVICE, payload.length >= 4 ? GaiaUtils.extractIntFromByteArray(payload, 2, 2, false) : -1);
                break;
        }
    }

    private void setResumePoint(int point) {
        resumePoint = point;
        Bundle params = new Bundle();
        params.putInt("Point", point);
        sendMessage(2, params);
    }

    private void requestConfirmation(int type) {
        Bundle params = new Bundle();
        params.putInt("ConfirmationType", type);
        sendMessage(1, params);
    }

    private void sendError(int error, int returnCode) {
        Bundle params = new Bundle();
        params.putInt("Error", error);
        params.putInt("ReturnCode", returnCode);
        sendMessage(3, params);
    }

    /**
     * LocalBroadcastManager delivers only within this process.
     */
    private void sendMessage(int message, Bundle params) {
        Intent intent = new Intent(BaristaReceiver.ACTION_UPGRADE_MESSAGE);
        intent.putExtra(BaristaReceiver.EXTRA_UPGRADE_MESSAGE, message);
        intent.putExtra(BaristaReceiver.EXTRA_PARAMS, params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns true for every packet. Packets for another vendor, command or event are not
     * acknowledged here. Upgrade notifications that arrive while idle, or that are too short, get
     * a non-zero status with a different value for each case. Valid ones get status 0.
     */
    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        if (packet.getVendorId() != mVendor || packet.getCommand() != GAIA.COMMAND_EVENT_NOTIFICATION
                || packet.getEvent() != EVENT_UPGRADE) {
            return true;
        }
        if (!upgrading || payload.length < 2) {
            createAcknowledgmentRequest(packet, upgrading ? 5 : 6, null);
            return true;
        }
        // The acknowledgement is queued before handling, so it goes out ahead of any request the
        // message causes.
        createAcknowledgmentRequest(packet, 0, null);
        onDeviceMessage(payload);
        return true;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        // Acknowledgements that arrive after stop() are ignored so they cannot restart the flow.
        // Only the connect and data acknowledgements move it on; control and disconnect
        // acknowledgements are not used.
        if (!upgrading) return;
        switch (packet.getCommand()) {
            case 1600:
                sendStart();
                break;
            case 1603:
                onChunkAcknowledged();
                break;
        }
    }

    /**
     * Reports ERROR_REFUSED with the packet status but leaves the upgrade running.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(logTag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        if (upgrading) {
            sendError(ERROR_REFUSED, packet.getStatus());
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
        if (upgrading) {
            // The return code here is the command number of the packet that got no answer.
            sendError(ERROR_NO_ACKNOWLEDGEMENT, packet.getCommand());
        }
    }
}
