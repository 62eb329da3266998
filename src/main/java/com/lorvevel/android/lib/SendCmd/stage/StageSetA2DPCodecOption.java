/*
 * Sends a one-byte A2DP codec option to the device and reports the result. genRacePackets wraps
 * the stored codec byte in a RaceCmdSetA2DPOption packet, queues it and files it under TAG.
 * parsePayloadAndCheckCompeted later fetches that packet by TAG and, only on a zero status, marks
 * it successful and passes the response byte at offset 6 to notifySetA2dpOption.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetA2DPOption;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetA2DPCodecOption extends MmiStage {

  private byte codec;

  public StageSetA2DPCodecOption(LorvevelMmiMgr mLorvevelMmiMgr, byte codec) {
    super(mLorvevelMmiMgr);
    this.codec = codec;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    // write(int) keeps only the low eight bits, so a negative byte such as -1 still goes out as
    // 0xFF.
    outputStrem.write(codec);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetA2DPOption(payload);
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
      mMmiMgr.notifySetA2dpOption(status_ret);
    }
  }

}
