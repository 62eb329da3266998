/*
 * Sends the flash set-protect-bit command with a single 0x00 argument and waits for its status.
 * The packet is queued for sending and stored under TAG. The reply handler uses that key to fetch
 * it and mark it successful when the status is zero.
 */
package com.lorvevel.android.lib.fota.stage.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle.RaceCmdFlashSetProtectBit;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_01_Unlock extends FotaStage {
	
	private static final String TAG = "LorvevelFota01_Unlock";

	public FotaStage_01_Unlock(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		
		// RACE_FLASH_SET_PROTECT_BIT
		mRaceId = 1794;				
		
	}

	@Override
	public void genRacePackets() 
	{					
		
		RaceCmdFlashSetProtectBit p = new RaceCmdFlashSetProtectBit(new byte[] {(byte)0x00});
		this.mCmdPacketQueue.offer(p);
		mCmdPacketMap.put(TAG, p);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int payloadLength) 
	{
		mLorvevelLink.logToFile(TAG, "RACE_FLASH_SET_PROTECT_BIT resp status: " + statusCode);
		RacePacket p = mCmdPacketMap.get(TAG);
		
		// Any non-zero status leaves the packet unflagged, and no other action is taken here.
		if (statusCode == 0) {
			p.setIsRespStatusSuccess();
		}
	}
}
