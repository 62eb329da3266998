/*
 * Sends the TWS commit command as the stage's only packet. On a zero reply status it marks that
 * packet successful and tells the OTA manager, through notifyDualAction with
 * DualActionEnum.FotaComplete, that the dual update is complete. No response type is checked, so
 * whichever reply reaches the parser is judged by its status.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsCommit;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.actionEnum.DualActionEnum;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStageTwsCommit extends FotaStage {
    private static final String TAG = "LorvevelFota_TwsCommit";

    public FotaStageTwsCommit (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdFotaTwsCommit();
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        mLorvevelLink.logToFile("LorvevelFota_TwsCommit", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();
            // The completion notice goes out only on success; a failed status neither notifies nor
            // raises an error.
            mOtaMgr.notifyDualAction(DualActionEnum.FotaComplete);

        }
    }



}
