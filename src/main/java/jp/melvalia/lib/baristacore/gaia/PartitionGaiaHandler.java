/*
 * Receives the callbacks that a PartitionGaiaManager listener expects and handles each one only by
 * writing it to the Android log at info level under a fixed tag.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.util.Log;

public class PartitionGaiaHandler implements PartitionGaiaManager.Listener{

    private Context context;

    public PartitionGaiaHandler(Context context){
        this.context = context;
    }

    /**
     * Both raw packet callbacks have empty bodies, so received and confirmed packet bytes are
     * dropped here.
     */
    @Override
    public void onGAIAPacketReceived(byte[] packet) {

    }

    @Override
    public void confirmGAIAPacket(byte[] packet) {

    }

    /**
     * Writes one line per argument between two banner lines, and the values are logged exactly as
     * passed, without interpretation.
     */
    @Override
    public void onGetStoragePartitionStatus(int memoryType, int partitionIndex, int typeOfIndex, long partitionSize, boolean mountedState) {
        Log.i("PartitionGaiaHandler","== StoragePartitionStatus ==");
        Log.i("PartitionGaiaHandler","memoryType: " + memoryType);
        Log.i("PartitionGaiaHandler","partitionIndex: " + partitionIndex);
        Log.i("PartitionGaiaHandler","typeOfIndex: " + typeOfIndex);
        Log.i("PartitionGaiaHandler","partitionSize: " + partitionSize);
        Log.i("PartitionGaiaHandler","mountedState: " + mountedState);
        Log.i("PartitionGaiaHandler","============================");
    }

    /**
     * The bitmap is printed as a decimal int, so the bit for each partition must be read from its
     * binary form.
     */
    @Override
    public void onGetMountedPartitions(int partitionsBitmap) {
        Log.i("PartitionGaiaHandler","== MountedPartitions ==");
        Log.i("PartitionGaiaHandler","partitionsBitmap: " + partitionsBitmap);
        Log.i("PartitionGaiaHandler","============================");
    }

    /**
     * Success and failure differ only in the logged message, and neither sends a retry or any
     * further request.
     */
    @Override
    public void onWritePartitionSuccess() {
        Log.i("PartitionGaiaHandler","onWritePartitionSuccess");
    }

    @Override
    public void onWritePartitionFailure() {
        Log.i("PartitionGaiaHandler","onWritePartitionFailure");
    }
}
