/*
 * Sets the audio path with command 2304, whose payload is module id 0xA followed by the chosen
 * path byte. It then checks that the reply echoes that module id before reporting the path byte
 * the reply returns. mModuleId is filled only in genRacePackets, so the parser depends on that
 * call having run first.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

import java.util.Arrays;

public class MmiStageSetAudioPath extends MmiStage{
	/**
	 * Module id bytes set by genRacePackets and compared against bytes 6 and 7 of the reply.
	 */
	byte[] mModuleId;
	byte mAudioPath;

	public MmiStageSetAudioPath(LorvevelMmiMgr mgr,byte path) {
		super(mgr);

		mAudioPath = path;
		mRaceId = 2304;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets(){
		mModuleId = Converter.shortToBytes((short)0xA);
		byte[] raceCmdPayload = new byte[3];

		System.arraycopy(mModuleId, 0, raceCmdPayload, 0, 2);

		raceCmdPayload[2] = mAudioPath;
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2304, raceCmdPayload);

		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageSetAudioPath resp packet: " + Converter.byte2HexStr(payload));

		if(raceId != 2304){
			return;
		}

		// A reply for a different module id is ignored, leaving the packet unmarked.
		byte[] moduleId = Arrays.copyOfRange(payload, 6, 8);

		if(moduleId[0] != mModuleId[0] || moduleId[1] != mModuleId[1]){
			return;
		}

		int payloadOffset = 8;	//offset of the data after the module id
		// The path reported is the one in the reply, and the packet is marked successful without
		// looking at respStatus.
		byte audioPath = payload[payloadOffset +0];
		mMmiMgr.notifySetAudioPath(audioPath);
		RacePacket packet = mCmdPacketMap.get(TAG);
		packet.setIsRespStatusSuccess();

	}
}
