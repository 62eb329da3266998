/*
 * Defines a response-expecting command with id 0x0011 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetA2DPOption extends RacePacket {

	public RaceCmdSetA2DPOption(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0011, payload);
	}
}
