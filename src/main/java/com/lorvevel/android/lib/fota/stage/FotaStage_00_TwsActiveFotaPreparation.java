/*
 * Asks the agent or the client, chosen by the constructor byte, to prepare for active FOTA, and
 * reads the reply. genRacePackets takes the race id from the built command, queues the command and
 * stores it under TAG. The parser ignores replies whose type is not 0x5D.
 */
package com.lorvevel.android.lib.fota.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaActiveFotaPreparation;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;

/**
 * compose a packet for active FOTA preparation of agent or client
 * and parse response of this packet
 */
public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
    private static String TAG = "LorvevelFota00_TwsActiveFotaPreparation";

    private byte mAgentOrClient;

    public FotaStage_00_TwsActiveFotaPreparation(LorvevelRaceOtaMgr p, byte agentOrClient) {
        super(p);
        mAgentOrClient = agentOrClient;
        this.mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RaceCmdFotaActiveFotaPreparation packet = new RaceCmdFotaActiveFotaPreparation(
                mAgentOrClient);
        // The race id comes from the command object, so it is set only once packets are generated.
        mRaceId = packet.getRaceId();
        this.mCmdPacketQueue.offer(packet);
        this.mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int cmdType) {
        if (cmdType != this.mRaceRespType) {
            return;
        }
        mLorvevelLink.logToFile(TAG, "resp status: " + statusCode);
        RacePacket curPacket = this.mCmdPacketMap.get(TAG);
        if (statusCode == 0x00) {
            curPacket.setIsRespStatusSuccess();
            // On success, the byte at payload offset 7 is logged as the agent-or-client value, and
            // nothing else in the reply is read.
            byte agentOrClient = payload[7];
            mLorvevelLink.logToFile(TAG, String.format("agentOrClient: %d", agentOrClient));
        }
    }
}
