/*
 * Asks for the find-me state with command 11264, which has no payload. When respStatus is 0 it
 * marks the queued packet successful and reports the state byte found at offset 7; the parser
 * applies no race id filter.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageQueryFindMeState extends MmiStage {
	public MmiStageQueryFindMeState(LorvevelMmiMgr mgr) {
		super(mgr);

		mRaceId = 11264;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 11264);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "RACE_FIND_ME_QUERY_STATE resp status: " + respStatus);
		RacePacket packet = mCmdPacketMap.get(TAG);

		// A non-zero status leaves the packet unmarked and sends nothing to the manager.
		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
			int payloadOffset = 6;		//offset of the response data
			byte state = payload[payloadOffset+1];

			mMmiMgr.notifyFindMeState(state);
		}
	}
}
