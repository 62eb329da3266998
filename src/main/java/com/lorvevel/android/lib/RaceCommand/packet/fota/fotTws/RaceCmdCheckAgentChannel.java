package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdCheckAgentChannel extends RacePacket {

	/**
	 * Asks which channel the agent plays; the response's byte 7 is 0x01 for right.
	 */
	public RaceCmdCheckAgentChannel() {
		super((byte) 0x5A, 0x0CD4, null);
	}

}
