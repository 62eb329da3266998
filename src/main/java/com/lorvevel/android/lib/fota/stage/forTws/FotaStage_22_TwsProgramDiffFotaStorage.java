/*
 * Turns the differing partitions of the selected earbud's diff image into storage page-program
 * commands, one 256-byte page per command, and tracks responses until every page is confirmed.
 * genRacePackets fills mCmdPacketQueue and mCmdPacketMap, keyed by the hex string of each page's
 * start address, and resets the progress counters. parsePayloadAndCheckCompeted reads the page
 * addresses echoed in each successful response, marks the matching commands as successful and
 * reports progress against the initial queue size. isCompleted then scans the map, so
 * genRacePackets must run before responses are parsed.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle.RaceCmdStoragePageProgram;
import com.lorvevel.android.lib.RaceCommand.packet.fota.forSingle.StoragePageData;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.util.CRC8;
import com.lorvevel.android.lib.util.ContentChecker;
import com.lorvevel.android.lib.util.Converter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FotaStage_22_TwsProgramDiffFotaStorage extends FotaStage {
    private static final String TAG = "LorvevelFota22_TwsProgram";
    private static final int PAGE_START_ADDR_LENGTH = 4;
    /**
     * Number of commands queued by genRacePackets, used as the denominator of the progress
     * message.
     */
    private int mInitialQueuedSize = 0;
    /**
     * Counts accepted responses with a well-formed address list, not distinct confirmed pages.
     */
    private int mResonseCounter = 0;
    private byte mPageCount = 1;

    public FotaStage_22_TwsProgramDiffFotaStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        this.mRaceId = 0x0402;
    }

    private static final int INT_256 = 256;
    @Override
    public void genRacePackets() {
        // The right-hand partition map is used when the manager reports the agent is the right
        // device, otherwise the left one; partitions not flagged as diff are skipped.
        for (PARTITION_DATA p : (mOtaMgr.checkAgentIsRight() ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions).values()) {
            if (p.mIsDiff == false) continue;
            int addr = Converter.bytesToInt32(p.mAddr);
            // The range is end-exclusive. For example, start 0x1000 with 600 bytes gives 256-byte
            // pages at 0x1000 and 0x1100 and a final page at 0x1200 holding 88 bytes, since 0x1258
            // minus 0x1200 is 88.
            int addr_end = addr + p.mDataLen;
            int program_data_offset = 0;
            while (addr < addr_end) {
                final int PAGE_START_ADDR_LEN = 4;

                List<StoragePageData> pageDatas = new LinkedList<>();
                // CRC (1) + page start address (4) + page data (256)
                byte[] rawPageData = new byte[261];
                Arrays.fill(rawPageData, (byte) 0x00);

                int pageStorageAddr = addr;
                addr += INT_256;

                int fill_cnt = INT_256 ;
                // Only the final page of a partition can be short; fill_cnt then holds the bytes
                // left.
                if (addr > addr_end) {
                    fill_cnt = addr_end - pageStorageAddr;
                }
                // the last page is padded with 0xFF
                byte[] data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(p.mData, program_data_offset, data, 0, fill_cnt);

                // Pages that are entirely 0xFF produce no command, but program_data_offset still
                // advances below, so later pages stay aligned with their addresses.
                if (!ContentChecker.isAllDummyHexFF(data)) {
                    // The CRC8 starts from 0x00 and covers the full padded 256-byte page, not just
                    // the copied bytes.
                    CRC8 crcChecker = new CRC8((byte) 0x00);
                    crcChecker.update(data);

                    int current_idx = 0;
                    rawPageData[current_idx++] = (byte) crcChecker.getValue();
                    byte[] startDstAddr = Converter.intToByteArray(pageStorageAddr);
                    System.arraycopy(startDstAddr, 0, rawPageData, 1, PAGE_START_ADDR_LEN);

                    current_idx += PAGE_START_ADDR_LEN;
                    System.arraycopy(data, 0, rawPageData, current_idx, INT_256);

                    // Only the CRC byte is taken from rawPageData; the address and data arrays are
                    // passed directly.
                    StoragePageData pageData = new StoragePageData(rawPageData[0], startDstAddr, data);
                    pageDatas.add(pageData);
                }

                program_data_offset += INT_256;
                StoragePageData [] pageDataAry = pageDatas.toArray(new StoragePageData[pageDatas.size()]);
                if(pageDataAry.length == 0){
                    // only add page data that needs to be programmed.
                    continue;
                }

                // Each command carries exactly one page, so the page count byte is always 1.
                RaceCmdStoragePageProgram raceProgramPage = new RaceCmdStoragePageProgram(mOtaMgr.getFotaStorageType(), (byte) pageDataAry.length, pageDataAry);
                mCmdPacketQueue.offer(raceProgramPage);
                // Responses find their command through this hex-string address key; a repeated
                // address would replace the earlier map entry.
                mCmdPacketMap.put(Converter.byte2HexStr(pageDataAry[0].StorageAddress), raceProgramPage);
            }
        }
        
        // Counters are reset here so progress restarts from zero for this stage.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte type, int length) {
        mLorvevelLink.logToFile(TAG, String.format("RACE_STORAGE_PAGE_PROGRAM resp status: %d", type));
        // Responses with a non-zero status are only logged and change no command, so isCompleted
        // keeps returning false for those pages.
        if(type != 0x00){
            return;
        }

        if (payload == null || payload.length < 9) {
            mLorvevelLink.logToFile(TAG, "RACE_STORAGE_PAGE_PROGRAM resp payload too short");
            return;
        }

        byte storageType = payload[7];
        byte pageCnt = payload[8];
        // Byte 8 is the count of 4-byte addresses that follow from index 9; a count of 2, for
        // example, needs at least 17 bytes. A negative count, from a byte above 0x7F, is rejected.
        if (pageCnt < 0 || payload.length - 9 < PAGE_START_ADDR_LENGTH * pageCnt) {
            mLorvevelLink.logToFile(TAG, String.format("RACE_STORAGE_PAGE_PROGRAM resp invalid page count: %d", pageCnt));
            return;
        }
        int dstLength = PAGE_START_ADDR_LENGTH * pageCnt;
        byte[] failList = new byte[dstLength];
        System.arraycopy(payload, 9, failList, 0, dstLength);

        mResonseCounter++;
        mOtaMgr.notifyAppListnerStatus(String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
        mLorvevelLink.logToFile(TAG, String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
        mLorvevelLink.logToFile(TAG, String.format("Current queue size: %d", mCmdPacketQueue.size()));

        // Each address is matched against the map by its hex string; addresses with no queued
        // command are ignored.
        for (int i=0; i<pageCnt; i++) {
            byte[] rawEachFailStorageAddr = new byte[PAGE_START_ADDR_LENGTH];
            System.arraycopy(failList, i*PAGE_START_ADDR_LENGTH, rawEachFailStorageAddr, 0, PAGE_START_ADDR_LENGTH);
            RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(rawEachFailStorageAddr));
            if(cmd != null){
                if(type != 0x00){   // fail to program
                    mLorvevelLink.logToFile(TAG, "cmd status = " + Converter.byte2HexStr(type));
                    return;
                }
                mLorvevelLink.logToFile(TAG, "cmd.setIsRespStatusSuccess()");
                cmd.setIsRespStatusSuccess();
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // Returns true only when every queued command has been confirmed, and at once when none
        // were queued; the first unconfirmed address is logged.
        for(RacePacket cmd : mCmdPacketMap.values()){
            if(cmd.isRespStatusSuccess() == false){
                mLorvevelLink.logToFile(TAG, "addr is not resp yet: " + Converter.byte2HexStr(cmd.getAddr()));
                return false;
            }
        }
        return true;
    }
}
