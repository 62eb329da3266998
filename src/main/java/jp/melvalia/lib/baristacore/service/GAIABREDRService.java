/*
 * connectToDevice starts a named background thread that connects the socket, publishes its output
 * stream, reports connected and ready, and then blocks reading frames. When the stream ends or
 * fails, that thread closes the socket. socket and outputStream are volatile because the reader
 * thread and callers share them. closeSocket clears both and closes the socket, which ends a
 * blocked connect or read.
 */
package jp.melvalia.lib.baristacore.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * GAIA over BR/EDR: an RFCOMM socket to the device's GAIA service. Frames read from the socket are
 * handed to the handlers one whole frame at a time; GAIA is ready as soon as the socket is
 * connected.
 */
public class GAIABREDRService extends GaiaServiceBase {
    private static final String TAG = "GAIABREDRService";
    /** The GAIA RFCOMM service record. */
    static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    private final IBinder binder = new LocalBinder();
    /**
     * Compared by identity in connectAndRead to tell whether a disconnect or a newer connection
     * replaced this one.
     */
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;

    @Override
    String tag() {
        return TAG;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean connectToDevice(String address) {
        final BluetoothDevice device = getRemoteDevice(address);
        // Only a fully disconnected service may connect. CONNECTING is set before the thread
        // starts, so a second call returns false.
        if (device == null || getState() != BluetoothProfile.STATE_DISCONNECTED) {
            return false;
        }
        setState(BluetoothProfile.STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device);
            }
        }, TAG).start();
        return true;
    }

    private void connectAndRead(BluetoothDevice device) {
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(GAIA_UUID);
            // Published before connect() blocks, so disconnectDevice can close it and end the
            // attempt.
            socket = newSocket;
            newSocket.connect();
            // closeSocket set socket to null during connect(), so this connection is given up.
            if (socket != newSocket) throw new IOException("Disconnected while connecting");
            InputStream input = newSocket.getInputStream();
            outputStream = newSocket.getOutputStream();
            setState(BluetoothProfile.STATE_CONNECTED);
            setGaiaReady();
            readFrames(input);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Connection ended: " + e.getMessage());
        }
        // Also when a disconnect already cleared socket.
        if (socket == newSocket || socket == null) {
            socket = newSocket;
            closeSocket();
        }
    }

    /**
     * Reads frames until the stream ends. Bytes before a start of frame are skipped.
     */
    private void readFrames(InputStream input) throws IOException {
        byte[] header = new byte[4];
        while (true) {
            int sof = input.read();
            // End of stream returns normally, and connectAndRead then closes the socket.
            if (sof < 0) return;
            if (sof != GaiaPacketBREDR.SOF) {
                Utils.LogDebug(TAG, "skipped byte " + sof);
                continue;
            }
            header[0] = (byte) sof;
            if (!readFully(input, header, 1, 3)) return;
            byte[] frame = new byte[GaiaPacketBREDR.frameLength(header)];
            System.arraycopy(header, 0, frame, 0, 4);
            if (!readFully(input, frame, 4, frame.length - 4)) return;
            sendMessage(MESSAGE_GAIA_PACKET, frame);
        }
    }

    /**
     * Loops because read may return fewer bytes than asked: for 10 bytes it may return 6, then 4.
     * Returns false if the stream ends partway.
     */
    private static boolean readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int count = input.read(buffer, offset, length);
            if (count < 0) return false;
            offset += count;
            length -= count;
        }
        return true;
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] packet) {
        // Copied once, so a concurrent closeSocket cannot set it to null between the check and the
        // write.
        OutputStream output = outputStream;
        if (output == null || !isGaiaReady()) {
            return false;
        }
        try {
            output.write(packet);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Write failed: " + e.getMessage());
            // A failed write closes the socket, which also ends the reader thread's blocked read.
            closeSocket();
            return false;
        }
    }

    @Override
    public void disconnectDevice() {
        closeSocket();
    }

    /**
     * Clears the fields before closing, so other threads see null first. DISCONNECTED is reported
     * even if nothing was open; setState drops the repeat.
     */
    private void closeSocket() {
        BluetoothSocket oldSocket = socket;
        socket = null;
        outputStream = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "Close failed: " + e.getMessage());
            }
        }
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    public class LocalBinder extends Binder {
        public BluetoothGaia getService() {
            return GAIABREDRService.this;
        }
    }
}
