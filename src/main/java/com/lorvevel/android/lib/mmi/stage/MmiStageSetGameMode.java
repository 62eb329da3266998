package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

/**
 * Sets parameter 8, the game mode, through race id 2304: parameter id in two bytes, then 1 for on
 * or 0 for off. The reply echoes the parameter id and then the result.
 */
public class MmiStageSetGameMode extends MmiStage {
	private final boolean mOn;

	public MmiStageSetGameMode(LorvevelMmiMgr mgr, boolean on) {
		super(mgr);
		mOn = on;
		mRaceId = 2304;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		byte[] param = Converter.shortToBytes(MmiStageGetGameMode.PARAM_GAME_MODE);
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2304, new byte[] {param[0], param[1], (byte) (mOn ? 1 : 0)});
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int raceType) {
		mLorvevelLink.logToFile(TAG, "resp packet: " + Converter.byte2HexStr(payload));
		if (payload.length < 9 || payload[6] != MmiStageGetGameMode.PARAM_GAME_MODE || payload[8] != 0) {
			return;
		}
		mMmiMgr.notifyGameModeStatueChanged(mOn);
		mCmdPacketMap.get(TAG).setIsRespStatusSuccess();
	}
}
