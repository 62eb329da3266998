/*
 * Sends one command that expects a response, built from the blink, ring and target bytes given at
 * construction. It marks the queued packet successful when a reply with status 0 arrives.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageFindMe extends MmiStage {

	/**
	 * Copied into the payload in the order blink, ring, target, one byte each.
	 */
	private byte mBlink, mRing, mTarget;
	
	public MmiStageFindMe(LorvevelMmiMgr mmiMgr, byte blink, byte ring, byte target) {
		super(mmiMgr);
		mRaceId = 11265;
		mRaceRespType = 91;  //0x5B
		mBlink = blink;
		mRing = ring;
		mTarget = target;
	}

	@Override
	public void genRacePackets() {
		ByteArrayOutputStream payload_data = new ByteArrayOutputStream();
		// Each write keeps only the low 8 bits of its argument, so the payload is exactly three
		// bytes.
		payload_data.write(mBlink);
		payload_data.write(mRing);
		payload_data.write(mTarget);
		byte[] payload = payload_data.toByteArray();
		RacePacket cmdPacket = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 11265, payload);
		mCmdPacketQueue.offer(cmdPacket);
		mCmdPacketMap.put(TAG, cmdPacket);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int side) {
		// There is no race id or payload check here, so any reply passed to this stage is treated
		// as its own.
		mLorvevelLink.logToFile(TAG, "RACE_FIND_ME resp status: " + status);
		RacePacket cmdPacket = mCmdPacketMap.get(TAG);
        if(status == 0){
        	cmdPacket.setIsRespStatusSuccess();
        }
	}
}
