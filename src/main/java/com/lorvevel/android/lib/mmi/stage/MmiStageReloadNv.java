/*
 * Sends command 2569 with the nvkey id given at construction as its two-byte payload. On a zero
 * response status it tells the manager and marks the packet. mIsRelay picks 1 or 0 as the first
 * notification argument.
 */
package com.lorvevel.android.lib.mmi.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.util.Converter;

public class MmiStageReloadNv extends MmiStage {
    protected short mNvkeyId;

    public MmiStageReloadNv(LorvevelMmiMgr mgr, short nvkeyId) {
        super(mgr);

        mNvkeyId = nvkeyId;
        mRaceId = 2569;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] raceCmdPayload = Converter.ShortToBytes(mNvkeyId);

        RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 2569, raceCmdPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte respStatus, int lastRaceId) {
        mLorvevelLink.logToFile(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " +respStatus);

        RacePacket packet = mCmdPacketMap.get(TAG);

        // Any race id reaching this parser is accepted and only the status is checked; a failure
        // leaves both the manager and the packet untouched.
        if(respStatus == 0) {
            mMmiMgr.notifyReloadNv(mIsRelay? (byte) 0x01: (byte) 0x0, respStatus);

            packet.setIsRespStatusSuccess();
        }
    }
}
