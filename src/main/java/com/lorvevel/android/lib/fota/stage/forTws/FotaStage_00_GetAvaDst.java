/*
 * Looks up the AWS peer destination among the available destinations. genRacePackets queues one
 * RaceCmdGetAvaDst without taking its race ID. poolCmdToSend sends one queued packet per call over
 * the link, starting the response timer when the packet needs a reply. The parser splits the
 * payload into (type, id) pairs and stores the first pair of type 5 with setAwsPeerDst.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.for153xMCE.RaceCmdGetAvaDst;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.fota.stage.for153xMCE.Dst;

import java.util.ArrayList;
import java.util.List;

public class FotaStage_00_GetAvaDst extends FotaStage {
    public FotaStage_00_GetAvaDst (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        // The race ID is fixed here because genRacePackets does not set it for this stage.
        mRaceId = 3328;
    }


    @Override
    public void genRacePackets() {
        RaceCmdGetAvaDst cmd = new RaceCmdGetAvaDst();
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {
        List<Dst> dstList = new ArrayList<>();
        // Pairs start at byte 6, and the loop stops before a trailing odd byte. For example, an
        // 11-byte payload yields pairs at 6-7 and 8-9 and ignores byte 10.
        for (int i = 6; i < payload.length - 1; i = i + 2) {
            Dst tmpDst = new Dst();
            tmpDst.Type = payload[i];
            tmpDst.Id = payload[i+1];
            dstList.add(tmpDst);
        }

        Dst awsPeerDst = null;
        for (Dst item : dstList) {
            if (item.Type == 5) {
                awsPeerDst = item;
                break;
            }
        }
        // With no type-5 entry nothing is marked and the stage stays incomplete; neither status
        // nor response type is checked here.
        if (awsPeerDst != null) {
            mOtaMgr.setAwsPeerDst(awsPeerDst);
            mCmdPacketMap.get(TAG).setIsRespStatusSuccess();
            mIsRespSuccess = true;
        }
    }


    @Override
    public void poolCmdToSend() {
        // poll removes the packet, so each call sends at most one packet and an empty queue sends
        // nothing.
        RacePacket cmdToSend = mCmdPacketQueue.poll();

        if (cmdToSend != null) {
            mLorvevelLink.sendCommand(cmdToSend.getRaw());
            if  (cmdToSend.isNeedResp()) {
                mOtaMgr.startRespTimer();
            }
        }

    }

}
