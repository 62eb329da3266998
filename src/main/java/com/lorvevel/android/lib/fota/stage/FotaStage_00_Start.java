/*
 * Starts a FOTA upgrade with race id 0x1C08 and reads the reply. genRacePackets queues one packet,
 * stores it under TAG for the parser, and sets RacePacket's shared FOTA-started flag before any
 * reply arrives. A zero status marks that packet successful; any other status sets the error flag
 * and clears the started flag.
 */
package com.lorvevel.android.lib.fota.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;

/**
 * compose a packet for starting FOTA upgrade
 * and parse response of this packet
 */
public class FotaStage_00_Start extends FotaStage {
    private static final String TAG = "LorvevelFota00_Start";
    private boolean mIsTws = false;

    public FotaStage_00_Start(LorvevelRaceOtaMgr p, boolean isTws) {
        super(p);
        mRaceId = 0x1C08;
        this.mIsTws = isTws;
        this.mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        // Mode byte is 0x03 for TWS and 0x01 otherwise.
        byte mode = mIsTws ? (byte) 0x03 : (byte) 0x01;
        boolean shortPktMode = !mOtaMgr.isLongPacketMode();

        //Addition support for ShortPacket and corresponding spec
        byte[] payload = new byte[2];
        payload[0] = mode;
        // Second byte is 0x01 when long packet mode is off, so a TWS short-packet start sends
        // {0x03, 0x01}.
        payload[1] = (byte) (shortPktMode ? 0x01 : 0x00);

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_EXPECTS_RESPONSE, 0x1C08, payload);
        RacePacket.setIsFotaStarted(true);
        this.mCmdPacketQueue.offer(packet);
        this.mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int cmdType) {
        mLorvevelLink.logToFile(TAG, "RACE_FOTA_START resp status: " + statusCode);
        RacePacket curPacket = this.mCmdPacketMap.get(TAG);
        if (statusCode == 0x00) {
            curPacket.setIsRespStatusSuccess();
        } else {
            mIsErrorOccurred = true;
            RacePacket.setIsFotaStarted(false);
        }
    }

}
