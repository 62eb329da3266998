/*
 * Requests the model id with one packet. On a reply of type 0 it marks the packet successful and
 * forwards an eight-byte slice of the payload to notifyGetModelId.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetModelId;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.util.Arrays;

public class StageGetModelId extends MmiStage {

    public StageGetModelId(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdGetModelId();
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG, temp);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type);
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if (type == 0) {
            pendingCmd.setIsRespStatusSuccess();
            // copyOfRange(data, 7, 15) copies indices 7 to 14. If data is shorter than 15 bytes
            // the missing tail is zero-filled, and if it is shorter than 7 the call throws.
            byte[] modelId = Arrays.copyOfRange(data, 7, 7 + 8);
            mMmiMgr.notifyGetModelId(modelId);
        }
    }
}
