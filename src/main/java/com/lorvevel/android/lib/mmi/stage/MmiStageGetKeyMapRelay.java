/*
 * Sends the same key-table read as its parent, wrapped in a relay packet. It reuses the parent's
 * reply handler, with mIsRelay set.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetKeyMapRelay extends MmiStageGetKeyMap {

	public MmiStageGetKeyMapRelay(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		// The outer packet uses 3329 with response type 93; the inner command keeps 2560 and 91,
		// stored as the relay ids.
		mRaceId = 3329;
		mRaceRespType = 93;
		mRelayRaceId = 2560;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		byte[] nvKey = Converter.ShortToBytes((short) -3353); // 0xF2E7
		int keyLength = 100; //100 bytes
		byte[] nvLen = Converter.shortToBytes((short)keyLength);
		byte[] raceData = new byte[4];
		raceData[0] = nvKey[0];
		raceData[1] = nvKey[1];
		raceData[2] = nvLen[0];
		raceData[3] = nvLen[1];
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2560, raceData);
		// The wrapper, not the inner command, is queued and stored under TAG, so the success flag
		// is set on the wrapper.
		RacePacket finalPacket = createWrappedRelayPacket(cmdPacket);
		mCmdPacketQueue.offer(finalPacket);
		mCmdPacketMap.put(TAG, finalPacket);
	}
}
