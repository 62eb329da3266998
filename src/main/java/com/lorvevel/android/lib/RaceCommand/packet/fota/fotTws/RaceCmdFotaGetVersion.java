package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaGetVersion extends RacePacket {

	/**
	 * Reads the firmware version of the agent (0) or the partner (1). The indication carries status, the role, the text length and the text.
	 */
	public RaceCmdFotaGetVersion(byte[] role) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C15, role);
	}

}
