package com.lorvevel.android.lib.peq;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.transport.LorvevelLink;

/**
 * One PEQ request: a single command from genCmd(), done once the parser sets mIsCompleted. A reply
 * that leaves it unset (another id, a failed status) is ignored and the stage waits on.
 */
public abstract class PeqStage {
	protected String TAG = getClass().getSimpleName();
	protected int mRaceId;
	protected byte mRaceRespType = RacePacket.TYPE_RESPONSE;
	protected LorvevelLink mLorvevelLink;
	protected boolean mIsCompleted = false;
	/** set by LorvevelPeqMgr when the stage is queued */
	LorvevelPeqMgr.Action mAction;

	public PeqStage(LorvevelPeqMgr mgr) {
		mLorvevelLink = mgr.mLorvevelLink;
	}

	protected abstract RacePacket genCmd();

	protected abstract void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int dataLen);

	void start() {
		mIsCompleted = false;
		mLorvevelLink.sendCommand(genCmd().getRaw());
	}

	boolean isExpectedResp(int raceId, int raceType) {
		return raceId == mRaceId && raceType == mRaceRespType;
	}
}
