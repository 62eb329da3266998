package com.lorvevel.android.lib.fota;

import android.content.Context;

import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.android.lib.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.fota.stage.for153xMCE.Dst;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRacePacketListener;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Converter;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The FOTA state machine: a queue of FotaStages run one at a time over the LorvevelLink. A stage
 * sends its packets within a sliding window (one at a time, or the long packet command count in
 * long packet mode), each reply is handed to it, and when it is complete the app hears
 * "Completed:" and its simple class name and the next stage starts. A stage that reports an error,
 * or a response that times out, ends the run with notifyError. What the stages learn on the way
 * (agent side, versions, states, partition, battery) is kept here and passed to the listeners.
 */
public class LorvevelRaceOtaMgr {
	private static final String TAG = "LorvevelRaceOtaMgr";

	public enum GetFWClient {
		Agent, Client
	}

	protected LorvevelLink mLorvevelLink;
	protected Queue<FotaStage> mStagesQueue = new ConcurrentLinkedQueue<>();
	protected FotaStage mCurrentStage;
	protected int mTotalStageCount;
	protected int mCompletedStageCount;
	protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
	protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
	protected int mBatteryThrd = mFotaDualSettings.batteryThreshold;
	protected boolean mIsTws = true;
	protected boolean mIsFlashOperationAllowed = false;
	/** FOTA state words as the earbuds report them; 0xFFFF until known */
	protected int mAgentFotaState = 0xFFFF;
	protected int mPartnerFotaState = 0xFFFF;
	protected int mHistoryState = 0xFFFF;

	private final ConcurrentHashMap<String, OnLorvevelFotaStatusClientAppListener> mAppListeners = new ConcurrentHashMap<>();
	private boolean mAgentIsRight = false;
	private Dst mAwsPeerDst;
	private byte mFotaStorageType;
	private int mFotaPartitionStartAddress;
	private int mFotaPartitionLength;
	private boolean mIsLongPacketMode = false;
	private int mLongPacketCmdCount = 1;
	private int mLongPacketCmdDelay = 0;
	private boolean mIsSingleActiveFotaPreparation = true;
	private boolean mIsTwsActiveFotaPreparation = true;

	public LorvevelRaceOtaMgr(LorvevelLink lorvevelLink) {
		mLorvevelLink = lorvevelLink;
		mLorvevelLink.registerOnRacePacketListener(TAG, mOnRacePacketListener);
		mLorvevelLink.registerOnRespTimeoutListener(TAG, mRespTimeoutListener);
		mLorvevelLink.registerOnConnStateListener(TAG, mConnStateListener);
	}

	/**
	 * Owns its own link, which the caller connects through it.
	 */
	public LorvevelRaceOtaMgr(Context context) {
		this(new LorvevelLink(context));
	}

	public LorvevelLink getLorvevelLink() {
		return mLorvevelLink;
	}

	public void registerListener(String name, OnLorvevelFotaStatusClientAppListener listener) {
		mAppListeners.put(name, listener);
	}

	// ---- stage queue ----

	protected void renewStageQueue() {
		synchronized (mStagesQueue) {
			mStagesQueue.clear();
			mCurrentStage = null;
			mTotalStageCount = 0;
			mCompletedStageCount = 0;
		}
	}

	protected void startPollStagetQueue() {
		synchronized (mStagesQueue) {
			if (mCurrentStage != null) {
				return;
			}
			mTotalStageCount = mCompletedStageCount + mStagesQueue.size();
			startNextStage();
		}
	}

	/** under the queue lock */
	private void startNextStage() {
		while ((mCurrentStage = mStagesQueue.poll()) != null) {
			mCurrentStage.genRacePackets();
			if (mCurrentStage.hasCmdToSend()) {
				fillWindow();
				return;
			}
			// nothing to send (e.g. no partition differs): the stage is done as it is
			stageCompleted();
		}
	}

	private void fillWindow() {
		int window = mIsLongPacketMode ? mLongPacketCmdCount : 1;
		for (int i = 0; i < window && mCurrentStage.hasCmdToSend(); i++) {
			if (i > 0 && mLongPacketCmdDelay > 0) {
				try {
					Thread.sleep(mLongPacketCmdDelay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			mCurrentStage.poolCmdToSend();
		}
	}

	private void stageCompleted() {
		mCompletedStageCount++;
		String name = mCurrentStage.getClass().getSimpleName();
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyCompleted("Completed:" + name);
		}
	}

	private final OnRacePacketListener mOnRacePacketListener = new OnRacePacketListener() {
		@Override
		public void handleRespOrInd(int raceId, byte[] body, int raceType) {
			String error = null;
			synchronized (mStagesQueue) {
				FotaStage stage = mCurrentStage;
				if (stage == null || !stage.isExpectedResp(raceId, raceType)) {
					return;
				}
				stage.parsePayloadAndCheckCompeted(raceId, body, body.length > 6 ? body[6] : (byte) 0xFF, raceType);
				if (stage.isErrorOccurred()) {
					error = stage.getClass().getSimpleName() + ": " + stage.getErrorReason();
					renewStageQueue();
				} else {
					notifyAppListenerProgress(stage.getClass().getSimpleName(), stage.getRespCount(), stage.getCmdCount());
					if (stage.isCompleted()) {
						stageCompleted();
						startNextStage();
					} else if (stage.hasCmdToSend()) {
						stage.poolCmdToSend();
					}
				}
			}
			if (error != null) {
				notifyAppListenerError(error);
			}
		}
	};

	private final OnLorvevelRespTimeoutListener mRespTimeoutListener = new OnLorvevelRespTimeoutListener() {
		@Override
		public void OnRespTimeout() {
			String stageName;
			synchronized (mStagesQueue) {
				if (mCurrentStage == null) {
					return;
				}
				stageName = mCurrentStage.getClass().getSimpleName();
				renewStageQueue();
			}
			for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
				l.notifyInterrupted(stageName);
			}
		}
	};

	private final OnLorvevelConnStateListener mConnStateListener = new OnLorvevelConnStateListener() {
		@Override
		public void OnConnected(String address) {
			queryAfterConnected();
		}

		@Override
		public void OnConnecting() {
		}

		@Override
		public void OnConnectionTimeout() {
		}

		@Override
		public void OnDisConnecting() {
		}

		@Override
		public void OnDisconnected() {
		}

		@Override
		public void OnUnexpectedDisconnected() {
			renewStageQueue();
			notifyAppListenerUnexptedDisconencted();
		}
	};

	/**
	 * The link arms a response timer for every command it sends that expects a response.
	 */
	public void startRespTimer() {
	}

	// ---- hooks ----

	/** runs once the link is connected; a manager that owns its link starts its query here */
	protected void queryAfterConnected() {
	}

	protected void notifyAppListenerUnexptedDisconencted() {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyInterrupted("UnexpectedDisconnected");
		}
	}

	protected void notifyAppListenerProgress(String receivedString, int countSoFar, int countTotal) {
		int percentage = countTotal == 0 ? 100 : countSoFar * 100 / countTotal;
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onProgressUpdated(receivedString, mCompletedStageCount, mTotalStageCount, countSoFar, countTotal, percentage);
		}
	}

	// ---- what the stages report ----

	public boolean isLongPacketMode() {
		return mIsLongPacketMode;
	}

	public void enableLongPacketMode(boolean enable) {
		mIsLongPacketMode = enable;
	}

	public void setLongPacketCmdCount(int count) {
		mLongPacketCmdCount = count;
	}

	public void setLongPacketCmdDelay(int delayMs) {
		mLongPacketCmdDelay = delayMs;
	}

	public void enableSingleActiveFotaPreparation(boolean enable) {
		mIsSingleActiveFotaPreparation = enable;
	}

	public void enableTwsActiveFotaPreparation(boolean enable) {
		mIsTwsActiveFotaPreparation = enable;
	}

	public boolean checkAgentIsRight() {
		return mAgentIsRight;
	}

	public void setAgentIsRight(boolean agentIsRight) {
		mAgentIsRight = agentIsRight;
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onAgentChannelReceived(agentIsRight);
		}
	}

	public void setAwsPeerDst(Dst dst) {
		mAwsPeerDst = dst;
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyClientExistence(dst != null);
		}
	}

	public byte getFotaStorageType() {
		return mFotaStorageType;
	}

	public void setFotaStorageType(byte storageType) {
		mFotaStorageType = storageType;
	}

	public void setFotaPartitionStartAddress(int address) {
		mFotaPartitionStartAddress = address;
	}

	public void setFotaPartitionLength(int length) {
		mFotaPartitionLength = length;
	}

	public void setAgentVersion(byte[] version) {
		notifyVersion((byte) 0, version);
	}

	public void setClientVersion(byte[] version) {
		notifyVersion((byte) 1, version);
	}

	private void notifyVersion(byte role, byte[] version) {
		String text = Converter.hexToAsciiString(version);
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onVersionReceived(role, text);
		}
	}

	/**
	 * The two 16-bit state words, each low byte first, then handleTwsQueriedStates.
	 */
	public void setAgentClientFotaState(byte[] agentState, byte[] clientState) {
		mAgentFotaState = Converter.BytesToShort(agentState[1], agentState[0]) & 0xFFFF;
		mPartnerFotaState = Converter.BytesToShort(clientState[1], clientState[0]) & 0xFFFF;
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyStateEnum((byte) 0, String.format("%04X", mAgentFotaState));
			l.notifyStateEnum((byte) 1, String.format("%04X", mPartnerFotaState));
		}
	}

	public int getBatteryThrd() {
		return mBatteryThrd;
	}

	public void setmBatteryThrd(int batteryThrd) {
		mBatteryThrd = batteryThrd;
	}

	public void setFlashOperationAllowed(boolean allowed) {
		mIsFlashOperationAllowed = allowed;
	}

	public void notifyBatteryStatus(byte role, int battery) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onBatteryStatusReceived(role, battery);
		}
	}

	public void notifyBatteryLevelLow() {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyBatterLevelLow();
		}
	}

	public void notifyModelName(String modelName) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onModelNameReceived(modelName);
		}
	}

	public void notifyAppListnerStatus(String status) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyStatus(status);
		}
	}

	public void notifyAppListenerError(String error) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyError(error);
		}
	}

	public void notifyDualAction(DualActionEnum action) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onAvailableDualActionUpdated(action);
		}
	}

	public void notifySingleAction(SingleActionEnum action) {
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.onAvailableSingleActionUpdated(action);
		}
	}
}
