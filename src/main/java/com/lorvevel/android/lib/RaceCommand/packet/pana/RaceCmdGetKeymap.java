package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetKeymap extends RacePacket {

	/**
	 * Unlike the other getters, this one takes a caller-built payload.
	 */
	public RaceCmdGetKeymap(byte[] payload) {
		super((byte) 0x5A, 0x0019, payload);
	}

}
