/*
 * Requests the A2DP codec option with one packet. On a reply of type 0 it marks the packet
 * successful and reports the byte at offset 7 through notifyGetA2dpOption.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetA2DPOption;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetA2DPCodecOption extends MmiStage{
    public StageGetA2DPCodecOption(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetA2DPOption();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type );
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if(type == 0){
            pendingCmd.setIsRespStatusSuccess();
            // Unlike the find-me and fix-outside stages, this reply carries its value at offset 7,
            // not 6, and no other payload byte is read.
            byte option = data[7];
            mLorvevelLink.logToFile(TAG, String.format("codec: %d", option));

            mMmiMgr.notifyGetA2dpOption(option);
        }
    }
}
