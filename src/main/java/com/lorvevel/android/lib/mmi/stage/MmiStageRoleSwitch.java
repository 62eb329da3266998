/*
 * Issues the RaceCmdRoleSwitch command and marks it successful when the response status is 0.
 * mRaceId is taken from the packet inside genRacePackets, so this class sets no id until that
 * method has run.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdRoleSwitch;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageRoleSwitch extends MmiStage {
	/**
	 * This TAG, declared here, is the key used for mCmdPacketMap and for logging in this class.
	 */
	private static final String TAG = "MmiStageRoleSwitch";
	public MmiStageRoleSwitch(LorvevelMmiMgr mgr) {
		super(mgr);
	}

	@Override
	public void genRacePackets() {
		RacePacket packet = new RaceCmdRoleSwitch();
		mRaceId = packet.getRaceId();

		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG,  "resp status: " + respStatus);
		RacePacket packet = mCmdPacketMap.get(TAG);
		// A non-zero status leaves the packet unmarked, and no manager notification is sent in
		// either case.
		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
		}
	}
}
