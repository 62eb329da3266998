/*
 * Turns equalizer callbacks from EqualizerGaiaManager into in-process broadcasts with the action
 * ACTION_HANDLE_RESPONSE. Each broadcast carries an integer command code under EXTRA_GAIA_COMMAND
 * and a Bundle under EXTRA_PARAMS. Replies to "get" callbacks put the reported value in that
 * Bundle: the activation flag under "Enable", or the preset under "Preset". Replies to "set"
 * callbacks send an empty Bundle. Every send looks up LocalBroadcastManager from the stored
 * Context, so only receivers in the same process registered there receive these intents.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

public class EqualizerGaiaHandler implements EqualizerGaiaManager.Listener {

    /**
     * Used only to obtain the LocalBroadcastManager for each send, so it must stay valid for as
     * long as callbacks can arrive.
     */
    private Context context;

    public EqualizerGaiaHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onGetControlActivationState(int control, boolean isActivated) {
        Utils.LogDebug("EqualizerGaiaHandler", "onGetControlActivationState: " + control + " activated: " + isActivated);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        // Control 1 maps to 662, 2 to 661 and 3 to 672. For example, control 2 with isActivated
        // true broadcasts command 661 with Enable=true. Any other control goes to
        // onControlNotSupported and returns, so no broadcast without a command code is sent.
        switch (control) {
            default:
                onControlNotSupported(control);
                return;
            case 1:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 662);
                break;
            case 2:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 661);
                break;
            case 3:
                intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 672);
                break;
        }
        // This is reached only after one of the three known controls has set the command code.
        Bundle params = new Bundle();
        params.putBoolean("Enable", isActivated);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetPreset(int preset) {
        Utils.LogDebug("EqualizerGaiaHandler", "onGetPreset: " + preset);
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 660);
        Bundle params = new Bundle();
        // The preset value is forwarded exactly as received, without a range check.
        params.putInt("Preset", preset);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onControlNotSupported(int control) {

    }

    @Override
    public void onSet3DEnhancementControl() {
        Utils.LogDebug("EqualizerGaiaHandler", "onSet3DEnhancementControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 534);
        // An empty Bundle is still attached so that receivers always find a params extra, as they
        // do for the get responses.
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onSetBassBoostControl() {
        Utils.LogDebug("EqualizerGaiaHandler", "onSetBassBoostControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 533);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onSetPreset() {
        Utils.LogDebug("EqualizerGaiaHandler", "onSetPreset");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 532);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGAIAPacketReceived(byte[] packet) {


    }

    @Override
    public void confirmGAIAPacket(byte[] packet) {


    }

    @Override
    public void onSetUserEQControl() {
        Utils.LogDebug("EqualizerGaiaHandler", "onSetUserEQControl");
        Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 544);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", new Bundle());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
