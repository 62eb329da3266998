package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

/**
 * Asks for the available destinations (race id 3328). The reply lists (type, id) pairs from byte 6
 * on and has no status byte; LorvevelMmiMgr takes the AWS peer from every such report before the
 * stage sees it, so the stage only completes.
 */
public class MmiStageGetAvaDst extends MmiStage {

	public MmiStageGetAvaDst(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceId = 3328;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 3328);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
		mLorvevelLink.logToFile(TAG, "destinations: " + ((payload.length - 6) / 2));
		mCmdPacketMap.get(TAG).setIsRespStatusSuccess();
	}
}
