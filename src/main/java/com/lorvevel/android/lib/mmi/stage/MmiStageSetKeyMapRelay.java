/*
 * Relay form of the key map write: it builds the same id-2561 payload, wraps it with
 * createWrappedRelayPacket, and queues and stores only the wrapper. The constructor switches the
 * expected id and type to 3329/93, records 2561/91 as the relayed pair, and sets mIsRelay for the
 * inherited parser.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageSetKeyMapRelay extends MmiStageSetKeyMap {

	public MmiStageSetKeyMapRelay(LorvevelMmiMgr mgr, byte[] nvkeyValue) {
		super(mgr, nvkeyValue);

		mNvkeyValue = nvkeyValue;
		mRaceId = 3329;
		mRaceRespType = 93;


		mRelayRaceId = 2561;
		mRelayRaceRespType = 91;

		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		byte[] raceCmdPayload = new byte[2+mNvkeyValue.length];
		raceCmdPayload[0] = (byte)0xe7;
		raceCmdPayload[1] = (byte)0xf2;
		System.arraycopy(mNvkeyValue, 0, raceCmdPayload, 2, mNvkeyValue.length);

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2561, raceCmdPayload);

		RacePacket wrapper = createWrappedRelayPacket(cmd);
		mCmdPacketQueue.offer(wrapper);
		mCmdPacketMap.put(TAG, wrapper);
	}
}
