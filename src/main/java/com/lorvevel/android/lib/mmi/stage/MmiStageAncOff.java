/*
 * Sends one command that expects a response and reports an ANC turn-off result to the manager. The
 * reply handler looks up the packet that genRacePackets stored under TAG, so genRacePackets must
 * run first. A status of 0 marks that packet successful.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOff extends MmiStage {

	public MmiStageAncOff(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		mRaceId = 3590;
		mRaceRespType = 91;
	}
	@Override
	public void genRacePackets() {
		ByteArrayOutputStream payload_data = new ByteArrayOutputStream();
		// The payload is two bytes, 0x00 and then 11, and the reply handler keys on that 11.
		payload_data.write(0x00);
		payload_data.write(11);
		byte[] payload = payload_data.toByteArray();
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 3590, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		// Only replies with 11 at index 7 (the sub-command byte this stage sent) are handled;
		// MmiStageAncOff and MmiStageAncOn share race id 3590 and differ only by this byte.
		if(payload[7]!=11)return;
		mLorvevelLink.logToFile(TAG, "MmiStageAncOff resp status: " + status);
		// The manager gets every matching status, failures included; only status 0 flags the
		// packet.
		mMmiMgr.notifyAncTurnOff(status);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        if(status == 0){
        	cmdPacket.setIsRespStatusSuccess();
        }
	}

}
