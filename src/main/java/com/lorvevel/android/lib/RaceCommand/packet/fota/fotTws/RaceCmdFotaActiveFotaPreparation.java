package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaActiveFotaPreparation extends RacePacket {

	/**
	 * Prepares the agent (0) or the partner (1) for a FOTA run while it keeps playing; the indication echoes the role in byte 7.
	 */
	public RaceCmdFotaActiveFotaPreparation(byte agentOrClient) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C16, new byte[] {agentOrClient});
	}

}
