/*
 * Requests the color setting with one packet. On a reply of type 0 it marks the packet stored
 * under TAG successful, logs the byte at offset 7 and passes it to notifyGetColor.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetColor;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetColor extends MmiStage{
    public StageGetColor(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetColor();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type);
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        // Other reply types end the handler once the status has been logged.
        if(type == 0) {
            pendingCmd.setIsRespStatusSuccess();
            byte color = data[7];
            mLorvevelLink.logToFile(TAG, String.format("color: %d", color));

            mMmiMgr.notifyGetColor(color);
        }
    }
}
