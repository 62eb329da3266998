/*
 * Requests 100 bytes for nvKey 0xF2E7 with race id 2560. It passes the returned key table to the
 * manager, tagged 0 for this stage or 1 when mIsRelay is set by MmiStageGetKeyMapRelay. The
 * request payload is two key bytes followed by two length bytes.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetKeyMap extends MmiStage {

	public MmiStageGetKeyMap(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceId = 2560;
		mRaceRespType = 91;
	}
	@Override
	public void genRacePackets() {
		// Key and length take two bytes each, and the payload puts the key first.
		byte[] nvKey = Converter.ShortToBytes((short) -3353); // 0xF2E7
		int keyLength = 100; //100 bytes
		byte[] nvLen = Converter.shortToBytes((short)keyLength);
		byte[] payload = new byte[4];
		payload[0] = nvKey[0];
		payload[1] = nvKey[1];
		payload[2] = nvLen[0];
		payload[3] = nvLen[1];
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2560, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetKeyMap " + (this.mIsRelay?"Relay":"") + " resp packet: " + Converter.byte2HexStr(payload));
		if(raceId != 2560)return;
		// Stays 0 when the payload is shorter than 8 bytes; the value is only logged.
		short keyRespLen = 0;
		// Combines bytes 6 and 7, passing byte 7 as the first argument.
		if(payload.length >=8)
			keyRespLen = Converter.BytesToShort(payload[7], payload[6]);
		mLorvevelLink.logToFile(TAG, "MmiStageGetKeyMap resp length: "+keyRespLen);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
		// Everything from index 8 on is the key table; for example, a 108-byte payload gives 100
		// bytes, matching the requested length.
		byte[] keyTable = new byte[payload.length-8];
		System.arraycopy(payload, 8, keyTable, 0, payload.length-8);
		// mIsRelay is false here and true in MmiStageGetKeyMapRelay, so the manager receives 0 or
		// 1.
		mMmiMgr.notifyGetKeyMapNv(mIsRelay?(byte)1:(byte)0, keyTable);
        // Status is not checked; any reply that passes the race id check marks success.
        cmdPacket.setIsRespStatusSuccess();
	}

}
