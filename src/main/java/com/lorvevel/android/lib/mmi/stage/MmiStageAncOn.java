/*
 * Sends a command that expects a response, carrying the filter byte given at construction. It
 * reports the reply either as pass-through or as ANC-on, depending on that filter. It shares race
 * id 3590 with MmiStageAncOff and tells replies apart by the byte at index 7.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOn extends MmiStage {

	/**
	 * The constructor's filter byte is sent as the third payload byte and also picks which notify
	 * runs.
	 */
	private byte mFilter;
	
	public MmiStageAncOn(LorvevelMmiMgr mmiMgr, byte anc_type) {
		super(mmiMgr);
		mFilter = anc_type;
		mRaceId = 3590;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		ByteArrayOutputStream payload_data = new ByteArrayOutputStream();
		payload_data.write(0x00);
		// Sub-command 10; the reply check at payload[7] expects this same value.
		payload_data.write(10);
		payload_data.write(mFilter);
		byte[] payload = payload_data.toByteArray();
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 3590, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		if(payload[7]!=10)return;
		mLorvevelLink.logToFile(TAG, "MmiStageAncOn resp status: " + status);
        // For example, mFilter 5 yields notifyPassThrough(status) and any other value yields
        // notifyAncTurnOn(status); a non-zero status is passed on as well.
        if(mFilter == 5){
        	mMmiMgr.notifyPassThrough(status);
        }else{ 
        	mMmiMgr.notifyAncTurnOn(status);
        }
        RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        if(status == 0){
        	cmdPacket.setIsRespStatusSuccess();
        }
	}	
}
