package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdTwsStoragePartitionErase extends RacePacket {

	/**
	 * Erases a block on the agent and one on the partner in one command; a length of 0 leaves
	 * that side alone. The payload is, per side, the storage type, the 4-byte length and the
	 * 4-byte address (low first); the indication echoes it after the status.
	 */
	public RaceCmdTwsStoragePartitionErase(byte agentStorageType, byte[] agentLength, byte[] agentAddr,
			byte clientStorageType, byte[] clientLength, byte[] clientAddr) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0432, null);
		byte[] payload = new byte[18];
		payload[0] = agentStorageType;
		System.arraycopy(agentLength, 0, payload, 1, 4);
		System.arraycopy(agentAddr, 0, payload, 5, 4);
		payload[9] = clientStorageType;
		System.arraycopy(clientLength, 0, payload, 10, 4);
		System.arraycopy(clientAddr, 0, payload, 14, 4);
		setPayload(payload);
		setAddr(agentAddr);
		setClientAddr(clientAddr);
	}

}
