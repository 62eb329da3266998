package com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

import java.io.ByteArrayOutputStream;

public class RaceCmdStoragePageProgram extends RacePacket {

	/**
	 * Programs pages of the agent's partition. The payload is the storage type, the page count,
	 * then per page its CRC, 4-byte address and 256 data bytes. The response carries status,
	 * storage type, page count and the address of each page written.
	 */
	public RaceCmdStoragePageProgram(byte storageType, byte pageCount, StoragePageData[] pages) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0402, null);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(storageType);
		payload.write(pageCount);
		for (StoragePageData page : pages) {
			payload.write(page.Crc);
			payload.write(page.StorageAddress, 0, 4);
			payload.write(page.Data, 0, page.Data.length);
		}
		setPayload(payload.toByteArray());
		setAddr(pages[0].StorageAddress);
	}

}
