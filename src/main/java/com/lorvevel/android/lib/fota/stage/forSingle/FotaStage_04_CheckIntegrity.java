/*
 * Asks the device to run an integrity check on the update stored in the storage type the manager
 * reports. It queues one command carrying that type byte. On a zero status it marks the packet
 * successful and logs the storage type echoed in the reply.
 */
package com.lorvevel.android.lib.fota.stage.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle.RaceCmdFotaIntegrityCheck;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

/*
 * for Single only
 */
public class FotaStage_04_CheckIntegrity extends FotaStage {
	
	private static final String TAG = "LorvevelFota04_CheckIntegrity";

	public FotaStage_04_CheckIntegrity(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		
		// RACE_FOTA_INTEGRITY_CHECK
		mRaceId = 7169;
	}

	@Override
	public void genRacePackets() 
	{		
		
		// The storage type is read from the manager when the packet is built, so it must already
		// be known before this stage runs.
		byte sotrageType = this.mOtaMgr.getFotaStorageType();
		
		byte[] paylod = new byte[1];
		paylod[0] = sotrageType;
		RaceCmdFotaIntegrityCheck p =  new RaceCmdFotaIntegrityCheck(paylod);
		this.mCmdPacketQueue.offer(p);
		mCmdPacketMap.put(TAG, p);
	}
	
	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int payloadLength) 
	{
		mLorvevelLink.logToFile(TAG, "RACE_FOTA_INTEGRITY_CHECK resp status: " + statusCode);
		RacePacket p = mCmdPacketMap.get(TAG);
		
		if (statusCode == 0) {
			p.setIsRespStatusSuccess();
			
			// The storage type echoed at payload index 7 is only logged; it is not compared with
			// the value that was sent.
			byte storageType = payload[7];
			mLorvevelLink.logToFile(TAG, "storageType:" + storageType);
		}
	}
}
