/*
 * Turns custom-equalizer manager callbacks into app-local broadcasts with action
 * ACTION_HANDLE_RESPONSE, a command number under EXTRA_GAIA_COMMAND and a Bundle under
 * EXTRA_PARAMS. A set acknowledgement sends command 538 with an empty bundle. Each band read sends
 * command 666 with "Band" and "Parameter" ints, and the master gain sends "MasterGain" instead.
 * Incorrect-state reports are only logged, and the raw packet and control callbacks do nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.model.equalizer.parameters.Filter;
import jp.melvalia.lib.baristacore.util.Utils;

public class CustomEqualizerGaiaHandler implements CustomEqualizerGaiaManager.Listener {

    private Context context;

    public CustomEqualizerGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSetEQParameter() {
        Utils.LogDebug("CustomEqualizer", "onSetEQParameter");
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // The bundle is empty but never null, so receivers can read EXTRA_PARAMS without a null
        // check.
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 538);
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onIncorrectState() {
        // Only logs, and no broadcast is sent.
        Utils.LogDebug("CustomEqualizer", "onIncorrectState");
    }

    @Override
    public void onGetFilter(int bandNumber, Filter filter) {
        Utils.LogDebug("CustomEqualizer", "onGetFilter(" + bandNumber + "): " + filter);
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", bandNumber);
        // The filter is sent as its enum ordinal. Reordering the Filter constants therefore
        // changes the number that receivers see.
        params.putInt("Parameter", filter.ordinal());
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onGetQuality(int bandNumber, int quality) {
        // Quality, frequency and gain broadcasts have exactly the same layout as the filter one
        // (command 666, "Band" and "Parameter"), so nothing in the broadcast tells these four
        // kinds apart.
        Utils.LogDebug("CustomEqualizer", "onGetQuality(" + bandNumber + "): " + quality);
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", bandNumber);
        params.putInt("Parameter", quality);
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onGetFrequency(int bandNumber, int frequency) {
        Utils.LogDebug("CustomEqualizer", "onGetFrequency(" + bandNumber + "): " + frequency);
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", bandNumber);
        params.putInt("Parameter", frequency);
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onGetGain(int bandNumber, int gain) {
        Utils.LogDebug("CustomEqualizer", "onGetGain(" + bandNumber + "): " + gain);
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("Band", bandNumber);
        params.putInt("Parameter", gain);
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onGetMasterGain(int masterGain) {
        // This broadcast has no "Band" key, so a receiver reading "Band" gets the Bundle default.
        Utils.LogDebug("CustomEqualizer", "onGetMasterGain: " + masterGain);
        Intent updateIntent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 666);
        Bundle params = new Bundle();
        params.putInt("MasterGain", masterGain);
        updateIntent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onGAIAPacketReceived(byte[] bytes) {

    }

    @Override
    public void confirmGAIAPacket(byte[] bytes) {

    }

    @Override
    public void onControlNotSupported() {
    }
}
