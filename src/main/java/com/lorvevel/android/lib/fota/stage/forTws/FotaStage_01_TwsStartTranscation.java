/*
 * Opens the TWS FOTA transaction with one start command. The parser ignores everything but
 * indication replies and marks the command successful when the status is zero. Any other status
 * leaves it unmarked without setting an error, and no payload is read.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsStartTranscation;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_01_TwsStartTranscation extends FotaStage {
    private static final String TAG = "LorvevelFota01_TwsStart";
    public FotaStage_01_TwsStartTranscation (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdFotaTwsStartTranscation();
        // The race ID is taken from the built command, replacing nothing set in the constructor.
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {
        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile("LorvevelFota01_TwsStart", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();
        }
    }
}
