package com.lorvevel.android.lib.fota;

import android.content.Context;

import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.android.lib.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.android.lib.fota.fotaError.FotaErrorMsg;
import com.lorvevel.android.lib.fota.stage.CancelInfo;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.fota.stage.FotaStage_00_Start;
import com.lorvevel.android.lib.fota.stage.FotaStage_00_TwsActiveFotaPreparation;
import com.lorvevel.android.lib.fota.stage.FotaStage_06_Cancel;
import com.lorvevel.android.lib.fota.stage.FotaStage_07_GetModelName;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_01_Unlock;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageRoleSwitch;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageTwsCommit;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageTwsQueryPartition;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageTwsWriteState;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_CheckAgentChannel;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_GetAvaDst;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_01_TwsStartTranscation;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2Storage;
import com.lorvevel.android.lib.fota.stage.for153xMCE.Dst;
import com.lorvevel.android.lib.transport.LorvevelLink;
import com.lorvevel.android.lib.transport.PacketParser.OnLorvevelRespTimeoutListener;
import com.lorvevel.android.lib.transport.PacketParser.OnRacePacketListener;
import com.lorvevel.android.lib.transport.connection.OnLorvevelConnStateListener;
import com.lorvevel.android.lib.util.Converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The FOTA state machine: a queue of FotaStages run one at a time over the LorvevelLink. A stage
 * sends its packets within a sliding window (one at a time, or the long packet command count in
 * long packet mode), each reply is handed to it, and when it is complete the next stage starts.
 * Each flow (query, transfer, role switch, commit, cancel, version read) is a run of stages; when
 * its last stage is complete the app hears "Completed:" and that stage's simple class name. A stage
 * that reports an error, or whose commands were all answered without completing it, ends the run
 * with notifyError; a response that times out ends it with notifyInterrupted. What the stages learn
 * on the way (agent side, versions, states, partition, battery) is kept here and passed to the
 * listeners.
 * <p>
 * A dual (TWS) transfer programs the agent's partition only: the partitions of both earbuds are
 * compared and erased, the agent's are programmed and compared again (the integrity check), and
 * its state becomes 0x0311 (transferred). A role switch then makes the partner the agent for the
 * second pass; when both are transferred the commit runs on both.
 */
public class LorvevelRaceOtaMgr {
	private static final String TAG = "LorvevelRaceOtaMgr";

	public enum GetFWClient {
		Agent, Client
	}

	/** the FOTA state word of an earbud whose image is transferred and checked */
	private static final int STATE_TRANSFERRED = 0x0311;
	/** that of a single device whose image is transferred and checked */
	private static final int STATE_SINGLE_TRANSFERRED = 0x0211;
	private static final String INTEGRITY_CHECK_FAIL = "IntegrityCheckFail";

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
	/** the last stage of each flow started, whose completion the app hears */
	private final Set<FotaStage> mFlowLastStages = new HashSet<>();
	/** commands of the current stage sent and not answered yet */
	private int mCmdsInFlight;
	/** the images for the right and the left earbud (the same for a single device) */
	private byte[] mRightImage;
	private byte[] mLeftImage;
	/** the comparison after programming, which must find the agent's partitions as in its image */
	private FotaStage mIntegrityCheckStage;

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
			mFlowLastStages.clear();
			mTotalStageCount = 0;
			mCompletedStageCount = 0;
		}
	}

	protected void startPollStagetQueue() {
		synchronized (mStagesQueue) {
			mTotalStageCount = mCompletedStageCount + mStagesQueue.size() + (mCurrentStage != null ? 1 : 0);
			if (mCurrentStage != null) {
				return;
			}
			startNextStage();
		}
	}

	/**
	 * Runs the stages as a flow after those already queued, or instead of them.
	 */
	private void runFlow(boolean renew, FotaStage... stages) {
		synchronized (mStagesQueue) {
			if (renew) {
				renewStageQueue();
			}
			Collections.addAll(mStagesQueue, stages);
			mFlowLastStages.add(stages[stages.length - 1]);
			startPollStagetQueue();
		}
	}

	/** under the queue lock */
	private void startNextStage() {
		while ((mCurrentStage = mStagesQueue.poll()) != null) {
			mCmdsInFlight = 0;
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
			mCmdsInFlight++;
		}
	}

	private void stageCompleted() {
		mCompletedStageCount++;
		boolean flowEnd = mFlowLastStages.remove(mCurrentStage) | mStagesQueue.isEmpty();
		if (flowEnd) {
			String name = mCurrentStage.getClass().getSimpleName();
			for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
				l.notifyCompleted("Completed:" + name);
			}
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
				mCmdsInFlight--;
				byte status = body.length > 6 ? body[6] : (byte) 0xFF;
				stage.parsePayloadAndCheckCompeted(raceId, body, status, raceType);
				if (mCurrentStage != stage) {
					return; // the reply started another flow
				}
				String name = stage.getClass().getSimpleName();
				if (stage.isErrorOccurred()) {
					renewStageQueue();
					// a low battery was reported as such already
					if (!FotaErrorMsg.BatteryLow.equals(stage.getErrorReason())) {
						error = name + ": " + stage.getErrorReason();
					}
				} else {
					notifyAppListenerProgress(name, stage.getRespCount(), stage.getCmdCount());
					if (stage.isCompleted()) {
						if (stage == mIntegrityCheckStage && FotaStage.hasDiffPartition(checkAgentIsRight())) {
							renewStageQueue();
							error = name + ": " + INTEGRITY_CHECK_FAIL;
						} else {
							stageCompleted();
							startNextStage();
						}
					} else if (stage.hasCmdToSend()) {
						stage.poolCmdToSend();
						mCmdsInFlight++;
					} else if (mCmdsInFlight <= 0) {
						// every command was answered and the stage is still not done
						renewStageQueue();
						error = name + ": not completed, status " + Converter.byte2HexStr(status);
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
		public void OnConnected(String profile) {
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
			synchronized (mStagesQueue) {
				// the link drops after a role switch is done: that is no interruption
				if (mCurrentStage == null) {
					return;
				}
				renewStageQueue();
			}
			notifyAppListenerUnexptedDisconencted();
		}
	};

	/**
	 * The link arms a response timer for every command it sends that expects a response.
	 */
	public void startRespTimer() {
	}

	// ---- flows ----

	/**
	 * Reads what a dual update starts from: agent side, partition, versions and the FOTA states,
	 * which then tell the app the action available (handleTwsQueriedStates).
	 */
	public void queryDualFotaInfo() {
		mIsTws = true;
		runFlow(true, new FotaStage_00_Start(this, true),
				new FotaStage_00_CheckAgentChannel(this),
				new FotaStageTwsQueryPartition(this),
				new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00),
				new FotaStage_00_GetAgentClientVersion(this, (byte) 0x01),
				new FotaStage_00_TwsQueryState(this));
	}

	public void querySingleFotaInfo() {
		mIsTws = false;
		runFlow(true, new FotaStage_00_Start(this, false),
				new FotaStage_00_InquiryFota(this),
				new FotaStage_00_QueryState(this));
	}

	/**
	 * One pass of a dual update from image files: the first for the right earbud, the second
	 * (or, when null, the first) for the left one.
	 */
	public void startDualFota(String path, String pathOrNull, FotaDualSettings settings) {
		byte[] rightImage = readImage(path);
		byte[] leftImage = pathOrNull == null ? null : readImage(pathOrNull);
		if (rightImage != null && (pathOrNull == null || leftImage != null)) {
			startDualFota(rightImage, leftImage, settings);
		}
	}

	/**
	 * One pass of a dual update: the agent's battery and the partner's against the settings'
	 * threshold, then the agent's partition is brought to its image (see the class comment).
	 */
	public void startDualFota(byte[] rightImage, byte[] leftImageOrNull, FotaDualSettings settings) {
		mFotaDualSettings = settings;
		mBatteryThrd = settings.batteryThreshold;
		mIsTws = true;
		mRightImage = rightImage;
		mLeftImage = leftImageOrNull == null ? rightImage : leftImageOrNull;
		mIntegrityCheckStage = new FotaStage_24_TwsComparePartitionV2Storage(this);
		List<FotaStage> stages = new ArrayList<>(Arrays.asList(new FotaStage_00_Start(this, true),
				new FotaStage_00_CheckAgentChannel(this),
				new FotaStage_00_GetAvaDst(this),
				new FotaStage_00_TwsGetBatery(this, (byte) 0x00),
				new FotaStage_00_TwsGetBatery(this, (byte) 0x01),
				new FotaStageTwsQueryPartition(this),
				new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00),
				new FotaStage_00_GetAgentClientVersion(this, (byte) 0x01)));
		if (mIsTwsActiveFotaPreparation) {
			stages.add(new FotaStage_00_TwsActiveFotaPreparation(this, (byte) 0x00));
			stages.add(new FotaStage_00_TwsActiveFotaPreparation(this, (byte) 0x01));
		}
		Collections.addAll(stages, new FotaStage_07_GetModelName(this),
				new FotaStage_01_TwsStartTranscation(this),
				new FotaStage_24_TwsComparePartitionV2Storage(this),
				new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this),
				new FotaStage_22_TwsProgramDiffFotaStorage(this),
				mIntegrityCheckStage,
				new FotaStageTwsWriteState(this, STATE_TRANSFERRED),
				new FotaStage_00_TwsQueryState(this));
		runFlow(true, stages.toArray(new FotaStage[0]));
	}

	public void startSingleFota(String path, FotaSingleSettings settings) {
		byte[] image = readImage(path);
		if (image != null) {
			startSingleFota(image, settings);
		}
	}

	/**
	 * A single device's update: battery, unlock, partition, erase, program, integrity check, and
	 * its state becomes 0x0211 (transferred), which the state query then reports.
	 */
	public void startSingleFota(byte[] image, FotaSingleSettings settings) {
		mFotaSingleSettings = settings;
		mBatteryThrd = settings.batteryThreshold;
		mIsTws = false;
		mRightImage = image;
		mLeftImage = image;
		mIntegrityCheckStage = null;
		runFlow(true, new FotaStage_00_Start(this, false),
				new FotaStage_00_TwsGetBatery(this, (byte) 0x00),
				new FotaStage_01_Unlock(this),
				new FotaStage_00_InquiryFota(this),
				new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this),
				new FotaStage_22_TwsProgramDiffFotaStorage(this),
				new FotaStage_04_CheckIntegrity(this),
				new FotaStageTwsWriteState(this, STATE_SINGLE_TRANSFERRED),
				new FotaStage_00_QueryState(this));
	}

	/** Both earbuds' batteries against the threshold (setmBatteryThrd), then the commit. */
	public void startTwsCommit() {
		runFlow(true, new FotaStage_00_TwsGetBatery(this, (byte) 0x00),
				new FotaStage_00_TwsGetBatery(this, (byte) 0x01),
				new FotaStageTwsCommit(this));
	}

	public void startSingleCommit() {
		runFlow(true, new FotaStage_00_TwsGetBatery(this, (byte) 0x00),
				new FotaStage_05_Commit(this));
	}

	/** The earbuds then drop the link and the link connects again, to the new agent. */
	public void doRoleSwitch() {
		runFlow(true, new FotaStageRoleSwitch(this));
	}

	public void cancelDualFota() {
		mIsTws = true;
		cancel();
	}

	/** Ends the running flow and tells the earbuds to stop the update. */
	public void cancel() {
		runFlow(true, new FotaStage_06_Cancel(this, mIsTws, CancelInfo.Reason.Cancel));
	}

	/**
	 * Reads the firmware version of the agent, the partner, or (null) both, after what is running.
	 */
	public void getFwVersion(GetFWClient client) {
		if (client == GetFWClient.Agent) {
			runFlow(false, new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00));
		} else if (client == GetFWClient.Client) {
			runFlow(false, new FotaStage_00_GetAgentClientVersion(this, (byte) 0x01));
		} else {
			runFlow(false, new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00),
					new FotaStage_00_GetAgentClientVersion(this, (byte) 0x01));
		}
	}

	private byte[] readImage(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			notifyAppListenerError("cannot read " + path + ": " + e);
			return null;
		}
	}

	// ---- hooks ----

	/**
	 * The agent transferred: commit when the partner is too, else a role switch lets the partner
	 * take its turn; otherwise the transfer is what can start.
	 */
	protected void handleTwsQueriedStates() {
		if (mAgentFotaState == STATE_TRANSFERRED) {
			notifyDualAction(mPartnerFotaState == STATE_TRANSFERRED ? DualActionEnum.TwsCommit : DualActionEnum.RoleSwitch);
		} else {
			notifyDualAction(DualActionEnum.StartFota);
		}
	}

	protected void handleQueriedStates() {
		notifySingleAction(mHistoryState == STATE_SINGLE_TRANSFERRED ? SingleActionEnum.Commit : SingleActionEnum.StartFota);
	}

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

	/**
	 * The partition is known once its length is: the images are cut into its 4 KiB blocks for
	 * the stages that follow. A single device's image goes to the agent's side only.
	 */
	public void setFotaPartitionLength(int length) {
		mFotaPartitionLength = length;
		if (mRightImage != null) {
			boolean right = mIsTws || mAgentIsRight;
			boolean left = mIsTws || !mAgentIsRight;
			FotaStage.setTwsDiffPartitions(right ? mRightImage : new byte[0], left ? mLeftImage : new byte[0],
					mFotaPartitionStartAddress);
		}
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
		handleTwsQueriedStates();
	}

	/**
	 * A single device's state word, low byte first, then handleQueriedStates.
	 */
	public void setHistoryState(byte[] state) {
		mHistoryState = Converter.BytesToShort(state[1], state[0]) & 0xFFFF;
		for (OnLorvevelFotaStatusClientAppListener l : mAppListeners.values()) {
			l.notifyStateEnum((byte) 0, String.format("%04X", mHistoryState));
		}
		handleQueriedStates();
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
