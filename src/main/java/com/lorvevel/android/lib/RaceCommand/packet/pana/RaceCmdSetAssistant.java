/*
 * Defines a response-expecting command with id 0x0009 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetAssistant extends RacePacket {

	public RaceCmdSetAssistant(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0009, payload);
	}

}
