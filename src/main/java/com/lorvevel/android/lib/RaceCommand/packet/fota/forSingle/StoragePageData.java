package com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle;

/**
 * One 256-byte page of a page program command: the CRC8 of the data, the page's start address
 * (4 bytes, low first) and the data.
 */
public class StoragePageData {
	public byte Crc;
	public byte[] StorageAddress;
	public byte[] Data;

	public StoragePageData(byte crc, byte[] storageAddress, byte[] data) {
		Crc = crc;
		StorageAddress = storageAddress;
		Data = data;
	}
}
