package com.lorvevel.android.lib.RaceCommand.packet.fota.for153xMCE;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetAvaDst extends RacePacket {

	/**
	 * Asks for the available destinations; the response lists (type, id) pairs from byte 6 on, type 5 being the AWS peer.
	 */
	public RaceCmdGetAvaDst() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0D00, null);
	}

}
