/*
 * Defines a response-expecting command with id 0x0007 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetAutoPwrOff extends RacePacket {

	public RaceCmdSetAutoPwrOff(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0007, payload);
	}

}
