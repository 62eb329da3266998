/*
 * Defines a response-expecting command with id 0x000A and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetOutsideCtrl extends RacePacket {

	public RaceCmdGetOutsideCtrl() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x000A, null);
	}

}
