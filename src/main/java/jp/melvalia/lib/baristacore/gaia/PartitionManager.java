/*
 * Holds one file's bytes in memory and hands them out in chunks of at most 48 bytes, reporting
 * through its Listener. prepareTransfer loads the file and startTransfer emits the first chunk.
 * Each continueTransfer call, made once the previous chunk is acknowledged, advances the offset
 * and emits the next chunk or reports the end. resetTransfer clears all state, including data;
 * data being non-null marks a transfer in progress.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.util.Log;

import java.io.File;

import jp.melvalia.lib.baristacore.util.Utils;

public class PartitionManager {
    private final String logTag = "PartitionManager";

    public interface Listener {
        void onTransferFinished();
        void onTransferPrepared();
        void onTransferProcessError(String errorMessage);
        void onTransferProgress(byte[] data);
    }

    private final Listener listener;

    private byte[] data;
    private int offset = 0;
    private final int maxChunkSize = 48;
    private int remaining = 0;
    private int lastChunkSize = 0;

    public PartitionManager(Listener listener) { this.listener = listener; }

    private void failTransfer(String errorMessage) {
        resetTransfer();
        listener.onTransferProcessError(errorMessage);
    }

    /**
     * Copies min(remaining, 48) bytes from offset and records that size in lastChunkSize. It
     * returns null when nothing remains, which callers treat as an error.
     */
    private byte[] nextChunk() {
        int sizeToRead = Math.min(remaining, maxChunkSize);

        if(sizeToRead == 0) return null;

        byte[] chunk = new byte[sizeToRead];
        System.arraycopy(data, offset, chunk, 0, sizeToRead);
        lastChunkSize = sizeToRead;

        return chunk;
    }

    public void continueTransfer() {
        // The transfer ends when what is left from the offset fits in the chunk just sent. With
        // 100 bytes, chunks go out as 48 at offset 0, 48 at offset 48 and 4 at offset 96. On the
        // next call, 100 − 96 = 4 ≤ 4, so the transfer finishes.
        if(data.length - offset <= lastChunkSize) {
            resetTransfer();
            listener.onTransferFinished();
            return;
        }

        // Steps past the previous chunk, then clamps remaining to between zero and the bytes after
        // the new offset.
        offset += lastChunkSize > 0 && (lastChunkSize + offset) < data.length ? lastChunkSize : 0;
        remaining -= lastChunkSize;
        remaining = remaining > 0 ? remaining : 0;
        remaining = remaining < (data.length - offset) ? remaining : (data.length - offset);

        byte[] newData = nextChunk();
        if(newData == null) {
            failTransfer("data is empty");
            return;
        }

        // Percent of bytes sent before this chunk, by integer division: an offset of 48 in 100
        // bytes gives 48.
        int progress = offset * 100 / data.length;
        Log.i(logTag, "progress: " + progress + "%");

        listener.onTransferProgress(newData);
    }

    public void prepareTransfer(File file) {
        String errorMessage = null;

        if(file == null) { errorMessage = "File no set"; }
        else if(data != null) { errorMessage = "Is already processing"; }
        if(errorMessage != null) {
            listener.onTransferProcessError(errorMessage);
            return;
        }

        resetTransfer();

        try {
            data = Utils.getBytesFromFile(file);
        } catch (Exception e) {
            // If loading throws, the state is reset and the exception message is passed to the
            // listener.
            failTransfer(e.getMessage());
            return;
        }

        remaining = data.length;
        listener.onTransferPrepared();
    }

    public void resetTransfer() {
        remaining = 0;
        lastChunkSize = 0;
        offset = 0;
        data = null;
    }

    public void startTransfer() {
        byte[] newData = nextChunk();
        if(newData == null) {
            failTransfer("data is empty");
            return;
        }

        listener.onTransferProgress(newData);
    }
}
