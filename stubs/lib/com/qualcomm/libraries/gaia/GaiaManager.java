/*
 * Stand-in for the GAIA library's manager (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib (AGaiaManager and its subclasses): it sends
 * requests, keeps each one until its acknowledgement (same vendor and command with the ACK bit
 * 0x8000) arrives or its time-out passes, and hands every other packet to manageReceivedPacket.
 * Timers run on the main looper.
 */
package com.qualcomm.libraries.gaia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import java.util.ArrayList;
import java.util.List;

public abstract class GaiaManager {
    /** Time a request waits for its acknowledgement. */
    public static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 5000;

    private static final String TAG = "GaiaManager";

    private final int transportType;
    private boolean showDebugLogs = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Requests sent and not acknowledged yet, oldest first. */
    private final List<Pending> pending = new ArrayList<>();

    /**
     * @param transportType 0 for BLE, 1 for BR/EDR
     */
    public GaiaManager(int transportType) {
        this.transportType = transportType;
    }

    public int getTransportType() {
        return transportType;
    }

    public void showDebugLogs(boolean show) {
        showDebugLogs = show;
    }

    /** Sends the packet and waits for its acknowledgement. */
    protected void createRequest(GaiaPacket packet) {
        // kept before it is sent: callers on other threads may see the acknowledgement arrive
        // before the send returns
        Pending request = new Pending(packet);
        synchronized (pending) {
            pending.add(request);
        }
        if (!sendGAIAPacket(packet.getBytes())) {
            synchronized (pending) {
                pending.remove(request);
            }
            Log.w(TAG, "Request not sent: " + GaiaUtils.getGAIACommandToString(packet.getCommand()));
            return;
        }
        handler.postDelayed(request, ACKNOWLEDGEMENT_TIMEOUT_MS);
    }

    /** Acknowledges a packet received from the device. */
    protected void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] value) {
        sendGAIAPacket(packet.buildAcknowledgement(status, value).getBytes());
    }

    public void onReceiveGAIAPacket(byte[] data) {
        GaiaPacket packet;
        try {
            packet = transportType == 0 ? new GaiaPacketBLE(data) : new GaiaPacketBREDR(data);
        } catch (GaiaException e) {
            Log.w(TAG, "Malformed packet dropped: " + e.getMessage());
            return;
        }
        if (showDebugLogs) {
            Log.d(TAG, "Received " + GaiaUtils.getGAIACommandToString(packet.getCommandId()));
        }
        if (!packet.isAcknowledgement()) {
            if (!manageReceivedPacket(packet)) {
                Log.i(TAG, "Packet not handled: " + GaiaUtils.getGAIACommandToString(packet.getCommand()));
            }
            return;
        }
        Pending request = null;
        synchronized (pending) {
            for (Pending candidate : pending) {
                if (candidate.packet.getVendorId() == packet.getVendorId()
                        && candidate.packet.getCommand() == packet.getCommand()) {
                    request = candidate;
                    pending.remove(candidate);
                    break;
                }
            }
        }
        if (request == null) {
            // Not ours, or already timed out.
            return;
        }
        handler.removeCallbacks(request);
        if (packet.getStatus() == 0) {
            receiveSuccessfulAcknowledgement(packet);
        } else {
            receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    /**
     * @return false if the packet was not handled
     */
    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    protected abstract boolean sendGAIAPacket(byte[] data);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    /** The time-out of a request passed without an acknowledgement. */
    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    private class Pending implements Runnable {
        final GaiaPacket packet;

        Pending(GaiaPacket packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            boolean removed;
            synchronized (pending) {
                removed = pending.remove(this);
            }
            if (removed) {
                hasNotReceivedAcknowledgementPacket(packet);
            }
        }
    }
}
