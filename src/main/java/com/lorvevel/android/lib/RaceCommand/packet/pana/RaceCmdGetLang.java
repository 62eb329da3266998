/*
 * Defines a response-expecting command with id 0x0004 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetLang extends RacePacket {

	public RaceCmdGetLang() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0004, null);
	}

}
