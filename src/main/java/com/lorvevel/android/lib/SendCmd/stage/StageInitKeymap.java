/*
 * Sends a keymap initialisation for one side, with a touch-sensor byte of 0, as a single packet
 * with two parameter bytes. The reply handler marks the packet successful whenever it exists,
 * whatever the type. It then reports the side and touch-sensor bytes at offsets 6 and 7, together
 * with race_id, to notifyInitKeymap.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdInitKeymap;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageInitKeymap extends MmiStage{
    private byte leftOrRight;
    private byte touchSensor = 0x00;

    public StageInitKeymap(LorvevelMmiMgr mmi, byte leftOrRight) {
        super(mmi);
        this.leftOrRight = leftOrRight;
    }

    @Override
    public void genRacePackets() {

        ByteArrayOutputStream keymapParams = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits of each value, so the parameters
        // are exactly two bytes: side first, then touch sensor.
        keymapParams.write(this.leftOrRight);
        keymapParams.write(this.touchSensor);
        byte[] keymap = keymapParams.toByteArray();
        RacePacket temp =new RaceCmdInitKeymap(keymap);
        mRaceId = temp.getRaceId();
        mCmdPacketQueue.offer(temp);
        mCmdPacketMap.put(TAG,temp);
    }


    @Override
    protected void parsePayloadAndCheckCompeted(int cmdId, byte[] data, byte type, int race_id) {
        mLorvevelLink.logToFile(TAG, "resp status: " + type );
        RacePacket pendingCmd = mCmdPacketMap.get(TAG);

        if(pendingCmd != null){
            pendingCmd.setIsRespStatusSuccess();
        }

        // Read for every reply, whatever its type.
        byte leftOrRight = data[6];
        byte touchSensor = data[7];
        mLorvevelLink.logToFile(TAG, String.format("status: %d", leftOrRight));
        mMmiMgr.notifyInitKeymap(leftOrRight,race_id,touchSensor);
    }
}
