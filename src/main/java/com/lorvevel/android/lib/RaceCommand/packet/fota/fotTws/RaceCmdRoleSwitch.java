package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdRoleSwitch extends RacePacket {

	/**
	 * Swaps the agent and partner roles; the id follows the agent channel query 0x0CD4.
	 */
	public RaceCmdRoleSwitch() {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0CD5, null);
	}

}
