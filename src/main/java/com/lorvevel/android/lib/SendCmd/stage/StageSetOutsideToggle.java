/*
 * Sends a one-byte outside toggle value as a RaceCmdSetOutsideToggle packet and relays the reply
 * to notifySetOutsideToggle. The packet is stored under TAG when built. The response handler
 * retrieves it by that key to mark success, and it both marks and notifies only for a zero status.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetOutsideToggle;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetOutsideToggle extends MmiStage {

  private byte outsideToggle;

  public StageSetOutsideToggle(LorvevelMmiMgr mLorvevelMmiMgr, byte outsideToggle) {
    super(mLorvevelMmiMgr);
    this.outsideToggle = outsideToggle;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    outputStrem.write(outsideToggle);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetOutsideToggle(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    mLorvevelLink.logToFile(TAG, "StageSetOutsideToggle parsePayloadAndCheckCompeted:");
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    if (status == 0) {
      // With status 0, the result byte at offset 6 is read, so the payload must be at least seven
      // bytes long.
      cmdPacket.setIsRespStatusSuccess();

      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetOutsideToggle(status_ret);
    }
  }

}
