/*
 * Defines a response-expecting command with id 0x0018 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetKeyEnable extends RacePacket {

	public RaceCmdSetKeyEnable(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0018, payload);
	}

}
