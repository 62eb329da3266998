/*
 * Checks, for both earbuds of a pair, whether the differing firmware partitions are already in
 * flash by asking each device for SHA-256 digests of storage ranges and comparing them with
 * digests from the image. genRacePackets fills the per-role target maps and queues one or two
 * digest requests per role, each keyed by hex address plus hex role. parsePayloadAndCheckCompeted
 * files each reply's digest under the same key and marks its request successful. isCompleted waits
 * until every request has succeeded, then derives mSkipType from getSkipType for roles 0 and 1.
 * genRacePackets must run first, since it creates the maps the other methods read.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.android.lib.util.ContentConcatenater;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FotaStage_24_TwsComparePartitionV2Storage extends FotaStage{
    private static final String TAG = "LorvevelFota24_TwsCompare";

    public FotaStage_24_TwsComparePartitionV2Storage(LorvevelRaceOtaMgr agent) {
        super(agent);
        this.mRaceId = 1073;
        this.mRaceRespType = 93;
    }

    /** 辨別是Partition 1 or 2  **/
    //targetSHA256_1 = 組合後byte[]的SHA
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    /**
     * Key for the request covering the last non-erased partition: hex of its address followed by
     * hex of the role byte, rebuilt the same way from each reply.
     */
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;

    // 最後一區
    private HashMap<Byte, FotaStage.PARTITION_DATA> mTheLastPd;
    /**
     * Per role, the last non-erased partition; its mIsDiff is cleared when the device digest
     * matches.
     */
    private HashMap<Byte, FotaStage.PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * Per role, the leading non-erased partitions before that one, whose concatenated data gives
     * target digest 1.
     */
    private HashMap<Byte, ArrayList<FotaStage.PARTITION_DATA>> mTargetSHA256_1_pds;

    // all target sha256 (normal + erase)
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    /**
     * A role has a key here only if generateCmd found a non-erased partition for it, and
     * getSkipType branches on that.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_2;

    // all real sha256 (normal + erase)
    private HashMap<Byte, byte[]> mRealSHA256_1;
    /**
     * Filled from replies; a missing entry never equals a non-null target under Arrays.equals.
     */
    private HashMap<Byte, byte[]> mRealSHA256_2;

    /**
     * Queued request count and indication replies seen, shown to the app as progress.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    @Override
    public void genRacePackets() {
        // Maps are rebuilt on every call so results from an earlier run cannot leak into this
        // comparison.
        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();
        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();

        final int DUMMY_BYTE_LEN = 0x1000;
        byte[] dummyContent = new byte[DUMMY_BYTE_LEN];
        Arrays.fill(dummyContent, (byte)0xff);
        try {
            ArrayList<FotaStage.PARTITION_DATA> tmpList_0;
            ArrayList<FotaStage.PARTITION_DATA> tmpList_1;
            // Role 0 is always the side this agent connects to and role 1 its partner, whichever
            // ear that is.
            if (mOtaMgr.checkAgentIsRight()) {
                tmpList_0 = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
                tmpList_1 = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
            } else {
                tmpList_0 = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
                tmpList_1 = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
            }

            // A role whose first partition is erased gets no request, so getSkipType returns
            // Erase_stages for it. get(0) throws on an empty list, which lands in the catch below.
            if (tmpList_0.get(0).mIsErased == false) {
                generateCmd((byte) 0, tmpList_0);
            }
            if (tmpList_1.get(0).mIsErased == false) {
                generateCmd((byte) 1, tmpList_1);
            }
        } catch (Exception e) {
            // Returning here skips resetting the progress counters below.
            mOtaMgr.notifyAppListenerError(e.getMessage());
            return;
        }

        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> pds) {
        // Example: partitions [A, B, C erased] record C as last, and the backward scan stops at i
        // = 1, so B becomes target 2 and A alone forms target 1.
        int i = pds.size()-1;
        // The very last partition is kept even when erased; getSkipType gives All_stages only when
        // it has the target 2 address, i.e. no erased tail follows.
        mTheLastPd.put(role, pds.get(i));
        for (; i>=0; --i) {
            if (pds.get(i).mIsErased == false) {
                break;
            }
        }
        //target sha256_2
        if (i >= 0) {
            // Reached unless every partition is erased, which leaves i at -1.
            FotaStage.PARTITION_DATA pd = pds.get(i);
            mTargetSHA256_2_pd.put(role, pd);
            byte[] addrByte = pd.mAddr;
            String tmpStr = Converter.byte2HexStr(addrByte);
            String mapKey = tmpStr + Converter.byte2HexStr(role.byteValue());
            mTargetSHA256_2_mapKey.put(role, mapKey);
            mTargetSHA256_2.put(role, pd.mSHA256);
            byte[] addrByteLen = Converter.intToByteArray(pd.mDataLen);
            mLorvevelLink.logToFile(TAG, "target role: " + Converter.byte2HexStr(role.byteValue()));
            mLorvevelLink.logToFile(TAG, "target sha256_2_addr: " + Converter.byte2HexStr(addrByte));
            mLorvevelLink.logToFile(TAG, "target sha256_2_byteLen: " + Converter.byte2HexStr(addrByteLen));
            mLorvevelLink.logToFile(TAG, "target targetSHA256_2: " + Converter.byte2HexStr(pd.mSHA256));

            // Asks for the device digest over exactly this partition's address and length; the
            // expected value is the SHA-256 already stored on the partition.
            RacePacket racePacket = new RaceCmdGetStoragePartitionSHA256((byte)role,mOtaMgr.getFotaStorageType(), addrByte, addrByteLen);
            mCmdPacketQueue.offer(racePacket);
            mCmdPacketMap.put(mTargetSHA256_2_mapKey.get(role), racePacket);
        }

        //target sha256_1
        if (i > 0) {
            // Target 1 exists only when at least one partition precedes the target 2 one.
            ArrayList<FotaStage.PARTITION_DATA> tmpPds = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, tmpPds);

            byte[] tmpContact = new byte[0];
            for (int idx = 0; idx<i; ++idx) {
                FotaStage.PARTITION_DATA pd = pds.get(idx);
                // Collection stops at the first erased partition, so target 1 covers only the
                // unbroken non-erased run starting at index 0.
                if (pd.mIsErased)
                    break;
                tmpPds.add(pd);
                tmpContact = ContentConcatenater.concatenateByteArrays(tmpContact, pd.mData);
            }
            mTargetSHA256_1.put(role, SHA256.calculate(tmpContact));

            // The request names a single range: the first partition's address with the summed
            // length of the collected partitions.
            byte[] addrByte = pds.get(0).mAddr;
            String tmpStr = Converter.byte2HexStr(addrByte);
            String mapKey = tmpStr + Converter.byte2HexStr(role.byteValue());
            mTargetSHA256_1_mapKey.put(role, mapKey);
            int totalByteLen = 0;
            for (FotaStage.PARTITION_DATA pd : mTargetSHA256_1_pds.get(role))
                totalByteLen += pd.mDataLen;

            //sha256_1's 都是erase
            if (totalByteLen == 0) {
                // With zero bytes both digests become empty arrays, so getSkipType sees them as
                // equal without asking the device.
                mTargetSHA256_1.put(role, new byte[0]);
                mRealSHA256_1.put(role, new byte[0]);
            } else {
                byte[] addrByteLen = Converter.intToByteArray(totalByteLen);

                RacePacket racePacket = new RaceCmdGetStoragePartitionSHA256((byte)role,mOtaMgr.getFotaStorageType(), addrByte, addrByteLen);
                mCmdPacketQueue.offer(racePacket);
                mCmdPacketMap.put(mTargetSHA256_1_mapKey.get(role), racePacket);

                mLorvevelLink.logToFile(TAG, "target role: " + Converter.byte2HexStr(role.byteValue()));
                mLorvevelLink.logToFile(TAG, "target sha256_1_addr: " + Converter.byte2HexStr(addrByte));
                mLorvevelLink.logToFile(TAG, "target sha256_1_byteLen: " + Converter.byte2HexStr(addrByteLen));
                mLorvevelLink.logToFile(TAG, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
            }
        }
    }

    @Override
    public void parsePayloadAndCheckCompeted(int plIdx, byte[] payload, byte t_status, int packetType) {
        // 防呆: 要是獨立Packet不是自己要的封包
        if (packetType != RacePacket.TYPE_INDICATION) {
            // Only indication packets carry the digest reply; other types are neither parsed nor
            // counted.
            return;
        }

        mLorvevelLink.logToFile(TAG, "resp status: " + t_status);
        
        // Every indication counts, so extra replies push the shown count past mInitialQueuedSize.
        mResonseCounter++;
        mOtaMgr.notifyAppListnerStatus(String.format("Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));
        
        /** 1) Parse packet **/
        byte storageType = payload[ 7 ];
        // Fixed layout: storage type at offset 7, role at 8, a 4-byte address at 9, a 4-byte
        // length at 13 and a 32-byte digest at 17, so a payload shorter than 49 bytes makes
        // arraycopy throw.
        byte role = payload[ 8 ];
        byte[] address = new byte[4];
        System.arraycopy( payload, 9, address, 0, 4 );
        byte[] length = new byte[4];
        System.arraycopy( payload, 13, length, 0, 4 );
        byte[] SHA256 = new byte[32];
        System.arraycopy( payload, 17, SHA256, 0, 32 );

        /** 2) Log packet **/
        mLorvevelLink.logToFile(TAG, "resp storageType " + Converter.byte2HexStr(storageType));
        mLorvevelLink.logToFile(TAG, "resp role: " + Converter.byte2HexStr(role));
        mLorvevelLink.logToFile(TAG, "resp partitionAddress: " + Converter.byte2HexStr(address));
        mLorvevelLink.logToFile(TAG, "resp partitionLength: " + Converter.byte2HexStr(length));
        mLorvevelLink.logToFile(TAG, "resp sha256: " + Converter.byte2HexStr(SHA256));

        /** 3) Save real sha256 by address + role **/
        String tmpStr = Converter.byte2HexStr(address) + Converter.byte2HexStr(role);
        // Target 1 is checked first; a key matching neither target is logged but its digest is
        // dropped.
        if (tmpStr.equals(mTargetSHA256_1_mapKey.get(role))) {
            mRealSHA256_1.put(role, SHA256);
        } else if (tmpStr.equals(mTargetSHA256_2_mapKey.get(role))) {
            mRealSHA256_2.put(role, SHA256);
        }

        /** 4) Set pass for response success **/
        RacePacket racePacket = mCmdPacketMap.get(tmpStr);
        // A reply with non-zero status leaves its request unmarked, so isCompleted keeps returning
        // false for it.
        if (racePacket != null) {
            if(t_status == 0 ) {
                racePacket.setIsRespStatusSuccess();
            }
        }

    }

    @Override
    public boolean isCompleted() {
        // 遍历所有命令，检查是否所有命令都已执行成功
        for (RacePacket racePacket : mCmdPacketMap.values()) {
            // The first request still lacking a successful reply is logged and ends the check; no
            // skip type is computed until all have passed.
            if (racePacket.isRespStatusSuccess()) continue;
            RaceCmdGetStoragePartitionSHA256 cmd = (RaceCmdGetStoragePartitionSHA256)racePacket;
            byte[] addrByte = cmd.getAddr();
            byte role = cmd.getRole();
            String tmpStr = "addr is not resp yet: addr = " + Converter.byte2HexStr(addrByte)
                    + ", role = " + Converter.byte2HexStr(role);
            mLorvevelLink.logToFile(TAG, tmpStr);
            return false;
        }

        // All_stages needs both roles to report All_stages. Otherwise, when role 1 reports All or Erase, the
        // result is Erase_stages if role 0 may also skip erase, else Client_Erase_stages. Every
        // other mix gives Sinlge_StateUpdate_stages.
        SKIP_TYPE t1 = getSkipType((byte)0);
        // getSkipType also clears mIsDiff on matching partitions, so these calls change the shared
        // partition records as well as choosing the skip type.
        SKIP_TYPE t2 = getSkipType((byte)1);
        mSkipType = SKIP_TYPE.Sinlge_StateUpdate_stages;
        if (t1 == SKIP_TYPE.All_stages && t2 == SKIP_TYPE.All_stages) {
            mSkipType = SKIP_TYPE.All_stages;
        } else if (t2 == SKIP_TYPE.All_stages || t2 == SKIP_TYPE.Erase_stages) {
            //有拆到Client side
            if (t1 == SKIP_TYPE.Erase_stages || t1 == SKIP_TYPE.All_stages) {
                mSkipType = SKIP_TYPE.Erase_stages;
            } else {
                mSkipType = SKIP_TYPE.Client_Erase_stages;
            }
        }
        return true;
    }

    SKIP_TYPE getSkipType(Byte role) {
        SKIP_TYPE skipType = SKIP_TYPE.None;
        if (!mTargetSHA256_2.containsKey(role)) {
            // No target 2 means this role was never queried because its first differing partition
            // is erased.
            return SKIP_TYPE.Erase_stages;
        }
        mLorvevelLink.logToFile(TAG, "mTargetSHA256_2_" + role + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
        mLorvevelLink.logToFile(TAG, "mRealSHA256_2" + role + Converter.byte2HexStr(mRealSHA256_2.get(role)));

        /** 比對Partition 2 (也就是比對最後一段byte[])**/
        if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
            // Only a match clears mIsDiff; a mismatch leaves the partition's existing value.
            mTargetSHA256_2_pd.get(role).mIsDiff = false;
        }

        // no target sha256_1: skip the erase stages if the last partition is unchanged
        if (!mTargetSHA256_1.containsKey(role)) {
            if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                return SKIP_TYPE.Erase_stages;
            }

            return skipType;
        }

        //有target sha256_1
        mLorvevelLink.logToFile(TAG, "mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
        // Two empty arrays also match below, which is the zero-length case set up in generateCmd.
        mLorvevelLink.logToFile(TAG, "mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));
        //比對的到
        if (Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {
            //修改被比對到的dp
            for (FotaStage.PARTITION_DATA pd : mTargetSHA256_1_pds.get(role))
                pd.mIsDiff = false;

            //case 1. 最後一包不變
            if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                //case 2. sha_1和sha_2完全都沒有不同
                // & 只有compare到sha_2且相同才算skip ALL stages
                if (Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(role).mAddr)) {
                    // Example: [A, B] with both digests matching gives All_stages, while [A, B, C
                    // erased] with both matching gives Erase_stages because C, not B, is the last
                    // partition.
                    return SKIP_TYPE.All_stages;
                } else {
                    return SKIP_TYPE.Erase_stages;
                }
            }

        }
        // Reached when target 1 or the target 2 partition differs, returning None.
        return skipType;
    }
}
