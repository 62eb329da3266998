/*
 * Requests the auto power-off setting with one packet. On a reply of type 0 it marks the packet
 * successful and reports two adjacent payload bytes to the manager.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetAutoPwrOff;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetAutoPowerOff extends MmiStage{
    public StageGetAutoPowerOff(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetAutoPwrOff();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type);
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if(type == 0){
            pendingCmd.setIsRespStatusSuccess();
            // Offset 7 holds the mode and offset 8 the minutes. Both are signed Java bytes, so a
            // value above 127 arrives negative: 0xB4, for example, reads as -76.
            byte setup = data[7];
            byte minutes = data[8];
            mLorvevelLink.logToFile(TAG, String.format("mode: %d, minutes: %d", setup, minutes));
            mMmiMgr.notifyGetAutoPowerOff(setup, minutes);
        }
    }
}
