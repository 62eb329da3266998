/*
 * Defines a response-expecting command with id 0x0008 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetAssistant extends RacePacket {

	public RaceCmdGetAssistant() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0008, null);
	}

}
