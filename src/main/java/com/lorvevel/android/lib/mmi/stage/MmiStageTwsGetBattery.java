/*
 * Asks for a battery level with RaceCmdTwsGetBattery, sending the agent-or-client byte given at
 * construction as the only payload byte. mRaceId comes from the built packet inside
 * genRacePackets, so it is set only after that call. On a zero status the parser marks the packet,
 * reads the agent-or-client byte at offset 7 and the battery byte at offset 8, logs both and
 * passes them to notifyBattery.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdTwsGetBattery;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;

public class MmiStageTwsGetBattery extends MmiStage {
	private byte mAgentOrClient;
	private byte mBatterLevel = 0;
	public MmiStageTwsGetBattery(LorvevelMmiMgr mgr, byte agentOrClient) {
		super(mgr);

		mAgentOrClient = agentOrClient;
		mRaceRespType = 93;
	}

	@Override
	public void genRacePackets() {
		byte[] payload = new byte[1];
		payload[0] = mAgentOrClient;

		RacePacket packet = new RaceCmdTwsGetBattery(payload);
		mRaceId = packet.getRaceId();

		mCmdPacketQueue.offer(packet);
		mCmdPacketMap.put(TAG, packet);

	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
		mLorvevelLink.logToFile(TAG, "resp status: " + respStatus);
		RacePacket packet = mCmdPacketMap.get(TAG);
		// A non-zero status skips the reads and the notification.
		if(respStatus == 0) {
			packet.setIsRespStatusSuccess();
			int payloadOffset = 6;		//offset of the response data
			// The side comes from the reply rather than from mAgentOrClient, so the manager gets
			// whatever the device reports.
			byte agentOrClient = payload[payloadOffset + 1];
			byte batteryStatus = payload[payloadOffset + 2];

			mLorvevelLink.logToFile(TAG, String.format("agentOrClient: %d, batteryStatus: %d", agentOrClient, batteryStatus));
			mMmiMgr.notifyBattery(agentOrClient,batteryStatus);

		}
	}
}
