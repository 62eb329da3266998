package com.lorvevel.android.lib.fota;

import android.content.Context;

import com.lorvevel.android.lib.ProductType;
import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.stage.FotaStage_00_Start;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.android.lib.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageTwsQueryPartition;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_CheckAgentChannel;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStage_00_TwsQueryState;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * OTA manager handling both single and TWS accessories.
 */
public class LorvevelRaceOtaMgrS extends LorvevelRaceOtaMgr {
	private final static String TAG = LorvevelRaceOtaMgrS.class.getSimpleName();

	private String mBdAddress;
	private String mFilePath;
	private byte[] mBinayFile;
	private AgentPartnerParam mAgentPartnerParam = AgentPartnerParam.AGENT;

	private DualActionEnum mActingDualAction = DualActionEnum.UNKNOWN;
	private SingleActionEnum mActingSingleAciton = SingleActionEnum.UNKNOWN;

	/**
	 * Iteration over a ConcurrentHashMap never throws ConcurrentModificationException, so
	 * listeners can be added or removed while callbacks run.
	 */
	private ConcurrentHashMap<String, LorvevelRaceOtaListener> mAiroharaceOtaListeners = new ConcurrentHashMap<String, LorvevelRaceOtaListener>();

	public LorvevelRaceOtaMgrS(Context context) {
		super(context);
		// This is a static field, so it stays set for the whole process, not just this manager.
		ProductType.isForSony = true;
	}

	/**
	 * <p>
	 * Set valid binary file in {@code byte[]}.
	 * 
	 * @param binaryFile
	 *            {@code byte[]} of binary file ready for upgrading.
	 */
	public void setBinaryFile(byte[] binaryFile) {
		mBinayFile = binaryFile;
	}
	/**
	 * Set path of binary file, which is ready for upgrading.
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		mFilePath = filePath;
	}
	/**
	 * Setup Bluetooth Device Address in advance.
	 * 
	 * @param bdAddress
	 */
	public void setBdAdress(String bdAddress) {
		mBdAddress = bdAddress;
	}
	/**
	 * 
	 * Check if OTA manager is connected, usually used before starting OTA process.
	 * @return true if connected
	 */
	public boolean isConnnected() {
		return mLorvevelLink.isConnected();
	}
	/**
	 * 
	 * Register {@code LorvevelRaceOtaListener} to get OTA status callbacks
	 * @param listener {@code LorvevelRaceOtaListener}
	 */
	public void registerLorvevelOtaListener(LorvevelRaceOtaListener listener) {
		// The key comes from the current count; registering the same listener twice adds two
		// entries, and it is called twice.
		int index = mAiroharaceOtaListeners.size() + 1;
		while (mAiroharaceOtaListeners.containsKey(String.format("Observer%d", index))) {
			index++;
		}
		mAiroharaceOtaListeners.put(String.format("Observer%d", index), listener);
	}
	/**
	 * 
	 * Unregister {@code LorvevelRaceOtaListener}. This would not cancel ongoing process, use method {@code cancel()} if needed.
	 * @param listener {@code LorvevelRaceOtaListener}
	 */
	public void unregisterLorvevelOtaListener(LorvevelRaceOtaListener listener) {
		// Removes only one matching entry, so a listener registered twice is still called once.
		mAiroharaceOtaListeners.values().remove(listener);
	}
	/**
	 * Reports the over-all progress to the listeners.
	 */
	@Override
	protected void notifyAppListenerProgress(final String receivedString, final int countSoFar, final int countTotal) {
		// Example: 50 of 100 done, 2 of 4 stages completed gives (0.5 + 2) * 100 / 4 = 62. A
		// countTotal of 0 makes the division NaN or infinite, and the int cast then yields 0 or
		// Integer.MAX_VALUE.
		final float stageProgress = ((float) countSoFar / (float) countTotal);
		float overAllProgress = (stageProgress + mCompletedStageCount);
		int progress = (int) (overAllProgress * 100.0f / mTotalStageCount);
		mLorvevelLink.logToFile(TAG, "over-all progress: " + progress);
		// Progress is always logged but reaches listeners only during transfer or commit, never
		// during the query stages.
		if (mActingDualAction == DualActionEnum.StartFota || mActingDualAction == DualActionEnum.TwsCommit || mActingSingleAciton == SingleActionEnum.StartFota) {
			for (LorvevelRaceOtaListener listener : mAiroharaceOtaListeners.values()) {
				if (listener != null) {
					listener.onProgressChanged(progress, this.mAgentPartnerParam);
				}
			}
		}
	}

	/**
	 * Start ota process.
	 * 
	 * @param battThreshold
	 *            battery threshold passed to the OTA settings.
	 * @param enableLongPacketMode
	 *            set {@code true} to use long packet mode with adjusted command count and command delay.
	 * @param isTws
	 *            {@code true} to run the TWS (dual) flow, {@code false} for the single flow.
	 * @param forOnlyStartNotify
	 *            currently not used.
	 */
	public void start(int battThreshold, boolean enableLongPacketMode, boolean isTws, boolean forOnlyStartNotify) {
		// Both settings get the threshold because the flow is chosen only later from isTws.
		mFotaDualSettings.batteryThreshold = battThreshold;
		mFotaSingleSettings.batteryThreshold = battThreshold;
		mBatteryThrd = battThreshold; // keep this value for battery querying
		// Reset so that an action left over from a previous run does not let query-stage progress
		// reach listeners.
		mActingDualAction = DualActionEnum.UNKNOWN;
		mActingSingleAciton = SingleActionEnum.UNKNOWN;
		if (enableLongPacketMode) {
			this.enableLongPacketMode(true);
			this.setLongPacketCmdCount(3);
			this.setLongPacketCmdDelay(200);
			this.enableSingleActiveFotaPreparation(false);
			this.enableTwsActiveFotaPreparation(false);
		} else {
			this.enableLongPacketMode(false);
			this.enableSingleActiveFotaPreparation(true);
			this.enableTwsActiveFotaPreparation(true);
		}
		// Must be set before queryAfterConnected, which picks the TWS or single query from it.
		mIsTws = isTws;
		if (mLorvevelLink.isConnected()) {
			queryAfterConnected();
		} else {
			mLorvevelLink.connect(mBdAddress);
		}
	}

	/**
	 * Starts the commit, usually after {@code LorvevelRaceOtaListener.onTransferCompleted} was triggered, and notifies completion.
	 */
	public void startCommitProcess() {
		// onCompleted is sent as soon as the commit is started; nothing here waits for its result.
		if (mIsTws) {
			startTwsCommit();
		} else {
			startSingleCommit();
		}
		for (LorvevelRaceOtaListener listener : mAiroharaceOtaListeners.values()) {
			if (listener != null) {
				listener.onCompleted();
			}
		}
	}
	/**
	 * Clears the listeners and disconnects the accessory.
	 */
	public void close() {
		// Listeners are cleared first, so any error notified during or after the disconnect
		// reaches no listener.
		mAiroharaceOtaListeners.clear();
		mLorvevelLink.disconnect();
	}

	/*
	 * For TWS only
	 */
	@Override
	public void notifyDualAction(DualActionEnum action) {
		// The action is recorded even when flash operations are not allowed, so the progress
		// filter still sees it.
		this.mActingDualAction = action;
		if (!mIsFlashOperationAllowed) {
			return;
		}
		if (DualActionEnum.StartFota == action) {
			// The file path wins when both sources are set; with neither set, nothing starts and
			// no callback fires.
			if (mFilePath != null) {
				startDualFota(mFilePath, null, mFotaDualSettings);
			} else if (mBinayFile != null) { // start with byte[].
				startDualFota(mBinayFile, null, mFotaDualSettings);
			}
		}
		if (DualActionEnum.TwsCommit == action) {
			for (LorvevelRaceOtaListener listener : mAiroharaceOtaListeners.values()) {
				if (listener != null) {
					listener.onTransferCompleted();
				}
			}
		}
		if (DualActionEnum.RoleSwitch == action) {
			doRoleSwitch();
		}
	}

	/**
	 * TWS part.
	 */
	@Override
	protected void handleTwsQueriedStates() {
		if (mAgentFotaState == 65535) {
			if (mPartnerFotaState == 65535) {
				mAgentPartnerParam = AgentPartnerParam.AGENT;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
			if (mPartnerFotaState == 785) {
				mAgentPartnerParam = AgentPartnerParam.PARTNER;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
		}
		if (mAgentFotaState == 257) {
			if (mPartnerFotaState == 257) {
				mAgentPartnerParam = AgentPartnerParam.AGENT;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
			if (mPartnerFotaState == 785) {
				mAgentPartnerParam = AgentPartnerParam.PARTNER;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
		}
		if (mAgentFotaState == 785) {
			if (mPartnerFotaState == 785) {
				// The TWS commit only reports onTransferCompleted; the app is then expected to
				// call startCommitProcess.
				notifyDualAction(DualActionEnum.TwsCommit);
				return;
			}
			if (mPartnerFotaState == 257 || mPartnerFotaState == 65535 || mPartnerFotaState == 528
					|| mPartnerFotaState == 769) {
				// A role switch keeps the current mAgentPartnerParam.
				notifyDualAction(DualActionEnum.RoleSwitch);
				return;
			}
		}
		if (mAgentFotaState == 513) {
			if (mPartnerFotaState == 513) {
				mAgentPartnerParam = AgentPartnerParam.AGENT;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
			if (mPartnerFotaState == 785) {
				mAgentPartnerParam = AgentPartnerParam.PARTNER;
				notifyDualAction(DualActionEnum.StartFota);
				return;
			}
		}
		if (mAgentFotaState == 784 && mPartnerFotaState == 785) {
			mAgentPartnerParam = AgentPartnerParam.PARTNER;
			notifyDualAction(DualActionEnum.StartFota);
			return;
		}
		// Any state pair not matched above still starts FOTA with the current mAgentPartnerParam.
		notifyDualAction(DualActionEnum.StartFota);
	}

	/**
	 * Single part
	 */
	@Override
	protected void handleQueriedStates() {
		// The states listed start a transfer, 529 reports the transfer as complete, and any other
		// state produces no callback.
		if (this.mHistoryState == 257 || this.mHistoryState == 258 || this.mHistoryState == 512
				|| this.mHistoryState == 65535 || this.mHistoryState == 528) {
			mActingSingleAciton = SingleActionEnum.StartFota;
			if (!mIsFlashOperationAllowed) {
				return;
			}
			if (mFilePath != null) {
				startSingleFota(mFilePath, mFotaSingleSettings);
			} else if (mBinayFile != null) { // start with byte[].
				startSingleFota(mBinayFile, mFotaSingleSettings);
			}
		} else if (this.mHistoryState == 529) {
			for (LorvevelRaceOtaListener listener : mAiroharaceOtaListeners.values()) {
				if (listener != null) {
					listener.onTransferCompleted();
				}
			}
		}
	}

	@Override
	protected void queryAfterConnected() {
		if (mIsTws) {
			queryDualFotaInfo();
		} else {
			querySingleFotaInfo();
		}
	}

	@Override
	public void notifyBatteryLevelLow() {
		notifyError(LorvevelRaceOtaError.BATERY_LEVEL_LOW);
	}

	private void notifyError(LorvevelRaceOtaError error) {
		for (LorvevelRaceOtaListener listener : mAiroharaceOtaListeners.values()) {
			if (listener != null) {
				listener.onFailed(error);
			}
		}
	}

	@Override
	protected void notifyAppListenerUnexptedDisconencted() {
		notifyError(LorvevelRaceOtaError.DISCONNECTED);
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void querySingleFotaInfo() {
		// Renewing first drops stages left from an earlier run; stages then run in the order
		// offered.
		renewStageQueue();
		mStagesQueue.offer(new FotaStage_00_Start(this, false));
		mStagesQueue.offer(new FotaStage_00_InquiryFota(this));
		mStagesQueue.offer(new FotaStage_00_QueryState(this));
		startPollStagetQueue();
	}

	@Override
	public void queryDualFotaInfo() {
		renewStageQueue();
		mStagesQueue.offer(new FotaStage_00_Start(this, true));
		mStagesQueue.offer(new FotaStage_00_CheckAgentChannel(this));
		mStagesQueue.offer(new FotaStageTwsQueryPartition(this));
		mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0x00)); // query agent
		mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0x01)); // query partner.
		// The state query runs last, after both agent and partner versions are read.
		mStagesQueue.offer(new FotaStage_00_TwsQueryState(this));
		startPollStagetQueue();
	}
}
