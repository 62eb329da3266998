/*
 * Asks which channel the agent device occupies and records the answer with setAgentIsRight. Only a
 * plain response (TYPE_RESPONSE) is parsed. On zero status the packet is marked successful and
 * payload byte 7 decides the flag.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdCheckAgentChannel;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_00_CheckAgentChannel extends FotaStage {
    private static final String TAG = "LorvevelFota00_CheckAgentChannel";

    public FotaStage_00_CheckAgentChannel(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdCheckAgentChannel();
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        if (raceResponseType != RacePacket.TYPE_RESPONSE) { return; }

        mLorvevelLink.logToFile("LorvevelFota00_CheckAgentChannel", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            // The packet is marked before byte 7 is read, so the stage counts as answered
            // whichever channel is reported.
            cmdToCheck.setIsRespStatusSuccess();

            boolean isAgentRight;
            // Only the value 0x01 means right; any other byte, 0x00 included, records false.
            if (payload[7] == (byte)0x01) {
                isAgentRight = true;
            } else {
                isAgentRight = false;
            }
            mOtaMgr.setAgentIsRight(isAgentRight);
        }
    }
}
