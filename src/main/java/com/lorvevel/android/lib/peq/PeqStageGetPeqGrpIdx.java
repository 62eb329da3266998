/*
 * Requests a PEQ group index by sending command 0x0901 with a two-byte zero payload, then copies
 * the index from a matching successful response into the manager.
 */
package com.lorvevel.android.lib.peq;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.util.Converter;

public class PeqStageGetPeqGrpIdx extends PeqStage {

	LorvevelPeqMgr _peqMgr;

	public PeqStageGetPeqGrpIdx(LorvevelPeqMgr mgr) {
		super(mgr);

		_peqMgr = mgr;
		mRaceId = 0x0901;
		mRaceRespType = 0x5B;
	}

	@Override
	protected RacePacket genCmd() {

		RacePacket racePkt = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 0x0901);
		// Both bytes are zero, so byte order does not affect the payload.
		byte[] payload = Converter.shortToBytes((short) 0x0000);
		byte[] b = { payload[0], payload[1] };
		racePkt.setPayload(b);

		mLorvevelLink.logToFile(TAG,
				"cmd: " + Converter.byte2HexStr(b));

		return racePkt;
	}

	@Override
	protected void parsePayloadAndCheckCompeted(final int raceId, byte[] payload,
			final byte status, final int dataLen) {
		mLorvevelLink.logToFile(TAG, "rx packet: "
				+ Converter.byte2HexStr(payload));

		// Packets for other ids are ignored and the stage stays incomplete.
		if (raceId != 0x0901) {
			return;
		}

		// A nonzero status also leaves mIsCompleted false.
		if (status != 0) {
			return;
		}

		// get PEQ group index
		_peqMgr.mPEQIdx = payload[9];

		mIsCompleted = true;

	}

}
