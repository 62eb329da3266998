/*
 * Relay form of the VA index write: the same three-byte id-2561 command is wrapped by
 * createWrappedRelayPacket, and only the wrapper is queued and stored under TAG. The constructor
 * expects 3329/93, records 2561/91 as the relayed pair, and sets mIsRelay so the inherited parser
 * reports flag 1.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex {

	public MmiStageSetVaIndexRelay(LorvevelMmiMgr mgr, byte index) {
		super(mgr, index);

		mRaceId = 3329;
		mRaceRespType = 93;

		_index = index;
		mRelayRaceId = 2561;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		byte[] raceCmdPayload = new byte[3];
		raceCmdPayload[0] = (byte)0xea;
		raceCmdPayload[1] = (byte)0xf2;
		raceCmdPayload[2] = _index;

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2561, raceCmdPayload);

		RacePacket wrapper = createWrappedRelayPacket(cmd);
		mCmdPacketQueue.offer(wrapper);
		mCmdPacketMap.put(TAG, wrapper);
	}
}
