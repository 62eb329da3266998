/*
 * Requests the supported VP languages with command 2305 and parameter id 2, then copies the
 * language list from the reply and hands it to the manager. Each language takes two bytes, so the
 * count byte at offset 9 is doubled to get how many bytes follow from offset 10.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageQueryVPLanguage extends MmiStage {

	public MmiStageQueryVPLanguage(LorvevelMmiMgr mgr) {
		super(mgr);

		mRaceId = 2305;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		short paramId = (short)2;
		byte[] raceCmdPayload = Converter.shortToBytes(paramId);

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2305, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageQueryVPLanguage resp packet: " + Converter.byte2HexStr(payload));

		if(raceId != 2305){
			return;
		}
		int payloadOffset = 6;		//offset of the response data
		// At least 10 bytes are needed so that the result and count bytes exist.
		if(payload.length < payloadOffset+4){
			return;
		}
		byte result = payload[payloadOffset+2];

		if(result != 0x0){
			return;
		}

		// Masking with 0xFF keeps counts above 127 positive; for example a count byte of 3 gives
		// cnt 6, so the reply must be at least 16 bytes long.
		short cnt = (short)((payload[payloadOffset+3] & 0xFF) * 2); //2 bytes for a language type
		if(payload.length < payloadOffset+4+cnt){
			return;
		}
		// A zero count gives an empty array, which is still passed on.
		byte[] supportedVPLang = new byte[cnt];

		System.arraycopy(payload, payloadOffset+4, supportedVPLang, 0, cnt);
		mMmiMgr.notifyQueryVpLanguage(supportedVPLang);

		// The list is delivered even when respStatus is non-zero; only the success mark depends on
		// it.
		RacePacket packet = mCmdPacketMap.get(TAG);

		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
		}

	}
}
