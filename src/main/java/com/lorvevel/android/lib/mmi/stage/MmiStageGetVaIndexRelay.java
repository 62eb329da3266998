/*
 * Relay form of the VA index query: the same id-2560 command is built but wrapped by
 * createWrappedRelayPacket, and the wrapper is what gets queued and stored under TAG. The stage
 * expects race id 3329 with response type 93 and keeps 2560/91 as the relayed id and type. It sets
 * mIsRelay so the inherited parser reports the result with relay flag 1.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetVaIndexRelay extends MmiStageGetVaIndex {
	public MmiStageGetVaIndexRelay(LorvevelMmiMgr mgr) {
		super(mgr);


		mRaceId = 3329;
		mRaceRespType = 93;

		mRelayRaceId = 2560;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		byte[] NVKEY_VA_INDEX = Converter.ShortToBytes((short) 0xF2EA);
		byte[] payloadLen = Converter.shortToBytes((short)100);

		byte[] raceCmdPayload = new byte[4];
		raceCmdPayload[0] = NVKEY_VA_INDEX[0];
		raceCmdPayload[1] = NVKEY_VA_INDEX[1];
		raceCmdPayload[2] = payloadLen[0];
		raceCmdPayload[3] = payloadLen[1];

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2560, raceCmdPayload);

		// The inner command is not queued itself; only the wrapper is, so the map entry the parser
		// marks is the wrapper.
		RacePacket wrapper = createWrappedRelayPacket(cmd);
		mCmdPacketQueue.offer(wrapper);
		mCmdPacketMap.put(TAG, wrapper);
	}
}
