/*
 * Sets the pass-through gain with command 3590, sending the bytes 0x00 0x0f (record ID) followed
 * by the two gain bytes, and reports the gain echoed in the reply. The parser requires a zero
 * result byte at offset 6 and record id 0xf at offset 7 before decoding the gain from offsets 8
 * and 9.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageSetPassThruGain extends MmiStage{
	short mGain;

	public MmiStageSetPassThruGain(LorvevelMmiMgr mgr,short gain) {
		super(mgr);

		mGain = gain;
		mRaceId = 3590;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets(){
		byte[] raceCmdPayload = new byte[4];
		raceCmdPayload[0] = (byte)0x00;
		raceCmdPayload[1] = (byte)0x0f;		// record ID
		System.arraycopy(Converter.shortToBytes(mGain), 0, raceCmdPayload, 2, 2);  // gain

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 3590, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageSetPassThruGain resp packet: " + Converter.byte2HexStr(payload));

		if(raceId != 3590){
			return;
		}

		int payloadOffset = 6;		//offset of the response data
		byte result = payload[payloadOffset+0];

		if(result != 0x0){
			return;
		}

		byte recordId = payload[payloadOffset+1];
		// recordId is compared as an int, so only a byte equal to 15 passes.
		if(recordId != 0xf){
			return;
		}

		// The gain bytes are passed higher index first. The manager receives the gain even when
		// respStatus is non-zero, which affects only the success mark.
		short gain = Converter.BytesToShort(payload[payloadOffset+3], payload[payloadOffset+2]);

		mMmiMgr.notifySetPassThruGain(gain);

		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();

		}
	}
}
