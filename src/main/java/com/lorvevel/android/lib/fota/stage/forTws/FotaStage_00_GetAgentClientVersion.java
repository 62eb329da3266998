/*
 * Reads the version string of the agent or the client, chosen by the byte given to the
 * constructor. genRacePackets sends that byte as the whole payload. The parser accepts only
 * indications with zero status. It then reads a type byte at 7, a length at 8, and that many
 * string bytes from 9. It hands them to setAgentVersion for type 0 or setClientVersion for type 1.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaGetVersion;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {
    private static final String TAG = "LorvevelFota00_GetAgentClientVersion";
    private byte mAgentClientEnum;

    public FotaStage_00_GetAgentClientVersion(LorvevelRaceOtaMgr otaMgr, byte agentClientEnum) {
        super(otaMgr);
        mAgentClientEnum = agentClientEnum;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdFotaGetVersion(new byte[]{mAgentClientEnum});
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {
        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile(TAG, "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();

            // The packet is already marked successful, so a short or malformed payload ends the
            // step without storing any version.
            if (payload.length < 9) { return; }

            byte versionType = payload[7];
            // The length is masked to 0-255, and a zero length or one running past the payload end
            // is rejected. Example: a 12-byte payload allows at most 3 string bytes, so a length
            // of 4 returns.
            int versionStringLength = payload[8] & 0xFF;
            if (versionStringLength == 0 || versionStringLength > payload.length - 9) { return; }

            byte [] versionStringInByte = new byte[versionStringLength];
            System.arraycopy(payload, 9, versionStringInByte, 0, versionStringLength);
            if (versionType == 0) {
                mOtaMgr.setAgentVersion(versionStringInByte);
            } else if (versionType == 1) {
                mOtaMgr.setClientVersion(versionStringInByte);
            }
        }
    }
}
