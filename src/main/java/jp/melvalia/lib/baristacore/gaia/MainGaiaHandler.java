/*
 * Turns MainGaiaManager.Listener callbacks into local broadcasts. Device notifications go out as
 * ACTION_HANDLE_NOTIFICATION with a number under EXTRA_GAIA_EVENT, and command responses go out as
 * ACTION_HANDLE_RESPONSE with a number under EXTRA_GAIA_COMMAND. Each broadcast carries its values
 * in a Bundle under EXTRA_PARAMS. LocalBroadcastManager.sendBroadcast is asynchronous, so
 * receivers run after the callback has returned. The callbacks for raw packets, confirmed packets,
 * supported features and unsupported information send nothing.
 */
package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Keeps only the context, which is needed to get the LocalBroadcastManager for each broadcast; no
 * state is carried from one callback to the next.
 */
public class MainGaiaHandler implements MainGaiaManager.Listener {
    private Context context;

    public MainGaiaHandler(Context context) {
        this.context = context;
    }

    /**
     * Left empty, so a confirmed packet produces no broadcast from this handler.
     */
    @Override
    public void confirmGAIAPacket(byte[] packet) {

    }

    /**
     * Decrease and increase share the Level key and differ only in event number, 3 here and 4
     * below, so a receiver must read EXTRA_GAIA_EVENT to learn the direction.
     */
    @Override
    public void onBatteryLevelDecreased(int level) {
        Utils.LogDebug("MainGaiaHandler", "onBatteryLevelUpdated: " + level + "[mV]");

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 3);

        Bundle params = new Bundle();
        params.putInt("Level", level);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onBatteryLevelIncreased(int level) {
        Utils.LogDebug("MainGaiaHandler", "onBatteryLevelUpdated: " + level + "[mV]");

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 4);

        Bundle params = new Bundle();
        params.putInt("Level", level);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Both true and false are broadcast with event 9, so receivers hear of plugging in and of
     * unplugging alike.
     */
    @Override
    public void onChargerConnected(boolean connected) {
        Utils.LogDebug("MainGaiaHandler", "onChargerConnected: " + connected);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 9);

        Bundle params = new Bundle();
        params.putBoolean("Connected", connected);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only logged, so receivers never learn of supported features through this handler.
     */
    @Override
    public void onFeatureSupported(int feature) {
        Utils.LogDebug("MainGaiaHandler", "onFeatureSupported: " + feature);
    }

    /**
     * Left empty; raw incoming packets are not broadcast from here.
     */
    @Override
    public void onGAIAPacketReceived(byte[] packet) {

    }

    /**
     * The three parts travel as separate ints, and receivers join them themselves; parts 1, 2 and
     * 3 would appear as 1.2.3, as in the log line.
     */
    @Override
    public void onGetAPIVersion(int versionPart1, int versionPart2, int versionPart3) {
        Utils.LogDebug("MainGaiaHandler", "onGetAPIVersion: " + versionPart1 + "." + versionPart2 + "." + versionPart3);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 768);

        Bundle params = new Bundle();
        params.putInt("VersionPart1", versionPart1);
        params.putInt("VersionPart2", versionPart2);
        params.putInt("VersionPart3", versionPart3);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * BuildNumber is stored with putLong and SoftwareVersion with putString, so receivers must
     * read them with getLong and getString; a Bundle getter of the wrong type returns its default
     * value.
     */
    @Override
    public void onGetApplicationVersion(int productId, String softwareVersion, long buildNumber) {
        Utils.LogDebug("MainGaiaHandler", "onGetApplicationVersion: " + productId + "," + softwareVersion + "," + buildNumber);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 772);

        Bundle params = new Bundle();
        params.putInt("ProductID", productId);
        params.putString("SoftwareVersion", softwareVersion);
        params.putLong("BuildNumber", buildNumber);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The language value goes under the general key Number rather than under a key named for the
     * language.
     */
    @Override
    public void onGetAudioPromptLanguage(int promptLang) {
        Utils.LogDebug("MainGaiaHandler", "onGetAudioPromptLanguage: " + promptLang);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 658);

        Bundle params = new Bundle();
        params.putInt("Number", promptLang);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetBatteryLevel(int currentLevel) {
        Utils.LogDebug("MainGaiaHandler", "onGetBatteryLevel: " + currentLevel);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 770);

        Bundle params = new Bundle();
        params.putInt("CurrentBatteryLevel", currentLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The get response carries the LED state under Enable, while onSetLedControl carries only an
     * acknowledgement under Succeeded.
     */
    @Override
    public void onGetLedControl(boolean enable) {
        Utils.LogDebug("MainGaiaHandler", "onGetLedControl: " + enable);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 647);

        Bundle params = new Bundle();
        params.putBoolean("Enable", enable);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onGetRSSILevel(int currentLevel) {
        Utils.LogDebug("MainGaiaHandler", "onGetRSSILevel: " + currentLevel);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 769);

        Bundle params = new Bundle();
        params.putInt("CurrentBatteryLevel", currentLevel);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only logged; no broadcast is sent for this case.
     */
    @Override
    public void onInformationNotSupported(int informationNotSupported) {
        Utils.LogDebug("MainGaiaHandler", "onInformationNotSupported: " + informationNotSupported);
    }

    /**
     * Set responses carry only the acknowledgement flag, not the value that was set, so a receiver
     * that needs the value must remember what it asked for.
     */
    @Override
    public void onSetAudioPromptLanguage(boolean ack) {
        Utils.LogDebug("MainGaiaHandler", "onSetAudioPromptLanguage: " + ack );

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 530);

        Bundle params = new Bundle();
        params.putBoolean("Succeeded", ack);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onSetLedControl(boolean ack) {
        Utils.LogDebug("MainGaiaHandler", "onSetLedControl: " + ack );

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_RESPONSE");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_COMMAND", 519);

        Bundle params = new Bundle();
        params.putBoolean("Succeeded", ack);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The action id from the device is passed on unchanged under ActionId with event 11.
     */
    @Override
    public void onUserActionNotification(int action) {
        Utils.LogDebug("MainGaiaHandler", "onUserActionNotification: " + action);

        final Intent intent = new Intent("jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION");
        intent.putExtra("jp.melvalia.barista.EXTRA_GAIA_EVENT", 11);

        Bundle params = new Bundle();
        params.putInt("ActionId", action);
        intent.putExtra("jp.melvalia.barista.EXTRA_PARAMS", params);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
