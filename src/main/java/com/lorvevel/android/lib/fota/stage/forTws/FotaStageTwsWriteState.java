/*
 * Writes a FOTA state value to the device. The constructor keeps the state number, genRacePackets
 * packs it into one write-state command, and the parser marks that command successful only for an
 * indication reply with zero status.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsWriteState;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStageTwsWriteState extends FotaStage {
    private static final String TAG = "LorvevelFotaTwsWriteState";
    /**
     * State number to write; only its low 16 bits reach the payload.
     */
    private int mStateEnum;
    // Initialize useful objects
    public FotaStageTwsWriteState (LorvevelRaceOtaMgr otaMgr, int stateToBeWritten) {
        super(otaMgr);
        mStateEnum = stateToBeWritten;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[4];
        // The state is written low byte first twice, in bytes 0-1 and again in bytes 2-3. For
        // example, state 0x0211 gives the bytes 11 02 11 02.
        payload[0] = (byte) (mStateEnum & 0xff);
        payload[1] = (byte) ((mStateEnum >> 8) & 0xff);

        payload[2] = (byte) (mStateEnum & 0xff);
        payload[3] = (byte) ((mStateEnum >> 8) & 0xff);


        RacePacket raceCmd = new RaceCmdFotaTwsWriteState(payload);
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {
        // Any reply that is not an indication is ignored, so the stage waits for the indication.
        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile(TAG, "RACE_FOTA_WRITE_STATE resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();
        }
    }



}
