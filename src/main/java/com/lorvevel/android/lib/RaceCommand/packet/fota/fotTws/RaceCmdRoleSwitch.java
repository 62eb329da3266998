package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdRoleSwitch extends RacePacket {

	/**
	 * Swaps the agent and partner roles; the id follows the agent channel query 0x0CD4.
	 */
	public RaceCmdRoleSwitch() {
		super((byte) 0x5A, 0x0CD5, null);
	}

}
