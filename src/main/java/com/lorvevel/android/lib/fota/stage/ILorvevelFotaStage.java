package com.lorvevel.android.lib.fota.stage;

/**
 * One step of a FOTA run as LorvevelRaceOtaMgr runs it.
 */
public interface ILorvevelFotaStage {
	/**
	 * Which later stages a run can skip once the partitions were compared: all of them, the
	 * erase stages, the partner's erase stages, or all but the state update.
	 */
	enum SKIP_TYPE {
		None, All_stages, Erase_stages, Client_Erase_stages, Sinlge_StateUpdate_stages
	}

	void genRacePackets();

	void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType);

	boolean isCompleted();
}
