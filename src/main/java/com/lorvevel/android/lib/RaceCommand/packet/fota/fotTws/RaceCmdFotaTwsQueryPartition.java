package com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaTwsQueryPartition extends RacePacket {

	/**
	 * Asks for the FOTA partition of the given storage type. The indication carries status, the number of partitions, the storage type, start address and length (4 bytes each, low first), then the remaining count, start page and page count.
	 */
	public RaceCmdFotaTwsQueryPartition(byte[] storageType) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C10, storageType);
	}

}
