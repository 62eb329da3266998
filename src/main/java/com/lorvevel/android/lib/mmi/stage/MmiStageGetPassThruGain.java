/*
 * Asks race id 2305 for module 7 and forwards the two-byte gain from a matching reply to the
 * manager.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetPassThruGain extends MmiStage {

	public MmiStageGetPassThruGain(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceId = 2305;
		mRaceRespType = 91;
	}
	@Override
	public void genRacePackets() {
		byte[] payload = Converter.shortToBytes((short) 7);
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetPassThruGain resp packet: " + Converter.byte2HexStr(payload));
		if(raceId != 2305)return;
		if(payload[8] != 0x00)return;
		// Only byte 6 of the module id is compared, unlike MmiStageGetAncStatus, which also checks
		// byte 7.
		if(payload[6] != 7) return;
		//PASS_THRU_GAIN
		short gainStatus = Converter.BytesToShort(payload[10], payload[9]);
		// The gain is forwarded whatever the status; only status 0 flags the packet.
		mMmiMgr.notifyGetPassThruGain(gainStatus);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        if(status == 0){
        	cmdPacket.setIsRespStatusSuccess();
        }
	}

}
