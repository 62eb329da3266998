/*
 * Stand-in for the GAIA library's BR/EDR packet (com.qualcomm.libraries.gaia is served by no
 * registry). Own code written from the callers in jp.melvalia.lib. The RFCOMM frame is:
 * SOF 0xFF, version 0x01, flags (bit 0: a checksum byte ends the frame), payload length (1 byte),
 * vendor id (2 bytes), command id (2 bytes), payload, then the optional checksum (XOR of every
 * byte before it).
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GaiaException;

public class GaiaPacketBREDR extends GaiaPacket {
    public static final int SOF = 0xFF;
    public static final int VERSION = 0x01;
    public static final int FLAG_CHECKSUM = 0x01;
    /** Bytes before the payload. */
    public static final int HEADER_LENGTH = 8;
    public static final int MAX_PAYLOAD_LENGTH = 0xFF;

    private final boolean checksum;

    public GaiaPacketBREDR(int vendorId, int commandId, boolean checksum) {
        this(vendorId, commandId, null, checksum);
    }

    public GaiaPacketBREDR(int vendorId, int commandId, byte[] payload, boolean checksum) {
        super(vendorId, commandId, payload);
        this.checksum = checksum;
    }

    public GaiaPacketBREDR(byte[] frame) throws GaiaException {
        super(((check(frame)[4] & 0xFF) << 8) | (frame[5] & 0xFF),
                ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF), payloadOf(frame));
        this.checksum = (frame[2] & FLAG_CHECKSUM) != 0;
    }

    /** Throws unless frame is one whole well-formed frame. */
    private static byte[] check(byte[] frame) throws GaiaException {
        if (frame == null || frame.length < HEADER_LENGTH) throw new GaiaException("Frame too short");
        if ((frame[0] & 0xFF) != SOF) throw new GaiaException("No start of frame");
        if ((frame[1] & 0xFF) != VERSION) throw new GaiaException("Unknown version " + frame[1]);
        boolean hasChecksum = (frame[2] & FLAG_CHECKSUM) != 0;
        int expected = HEADER_LENGTH + (frame[3] & 0xFF) + (hasChecksum ? 1 : 0);
        if (frame.length != expected) throw new GaiaException("Frame length " + frame.length + ", expected " + expected);
        if (hasChecksum && xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            throw new GaiaException("Bad checksum");
        }
        return frame;
    }

    private static byte[] payloadOf(byte[] frame) {
        byte[] payload = new byte[frame[3] & 0xFF];
        System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
        return payload;
    }

    static byte xor(byte[] bytes, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) sum ^= bytes[i];
        return sum;
    }

    /** Length of the whole frame whose first four bytes are given. */
    public static int frameLength(byte[] header) {
        return HEADER_LENGTH + (header[3] & 0xFF) + ((header[2] & FLAG_CHECKSUM) != 0 ? 1 : 0);
    }

    @Override
    GaiaPacket create(int vendorId, int commandId, byte[] payload) {
        return new GaiaPacketBREDR(vendorId, commandId, payload, checksum);
    }

    @Override
    public byte[] getBytes() {
        if (payload.length > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("Payload longer than " + MAX_PAYLOAD_LENGTH);
        }
        byte[] frame = new byte[HEADER_LENGTH + payload.length + (checksum ? 1 : 0)];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[2] = (byte) (checksum ? FLAG_CHECKSUM : 0);
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (vendorId >> 8);
        frame[5] = (byte) vendorId;
        frame[6] = (byte) (commandId >> 8);
        frame[7] = (byte) commandId;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        if (checksum) frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }
}
