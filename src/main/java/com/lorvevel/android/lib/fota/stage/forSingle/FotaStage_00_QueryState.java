package com.lorvevel.android.lib.fota.stage.forSingle;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryState;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

/*
 * for Single only: reads the device's FOTA state word (the first word of the state query), which
 * the manager keeps as its history state and acts on.
 */
public class FotaStage_00_QueryState extends FotaStage {

	private static final String TAG = "LorvevelFota00_QueryState";

	public FotaStage_00_QueryState(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		mRaceRespType = 93;
	}

	@Override
	public void genRacePackets() {
		RacePacket p = new RaceCmdFotaTwsQueryState();
		mRaceId = p.getRaceId();
		mCmdPacketQueue.offer(p);
		mCmdPacketMap.put(TAG, p);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
		mLorvevelLink.logToFile(TAG, "resp status: " + statusCode);
		if (statusCode == 0) {
			mCmdPacketMap.get(TAG).setIsRespStatusSuccess();
			mOtaMgr.setHistoryState(new byte[] {payload[7], payload[8]});
		}
	}
}
