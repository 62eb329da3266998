/*
 * Defines a response-expecting command with id 0x0000 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetModelId extends RacePacket {

	public RaceCmdGetModelId() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0000, null);
	}

}
