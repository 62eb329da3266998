/*
 * Defines a response-expecting command with id 0x0010 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetA2DPOption extends RacePacket {

	public RaceCmdGetA2DPOption() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0010, null);
	}

}
