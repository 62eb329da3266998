/*
 * Defines a response-expecting command with id 0x0005 carrying the caller's payload bytes.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetLang extends RacePacket {

	public RaceCmdSetLang(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0005, payload);
	}

}
