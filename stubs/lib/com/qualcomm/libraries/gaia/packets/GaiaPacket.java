/*
 * Stand-in for the GAIA library's packet (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib. A packet is vendor id, command id and
 * payload; the subclasses give the frame of each transport. The command id of an acknowledgement
 * carries the ACK bit 0x8000 and its payload starts with the status byte; the payload of a
 * notification packet starts with the event id.
 */
package com.qualcomm.libraries.gaia.packets;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;

public abstract class GaiaPacket {
    final int vendorId;
    final int commandId;
    final byte[] payload;

    GaiaPacket(int vendorId, int commandId, byte[] payload) {
        this.vendorId = vendorId & 0xFFFF;
        this.commandId = commandId & 0xFFFF;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** The frame to write to the transport. */
    public abstract byte[] getBytes();

    /** A packet of the same transport. */
    abstract GaiaPacket create(int vendorId, int commandId, byte[] payload);

    public int getVendorId() {
        return vendorId;
    }

    /** The command id as sent, with the ACK bit. */
    public int getCommandId() {
        return commandId;
    }

    /** The command without the ACK bit. */
    public int getCommand() {
        return commandId & GAIA.COMMAND_MASK;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isAcknowledgement() {
        return (commandId & GAIA.ACKNOWLEDGMENT_MASK) != 0;
    }

    /** Status of an acknowledgement, -1 for any other packet. */
    public int getStatus() {
        return isAcknowledgement() && payload.length > 0 ? payload[0] & 0xFF : -1;
    }

    /** Event id of a notification packet (first payload byte), -1 when there is none. */
    public int getEvent() {
        return payload.length > 0 ? payload[0] & 0xFF : -1;
    }

    /** The acknowledgement of this packet: ACK bit set, payload = status then value. */
    public GaiaPacket buildAcknowledgement(int status, byte[] value) {
        byte[] ack = new byte[1 + (value == null ? 0 : value.length)];
        ack[0] = (byte) status;
        if (value != null) System.arraycopy(value, 0, ack, 1, value.length);
        return create(vendorId, getCommand() | GAIA.ACKNOWLEDGMENT_MASK, ack);
    }

    /**
     * A register, cancel or event notification packet: payload = event then data.
     *
     * @param transportType 0 for BLE, BR/EDR otherwise
     */
    public static GaiaPacket buildGaiaNotificationPacket(int vendorId, int commandId, int event, byte[] data,
                                                         int transportType) throws GaiaException {
        if (commandId < GAIA.COMMAND_REGISTER_NOTIFICATION || commandId > GAIA.COMMAND_EVENT_NOTIFICATION) {
            throw new GaiaException("Not a notification command: " + commandId);
        }
        byte[] payload = new byte[1 + (data == null ? 0 : data.length)];
        payload[0] = (byte) event;
        if (data != null) System.arraycopy(data, 0, payload, 1, data.length);
        return transportType == 0 ? new GaiaPacketBLE(vendorId, commandId, payload)
                : new GaiaPacketBREDR(vendorId, commandId, payload, false);
    }
}
