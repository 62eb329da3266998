/*
 * Defines a response-expecting command with id 0x0001 whose payload is set afterwards to exactly
 * two bytes, id1 then id2.
 */
package com.lorvevel.android.lib.RaceCommand.packet.pana;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdSetModelId extends RacePacket {

	public RaceCmdSetModelId(byte id1, byte id2) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0001);

		byte[] modelId = new byte[2];
		modelId[0] = id1;
		modelId[1] = id2;
		super.setPayload(modelId);
	}

}
