/*
 * Requests codec information with one packet. On a reply of type 0 it marks the packet successful
 * and forwards five fields, read from fixed payload offsets, to notifyCodecInfo without logging
 * them.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetCodecInfo;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageGetCodecInfo extends MmiStage {
    public StageGetCodecInfo(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetCodecInfo();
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
            byte codecType1 = data[7];
            byte codecType2 = data[8];
            byte sampleRate = data[9];
            // Offsets 10 to 12 are copied into a new three-byte array. Offset 13 is not read, and
            // channel comes from offset 14, so the payload must reach at least index 14.
            byte bitPool[] = {data[10], data[11], data[12]};
            byte channel = data[14];

            mMmiMgr.notifyCodecInfo(codecType1, codecType2, sampleRate, bitPool, channel);
        }
    }
}
