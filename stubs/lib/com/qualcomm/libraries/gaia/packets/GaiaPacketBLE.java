/*
 * Stand-in for the GAIA library's BLE packet (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib. Over BLE the frame is only
 * vendor id (2 bytes), command id (2 bytes), payload, all big-endian.
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GaiaException;

public class GaiaPacketBLE extends GaiaPacket {

    public GaiaPacketBLE(int vendorId, int commandId) {
        super(vendorId, commandId, null);
    }

    public GaiaPacketBLE(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    public GaiaPacketBLE(byte[] frame) throws GaiaException {
        super(header(frame, 0), header(frame, 2), payloadOf(frame));
    }

    private static int header(byte[] frame, int offset) throws GaiaException {
        if (frame == null || frame.length < 4) throw new GaiaException("BLE packet shorter than 4 bytes");
        return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
    }

    private static byte[] payloadOf(byte[] frame) {
        byte[] payload = new byte[frame.length - 4];
        System.arraycopy(frame, 4, payload, 0, payload.length);
        return payload;
    }

    @Override
    GaiaPacket create(int vendorId, int commandId, byte[] payload) {
        return new GaiaPacketBLE(vendorId, commandId, payload);
    }

    @Override
    public byte[] getBytes() {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) (vendorId >> 8);
        frame[1] = (byte) vendorId;
        frame[2] = (byte) (commandId >> 8);
        frame[3] = (byte) commandId;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }
}
