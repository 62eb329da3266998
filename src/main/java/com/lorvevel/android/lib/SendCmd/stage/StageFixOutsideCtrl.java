/*
 * Queues a single outside-control request. When the reply type is 0 it marks the packet stored
 * under TAG as successful and passes the byte at offset 6 to notifyOnFixOutsideCtrl.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdFixOutsideCtrl;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageFixOutsideCtrl extends MmiStage{

    public StageFixOutsideCtrl(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdFixOutsideCtrl();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        // Stored under TAG so the reply handler below can find this exact packet again, so
        // genRacePackets must run before any reply is parsed.
        mCmdPacketMap.put(TAG, temp);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type);
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if (type == 0) {
            pendingCmd.setIsRespStatusSuccess();
            byte status = data[6];
            mLorvevelLink.logToFile(TAG, String.format("status: %d", status));

            mMmiMgr.notifyOnFixOutsideCtrl(status);
        }
    }
}
