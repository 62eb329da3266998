/*
 * Asks the device for its FOTA partition and stores the answer in the OTA manager. genRacePackets
 * sends one query with a single zero byte. The parser acts only on indication replies. On zero
 * status it reads the storage type, partition start address and length at fixed payload offsets
 * and passes them to setFotaStorageType, setFotaPartitionStartAddress and setFotaPartitionLength.
 * A zero start address with a storage type other than 1 is reported as an error instead.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryPartition;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.util.Converter;

public class FotaStageTwsQueryPartition extends FotaStage {
    private static final String TAG = "LorvevelFota_TwsQueryPartition";
    public FotaStageTwsQueryPartition (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        byte[] curStorageType = new byte[1];
        // The query payload is a single byte fixed at 0.
        curStorageType[0] = 0;
        RacePacket raceCmd = new RaceCmdFotaTwsQueryPartition(curStorageType);
        mRaceId = raceCmd.getRaceId();
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile("LorvevelFota_TwsQueryPartition", "resp status: " + status);

        RacePacket cmdToCheck = mCmdPacketMap.get(TAG);

        if (status == 0x00) {
            cmdToCheck.setIsRespStatusSuccess();

            // Payload layout read here: byte 7 is a count, byte 8 the storage type, bytes 9-12 the
            // start address, 13-16 the length, 17 a remaining count, 18-21 the start page and
            // 22-25 the page count.
            byte allocatedStoragesNum = payload[7];
            byte storageType = payload[8];
            // The storage type is stored before the address check, so it is kept even when the
            // stage then fails.
            mOtaMgr.setFotaStorageType(storageType);
            mLorvevelLink.logToFile("LorvevelFota_TwsQueryPartition", "agent storageType: " + storageType);


            byte [] tmpPartitionStartAddr = new byte[4];

            System.arraycopy(payload, 9, tmpPartitionStartAddr, 0,  tmpPartitionStartAddr.length);

            byte [] tmpPartitionLength = new byte[4];
            System.arraycopy(payload, 13, tmpPartitionLength, 0,  tmpPartitionLength.length);

            byte remainingStoragesNum   = payload[17];
            byte [] startPage           = new byte[4];
            byte [] numOfPages          = new byte[4];
            System.arraycopy(payload, 18, startPage, 0,  startPage.length);
            System.arraycopy(payload, 22, numOfPages, 0,  numOfPages.length);

            // Converter.bytesToInt32 turns each 4-byte field into an int, using whatever byte
            // order that helper defines.
            int intPartitionStartAddr   = Converter.bytesToInt32(tmpPartitionStartAddr);
            int intPartitionlength      = Converter.bytesToInt32(tmpPartitionLength);

            // Example: storage type 0 with start address 0 sets mIsErrorOccurred and returns,
            // leaving the manager's address and length unchanged. Storage type 1 with address 0
            // passes, and 0 is stored as the start address.
            if (storageType != 1 &&
                    (intPartitionStartAddr == 0 )) {
                mIsErrorOccurred = true;
                mStrErrorReason = "WrongPartitionAddr";
                return;
            }
            mOtaMgr.setFotaPartitionStartAddress(intPartitionStartAddr);
            mOtaMgr.setFotaPartitionLength(intPartitionlength);
        }
    }



}
