/*
 * Reads the battery level of the agent or client named by the constructor byte and gates flashing
 * on it. After a zero-status reply the level is reported through notifyBatteryStatus and then
 * compared with the manager's getBatteryThrd. Below that threshold, flashing is disallowed and the
 * stage errors with BatteryLow; otherwise flashing is allowed. No response-type filter is applied.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdTwsGetBattery;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_00_TwsGetBatery extends FotaStage {
    private static final String TAG = "LorvevelFota00_TwsGetBatery";
    private byte mBatterLevel = 0x00;
    private byte mAgentOrClient;
    // Initialize useful objects
    public FotaStage_00_TwsGetBatery (LorvevelRaceOtaMgr otaMgr, byte agentOrClient) {
        super(otaMgr);
        mAgentOrClient = agentOrClient;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        byte[] curStorageType = new byte[1];
        // The agent/client selector is sent as the single payload byte.
        curStorageType[0] = mAgentOrClient;
        RacePacket raceCmd = new RaceCmdTwsGetBattery(curStorageType);
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        mLorvevelLink.logToFile("LorvevelFota00_TwsGetBatery", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();

            byte agentOrClient = payload[7];
            byte batteryStatus = payload[8];
            // Masking gives 0-255, so a byte of 0xC8 counts as 200 rather than -56 in the
            // threshold test, though the log line prints the signed byte.
            int batteryStatusInt = batteryStatus & 0x00FF;

            mLorvevelLink.logToFile(TAG, String.format("agentOrClient: %d, batteryStatus: %d",
                    agentOrClient, batteryStatus));

            mOtaMgr.notifyBatteryStatus(agentOrClient, batteryStatusInt);
            // Example: with a threshold of 30, level 29 fails the stage and level 30 passes, since
            // the test is strictly less-than.
            if (batteryStatusInt < mOtaMgr.getBatteryThrd() ) {
                mOtaMgr.notifyBatteryLevelLow();
                mOtaMgr.setFlashOperationAllowed(false);
                mIsErrorOccurred = true;
                mStrErrorReason = "BatteryLow";
            } else {
                mOtaMgr.setFlashOperationAllowed(true);
            }
        }
    }

}
