package com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaCommit extends RacePacket {

	/**
	 * Commits the image of a single device: it boots into the new firmware.
	 */
	public RaceCmdFotaCommit() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C02, null);
	}

}
