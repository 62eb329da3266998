/*
 * Defines a response-expecting command with id 0x0019 carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetKeymap extends RacePacket {

	public RaceCmdGetKeymap(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0019, payload);
	}

}
