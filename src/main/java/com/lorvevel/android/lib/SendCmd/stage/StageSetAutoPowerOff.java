/*
 * Sends the auto power-off mode and time as a two-byte RaceCmdSetAutoPwrOff payload. When the
 * response status is zero, it forwards the device's result byte to notifySetAutoPowerOff.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetAutoPwrOff;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetAutoPowerOff extends MmiStage {

  private byte mode;
  /**
   * Carried as a signed byte, so values from 128 to 255 must be passed cast, for example (byte)
   * 200, which is -56 in Java.
   */
  private byte minutes;

  public StageSetAutoPowerOff(LorvevelMmiMgr mLorvevelMmiMgr, byte mode, byte minutes) {
    super(mLorvevelMmiMgr);
    this.mode = mode;
    this.minutes = minutes;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    // Order on the wire is mode, then minutes. The (byte) 200 example goes out as 0xC8 because
    // write(int) keeps the low eight bits.
    outputStrem.write(mode);
    outputStrem.write(minutes);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetAutoPwrOff(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetAutoPowerOff(status_ret);
    }
  }

}
