/*
 * Wraps one caller-chosen command id, response type and raw parameter bytes into a single packet,
 * and marks it successful when the reply status is 0. genRacePackets must run first: it queues the
 * packet and stores it under TAG, and the reply handler reads it back from there.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSend;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class SendCmdStage extends MmiStage {
    private byte[] mParams;

    public SendCmdStage(LorvevelMmiMgr mmi, int cmdId, byte raceType, byte[] params) {
        super(mmi);
        mRaceId = cmdId;
        mRaceRespType = raceType;
        mParams = params;
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdSend(mRaceRespType, mRaceId, mParams);
        // Overwrites the cmdId set in the constructor with the id that the built packet reports.
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type);
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if (type == 0) {
            pendingCmd.setIsRespStatusSuccess();
        }
    }
}
