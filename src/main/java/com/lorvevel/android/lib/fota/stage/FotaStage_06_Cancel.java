/*
 * Builds the stop command that ends a firmware update, queues it, and checks its reply. The
 * payload has three bytes: a fixed first byte, a case byte that depends on whether the session is
 * TWS, and the reason given by the caller. A zero status marks the packet successful and clears
 * the global started flag held by RacePacket.
 */
package com.lorvevel.android.lib.fota.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;

public class FotaStage_06_Cancel extends FotaStage{
	private boolean mIsTws = false;
	private byte mReason;
	
	private static final String TAG = "LorvevelFota06_Cancel";

	public FotaStage_06_Cancel(LorvevelRaceOtaMgr otaMgr, boolean isTws, byte reason) {
		super(otaMgr);
		
		// RACE_FOTA_STOP
		mRaceId = 7171;
		mIsTws = isTws;
		mReason = reason;
	}

	@Override
	public void genRacePackets() 
	{					
		byte byteCase;
		// The case byte is 0x03 for a TWS session and 0x01 otherwise; nothing else in the payload
		// changes with the mode.
		if (mIsTws) {
			byteCase = (byte)0x03;
		} else {
			byteCase = (byte)0x01;
		}

		byte[] payload = new byte[3];
		payload[0] = (byte)0x07;
		payload[1] = byteCase;
		payload[2] = mReason;
		
		// 0x5A: command packet type
		RacePacket p = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, mRaceId, payload);
		this.mCmdPacketQueue.offer(p);
		// The packet is stored under TAG so that the reply handler can look up this same instance
		// and flag it.
		mCmdPacketMap.put(TAG, p);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int payloadLength) 
	{
		mLorvevelLink.logToFile(TAG, "RACE_FOTA_STOP resp status: " + statusCode);
		RacePacket p = mCmdPacketMap.get(TAG);
		
		if (statusCode == 0) {
			p.setIsRespStatusSuccess();
			// The static started flag is cleared only when the device accepts the stop; on a
			// non-zero status it keeps its value.
			RacePacket.setIsFotaStarted(false);
		}
	}
}
