/*
 * Defines a response-expecting command with id 0x001A carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetKeymap extends RacePacket {

	public RaceCmdSetKeymap(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x001A, payload);
	}

}
