/*
 * Queues a single find-me alarm request. On a reply with status 0 it marks the pending packet
 * successful and forwards the status byte at offset 6 to the manager.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdFindMeAlarm;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

public class StageFindMeAlarm extends MmiStage {

    public StageFindMeAlarm(LorvevelMmiMgr mmi) {
        super(mmi);
    }

    @Override
    public void genRacePackets() {
        RacePacket temp = new RaceCmdFindMeAlarm();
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
            // Any non-zero type skips both the success flag and the notification, so the manager
            // hears only about successful replies.
            byte status = data[6];
            mLorvevelLink.logToFile(TAG, String.format("status: %d", status));

            mMmiMgr.notifyOnFindMeAlarm(status);
        }
    }
}
