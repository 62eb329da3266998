package com.lorvevel.android.lib.mmi.stage;

/**
 * One queued MMI request as LorvevelMmiMgr runs it.
 */
public interface ILorvevelMmiStage {
	void start();

	boolean isExpectedResp(int raceId, int raceType, byte[] body);

	void handleResp(int raceId, byte[] body, int raceType);

	boolean isRespStatusSuccess();

	String getSimpleName();
}
