package com.lorvevel.android.lib.peq;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.util.Converter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PEQ data requests over parameter 1 (the PEQ group index is parameter 0): set (2304) or get
 * (2305) with the parameter id in two bytes, then the operation, the target (0 agent, 1 both
 * earbuds), and the operation's data. Bands travel as a count byte followed by frequency, Q and
 * gain (little endian floats) and the filter type of each. The reply echoes the parameter id,
 * then the result, the operation, and for a load the stored bands.
 */
public class PeqStagePeqData extends PeqStage {
	static final short PARAM_PEQ_DATA = 1;
	/** applies the bands at once without storing them */
	static final byte OP_REALTIME = 0;
	/** stores the bands last applied in real time as coefficient set id */
	static final byte OP_SAVE_COEF = 1;
	static final byte OP_SAVE_UI_DATA = 2;
	static final byte OP_LOAD_UI_DATA = 3;

	private final LorvevelPeqMgr mMgr;
	private final byte mOp;
	private final byte mTarget;
	private final int mId;
	private final PeqUiDataStru mUiData;

	public PeqStagePeqData(LorvevelPeqMgr mgr, byte op, LorvevelPeqMgr.TargetDeviceEnum target, int id, PeqUiDataStru uiData) {
		super(mgr);
		mMgr = mgr;
		mOp = op;
		mTarget = (byte) target.ordinal();
		mId = id;
		mUiData = uiData;
		mRaceId = (op == OP_LOAD_UI_DATA) ? 2305 : 2304;
		mRaceRespType = 91;
	}

	@Override
	protected RacePacket genCmd() {
		ByteBuffer buf = ByteBuffer.allocate(6 + (mUiData == null ? 0 : 1 + 13 * mUiData.getPeqBandInfoList().size()))
				.order(ByteOrder.LITTLE_ENDIAN);
		buf.putShort(PARAM_PEQ_DATA).put(mOp).put(mTarget);
		if (mOp != OP_REALTIME) {
			buf.put((byte) mId);
		}
		if (mUiData != null) {
			buf.put((byte) mUiData.getPeqBandInfoList().size());
			for (PeqBandInfo band : mUiData.getPeqBandInfoList()) {
				buf.putFloat(band.getFreq()).putFloat(band.getQ()).putFloat(band.getGain()).put(band.getFilterType());
			}
		}
		byte[] payload = new byte[buf.position()];
		buf.flip();
		buf.get(payload);
		mLorvevelLink.logToFile(TAG, "cmd: " + Converter.byte2HexStr(payload));
		return new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, mRaceId, payload);
	}

	@Override
	protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int dataLen) {
		mLorvevelLink.logToFile(TAG, "rx packet: " + Converter.byte2HexStr(payload));
		if (raceId != mRaceId || payload.length < 10 || payload[6] != PARAM_PEQ_DATA || payload[7] != 0
				|| payload[8] != 0 || payload[9] != mOp) {
			return;
		}
		if (mOp == OP_LOAD_UI_DATA) {
			ByteBuffer buf = ByteBuffer.wrap(payload, 10, payload.length - 10).order(ByteOrder.LITTLE_ENDIAN);
			PeqBandInfo[] bands = new PeqBandInfo[buf.remaining() > 0 ? buf.get() : 0];
			if (buf.remaining() < 13 * bands.length) {
				return;
			}
			for (int i = 0; i < bands.length; i++) {
				bands[i] = new PeqBandInfo(buf.getFloat(), buf.getFloat(), buf.getFloat(), buf.get());
			}
			mMgr.notifyLoadPeqUiData(new PeqUiDataStru(bands));
		}
		mIsCompleted = true;
	}
}
