package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsStartTranscation extends RacePacket {

	/**
	 * Opens the transfer on the agent: its state word becomes 0x0101 (started).
	 */
	public RaceCmdFotaTwsStartTranscation() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C11, null);
	}

}
