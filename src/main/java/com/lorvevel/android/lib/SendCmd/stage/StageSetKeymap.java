/*
 * Sends one side's key mapping as a fourteen-byte RaceCmdSetKeymap payload and relays the reply.
 * genRacePackets writes the side byte and a touch-sensor byte, then four gesture bytes from each
 * of three Keymaps. The handler marks the stored packet and passes the result byte, the packet
 * serial number and a touch-sensor status byte to notifySetKeymap.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetKeymap;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;
import com.lorvevel.android.lib.util.Keymap;

import java.io.ByteArrayOutputStream;

public class StageSetKeymap extends MmiStage {

  private byte leftOrRight;
  private Keymap musicFeatures;
  private Keymap incomingCall;
  private Keymap talking;
  /**
   * Nothing in this class assigns it, so the second payload byte is always 0.
   */
  private byte touchSensor = 0;

  public StageSetKeymap(LorvevelMmiMgr mLorvevelMmiMgr, byte leftOrRight, Keymap musicFeatures,
      Keymap incomingCall,
      Keymap talking) {

    super(mLorvevelMmiMgr);

    this.leftOrRight = leftOrRight;
    this.musicFeatures = musicFeatures;
    this.incomingCall = incomingCall;
    this.talking = talking;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    // LR, touch sensor
    outputStrem.write(leftOrRight);
    outputStrem.write(touchSensor);

    // music features
    outputStrem.write(musicFeatures.getShortClick());
    // Each Keymap gives its gestures in the fixed order short, double, triple, then long press.
    // This puts music at bytes 2 to 5, incoming call at 6 to 9 and talking at 10 to 13; a null
    // Keymap throws NullPointerException.
    outputStrem.write(musicFeatures.getDoubleClick());
    outputStrem.write(musicFeatures.getTripleClick());
    outputStrem.write(musicFeatures.getLongPress());

    // incoming call
    outputStrem.write(incomingCall.getShortClick());
    outputStrem.write(incomingCall.getDoubleClick());
    outputStrem.write(incomingCall.getTripleClick());
    outputStrem.write(incomingCall.getLongPress());

    // talking
    outputStrem.write(talking.getShortClick());
    outputStrem.write(talking.getDoubleClick());
    outputStrem.write(talking.getTripleClick());
    outputStrem.write(talking.getLongPress());

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetKeymap(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    // Unlike the status-gated handlers in the other set stages, this one marks and notifies
    // whatever status arrives, guarding only against a missing packet.
    if (cmdPacket != null) {
      cmdPacket.setIsRespStatusSuccess();
    }

    byte status_ret = payload[6];
    // Offsets 6 and 7 are both read, so the response needs at least eight bytes.
    byte touch_sensor_status = payload[7];

    mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));

    mMmiMgr.notifySetKeymap(status_ret, packetSn, touch_sensor_status);
  }

}
