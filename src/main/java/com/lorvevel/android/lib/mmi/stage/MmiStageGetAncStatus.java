/*
 * Asks race id 2305 for module 5 and forwards the one-byte status from a matching reply to the
 * manager.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetAncStatus extends MmiStage {

	public MmiStageGetAncStatus(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceId = 2305;
		mRaceRespType = 91;
	}
	@Override
	public void genRacePackets() {
		// The two-byte module id 5 is the whole payload.
		byte[] payload = Converter.shortToBytes((short) 5);
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetAncStatus resp packet: " + Converter.byte2HexStr(payload));
		// Replies with another race id, or with a non-zero byte at index 8, are skipped.
		if(raceId != 2305)return;
		if(payload[8] != 0x00)return;
		// Replies for the other modules of race id 2305 (bytes 6..7) are not the ANC status.
		if(payload[6] != 5 || payload[7] != 0) return;
		// The status follows the module id and the zero byte; for example, bytes 6..9 of 5, 0, 0,
		// s notify s.
		byte queryStatus = payload[9];
		// The status is forwarded whatever the value of status is; only status 0 flags the packet.
		mMmiMgr.notifyAncStatus(queryStatus);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        if(status == 0){
        	cmdPacket.setIsRespStatusSuccess();
        }
	}

}
