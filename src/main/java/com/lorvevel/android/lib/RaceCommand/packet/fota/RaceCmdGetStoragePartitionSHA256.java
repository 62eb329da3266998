/*
 * Builds a response-expecting command, id 0x0431, whose 10-byte payload packs storage type, role,
 * partition address and partition length.
 */
package com.lorvevel.android.lib.RaceCommand.packet.fota;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;

public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
	
	private byte mStorageType;
	private byte mRole;

	private byte[] mPartitionAddr;
	private byte[] mPartitionLength;

	public RaceCmdGetStoragePartitionSHA256(byte role, byte type, byte[] partitionAddr, byte[] partitionLength) {
		super(TYPE_CMD_EXPECTS_RESPONSE, 0x0431, null);

		this.mPartitionAddr = partitionAddr;
		this.mPartitionLength = partitionLength;
		this.mRole = role;
		mStorageType = type;

		// Layout is type at 0, role at 1, address at 2..5 and length at 6..9; either array shorter
		// than 4 bytes makes arraycopy throw.
		byte[] payload = new byte[10];
		
		payload[0] = mStorageType;
		payload[1] = mRole;
		
		System.arraycopy(partitionAddr, 0, payload, 2, 4);
		System.arraycopy(mPartitionLength, 0, payload, 6, 4);

		super.setPayload(payload);
		super.setAddr(partitionAddr);
	}
	
	public byte getRole(){
		return mRole;
	}
	
	public byte getStorageType(){
		return mStorageType;
	}
}
