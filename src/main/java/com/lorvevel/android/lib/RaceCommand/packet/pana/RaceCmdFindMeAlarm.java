/*
 * Defines a response-expecting command with id 0x0020 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFindMeAlarm extends RacePacket {

	public RaceCmdFindMeAlarm() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0020, null);
	}

}
