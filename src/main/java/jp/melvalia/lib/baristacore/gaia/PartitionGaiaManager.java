/*
 * Drives the writing of a file to a storage partition of a GAIA device, with PartitionManager
 * cutting the file into chunks. startWritePartition loads the file. The prepared callback requests
 * partition status, and then the mounted partitions are asked for. A status ACK for a
 * non-removable partition opens it, and the open ACK stores the stream number and starts the
 * transfer. Each write ACK advances the stream offset and pulls the next chunk. When the chunks
 * run out or fail, a close is requested and the listener hears of success or failure; the close
 * ACK clears the stream state.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Acts as PartitionManager's listener, so chunk, finish and error events from the transfer come
 * back here and become GAIA requests or listener calls.
 */
public class PartitionGaiaManager extends AGaiaManager implements PartitionManager.Listener {
    private final String logTag = "PartitionGaiaManager";
    private final PartitionManager partitionManager;

    /**
     * Stream number from the last open ACK. While it is null, closeStoragePartition and
     * writeStoragePartition do nothing.
     */
    private Integer streamNumber = null;
    /**
     * Offset sent with each write. It is reset to 0 on open and close and raised by one per
     * successful write ACK.
     */
    private long streamOffset = 0;

    public PartitionGaiaManager(final Context context, int timeoutValue)
    {
        super(timeoutValue);
        identifier = 3;
        partitionManager = new PartitionManager(this);
        // getListener casts this inherited field back to Listener for every listener callback
        // below.
        mListener = new PartitionGaiaHandler(context);
        mVendor = 10;
    }

    private Listener getListener() { return (Listener) mListener; }

    private void handleCloseStoragePartitionAck(final GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        if(payload.length < 2) {
            Log.w(logTag, "Invalid packet: CloseStoragePartitionACK");
            return;
        }

        // Byte 0 is not read. The partition number in byte 1 is only logged, and the stream is
        // cleared whichever partition it names.
        byte partitionNumber = payload[1];

        this.streamNumber = null;
        this.streamOffset = 0;

        Utils.LogDebug(logTag, "Clear the stream number: " + partitionNumber);
    }

    private void handleGetMountedPartitionsAck(GaiaPacket packet)
    {
        byte[] payload = packet.getPayload();

        // Byte 0 is not read. Byte 1 is masked with 0xFF so a set top bit gives 128 to 255, not a
        // negative int: 0x81 gives 129.
        if(payload.length < 2) {
            Log.w(logTag, "Invalid packet: GetMountedPartitionsACK");
            return;
        }

        byte mountedPartitions = payload[1];
        getListener().onGetMountedPartitions(mountedPartitions & 0xFF);
    }

    private void handleGetStoragePartitionStatusAck(final GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // Nine bytes are needed: byte 0 is unread, then number, type, state, four size bytes in 4
        // to 7, and the removable flag in byte 8.
        if(payload.length < 9) {
            Log.w(logTag, "Invalid packet: GetStoragePartitionStatusACK");
            return;
        }

        byte partitionNumber = payload[1];
        byte partitionType = payload[2];
        byte partitionState = payload[3];

        // Big-endian unsigned 32-bit value built in a long so it cannot go negative. Bytes 00 01
        // 00 00 give 65536, and FF FF FF FF give 4294967295.
        long partitionSize = ((long)(payload[4] & 0xFF)) << 24
                | ((long)(payload[5] & 0xFF)) << 16
                | ((long)(payload[6] & 0xFF)) <<  8
                | ((long)(payload[7] & 0xFF)) <<  0;

        // Only exactly 1 counts as removable; any other byte is treated as not removable.
        boolean isRemovable = (payload[8] == 1);

        getListener().onGetStoragePartitionStatus(
                (int)partitionNumber,
                (int)partitionType,
                (int)partitionState,
                partitionSize,
                isRemovable
        );

        // The listener is told first. Only a non-removable partition is then opened; for a
        // removable one the write flow stops here.
        if(!isRemovable) { openStoragePartition(); }
    }

    private void handleOpenStoragePartitionAck(final GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // A short ACK aborts: the chunk state is reset, and the close request is skipped while no
        // stream number is stored.
        if(payload.length < 2) {
            Log.w(logTag, "Invalid packet: OpenStoragePartitionACK");
            abortWritePartition();
            return;
        }

        byte partitionNumber = payload[1];

        // The stream number must be stored before startTransfer, which synchronously calls back
        // into writeStoragePartition; that method drops the chunk when streamNumber is null.
        this.streamNumber = (int)partitionNumber;
        this.streamOffset = 0;

        Utils.LogDebug(logTag, "Updated the stream number: " + partitionNumber);

        partitionManager.startTransfer();
    }

    private void handleWritePartitionAck(final GaiaPacket packet) {
        // The offset rises by one per acknowledged write, and the ACK payload is not read.
        // continueTransfer then sends the next chunk or finishes.
        this.streamOffset++;

        partitionManager.continueTransfer();
    }

    public void abortWritePartition() {
        // The reset comes first so a later prepareTransfer is not refused as already processing;
        // then a close of the open stream is requested.
        partitionManager.resetTransfer();
        closeStoragePartition();
    }

    public void closeStoragePartition() {
        if(streamNumber == null) {
            Log.i(logTag, "No stream number, ignored closeStoragePartition");
            return;
        }

        byte[] payload = new byte[] {
                (byte)streamNumber.intValue()
        };

        // The payload is the stream number cut to its low eight bits.
        GaiaPacket packet = createPacketWithPayload(1560, payload);
        createRequest(packet);
    }

    public void getMountedPartitions() {
        // Request with no payload. Its ACK reaches onGetMountedPartitions as a bit mask.
        GaiaPacket packet = createPacket(416);
        createRequest(packet);
    }

    public void getStoragePartitionStatus() {
        byte[] payload = new byte[] {
                1,
                1
        };

        // The ACK goes to handleGetStoragePartitionStatusAck, which may open the partition and so
        // carries the write flow on.
        GaiaPacket packet = createPacketWithPayload(1552, payload);
        createRequest(packet);
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket aPacket) {
        // A missing acknowledgement is only logged; the transfer is neither aborted nor retried
        // here.
        Log.w(logTag, "hasNotReceivedAcknowledgementPacket");
    }

    @Override
    public void onTransferFinished() {
        Utils.LogDebug(logTag, "onTransferFinished");
        // The close is requested before success is reported. streamNumber stays set until the
        // close ACK arrives.
        closeStoragePartition();
        getListener().onWritePartitionSuccess();
    }

    @Override
    public void onTransferPrepared() {
        Utils.LogDebug(logTag, "onTransferPrepared");
        // Reached synchronously from prepareTransfer inside startWritePartition, so the status
        // request goes out before the mounted-partitions request.
        getStoragePartitionStatus();
    }

    @Override
    public void onTransferProcessError(String errorMessage) {
        Utils.LogDebug(logTag, "onTransferProcessError: " + errorMessage);
        // Also reached when prepareTransfer refuses a null file or a busy transfer; if no stream
        // is open, the close is skipped.
        closeStoragePartition();
        getListener().onWritePartitionFailure();
    }

    @Override
    public void onTransferProgress(byte[] data) {
        Utils.LogDebug(logTag, "onTransferProgress");
        // Each chunk from PartitionManager becomes one write request.
        writeStoragePartition(data);
    }

    public void openStoragePartition() {
        byte[] payload = new byte[] {
                1,
                1,
                2
        };

        GaiaPacket packet = createPacketWithPayload(1553, payload);
        createRequest(packet);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket aPacket) {
        Log.i(logTag, "ACK " + GaiaUtils.getGAIACommandToString(aPacket.getCommand()) + ": Successful");

        // A command with no case here is only logged above.
        switch (aPacket.getCommand())
        {
            case 1553:
                handleOpenStoragePartitionAck(aPacket);
                break;
            case 1557:
                handleWritePartitionAck(aPacket);
                break;
            case 1560:
                handleCloseStoragePartitionAck(aPacket);
                break;
            case 1552:
                handleGetStoragePartitionStatusAck(aPacket);
                break;
            case 416:
                handleGetMountedPartitionsAck(aPacket);
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket aPacket) {
        Log.w(logTag, "ACK " + GaiaUtils.getGAIACommandToString(aPacket.getCommand())
                + " Unsuccessful : " + GAIA.getStatusToString(aPacket.getStatus()));

        // Only a failed write ends the transfer, and it requests the close of the open stream.
        // Other failed commands are only logged.
        switch (aPacket.getCommand())
        {
            case 1557:
                abortWritePartition();
                getListener().onWritePartitionFailure();
                break;
        }
    }

    public void startWritePartition(File file)
    {
        // prepareTransfer reports errors and readiness through callbacks before it returns, so
        // getMountedPartitions is sent whether or not the file loaded.
        partitionManager.prepareTransfer(file);
        getMountedPartitions();
    }

    public void writeStoragePartition(byte[] data) {
        if(streamNumber == null) {
            Log.i(logTag, "No stream number, ignored writeStoragePartition");
            return;
        }

        // stream number followed by the 4-byte big-endian stream offset
        final int bytesCount = 5;
        byte[] headers = new byte[bytesCount];

        headers[0] = (byte)streamNumber.intValue();
        // Example: offset 300 gives header bytes 00 00 01 2C after the stream number.
        headers[1] = (byte)((streamOffset & ~0xffffffL) >> 24);
        headers[2] = (byte)((streamOffset & 0xff0000L) >> 16);
        headers[3] = (byte)((streamOffset & 0xff00L) >>  8);
        headers[4] = (byte)((streamOffset & 0xffL) >>  0);

        // A 48-byte chunk gives a 53-byte payload.
        int packetLength = bytesCount + data.length;
        byte[] packetData = new byte[packetLength];

        System.arraycopy(headers, 0, packetData, 0, bytesCount);
        System.arraycopy(data, 0, packetData, bytesCount, data.length);

        GaiaPacket packet = createPacketWithPayload(1557, packetData);
        createRequest(packet);
    }

    /**
     * Status values arrive as signed payload bytes widened to int, while the mounted mask arrives
     * as 0 to 255.
     */
    public interface Listener extends AGaiaManager.Listener {
        void onGetMountedPartitions(int partitionBitMask);
        void onGetStoragePartitionStatus(int partitionNumber,
                                         int partitionType,
                                         int partitionState,
                                         long partitionSize,
                                         boolean isRemovable);
        void onWritePartitionSuccess();
        void onWritePartitionFailure();
    }

    /**
     * Source-retention annotation, discarded at compile time, whose constants name memory type
     * codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MEMORY_TYPE
    {
        byte INTERNAL_FLASH = 0;
        byte EXTERNAL_SQIF = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PARTITION_TYPE
    {
        byte UNUSED = 0;
        byte FILESYSTEM = 1;
        byte PS = 2;
        byte RAW_SERIAL = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PARTITION_STATE
    {
        byte VALID = 0;
        byte INCOMPLETE = 1;
        byte INVALID = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PFS_MODE
    {
        byte READ = 0;
        byte OVERWRITE = 2;
    }
}
