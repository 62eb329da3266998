package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsCommit extends RacePacket {

	/**
	 * Commits the transferred image on both earbuds; they then run the new firmware.
	 */
	public RaceCmdFotaTwsCommit() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C14, null);
	}

}
