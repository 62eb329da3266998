/*
 * Defines a response-expecting command with id 0x0015 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetOutsideToggle extends RacePacket {

	public RaceCmdGetOutsideToggle() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0015, null);
	}

}
