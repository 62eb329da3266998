package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdCheckAgentChannel extends RacePacket {

	/**
	 * Asks which channel the agent plays; the response's byte 7 is 0x01 for right.
	 */
	public RaceCmdCheckAgentChannel() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0CD4, null);
	}

}
