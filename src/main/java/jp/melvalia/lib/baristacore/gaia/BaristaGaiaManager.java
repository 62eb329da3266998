/*
 * A GAIA manager fixed to vendor 0x0453 and identifier BARISTA, with a BaristaGaiaHandler as its
 * listener. It registers and cancels ping and status notifications and starts a session by sending
 * requests through createRequest. Incoming event notifications from this vendor go to
 * handleNotificationPacket. A status event tells the listener and is then acknowledged. Errors
 * from building a notification packet are logged and the request is skipped.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.model.Preference;

public class BaristaGaiaManager extends AGaiaManager {
    private static final boolean debugLogging = Preference.DEBUG;
    private final String logTag = "BaristaGaiaManager";


    public BaristaGaiaManager(Context context, int transport) {
        super(transport);
        identifier = BARISTA;
        mListener = new BaristaGaiaHandler(context);
        mVendor = 0x0453;
    }

    private Listener getListener() {
        // The cast works because the constructor assigns a BaristaGaiaHandler. Any other mListener
        // that lacks onStatusUpdated would throw ClassCastException here.
        return (Listener) mListener;
    }

    public interface Listener extends AGaiaManager.Listener {
        void onStatusUpdated();
    }

    /**
     * The listener is told before the acknowledgement goes out. The acknowledgement carries status
     * 0 and no payload.
     */
    private boolean acknowledgeStatusEvent(GaiaPacket packet) {
        getListener().onStatusUpdated();
        createAcknowledgmentRequest(packet, 0, null);
        return true;
    }

    public void cancelPingNotification() {
        sendNotificationRequest(GAIAEX.NotificationEvents.CONNECTION_PING);
    }

    public void cancelStatusNotification() {
        sendNotificationRequest(GAIAEX.NotificationEvents.CONNECTION_STATUS);
    }

    /**
     * Cancels use COMMAND_CANCEL_NOTIFICATION and never carry data. If building the packet throws,
     * only a log line results.
     */
    private void sendNotificationRequest(int event) {
        try {
            GaiaPacket notifRequest = GaiaPacket.buildGaiaNotificationPacket(
                    0x0453,
                    GAIA.COMMAND_CANCEL_NOTIFICATION,
                    event, null, getTransportType());
            this.createRequest(notifRequest);
        } catch (GaiaException ge) {
            Log.e(logTag, ge.getMessage());
        }
    }

    private void sendNotificationRequestWithData(int event, byte[] data) {
        try {
            GaiaPacket notifRequest = GaiaPacket.buildGaiaNotificationPacket(
                    0x0453,
                    GAIA.COMMAND_REGISTER_NOTIFICATION,
                    event, data, getTransportType());
            this.createRequest(notifRequest);
        } catch (GaiaException ge) {
            Log.e(logTag, ge.getMessage());
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
    }

    private boolean handleNotificationPacket(GaiaPacket packet) {
        // A notification with an empty payload is acknowledged with status 5 and counted as
        // handled, without looking at its event.
        if (packet.getPayload().length < 1) {
            createAcknowledgmentRequest(packet, 5, null);
            return true;
        }
        switch (packet.getEvent()) {
            case GAIAEX.NotificationEvents.CONNECTION_STATUS:
                return acknowledgeStatusEvent(packet);
        }
        // Events other than CONNECTION_STATUS return false and are not acknowledged here.
        return false;
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        // Only event notifications from vendor 0x0453 are inspected. Every other packet returns
        // true.
        if (packet.getVendorId() == 0x0453 &&
                packet.getCommand() == GAIA.COMMAND_EVENT_NOTIFICATION) {
            return handleNotificationPacket(packet);
        }
        return true;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        Log.i(logTag, "ACK : Successful");
        packet.getCommand();
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(logTag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        packet.getStatus();
    }

    public void registerPingNotification(int timeout) {
        byte[] parameters;
        // 0 sends no parameters. Values from 1 to 599 are sent as two big-endian bytes, so 300
        // (0x012C) becomes {0x01, 0x2C}. Anything negative or from 600 up throws before a request
        // is built.
        if (timeout == 0) {
            parameters = null;
        } else if (timeout > 0 && timeout < 600) {
            byte[] timeoutBytes = new byte[2];
            timeoutBytes[0] = (byte) ((timeout & 0xFF00) >> 8);
            timeoutBytes[1] = (byte) ((timeout & 0x00FF) >> 0);
            parameters = timeoutBytes;
        } else {
            throw new IllegalArgumentException();
        }
        sendNotificationRequestWithData(GAIAEX.NotificationEvents.CONNECTION_PING, parameters);
    }

    public void registerStatusNotification() {
        sendNotificationRequestWithData(GAIAEX.NotificationEvents.CONNECTION_STATUS, null);
    }

    public void startSession() {
        // Uses createPacket without a payload, so the vendor check in createPacketWithPayload does
        // not apply.
        createRequest(createPacket(GAIAEX.COMMAND_START_SESSION));
    }
}
