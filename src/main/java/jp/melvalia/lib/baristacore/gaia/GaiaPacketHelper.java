/*
 * Reads unsigned big-endian 16-bit values from the payload of a stored GAIA packet, fetching the
 * payload again on each call; getActionId reads payload bytes 1 and 2.
 */
package jp.melvalia.lib.baristacore.gaia;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

public class GaiaPacketHelper {
    private GaiaPacket packet;

    public GaiaPacketHelper(GaiaPacket packet) {
        this.packet = packet;
    }

    private int readShort(byte[] payload, int offset) {
        int value = 0;
        try {
            int iMSB = payload[offset];
            // Masking with 0xff stops sign extension: bytes 0x01, 0xFF give 256 | 255 = 511.
            iMSB = (iMSB & 0xff) << 8;
            int iLSB = payload[offset + 1];
            iLSB = iLSB &0xff;
            value = iMSB | iLSB;
        } catch (ArrayIndexOutOfBoundsException exception) {
            // Offsets outside the payload yield 0
        }

        return value;
    }

    public static GaiaPacketHelper parse(GaiaPacket packet) {
        return new GaiaPacketHelper(packet);
    }

    public int getActionId() {
        return getShort(1);
    }

    public int getShort(int index) {
        return readShort(packet.getPayload(), index);
    }
}
