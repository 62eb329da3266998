/*
 * Writes a VA index with command 2561 using a three-byte payload: key bytes 0xea 0xf2 followed by
 * the index. On a zero status it notifies the manager and marks the packet. The relay subclass
 * overwrites the ids and sets mIsRelay, which changes only the flag passed to notifySetVaIndex.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageSetVaIndex extends MmiStage{
	protected byte _index;

	public MmiStageSetVaIndex(LorvevelMmiMgr mgr, byte index) {
		super(mgr);

		_index = index;
		mRaceId = 2561;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		byte[] raceCmdPayload = new byte[3];
		raceCmdPayload[0] = (byte)0xea;
		raceCmdPayload[1] = (byte)0xf2;
		raceCmdPayload[2] = _index;

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2561, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageSetVaIndex "+ (mIsRelay?"Relay":"") + " resp status: " + respStatus);

		// The race id is not checked here, so any response routed to this stage is judged by
		// status alone.
		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			mMmiMgr.notifySetVaIndex(mIsRelay?(byte)0x01:(byte)0x0, respStatus);
			packet.setIsRespStatusSuccess();
		}
	}
}
