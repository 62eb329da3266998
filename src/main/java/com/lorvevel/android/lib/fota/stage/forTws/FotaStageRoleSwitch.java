/*
 * Runs a single-command role-switch stage. genRacePackets queues one RaceCmdRoleSwitch and
 * registers it in the packet map under TAG. parsePayloadAndCheckCompeted looks up that same packet
 * and marks it successful when the reply status is zero. It applies no response-type filter, so
 * any reply routed here is judged by its status alone.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdRoleSwitch;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;

public class FotaStageRoleSwitch extends FotaStage {
    private static final String TAG = "LorvevelFota_RoleSwitch";
    public FotaStageRoleSwitch (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }

    @Override
    public void genRacePackets() {
        RacePacket raceCmd = new RaceCmdRoleSwitch();
        // The expected race ID is copied from the built command rather than fixed in the
        // constructor.
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        mLorvevelLink.logToFile("LorvevelFota_RoleSwitch", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);
        // A non-zero status leaves the packet unmarked and sets no error flag.
        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();
        }
    }



}
