/*
 * Builds a RACE command carrying a PEQ group index, then marks the stage complete once a reply
 * with the same id and zero status arrives.
 */
package com.lorvevel.android.lib.peq;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.util.Converter;

public class PeqStageSetPeqGrpIdx extends PeqStage {
    LorvevelPeqMgr mPeqMgr;
    byte mIndex;
    public PeqStageSetPeqGrpIdx(LorvevelPeqMgr mgr, byte index) {
        super(mgr);
        mPeqMgr = mgr;
        mIndex = index;
        // Same id that genCmd gives the outgoing packet.
        mRaceId = 2304;
        mRaceRespType = 91;
    }

    @Override
    protected RacePacket genCmd() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2304);
        // payload: 2-byte sub-command id followed by the group index
        byte[] tmpPayload = new byte[] {0, 0, mIndex};
        // Sub-command id is zero, so its two bytes replace the placeholders ahead of mIndex.
        byte[] id = Converter.shortToBytes((short) 0);
        tmpPayload[0] = id[0];
        tmpPayload[1] = id[1];
        packet.setPayload(tmpPayload);
        mLorvevelLink.logToFile(TAG , "cmd: " + Converter.byte2HexStr(tmpPayload));
        return packet;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int pktLen) {
        mLorvevelLink.logToFile(TAG, "rx packet: " + Converter.byte2HexStr(rawData));
        // Replies with any other id return early and leave mIsCompleted untouched.
        switch (raceId) {
            case 2304:
                break;
            default:
                return;
        }
        // A nonzero status also leaves the stage incomplete.
        if (status != 0) return;
        mIsCompleted = true;
    }
}
