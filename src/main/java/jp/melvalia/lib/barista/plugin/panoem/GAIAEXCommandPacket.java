package jp.melvalia.lib.barista.plugin.panoem;

import java.util.Arrays;

/**
 * A vendor packet as Barista hands it to the vendor listener: vendor id (2 bytes), command id
 * (2 bytes, ACK bit 0x8000 on acknowledgements), payload. An acknowledgement's payload starts with
 * its status, a notification's with its event.
 */
public class GAIAEXCommandPacket {
    private final int vendorId;
    private final int commandId;
    private final byte[] payload;

    private GAIAEXCommandPacket(int vendorId, int commandId, byte[] payload) {
        this.vendorId = vendorId;
        this.commandId = commandId;
        this.payload = payload;
    }

    /**
     * @return null if data is shorter than the 4-byte header
     */
    public static GAIAEXCommandPacket build(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        int vendorId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int commandId = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        return new GAIAEXCommandPacket(vendorId, commandId, Arrays.copyOfRange(data, 4, data.length));
    }

    public int getVendorId() {
        return vendorId;
    }

    /** The command without the ACK bit. */
    public int getCommand() {
        return commandId & 0x7FFF;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isAcknowledgement() {
        return (commandId & 0x8000) != 0;
    }

    /** Status of an acknowledgement, -1 otherwise. */
    public int getStatus() {
        return isAcknowledgement() && payload.length > 0 ? payload[0] & 0xFF : -1;
    }

    /** Event of a notification, -1 when the payload is empty. */
    public int getEvent() {
        return payload.length > 0 ? payload[0] & 0xFF : -1;
    }
}
