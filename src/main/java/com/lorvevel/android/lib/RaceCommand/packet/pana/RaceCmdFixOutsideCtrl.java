/*
 * Defines a response-expecting command with id 0x0030, built without passing any payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFixOutsideCtrl extends RacePacket {

	public RaceCmdFixOutsideCtrl() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0030);
	}

}
