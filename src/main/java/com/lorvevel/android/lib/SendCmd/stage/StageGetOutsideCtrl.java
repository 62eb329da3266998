/*
 * Requests the outside-control state with one packet. On a reply of type 0 it marks the packet
 * successful and reports three consecutive payload bytes to notifyGetOutsideCtrl.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetOutsideCtrl;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetOutsideCtrl extends MmiStage{
    public StageGetOutsideCtrl(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetOutsideCtrl();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        // The status is logged for every reply, whatever its type.
        mLorvevelLink.logToFile(TAG, "resp status: " + type );
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if(type == 0){
            pendingCmd.setIsRespStatusSuccess();
            // Offsets 7, 8 and 9 hold mode, noise-cancel level and ambient level in that order,
            // matching the argument order of the notify call.
            byte mode = data[7];
            byte noiseCancelLevel = data[8];
            byte ambientLevel = data[9];
            mLorvevelLink.logToFile(TAG, String.format("mode: %d,: noiseCancelLevel: %d, ambientLevel: %d", mode, noiseCancelLevel, ambientLevel));

            mMmiMgr.notifyGetOutsideCtrl(mode, noiseCancelLevel, ambientLevel);
        }
    }
}
