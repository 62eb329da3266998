/*
 * Defines a response-expecting command with id 0x001B carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdInitKeymap extends RacePacket {

	public RaceCmdInitKeymap(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x001B, payload);
	}

}
