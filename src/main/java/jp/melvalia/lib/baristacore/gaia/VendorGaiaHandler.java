/*
 * Relays GAIA packets to the rest of the app as local broadcasts. Acknowledgements and event
 * notifications are each turned into a byte array by GaiaHelper.getCommandBytes from the packet's
 * vendor id, command id and payload. That array is stored under "Bytes" in a Bundle and sent with
 * its own action through LocalBroadcastManager, which delivers only inside this app's process. Raw
 * packet callbacks are ignored, and timeouts are only logged.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import jp.melvalia.lib.baristacore.util.Utils;

public class VendorGaiaHandler implements VendorGaiaManager.Listener {
    private final String logTag = "VendorGaiaHandler";
    private Context context;

    public VendorGaiaHandler(Context context) { this.context = context; }

    /**
     * Raw packet bytes are not used; only parsed packets are forwarded.
     */
    @Override
    public void confirmGAIAPacket(byte[] packet) {}

    @Override
    public void onGAIAPacketReceived(byte[] packet) {}

    @Override
    public void onReceiveAcknowledgement(GaiaPacket aGaiaPacket) {
        Utils.LogDebug(logTag, "onReceiveAcknowledgement");
        Intent ackIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // Receivers get 0 as the command extra, while the packet's command id goes into the Bytes
        // array.
        ackIntent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_COMMAND", 0);

        Bundle params = new Bundle();
        byte[] data = GaiaHelper.getCommandBytes(
                aGaiaPacket.getVendorId(),
                aGaiaPacket.getCommandId(),
                aGaiaPacket.getPayload());
        params.putByteArray("Bytes", data);
        ackIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(ackIntent);
    }

    @Override
    public void onReceiveEventNotification(GaiaPacket aGaiaPacket) {
        Utils.LogDebug(logTag, "onReceiveEventNotification");
        // Same shape as the acknowledgement broadcast. Only the action differs, so receivers tell
        // the two apart by action.
        Intent ackIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        ackIntent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_COMMAND", 0);

        Bundle params = new Bundle();
        byte[] data = GaiaHelper.getCommandBytes(
                aGaiaPacket.getVendorId(),
                aGaiaPacket.getCommandId(),
                aGaiaPacket.getPayload());
        params.putByteArray("Bytes", data);
        ackIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(ackIntent);
    }

    @Override
    public void onTimeout(GaiaPacket aGaiaPacket) {
        // No broadcast is sent, so receivers hear nothing about a packet that timed out.
        Log.w(logTag, "onTimeout");
    }
}
