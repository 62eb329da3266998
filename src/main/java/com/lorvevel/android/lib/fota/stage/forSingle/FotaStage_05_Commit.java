/*
 * Sends the command that commits the update, which takes no arguments, and handles its reply. The
 * packet is queued and registered under TAG. When the status is zero, the reply handler marks it
 * successful and tells the manager that the update has completed.
 */
package com.lorvevel.android.lib.fota.stage.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle.RaceCmdFotaCommit;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.fota.stage.ILorvevelFotaStage;

/*
 * for Single only
 */
public class FotaStage_05_Commit  extends FotaStage implements ILorvevelFotaStage {
	
	private static final String TAG = "LorvevelFota05_Commit";

	public FotaStage_05_Commit(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		
		// RACE_FOTA_COMMIT
		mRaceId = 7170;
	}

	@Override
	public void genRacePackets() 
	{		
						
		RaceCmdFotaCommit p =  new RaceCmdFotaCommit();
		this.mCmdPacketQueue.offer(p);
		mCmdPacketMap.put(TAG, p);
	}
	
	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int payloadLength) 
	{
		mLorvevelLink.logToFile(TAG, "resp status: " + statusCode);
		RacePacket p = mCmdPacketMap.get(TAG);
		
		if (statusCode == 0) {
			p.setIsRespStatusSuccess();
			
			// FotaComplete is sent only after a zero status; a failed commit sends no notification
			// from this stage.
			this.mOtaMgr.notifySingleAction(SingleActionEnum.FotaComplete);
		}
	}
}
