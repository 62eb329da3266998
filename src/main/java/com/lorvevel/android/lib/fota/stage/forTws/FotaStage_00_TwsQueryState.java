/*
 * Queries the FOTA state held by both agent and client and passes both to setAgentClientFotaState.
 * Only indications are handled. On zero status the packet is marked successful and two 2-byte
 * state fields are copied: the agent's from payload bytes 7-8 and the client's from bytes 9-10, in
 * the order they arrive.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryState;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_00_TwsQueryState extends FotaStage {
    private static final String TAG = "LorvevelFota00_TwsQueryState";
    public FotaStage_00_TwsQueryState (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        // This fixed race ID holds only until genRacePackets replaces it with the command's own
        // ID.
        mRaceId = 7186;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdFotaTwsQueryState();
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile("LorvevelFota00_TwsQueryState", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();
            byte [] stateForAgent = new byte[2];
            stateForAgent[0] = payload[7];
            stateForAgent[1] = payload[8];

            byte [] stateForClient = new byte[2];
            stateForClient[0] = payload[9];
            stateForClient[1] = payload[10];

            mOtaMgr.setAgentClientFotaState(stateForAgent, stateForClient);
        }
    }
}
