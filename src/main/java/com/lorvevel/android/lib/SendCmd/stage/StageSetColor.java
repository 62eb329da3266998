/*
 * Sends a one-byte color selection as a RaceCmdSetColor packet. Once the device answers with
 * status zero, it marks the stored packet successful and forwards the result byte to
 * notifySetColor.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetColor;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetColor extends MmiStage {

  private byte color;

  public StageSetColor(LorvevelMmiMgr mLorvevelMmiMgr, byte color) {
    super(mLorvevelMmiMgr);
    this.color = color;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    outputStrem.write(color);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetColor(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    // Looked up with the same key genRacePackets stored it under.
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      byte status_ret = payload[6];

      // %d prints the byte signed, so a result of 0xFF is logged as -1.
      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetColor(status_ret);
    }
  }

}
