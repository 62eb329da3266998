/*
 * Sends the one-byte key-enable flag in a RaceCmdSetKeyEnable packet and reports the device's
 * answer through notifySetKeyEnable. genRacePackets prepares the packet and files it under TAG.
 * The response handler logs, retrieves the packet by that key and, on status zero, marks it
 * successful before notifying.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetKeyEnable;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetKeyEnable extends MmiStage {

  private byte enable;

  public StageSetKeyEnable(LorvevelMmiMgr mLorvevelMmiMgr, byte enable) {
    super(mLorvevelMmiMgr);
    this.enable = enable;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    outputStrem.write(enable);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetKeyEnable(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);

    mLorvevelLink.logToFile(TAG, "StageSetKeyEnable parsePayloadAndCheckCompeted:");
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    // Any nonzero status ends here after the two log lines, with no notification.
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      // The result is read at offset 6, so the response must hold at least seven bytes.
      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetKeyEnable(status_ret);
    }
  }

}
