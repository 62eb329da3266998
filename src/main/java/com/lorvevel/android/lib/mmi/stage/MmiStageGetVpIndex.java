/*
 * Queries the VP index with command 2305 carrying parameter id 3, then reports the index from the
 * reply. The parser reads a result byte at offset 8 and the index at offset 9, and relies on the
 * packet genRacePackets stored under TAG.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetVpIndex extends MmiStage{
	public MmiStageGetVpIndex(LorvevelMmiMgr mgr) {
		super(mgr);

		mRaceId = 2305;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets(){
		short paramId = (short) 3; //VP Index
		// The payload is only the two bytes of parameter id 3.
		byte[] raceCmdPayload = Converter.shortToBytes(paramId);

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetVpIndex resp packet: " + Converter.byte2HexStr(payload));

		if(raceId != 2305){
			return;
		}
		int payloadOffset = 6;		//offset of the response data
		byte result = payload[payloadOffset+2];

		// A non-zero result at offset 8 stops here, so the manager is not notified and the packet
		// is not marked.
		if(result != 0x0){
			return;
		}

		// The manager is notified whenever the result byte is 0, even if respStatus is non-zero;
		// only the success mark depends on respStatus.
		byte vpIndex = payload[payloadOffset+3];
		mMmiMgr.notifyQueryVpIndex(vpIndex);

		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
		}
	}
}
