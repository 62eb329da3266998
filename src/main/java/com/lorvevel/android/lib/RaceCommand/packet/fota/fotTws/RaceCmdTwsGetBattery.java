package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdTwsGetBattery extends RacePacket {

	/**
	 * The payload is one byte, 0 for the agent or 1 for the partner. The level comes back as an
	 * indication: status, the echoed role, then the level in percent.
	 */
	public RaceCmdTwsGetBattery(byte[] agentOrClient) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0CD6, agentOrClient);
	}

}
