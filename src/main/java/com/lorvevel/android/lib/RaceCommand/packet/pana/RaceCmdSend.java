/*
 * Builds a packet from any caller-chosen type, id and payload, passed straight through.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSend extends RacePacket {

	public RaceCmdSend(byte type, int id, byte[] payload) {
		super(type, id, payload);
	}

}
