package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsWriteState extends RacePacket {

	/**
	 * Writes the agent's FOTA state word; the payload is the 16-bit state twice, low byte first.
	 */
	public RaceCmdFotaTwsWriteState(byte[] states) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C13, states);
	}

}
