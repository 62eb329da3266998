/*
 * Sends a prebuilt check-agent-channel command and, on a successful reply, stores in the manager
 * whether the agent is right.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdCheckAgentChannel;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageCheckAgentChannel extends MmiStage {

	/**
	 * Hides the inherited TAG, so this stage's map entry is stored and read under this name.
	 */
	private static final String TAG = "MmiStageCheckAgentChannel";
	
	public MmiStageCheckAgentChannel(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceRespType = 91;
		mRaceId = 3284;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RaceCmdCheckAgentChannel();
		// Replaces the 3284 set in the constructor with the id that the command itself carries.
		mRaceId = cmd.getRaceId();
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload,
			byte status, int side) {
		// Replies are handled only when side equals 91.
		if(side!=91) return;
		mLorvevelLink.logToFile(TAG, "resp status: " + status);
		RacePacket packet = mCmdPacketMap.get(TAG);
		if(status == 0) {
			packet.setIsRespStatusSuccess();
			// Read only on status 0: 0x01 at index 7 means right, and any other value, 0x00
			// included, means not right.
			boolean isRight = payload[7] == 0x01 ? true : false;
			mMmiMgr.setAgentIsRight(isRight);
		}
	}

}
