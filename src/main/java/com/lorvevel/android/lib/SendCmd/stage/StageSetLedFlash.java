/*
 * Sends the LED flash setting as a one-byte RaceCmdSetLedFlash packet and reports the device's
 * reply. genRacePackets builds and queues the packet and stores it under TAG. The handler logs
 * twice and looks the packet up by TAG; only when status is zero does it mark the packet
 * successful and send the result byte to notifySetLedFlash.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetLedFlash;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetLedFlash extends MmiStage {

  private byte ledFlash;

  public StageSetLedFlash(LorvevelMmiMgr mLorvevelMmiMgr, byte ledFlash) {
    super(mLorvevelMmiMgr);
    this.ledFlash = ledFlash;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    outputStrem.write(ledFlash);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetLedFlash(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);

    mLorvevelLink.logToFile(TAG, "StageSetLedFlash parsePayloadAndCheckCompeted:");
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      // The result is taken from offset 6, so at least seven bytes are needed.
      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetLedFlash(status_ret);
    }
  }

}
