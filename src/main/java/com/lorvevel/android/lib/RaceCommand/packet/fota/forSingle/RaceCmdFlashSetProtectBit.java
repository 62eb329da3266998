package com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdFlashSetProtectBit extends RacePacket {

	/**
	 * Sets the flash protect bits; the payload is the bit mask, 0 to unlock the flash for writing.
	 */
	public RaceCmdFlashSetProtectBit(byte[] protectBits) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0702, protectBits);
	}

}
