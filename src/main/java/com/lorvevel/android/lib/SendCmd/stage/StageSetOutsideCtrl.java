/*
 * Sends outside-sound control settings as a three-byte RaceCmdSetOutsideCtrl payload. When the
 * response status is zero, it forwards the device's result byte to notifySetOusideCtrl.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetOutsideCtrl;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetOutsideCtrl extends MmiStage {

  /**
   * These three settings are package-private, so other classes in this package can read or change
   * them before genRacePackets runs.
   */
  byte mode;
  byte noiseCancelLevel;
  byte ambientLevel;

  public StageSetOutsideCtrl(LorvevelMmiMgr mLorvevelMmiMgr, byte mode, byte noiseCancelLevel,
      byte ambientLevel) {
    super(mLorvevelMmiMgr);
    this.mode = mode;
    this.noiseCancelLevel = noiseCancelLevel;
    this.ambientLevel = ambientLevel;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    // Byte order is mode, noise-cancel level, ambient level. For example, mode 1 with levels 5 and
    // 0 gives the payload {0x01, 0x05, 0x00}.
    outputStrem.write(mode);
    outputStrem.write(noiseCancelLevel);
    outputStrem.write(ambientLevel);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetOutsideCtrl(payload);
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
      mMmiMgr.notifySetOusideCtrl(status_ret);
    }
  }

}
