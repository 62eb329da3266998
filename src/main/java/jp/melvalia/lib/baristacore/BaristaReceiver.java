/*
 * Receives local broadcasts about a connected device and routes each one to a listener callback.
 * onReceive picks a path by intent action: command responses and notifications go through
 * dispatchers that read integer codes from the extras, packet actions go to every listener, and
 * upgrade messages go to the upgrade listener. Each handler unpacks values from the EXTRA_PARAMS
 * bundle, falls back to defaults when the bundle is absent, and calls a listener looked up by
 * integer key in the shared map. registerListeners must supply that map before broadcasts arrive,
 * and register/unregister attach the receiver to LocalBroadcastManager.
 */
package jp.melvalia.lib.baristacore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

/**
 * ブロードキャストされたデータを受け取るためのレシーバクラス。
 *
 */
public class BaristaReceiver extends BroadcastReceiver {
    public static final String ACTION_HANDLE_NOTIFICATION = "jp.melvalia.barista.ACTION_HANDLE_NOTIFICATION";
    public static final String ACTION_HANDLE_RESPONSE = "jp.melvalia.barista.ACTION_HANDLE_RESPONSE";
    public static final String ACTION_CONFIRM_PACKET = "jp.melvalia.barista.ACTION_CONFIRM_PACKET";
    public static final String ACTION_RECEIVE_PACKET = "jp.melvalia.barista.ACTION_RECEIVE_PACKET";
    public static final String ACTION_UPGRADE_MESSAGE = "jp.melvalia.barista.ACTION_UPGRADE_MESSAGE";

    public static final String EXTRA_GAIAEX_COMMAND = "jp.melvalia.barista.EXTRA_GAIAEX_COMMAND";
    public static final String EXTRA_GAIAEX_EVENT = "jp.melvalia.barista.EXTRA_GAIAEX_EVENT";

    public static final String EXTRA_GAIA_COMMAND = "jp.melvalia.barista.EXTRA_GAIA_COMMAND";
    public static final String EXTRA_GAIA_EVENT = "jp.melvalia.barista.EXTRA_GAIA_EVENT";

    public static final String EXTRA_UPGRADE_MESSAGE = "jp.melvalia.barista.EXTRA_UPGRADE_MESSAGE";

    public static final String EXTRA_PARAMS = "jp.melvalia.barista.EXTRA_PARAMS";

    public static final String EXTRA_PACKET = "jp.melvalia.barista.EXTRA_PACKET";

    /**
     * {@code BaristaAPI}に指定されているリスナのマップ。
     */
    private Map<Integer, BaristaAPI.Listener> listeners = null;
    /**
     * Non-null only while this receiver is registered, so it also serves as the registration flag
     * for register and unregister.
     */
    private IntentFilter intentFilter = null;

    /**
     * Both switches always run: the first reads EXTRA_GAIA_COMMAND, the second
     * EXTRA_GAIAEX_COMMAND, and a missing extra yields -1, which matches no case. An intent
     * carrying both extras can therefore reach one handler from each switch.
     */
    private void dispatchGaiaCommand(Intent intent) {
        final int gaiaCommand = intent.getIntExtra(EXTRA_GAIA_COMMAND, -1);
        switch (gaiaCommand) {
        case 768:
            handleGetApiVersion(intent);
            break;

        case 772:
            handleGetApplicationVersion(intent);
            break;

        case 770:
            handleGetCurrentBatteryLevel(intent);
            break;

        case 647:
            handleGetLedControl(intent);
            break;

        case 519:
            handleSetLedControl(intent);
            break;

        case 658:
            handleGetAudioPromptLanguage(intent);
            break;

        case 530:
            handleSetAudioPromptLanguage(intent);
            break;

        case 660:
            handleGetEQControl(intent);
            break;

        case 532:
            handleSetEQControl(intent);
            break;

        case 666:
            handleGetEQParameter(intent);
            break;

        case 538:
            handleSetEQParameter(intent);
            break;

        case 672:
            handleGetUserEQControl(intent);
            break;

        case 544:
            handleSetUserEQControl(intent);
            break;

        case 661:
            handleGetBassBoost(intent);
            break;

        case 533:
            handleSetBassBoostControl(intent);
            break;

        case 662:
            handleGet3DEnhancementControl(intent);
            break;

        case 534:
            handleSet3DEnhancementControl(intent);
            break;
        }

        // The extended code is checked on its own; value 0 sends the payload to the vendor
        // listener even when the first switch already handled a command.
        final int gaiaExCommand = intent.getIntExtra(EXTRA_GAIAEX_COMMAND, -1);
        switch (gaiaExCommand) {
        case 0: // ベンダー応答
            handleReceiveVendorResponse(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Event codes 3 and 4 share the battery handler; the extended-code check afterwards works as
     * in dispatchGaiaCommand.
     */
    private void dispatchGaiaEvent(Intent intent) {
        final int gaiaEvent = intent.getIntExtra(EXTRA_GAIA_EVENT, -1);
        switch (gaiaEvent) {
        case 3:
        case 4:
            handleBatteryLevelUpdate(intent);
            break;

        case 11:
            handleUserActionNotification(intent);
            break;
        }

        final int gaiaExCommand = intent.getIntExtra(EXTRA_GAIAEX_COMMAND, -1);
        switch (gaiaExCommand) {
        case 0: // ベンダー通知
            handleReceiveVendorNotification(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Codes with no case, including -1 from a missing extra, are ignored.
     */
    private void dispatchUpgradeMessage(Intent intent) {
        final int upgradeMessage = intent.getIntExtra(EXTRA_UPGRADE_MESSAGE, -1);
        switch (upgradeMessage) {
        case 1: // 確認要求
            handleUpgradeConfirmation(intent);
            break;

        case 4: // 進捗
            handleUpgradeProgress(intent);
            break;

        case 2: // ステップ変更
            handleUpgradeStepChanged(intent);
            break;

        case 0: // 完了
            handleUpgradeFinish(intent);
            break;

        case 3: // エラー
            handleUpgradeError(intent);
            break;
        }
    }

    /**
     * listeners.get runs unguarded, so registerListeners must already have set the map; a value
     * stored under key 2 that is not an UpgradeListener makes the cast throw ClassCastException.
     */
    private BaristaAPI.UpgradeListener getUpgradeListener() {
        BaristaAPI.Listener listener = listeners.get(2);
        if (listener != null) {
            return (BaristaAPI.UpgradeListener) listener;
        }
        return null;
    }

    /**
     * Same lookup pattern for key 1; a missing entry returns null and the caller skips the
     * callback.
     */
    private BaristaAPI.BasicsListener getBasicsListener() {
        BaristaAPI.Listener listener = listeners.get(1);
        if (listener != null) {
            return (BaristaAPI.BasicsListener) listener;
        }
        return null;
    }

    /**
     * Same lookup pattern for key 4.
     */
    private BaristaAPI.EqualizerListener getEqualizerListener() {
        BaristaAPI.Listener listener = listeners.get(4);
        if (listener != null) {
            return (BaristaAPI.EqualizerListener) listener;
        }
        return null;
    }

    /**
     * Same lookup pattern for key 16.
     */
    private BaristaAPI.VendorListener getVendorListener() {
        BaristaAPI.Listener listener = listeners.get(16);
        if (listener != null) {
            return (BaristaAPI.VendorListener) listener;
        }
        return null;
    }

    /**
     * Sends the raw packet to each registered listener in the map's iteration order; data is null
     * if the intent has no EXTRA_PACKET.
     */
    private void handleConfirmPacket(Intent intent) {
        final byte[] data = intent.getByteArrayExtra(EXTRA_PACKET);
        for (Object value : listeners.values()) {
            BaristaAPI.Listener listener = (BaristaAPI.Listener) value;
            listener.onConfirmPacket(data);
        }
    }

    /**
     * Same fan-out as handleConfirmPacket, but calls onReceivePacket.
     */
    private void handleReceivePacket(Intent intent) {
        final byte[] data = intent.getByteArrayExtra(EXTRA_PACKET);
        for (Object value : listeners.values()) {
            BaristaAPI.Listener listener = (BaristaAPI.Listener) value;
            listener.onReceivePacket(data);
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a level of 0 (absent or actually zero) and any
     * negative level never reach the listener; for example Level=55 calls
     * onBatteryLevelUpdate(55).
     */
    private void handleBatteryLevelUpdate(Intent intent) {
        int batteryLevel = 0;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            batteryLevel = params.getInt("Level");
        }

        if (batteryLevel > 0) {
            BaristaAPI.BasicsListener listener = getBasicsListener();
            if (listener != null) {
                listener.onBatteryLevelUpdate(batteryLevel);
            }
        }
    }

    /**
     * Unlike the battery handler, this one always calls the listener, passing -1 when the bundle
     * or key is absent.
     */
    private void handleUpgradeConfirmation(Intent intent) {
        int confirmation = -1;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            confirmation = params.getInt("ConfirmationType", -1);
        }

        BaristaAPI.UpgradeListener listener = getUpgradeListener();
        if (listener != null) {
            listener.onUpgradeRequestConfirmation(confirmation);
        }
    }

    /**
     * Without a bundle the listener receives -1.0 and -1; with a bundle, missing keys give 0.0 and
     * 0 instead, because no defaults are passed to getDouble and getLong.
     */
    private void handleUpgradeProgress(Intent intent) {
        double percent = -1.0;
        long seconds = -1;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            percent = params.getDouble("Percentage");
            seconds = params.getLong("RemainingTime");
        }

        BaristaAPI.UpgradeListener listener = getUpgradeListener();
        if (listener != null) {
            listener.onUpgradeProgress(percent, seconds);
        }
    }

    /**
     * A missing bundle or Point key is reported as -1.
     */
    private void handleUpgradeStepChanged(Intent intent) {
        int point = -1;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            point = params.getInt("Point", -1);
        }

        BaristaAPI.UpgradeListener listener = getUpgradeListener();
        if (listener != null) {
            listener.onUpgradeStepHasChanged(point);
        }
    }

    /**
     * Both values default to -1 independently, so a bundle with only Error=5 yields
     * onUpgradeError(5, -1).
     */
    private void handleUpgradeError(Intent intent) {
        int errorId = -1;
        int returnCode = -1;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            errorId = params.getInt("Error", -1);
            returnCode = params.getInt("ReturnCode", -1);
        }

        BaristaAPI.UpgradeListener listener = getUpgradeListener();
        if (listener != null) {
            listener.onUpgradeError(errorId, returnCode);
        }
    }

    /**
     * The intent carries no data used here; only the callback fires.
     */
    private void handleUpgradeFinish(Intent intent) {
        BaristaAPI.UpgradeListener listener = getUpgradeListener();
        if (listener != null) {
            listener.onUpgradeFinish();
        }
    }

    /**
     * As with battery updates, an ActionId of 0 or below is dropped, so 0 cannot serve as a real
     * action id.
     */
    private void handleUserActionNotification(Intent intent) {
        int actionId = 0;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            actionId = params.getInt("ActionId");
        }

        if (actionId > 0) {
            BaristaAPI.BasicsListener listener = getBasicsListener();
            if (listener != null) {
                listener.onUserActionNotification(actionId);
            }
        }
    }

    /**
     * All three ids default to 0 and the callback fires even when the bundle is missing; note the
     * key ProductID differs in case from VendorId.
     */
    private void handleGetApiVersion(Intent intent) {
        int vendorIdSource = 0;
        int vendorId = 0;
        int productId = 0;

        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            vendorIdSource = params.getInt("VendorIdSource");
            vendorId = params.getInt("VendorId");
            productId = params.getInt("ProductID");
        }

        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onGetApiVersion(vendorIdSource, vendorId, productId);
        }
    }

    /**
     * version stays null if the bundle or the SoftwareVersion key is missing, so the listener must
     * accept a null string.
     */
    private void handleGetApplicationVersion(Intent intent) {
        int productId = 0;
        String version = null;
        long buildNumber = 0;

        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            productId = params.getInt("ProductID");
            version = params.getString("SoftwareVersion");
            buildNumber = params.getLong("BuildNumber");
        }

        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onGetApplicationVersion(productId, version, buildNumber);
        }
    }

    /**
     * Unlike handleBatteryLevelUpdate, a level of 0 is still passed on here.
     */
    private void handleGetCurrentBatteryLevel(Intent intent) {
        int batteryLevel = 0;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            batteryLevel = params.getInt("CurrentBatteryLevel");
        }
        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onGetCurrentBatteryLevel(batteryLevel);
        }
    }

    /**
     * A missing bundle or Enable key reports false.
     */
    private void handleGetLedControl(Intent intent) {
        boolean enable = false;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            enable = params.getBoolean("Enable");
        }

        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onGetLedControl(enable);
        }
    }

    /**
     * Set responses carry no values, so only the acknowledgement callback fires.
     */
    private void handleSetLedControl(Intent intent) {
        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onSetLedControl();
        }
    }

    /**
     * Number defaults to 0 when absent.
     */
    private void handleGetAudioPromptLanguage(Intent intent) {
        int number = 0;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            number = params.getInt("Number");
        }

        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onGetAudioPromptLanguage(number);
        }
    }

    /**
     * Acknowledgement only, like handleSetLedControl.
     */
    private void handleSetAudioPromptLanguage(Intent intent) {
        BaristaAPI.BasicsListener listener = getBasicsListener();
        if (listener != null) {
            listener.onSetAudioPromptLanguage();
        }
    }

    /**
     * Same unpacking as handleGetLedControl, sent to the equalizer listener.
     */
    private void handleGetEQControl(Intent intent) {
        boolean enable = false;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            enable = params.getBoolean("Enable");
        }

        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onGetEQControl(enable);
        }
    }

    /**
     * Acknowledgement only.
     */
    private void handleSetEQControl(Intent intent) {
        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onSetEQControl();
        }
    }

    /**
     * All three values default to -1, and the callback is chosen from which keys arrived:
     * MasterGain and Band both present calls onGetEQParameter(band, parameter), MasterGain alone
     * calls onGetMasterGain(gain), and a missing MasterGain calls nothing. For example
     * MasterGain=3 with no Band calls onGetMasterGain(3).
     */
    private void handleGetEQParameter(Intent intent) {
        int gain = -1;
        int parameter = -1;
        int band = -1;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            gain = params.getInt("MasterGain", -1);
            parameter = params.getInt("Parameter", -1);
            band = params.getInt("Band", -1);
        }

        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            if (gain != -1 && band != -1) {
                listener.onGetEQParameter(band, parameter);
            } else if (gain != -1) {
                listener.onGetMasterGain(gain);
            }
        }
    }

    /**
     * Acknowledgement only.
     */
    private void handleSetEQParameter(Intent intent) {
        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onSetEQParameter();
        }
    }

    /**
     * Enable defaults to false when absent.
     */
    private void handleGetUserEQControl(Intent intent) {
        boolean enable = false;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            enable = params.getBoolean("Enable");
        }

        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onGetUserEQControl(enable);
        }
    }

    /**
     * Acknowledgement only.
     */
    private void handleSetUserEQControl(Intent intent) {
        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onSetUserEQControl();
        }
    }

    /**
     * Enable defaults to false when absent.
     */
    private void handleGetBassBoost(Intent intent) {
        boolean enable = false;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            enable = params.getBoolean("Enable");
        }

        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onGetBassBoost(enable);
        }
    }

    /**
     * Acknowledgement only.
     */
    private void handleSetBassBoostControl(Intent intent) {
        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onSetBassBoostControl();
        }
    }

    /**
     * Enable defaults to false when absent.
     */
    private void handleGet3DEnhancementControl(Intent intent) {
        boolean enable = false;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            enable = params.getBoolean("Enable");
        }

        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onGet3DEnhancementControl(enable);
        }
    }

    /**
     * Acknowledgement only.
     */
    private void handleSet3DEnhancementControl(Intent intent) {
        BaristaAPI.EqualizerListener listener = getEqualizerListener();
        if (listener != null) {
            listener.onSet3DEnhancementControl();
        }
    }

    /**
     * Unlike the other handlers, a missing payload suppresses the callback, so the listener never
     * sees a null array.
     */
    private void handleReceiveVendorNotification(Intent intent) {
        byte[] payload = null;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            payload = params.getByteArray("Bytes");
        }

        BaristaAPI.VendorListener listener = getVendorListener();
        if (payload != null && listener != null) {
            listener.onReceiveVendorNotification(payload);
        }
    }

    /**
     * Same null-payload rule as handleReceiveVendorNotification, for responses.
     */
    private void handleReceiveVendorResponse(Intent intent) {
        byte[] payload = null;
        final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
        if (params != null) {
            payload = params.getByteArray("Bytes");
        }

        BaristaAPI.VendorListener listener = getVendorListener();
        if (payload != null && listener != null) {
            listener.onReceiveVendorResponse(payload);
        }
    }

    /**
     * Builds the filter and registers only on the first call; repeated calls do nothing until
     * unregister clears intentFilter.
     */
    void register(final Context ctx) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_HANDLE_RESPONSE);
            intentFilter.addAction(ACTION_HANDLE_NOTIFICATION);
            intentFilter.addAction(ACTION_CONFIRM_PACKET);
            intentFilter.addAction(ACTION_RECEIVE_PACKET);
            intentFilter.addAction(ACTION_UPGRADE_MESSAGE);
            // Local registration means only broadcasts sent through LocalBroadcastManager in this
            // process reach onReceive.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(this, intentFilter);
        }
    }

    /**
     * Clearing intentFilter after unregistering lets a later register call subscribe again;
     * calling this while unregistered does nothing.
     */
    void unregister(final Context ctx) {
        if (intentFilter != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
            intentFilter = null;
        }
    }

    /**
     * Marked final so subclasses cannot replace the action routing; actions outside the five
     * constants fall to default and are ignored.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Switching on a String calls action.equals, so an intent without an action would throw
        // here.
        switch (action) {
        case ACTION_HANDLE_RESPONSE:
            this.dispatchGaiaCommand(intent);
            break;

        case ACTION_HANDLE_NOTIFICATION:
            this.dispatchGaiaEvent(intent);
            break;

        case ACTION_CONFIRM_PACKET:
            this.handleConfirmPacket(intent);
            break;

        case ACTION_RECEIVE_PACKET:
            this.handleReceivePacket(intent);
            break;

        case ACTION_UPGRADE_MESSAGE:
            this.dispatchUpgradeMessage(intent);
            break;

        default:
            break;
        }
    }

    /**
     * The map is stored by reference, so later changes made by the caller, or removals made here,
     * are shared between both sides.
     */
    public void registerListeners(Map<Integer, BaristaAPI.Listener> listeners) {
        this.listeners = listeners;
    }

    /**
     * Removes one listener by key from the shared map; the getters then return null for that key
     * and its callbacks stop.
     */
    public void unregisterListener(Integer id) {
        if (listeners != null)
            listeners.remove(id);
    }

    /**
     * Empties the shared map but keeps the reference, so lookups return null and packet fan-out
     * reaches no one.
     */
    public void unregisterListeners() {
        if (listeners != null)
            listeners.clear();
    }
}
