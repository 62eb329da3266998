package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

/**
 * Sends the parent's NV reload inside a relay wrapper. The outer race id is 3329 (type 93) and the
 * inner one is 2569 (type 91).
 */
public class MmiStageReloadNvRelay extends MmiStageReloadNv {

	public MmiStageReloadNvRelay(LorvevelMmiMgr mgr, short nvkeyId) {
		super(mgr, nvkeyId);

		mRaceId = 3329;
		mRaceRespType = 93;

		mRelayRaceId = 2569;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2569, Converter.ShortToBytes(mNvkeyId));

		RacePacket wrapper = createWrappedRelayPacket(cmd);
		mCmdPacketQueue.offer(wrapper);
		mCmdPacketMap.put(TAG, wrapper);
	}
}
