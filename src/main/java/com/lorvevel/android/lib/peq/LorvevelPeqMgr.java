/*
 * Each public request wraps its parameters in a stage, tags it with an Action and passes it to
 * queue(), which starts it at once only when no stage is current. Replies and response timeouts
 * come back through the two listeners registered on the link in the constructor. Each listener
 * holds the mStagesQueue lock while it checks and advances the current stage, and calls the UI
 * listener only after releasing it.
 */
package com.lorvevel.android.lib.peq;

import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRacePacketListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parametric equaliser requests, queued as PeqStages and run one at a time over the LorvevelLink.
 * A stage ends when its reply completes it (OnActionCompleted) or when the response times out
 * (OnActionError); then the next one starts.
 */
public class LorvevelPeqMgr {
	private static final String TAG = "LorvevelPeqMgr";

	public enum Action {
		LoadUiData, SaveUiData, RealTimeUpdate, GetPEQGroupIdx, SaveCoef, SetPEQGroupIdx
	}

	public enum TargetDeviceEnum {
		AGENT, DUAL
	}

	public interface OnPeqStatusUiListener {
		void OnActionCompleted(Action action);

		void OnActionError(Action action);

		void OnLoadPeqUiData(PeqUiDataStru uiData);
	}

	/**
	 * Package-private because each PeqStage takes its link from here.
	 */
	LorvevelLink mLorvevelLink;
	private final OnPeqStatusUiListener mUiListener;
	/** written by PeqStageGetPeqGrpIdx */
	byte mPEQIdx;
	private final Queue<PeqStage> mStagesQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Null while idle; it is read and replaced only under the mStagesQueue lock, and while it is
	 * set, queue() leaves new stages waiting.
	 */
	private PeqStage mCurrentStage;

	public LorvevelPeqMgr(LorvevelLink lorvevelLink, OnPeqStatusUiListener listener) {
		mLorvevelLink = lorvevelLink;
		mUiListener = listener;
		mLorvevelLink.registerOnRacePacketListener(TAG, mOnRacePacketListener);
		mLorvevelLink.registerOnRespTimeoutListener(TAG, mRespTimeoutListener);
	}

	public void loadPeqUiData(int uiDataId, TargetDeviceEnum target) {
		queue(new PeqStagePeqData(this, PeqStagePeqData.OP_LOAD_UI_DATA, target, uiDataId, null), Action.LoadUiData);
	}

	public void savePeqUiData(int uiDataId, PeqUiDataStru uiData, TargetDeviceEnum target) {
		queue(new PeqStagePeqData(this, PeqStagePeqData.OP_SAVE_UI_DATA, target, uiDataId, uiData), Action.SaveUiData);
	}

	public void savePeqCoef(int coefId, TargetDeviceEnum target) {
		queue(new PeqStagePeqData(this, PeqStagePeqData.OP_SAVE_COEF, target, coefId, null), Action.SaveCoef);
	}

	public void startRealtimeUpdate(PeqUiDataStru uiData) {
		// Real-time updates always go to both earbuds; the id 0 is never sent, since genCmd omits
		// the id for OP_REALTIME.
		queue(new PeqStagePeqData(this, PeqStagePeqData.OP_REALTIME, TargetDeviceEnum.DUAL, 0, uiData), Action.RealTimeUpdate);
	}

	public void getPeqGroupIdx() {
		queue(new PeqStageGetPeqGrpIdx(this), Action.GetPEQGroupIdx);
	}

	public void setPeqGroupIdx(byte index) {
		queue(new PeqStageSetPeqGrpIdx(this, index), Action.SetPEQGroupIdx);
	}

	public byte getPEQIdx() {
		return mPEQIdx;
	}

	void notifyLoadPeqUiData(PeqUiDataStru uiData) {
		mUiListener.OnLoadPeqUiData(uiData);
	}

	private void queue(PeqStage stage, Action action) {
		stage.mAction = action;
		mStagesQueue.offer(stage);
		// The offer happens before the lock, so a stage completing in between finds this one and
		// starts it; the null check then sees it running and starts nothing more.
		synchronized (mStagesQueue) {
			if (mCurrentStage == null) {
				startNext();
			}
		}
	}

	/** called under the queue lock */
	private void startNext() {
		mCurrentStage = mStagesQueue.poll();
		if (mCurrentStage != null) {
			mCurrentStage.start();
		}
	}

	private final OnRacePacketListener mOnRacePacketListener = new OnRacePacketListener() {
		@Override
		public void handleRespOrInd(int raceId, byte[] body, int raceType) {
			Action completed;
			synchronized (mStagesQueue) {
				PeqStage stage = mCurrentStage;
				if (stage == null || !stage.isExpectedResp(raceId, raceType)) {
					return;
				}
				// Status is byte 6 of the body, or 0xFF when the body is shorter; the stage gets
				// the body length in place of the race type.
				stage.parsePayloadAndCheckCompeted(raceId, body, body.length > 6 ? body[6] : (byte) 0xFF, body.length);
				if (!stage.mIsCompleted) {
					return;
				}
				completed = stage.mAction;
				// The next command is sent before the UI hears of the completion.
				startNext();
			}
			mUiListener.OnActionCompleted(completed);
		}
	};

	private final OnLorvevelRespTimeoutListener mRespTimeoutListener = new OnLorvevelRespTimeoutListener() {
		@Override
		public void OnRespTimeout() {
			Action failed;
			synchronized (mStagesQueue) {
				if (mCurrentStage == null) {
					return;
				}
				failed = mCurrentStage.mAction;
				// A timed-out stage is dropped without a retry and reported as failed.
				startNext();
			}
			mUiListener.OnActionError(failed);
		}
	};
}
