/*
 * Sends a one-byte language choice as a RaceCmdSetLang packet. On a zero response status, it marks
 * the stored packet successful and hands the byte at offset 6 to notifySetLang.
 */
package com.lorvevel.android.lib.SendCmd.stage;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.pana.RaceCmdSetLang;
import com.lorvevel.android.lib.mmi.LorvevelMmiMgr;
import com.lorvevel.android.lib.mmi.stage.MmiStage;

import java.io.ByteArrayOutputStream;

public class StageSetLang extends MmiStage {

  private byte lang;

  public StageSetLang(LorvevelMmiMgr mLorvevelMmiMgr, byte lang) {
    super(mLorvevelMmiMgr);
    this.lang = lang;
  }

  @Override
  public void genRacePackets() {

    ByteArrayOutputStream outputStrem = new ByteArrayOutputStream();
    // The payload is exactly this one byte. A value such as (byte) 0x81, which Java holds as -127,
    // is still sent as 0x81.
    outputStrem.write(lang);

    byte[] payload = outputStrem.toByteArray();

    RacePacket cmdPacket = new RaceCmdSetLang(payload);
    mRaceId = cmdPacket.getRaceId();
    mCmdPacketQueue.offer(cmdPacket);
    mCmdPacketMap.put(TAG, cmdPacket);
  }

  @Override
  protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status,
      int packetSn) {
    mLorvevelLink.logToFile(TAG, "resp status: " + status);
    // Fetched before the status test but used only inside it.
    RacePacket cmdPacket = mCmdPacketMap.get(TAG);
    if (status == 0) {
      cmdPacket.setIsRespStatusSuccess();

      byte status_ret = payload[6];

      mLorvevelLink.logToFile(TAG, String.format("status: %d", status_ret));
      mMmiMgr.notifySetLang(status_ret);
    }
  }

}
