/*
 * Receives callbacks from BaristaGaiaManager and turns each status update into an app-local
 * broadcast. It ignores the raw packet callbacks.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

public class BaristaGaiaHandler implements BaristaGaiaManager.Listener {

    private Context context;

    public BaristaGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onGAIAPacketReceived(byte[] bytes) {

    }

    @Override
    public void confirmGAIAPacket(byte[] bytes) {

    }

    @Override
    public void onStatusUpdated() {
        Utils.LogDebug("BaristaGaiaHandler", "onStatusUpdated: ");
        // The broadcast carries event value 3 and an empty Bundle under EXTRA_PARAMS, so a
        // receiver gets an empty bundle rather than null.
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIAEX_EVENT", 3);
        Bundle parameters = new Bundle();
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", parameters);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }
}
