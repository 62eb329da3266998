/*
 * Builds and tracks erase commands for the partitions flagged as diff on both devices of the pair.
 * genRacePackets walks the agent and peer diff-partition maps side by side. On each pass it puts
 * one diff, not-yet-erased partition from each side into a combined erase command, keyed by the
 * agent and peer addresses in hex. The parser counts indications for progress, rebuilds that key
 * from the reply, and marks the matching command successful on zero status. isCompleted stays
 * false until every stored command is marked.
 */
package com.lorvevel.android.lib.fota.stage.forTws;

import com.lorvevel.android.lib.RaceCommand.packet.RacePacket;
import com.lorvevel.android.lib.RaceCommand.packet.fota.fotTws.RaceCmdTwsStoragePartitionErase;
import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.FotaStage;
import com.lorvevel.android.lib.util.Converter;

import java.util.Collection;
import java.util.Iterator;

public class FotaStage_21_TwsDiffFlashPartitionEraseStorage extends FotaStage {
    private static final String TAG = "LorvevelFota21_TwsDiff";
    /**
     * Number of queued erase commands, used as the total in the progress text.
     */
    private int mInitialQueuedSize = 0;
    /**
     * Indications received since the last build. Replies of any status are counted, so the count
     * can reach the total even when some erases failed.
     */
    private int mResonseCounter = 0;
    // Initialize useful objects
    public FotaStage_21_TwsDiffFlashPartitionEraseStorage (LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        // The race ID stays fixed because genRacePackets does not overwrite it for this stage.
        mRaceId = 1074;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        Collection<PARTITION_DATA> twsRightDeviceDiffPartitions = gTwsRightDeviceDiffPartitions.values();
        Collection<PARTITION_DATA> twsLeftDeviceDiffPartitions = gTwsLeftDeviceDiffPartitions.values();

        Iterator<PARTITION_DATA> partitionItAgent;
        // Which map belongs to the agent depends on the recorded channel. A right agent takes the
        // right-device map and its peer the left one; otherwise the roles are reversed.
        if (mOtaMgr.checkAgentIsRight()) {
            partitionItAgent = twsRightDeviceDiffPartitions.iterator();
        } else {
            partitionItAgent = twsLeftDeviceDiffPartitions.iterator();
        }

        Iterator<PARTITION_DATA> partitionItPeer;
        if (mOtaMgr.checkAgentIsRight()) {
            partitionItPeer = twsLeftDeviceDiffPartitions.iterator();
        } else {
            partitionItPeer = twsRightDeviceDiffPartitions.iterator();
        }


        byte [] zeroBytes = {0, 0, 0, 0};
        // Runs until both iterators are drained; each pass builds at most one command.
        while (partitionItAgent.hasNext() || partitionItPeer.hasNext()) {
            // Pair the next diff, not yet erased partition of agent and peer into one erase command
            byte[] eraseAddrAgent = {0, 0, 0, 0};
            byte[] eraseAddrPeer = {0, 0, 0, 0};
            byte[] eraseLengthAgent = null;
            byte[] eraseLengthPeer = null;


            // Skips partitions that are not diff or are already erased; the first match supplies
            // the address and the length BYTES_4K.
            while ((partitionItAgent.hasNext()) && (eraseLengthAgent == null) ) {
                PARTITION_DATA tmpPartition = partitionItAgent.next();
                if (tmpPartition.mIsDiff && (!tmpPartition.mIsErased)) {
                    eraseAddrAgent = tmpPartition.mAddr;
                    eraseLengthAgent = BYTES_4K;
                }
            }
            while ((partitionItPeer.hasNext()) && (eraseLengthPeer == null) ) {
                PARTITION_DATA tmpPartition = partitionItPeer.next();
                if (tmpPartition.mIsDiff && (!tmpPartition.mIsErased)) {
                    eraseAddrPeer = tmpPartition.mAddr;
                    eraseLengthPeer = BYTES_4K;
                }
            }
            // When one side has run out, its length becomes zeroBytes and its address stays 0 0 0
            // 0. Example: if the agent has diff partitions A1 and A2 and the peer only P1, pass
            // one pairs A1 with P1 and pass two sends A2 with a zero peer length.
            if (eraseLengthAgent != null || eraseLengthPeer != null) {
                if (eraseLengthAgent == null) {eraseLengthAgent = zeroBytes;}
                else if (eraseLengthPeer == null) {eraseLengthPeer = zeroBytes;}

                RacePacket cmd = new RaceCmdTwsStoragePartitionErase(mOtaMgr.getFotaStorageType(),
                        eraseLengthAgent, eraseAddrAgent, mOtaMgr.getFotaStorageType(), eraseLengthPeer, eraseAddrPeer);

                mCmdPacketQueue.offer(cmd);
                // Two commands with the same address pair share a key, so the later replaces the
                // earlier in the map while both stay queued.
                mCmdPacketMap.put(Converter.byte2HexStr(eraseAddrAgent) + Converter.byte2HexStr(eraseAddrPeer), cmd);
            }
        }
        // The queue size right after building becomes the progress total, and the counter restarts
        // so a rebuild starts progress over.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceResponseType) {

        if (raceResponseType != RacePacket.TYPE_INDICATION) { return; }

        mLorvevelLink.logToFile(TAG, "resp status: " + status);
        mResonseCounter++;
        // For example, the third indication out of five queued commands shows "Erasing: 3 / 5".
        mOtaMgr.notifyAppListnerStatus(String.format("Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));


        byte [] agentPartitionStartAddr = new byte[4];
        // The agent address is read from reply bytes 12-15 and the peer address from 21-24. Joined
        // as hex, they form the same key genRacePackets stored.
        System.arraycopy(payload, 12,agentPartitionStartAddr, 0,  agentPartitionStartAddr.length);

        byte [] peerPartitionStartAddr = new byte[4];
        System.arraycopy(payload, 21,peerPartitionStartAddr, 0,  peerPartitionStartAddr.length);
        RacePacket cmdToCheck = mCmdPacketMap.get(Converter.byte2HexStr(agentPartitionStartAddr) + Converter.byte2HexStr(peerPartitionStartAddr));
        // A reply whose addresses match no command still counts toward progress but marks nothing.
        if (cmdToCheck != null) {
            //The erased partition is access by addr
            if (status == 0x00) {
                mLorvevelLink.logToFile(TAG, "cmd.setIsRespStatusSuccess()");
                cmdToCheck.setIsRespStatusSuccess();
            } else {
                mLorvevelLink.logToFile(TAG, "cmd status = " + Converter.byte2HexStr(status));
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // Logs and returns false at the first unmarked command; an empty map makes the stage
        // complete at once.
        for (RacePacket cmd: mCmdPacketMap.values()) {
            if (cmd.isRespStatusSuccess() == false) {
                String strLog = "addr is not resp yet: agent addr = " +
                        Converter.byte2HexStr(cmd.getAddr()) + ", client addr = " + Converter.byte2HexStr(cmd.getClientAddr());
                mLorvevelLink.logToFile(TAG, strLog);
                return false;
            }
        }
        return true;
    }

}
