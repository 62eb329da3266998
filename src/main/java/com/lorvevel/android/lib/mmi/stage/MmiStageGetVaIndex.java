/*
 * Reads a value from the device and reports the single byte it gets back. It uses a
 * response-expecting command with id 2560, whose payload carries the key named NVKEY_VA_INDEX and
 * a requested length of 100. genRacePackets builds that command, queues it and stores it in
 * mCmdPacketMap under TAG. parsePayloadAndCheckCompeted later fetches it by the same TAG to mark
 * it successful, so packet generation has to run first. mIsRelay, set by the relay subclass, is
 * passed to the manager as 1 or 0 so both forms share this parser.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageGetVaIndex extends MmiStage {
	public MmiStageGetVaIndex(LorvevelMmiMgr mgr) {
		super(mgr);

		mRaceId = 2560;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		byte[] NVKEY_VA_INDEX = Converter.ShortToBytes((short) 0xF2EA);
		byte[] payloadLen = Converter.shortToBytes((short)100);

		// The four-byte payload is the two key bytes followed by the two bytes of the requested
		// length 100.
		byte[] raceCmdPayload = new byte[4];
		raceCmdPayload[0] = NVKEY_VA_INDEX[0];
		raceCmdPayload[1] = NVKEY_VA_INDEX[1];
		raceCmdPayload[2] = payloadLen[0];
		raceCmdPayload[3] = payloadLen[1];

		RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2560, raceCmdPayload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "MmiStageGetVaIndex "+ (mIsRelay?"Relay":"") + " resp packet: " + Converter.byte2HexStr(payload));

		// Any other race id is ignored without marking the packet.
		if(raceId != 2560){
			return;
		}

		// respDataLen stays 0 when the payload is shorter than 8 bytes, so a short reply never
		// reaches the result read below. Bytes 6 and 7 hold the length and are passed to
		// BytesToShort with the higher index first.
		short respDataLen = 0;
		int payloadOffset = 6;		//offset of the response data
		if(payload.length >= payloadOffset+2) {
			respDataLen = Converter.BytesToShort(payload[6 + 1], payload[6 + 0]);
		}
		mLorvevelLink.logToFile(TAG, "MmiStageGetVaIndex "+ (mIsRelay?"Relay":"") +" resp length: " + respDataLen);

		RacePacket packet = mCmdPacketMap.get(TAG);

		// Only a one-byte value is accepted; it sits right after the length at offset 8. It is
		// reported with 1 for relay or 0 for local, and any other length leaves the packet
		// unmarked.
		if(respDataLen == 1) {
			byte result = payload[payloadOffset+2];
			mMmiMgr.notifyGetVaIndex(mIsRelay?(byte)0x01:(byte)0x0, result);
			packet.setIsRespStatusSuccess();
		}
	}
}
