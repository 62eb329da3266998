/*
 * Sets the VP index with command 2304, sending parameter id 4 as two bytes followed by the index
 * byte, and checks the result byte at offset 8 of the reply. A zero result is forwarded to
 * notifySetVpIndex, and if respStatus is also 0 the packet stored under TAG is marked successful.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageSetVpIndex extends MmiStage {

	byte _index;
	public MmiStageSetVpIndex(LorvevelMmiMgr mgr,byte index) {
		super(mgr);

		_index = index;
		mRaceId = 2304;
		mRaceRespType = 91;

	}

	@Override
	public void genRacePackets(){
		byte[] NVKEY_VP_Index = Converter.shortToBytes((short) 4);
		byte[] raceCmdPayload = new byte[3];

		System.arraycopy(NVKEY_VP_Index, 0, raceCmdPayload, 0, 2);

		raceCmdPayload[2] = _index;
		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2304, raceCmdPayload);

		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageSetVpIndex resp packet: " + Converter.byte2HexStr(payload));

		if(raceId != 2304){
			return;
		}
		int payloadOffset = 6;		//offset of the response data
		byte result = payload[payloadOffset+2];

		// A non-zero result ends parsing with nothing reported, so the value passed below is
		// always 0.
		if(result != 0x0){
			return;
		}

		mMmiMgr.notifySetVpIndex(result);
		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
		}
	}
}
