/*
 * Defines a response-expecting command with id 0x0014 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetLedFlash extends RacePacket {

	public RaceCmdSetLedFlash(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0014, payload);
	}

}
