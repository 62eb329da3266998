/*
 * Asks race id 2305 for module 10, checks that the reply echoes the module id it sent, and
 * forwards the path byte at index 9 to the manager.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

import java.util.Arrays;

public class MmiStageGetAudioPath extends MmiStage {

	/**
	 * Set by genRacePackets and read by the reply check, so genRacePackets must run before any
	 * reply is parsed.
	 */
	byte[] mModuleId;
	
	public MmiStageGetAudioPath(LorvevelMmiMgr mgr) {
		super(mgr);
		mRaceId = 2305;
		mRaceRespType = 91;
	}
	@Override
	public void genRacePackets() {
		mModuleId = Converter.shortToBytes((short) 10);
		RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, mModuleId);
		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetAudioPath resp packet: " + Converter.byte2HexStr(payload));
		if(raceId != 2305)return;
		// A non-zero byte at index 8 means the reply is skipped.
		if(payload[8] != 0x00)return;
		// the response echoes the queried module id in bytes 6..7
		byte[] recieveModuleId = Arrays.copyOfRange(payload, 6, 8);
		// Compares byte for byte with what was sent, so no byte order of Converter output is
		// assumed.
		if(recieveModuleId[0] != mModuleId[0] || recieveModuleId[1] != mModuleId[1]) return;
		byte path = payload[9];
		mMmiMgr.notifyAudioPath(path);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        // Set whenever a reply passes the checks above; status is not consulted here.
        cmdPacket.setIsRespStatusSuccess();
	}

}
