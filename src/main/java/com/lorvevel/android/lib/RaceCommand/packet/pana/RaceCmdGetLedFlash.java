/*
 * Defines a response-expecting command with id 0x0013 and a null payload.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetLedFlash extends RacePacket {

	public RaceCmdGetLedFlash() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0013, null);
	}

}
