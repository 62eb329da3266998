/*
 * Defines a response-expecting command with id 0x000B carrying the caller's payload bytes
 * unchanged.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetOutsideCtrl extends RacePacket {

	public RaceCmdSetOutsideCtrl(byte[] payload) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x000B, payload);
	}
}
