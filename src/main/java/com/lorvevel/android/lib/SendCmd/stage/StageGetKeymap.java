/*
 * Requests the keymap for one side by sending that side's byte plus a touch-sensor byte of 0, then
 * decodes the reply into up to three Keymap objects. Unlike the other stages, the handler marks
 * the packet successful whenever it exists, whatever the type, and notifies the manager once the
 * payload reaches 9 bytes.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdGetKeymap;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;
import com.lorvevel.android.lib.util.Keymap;

public class StageGetKeymap extends MmiStage{
    private byte leftOrRight;
    /**
     * Stays 0 in this class and is sent as the second parameter byte.
     */
    private byte touchSensor = 0x00;

    public StageGetKeymap(LorvevelMmiMgr mmi, byte leftOrRight) {
        super(mmi);
        this.leftOrRight = leftOrRight;
    }

    @Override
    public void genRacePackets() {
        byte[] keymap = {this.leftOrRight, this.touchSensor};
        RacePacket temp =new RaceCmdGetKeymap(keymap);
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
        // Replies shorter than 9 bytes have no action type at offset 8, so nothing is reported,
        // though the success flag above has already been set.
        if (data.length < (9)){
            return;
        }

        byte leftOrRight = data[6];
        byte touchSensor = data[7];
        byte actionType = data[8];

        // These stay null unless race_id equals RacePacket.TYPE_INDICATION and the reply has at
        // least 21 bytes; otherwise the manager receives null for all three.
        Keymap longPress = null;
        Keymap doublePress = null;
        Keymap triplePress = null;

        // three keymaps of four bytes each follow at offsets 9..20
        if ((race_id == RacePacket.TYPE_INDICATION) && (data.length >= (21))){
            // Each four-byte block is read in the order short, double, triple, long press; the
            // second block, for example, spans 13 to 16.
            longPress = new Keymap();
            longPress.setShortClick(data[9]);
            longPress.setDoubleClick(data[10]);
            longPress.setTripleClick(data[11]);
            longPress.setLongPress(data[12]);

            doublePress = new Keymap();
            doublePress.setShortClick(data[13]);
            doublePress.setDoubleClick(data[14]);
            doublePress.setTripleClick(data[15]);
            doublePress.setLongPress(data[16]);

            triplePress = new Keymap();
            triplePress.setShortClick(data[17]);
            triplePress.setDoubleClick(data[18]);
            triplePress.setTripleClick(data[19]);
            triplePress.setLongPress(data[20]);
        }

        mMmiMgr.notifyGetKeymap(leftOrRight,race_id,touchSensor,actionType,longPress,doublePress,triplePress);

    }
}
