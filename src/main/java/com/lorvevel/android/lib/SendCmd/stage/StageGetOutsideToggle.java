/*
 * Requests the outside-toggle setting with one packet. On a reply of type 0 it marks the packet
 * successful and passes the byte at offset 7 to notifyGetOutsideToggle.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetOutsideToggle;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetOutsideToggle extends MmiStage{
    public StageGetOutsideToggle(LorvevelMmiMgr mmi) {
        super(mmi);
    }
    @Override
    public void genRacePackets() {
        RacePacket temp =
                new RaceCmdGetOutsideToggle();
        // mRaceId is read back from the new packet rather than set in the constructor.
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        // Both log lines are written for every reply, before the type check.
        this.mLorvevelLink.logToFile(TAG, "reap status: " + type);
        this.mLorvevelLink.logToFile(TAG, "StageGetOutsideToggle parsePayloadAndCheckCompeted:");
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if(type == 0){
            pendingCmd.setIsRespStatusSuccess();
            byte outsideToggle = data[7];
            mLorvevelLink.logToFile(TAG, String.format("outsideToggle: %d", outsideToggle));
            mMmiMgr.notifyGetOutsideToggle(outsideToggle);
        }
    }
}
