/*
 * Defines a response-expecting command with id 0x0003 carrying the caller's payload bytes.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetColor extends RacePacket {

	public RaceCmdSetColor(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0003, payload);
	}
}
