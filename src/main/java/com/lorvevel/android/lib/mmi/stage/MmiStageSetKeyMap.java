/*
 * Writes a key map value with command 2561, prefixing the caller's bytes with the two key bytes
 * 0xe7 0xf2. On a zero status it reports to the manager and marks the packet. The relay subclass
 * reuses this parser with mIsRelay set, which switches the first notification argument from 0 to
 * 1.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageSetKeyMap extends MmiStage {
	/**
	 * Raw value bytes copied after the key; a null array makes genRacePackets throw, and an empty
	 * one sends only the key.
	 */
	protected byte[] mNvkeyValue;

	public MmiStageSetKeyMap(LorvevelMmiMgr mgr, byte[] nvkeyValue) {
		super(mgr);

		mNvkeyValue = nvkeyValue;
		mRaceId = 2561;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		byte[] raceCmdPayload = new byte[2+mNvkeyValue.length];
		raceCmdPayload[0] = (byte)0xe7;
		raceCmdPayload[1] = (byte)0xf2;
		System.arraycopy(mNvkeyValue, 0, raceCmdPayload, 2, mNvkeyValue.length);

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2561, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageSetKeyMap "+ (mIsRelay?"Relay":"") + " resp packet: " + Converter.byte2HexStr(payload));
		// Other race ids are ignored.
		if(raceId != 2561){
			return;
		}

		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			mMmiMgr.notifySetKeyMapNv(mIsRelay? (byte)0x01:(byte)0x0, respStatus);
			packet.setIsRespStatusSuccess();
		}
	}
}
