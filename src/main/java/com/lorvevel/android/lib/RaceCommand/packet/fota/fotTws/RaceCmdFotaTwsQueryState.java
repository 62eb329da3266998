package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsQueryState extends RacePacket {

	/**
	 * Asks for the FOTA state words of agent and partner; the indication carries status and the two 16-bit words, low byte first.
	 */
	public RaceCmdFotaTwsQueryState() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C12, null);
	}

}
