package com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFotaIntegrityCheck extends RacePacket {

	/**
	 * Has the device check the image in the FOTA partition; the payload is the storage type, echoed in the response's byte 7.
	 */
	public RaceCmdFotaIntegrityCheck(byte[] storageType) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x1C01, storageType);
	}

}
