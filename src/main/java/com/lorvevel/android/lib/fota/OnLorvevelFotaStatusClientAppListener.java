package com.lorvevel.android.lib.fota;

import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.actionEnum.SingleActionEnum;
import com.lorvevel.android.lib.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.android.lib.fota.fotaInfo.SingleFotaInfo;

/**
 * What LorvevelRaceOtaMgr reports to the app. notifyCompleted gets "Completed:" and the simple
 * class name of the stage that finished; role is 0 for the agent and 1 for the partner.
 */
public interface OnLorvevelFotaStatusClientAppListener {
	void notifyError(String err);
	void notifyStatus(String status);
	void notifyCompleted(String stage);
	void notifyInterrupted(String stage);
	void notifyStateEnum(byte role, String state);
	void notifyBatterLevelLow();
	void notifyClientExistence(boolean isClientExist);
	void onAvailableDualActionUpdated(DualActionEnum dualActionEnum);
	void onAvailableSingleActionUpdated(SingleActionEnum singleActionEnum);
	void onSingleFotaInfoUpdated(SingleFotaInfo singleFotaInfo);
	void onDualFotaInfoUpdated(DualFotaInfo dualFotaInfo);
	void onProgressUpdated(String currentStage, int stage, int totalStage, int task, int totalTask, int percentage);
	void onModelNameReceived(String modelName);
	void onBatteryStatusReceived(byte role, int battery);
	void onVersionReceived(byte role, String version);
	void onAgentChannelReceived(boolean isRightDevice);
}
