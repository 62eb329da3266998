package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

/**
 * Reads parameter 8, the game (low latency) mode, through race id 2305: the reply echoes the
 * parameter id in bytes 6-7, then the result at 8 and the mode at 9.
 */
public class MmiStageGetGameMode extends MmiStage {
	static final short PARAM_GAME_MODE = 8;

	public MmiStageGetGameMode(LorvevelMmiMgr mgr) {
		super(mgr);
		mRaceId = 2305;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, Converter.shortToBytes(PARAM_GAME_MODE));
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int raceType) {
		mLorvevelLink.logToFile(TAG, "resp packet: " + Converter.byte2HexStr(payload));
		if (payload.length < 10 || payload[6] != PARAM_GAME_MODE || payload[8] != 0) {
			return;
		}
		mMmiMgr.notifyGameModeState(payload[9]);
		mCmdPacketMap.get(TAG).setIsRespStatusSuccess();
	}
}
