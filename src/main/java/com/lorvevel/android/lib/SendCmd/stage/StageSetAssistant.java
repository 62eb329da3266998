/*
 * Sends the one-byte assistant setting as a RaceCmdSetAssistant packet and relays the device's
 * answer to notifySetAssistant. genRacePackets queues the packet and stores it under TAG.
 * parsePayloadAndCheckCompeted looks it up by that key, so it relies on genRacePackets having
 * stored it.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetAssistant;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetAssistant extends MmiStage {

  private byte assistant;

  public StageSetAssistant(LorvevelMmiMgr mLorvevelMmiMgr, byte assistant) {
    super(mLorvevelMmiMgr);
    this.assistant = assistant;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    outputStrem.write(assistant);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetAssistant(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    // A nonzero status leaves the packet unmarked and sends no notification, so listeners hear
    // only of responses the device accepted.
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      // A payload of fewer than seven bytes throws ArrayIndexOutOfBoundsException here.
      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetAssistant(status_ret);
    }
  }

}
