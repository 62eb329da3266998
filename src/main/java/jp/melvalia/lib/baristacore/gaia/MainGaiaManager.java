package jp.melvalia.lib.baristacore.gaia;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.qualcomm.libraries.gaia.GAIA;
import com.qualcomm.libraries.gaia.GaiaException;
import com.qualcomm.libraries.gaia.GaiaUtils;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.melvalia.lib.baristacore.model.Preference;
import jp.melvalia.lib.baristacore.util.Utils;

/**
 * Class used for processing features linked to the basic GAIAs commands, like notifications for low battery or charger connection.
 */

public class MainGaiaManager extends AGaiaManager{

    private static final boolean debugEnabled = Preference.DEBUG;

    private static final byte[] ON_VALUE = new byte[]{0x01};
    private static final byte[] OFF_VALUE = new byte[]{0x00};

    /**
     * Keyed by Information.BATTERY or Information.RSSI. A present key means periodic polling is
     * on. A value of true means the next level reply should schedule another poll, and false means
     * one is already scheduled. The map is static, so all instances share it, and every access
     * locks on the map itself.
     */
    private static final ArrayMap<Integer,Boolean> notificationStates = new ArrayMap<>();

    /**
     * Matches the number of constants in Features, 0 to 4.
     */
    public static final int FEATURES_NUMBER = 5;

    public interface Listener extends AGaiaManager.Listener {
        void onGetRSSILevel(int value);
        void onGetBatteryLevel(int value);
        void onGetLedControl(boolean enable);

        void onBatteryLevelDecreased(int level);
        void onBatteryLevelIncreased(int level);

        void onGetAudioPromptLanguage(int value);
        void onSetAudioPromptLanguage(boolean success);

        void onGetAPIVersion(int major, int minor, int patchVersion);

        void onGetApplicationVersion(int productId, String softwareVersion, long buildNumber);

        void onSetLedControl(boolean success);

        void onUserActionNotification(int userAction);

        void onFeatureSupported(int featureId);

        void onInformationNotSupported(int infoId);

        void onChargerConnected(boolean connected);
    }

    private final String tag = "MainGaiaManager";

    private Context context;

    /**
     * Built with no Looper argument, so the polling runnables run on the thread that constructed
     * the manager, and that thread must have a Looper.
     */
    private final Handler handler = new Handler();

    /**
     * Fires 5 seconds after a battery reply and does nothing once the subscription key is gone. It
     * sets the flag back to true so that the reply to this request schedules the next poll.
     */
    private final Runnable batteryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (notificationStates) {
                if (notificationStates.containsKey(Information.BATTERY)) {
                    notificationStates.put(Information.BATTERY, true);
                    getInformation(Information.BATTERY);
                }
            }
        }
    };

    /**
     * Same cycle as batteryRunnable, for RSSI.
     */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (notificationStates) {
                if (notificationStates.containsKey(Information.RSSI)) {
                    notificationStates.put(Information.RSSI, true);
                    getInformation(Information.RSSI);
                }
            }
        }
    };

    public MainGaiaManager(Context context, int transportType){
        super(transportType);
        this.identifier = 0;
        // Vendor 10 is also the one manageReceivedPacket accepts and the one the notification
        // packets are built with.
        this.mVendor = 10;
        this.handleNotification = true;
        // getListener casts this to Listener, so the handler must implement it.
        this.mListener = new MainGaiaHandler(context);
        this.context = context;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Information {
        int BATTERY = 1;
        int RSSI = 2;
        int API_VERSION = 3;
        int LED = 4;
        int APPLICATION_VERSION = 5;
        int PROMPT = 6;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Features {
        int LED = 0;
        int EQUALIZER = 1;
        int TWS = 2;
        int REMOTE_CONTROL = 3;
        int UPGRADE = 4;
    }

    /**
     * Request information from the connected device.
     * <p>
     * Information are asked asynchronously so to process the information, the {@link MainGaiaManager.Listener} used by the manager must implement the information concerned by the command.
     *
     * @param infoId int value representing the information to retrieve
     */
    public void getInformation(@Information int infoId){
        // These command numbers are the ones receiveSuccessfulAcknowledgement switches on, so
        // changing one here without the other loses the reply. Unknown ids return without sending
        // anything.
        int command;
        switch (infoId){
            case Information.BATTERY:
                command = 770;
                break;
            case Information.RSSI:
                command = 769;
                break;
            case Information.API_VERSION:
                command = 768;
                break;
            case Information.LED:
                // Same command checkFeatureSupport uses for Features.LED, so a plain LED read also
                // reports the LED feature.
                command = 647;
                break;
            case Information.APPLICATION_VERSION:
                command = 772;
                break;
            case Information.PROMPT:
                command = 658;
                break;
            default :
                return;
        }
        GaiaPacket packet = createPacket(command);
        createRequest(packet);
    }

    /**
     * Check if a feature is supported by the connected device.
     *
     * @param featureId id of the feature to check.
     */
    public void checkFeatureSupport(@Features int featureId){
        // Every ack passes through notifyFeatureSupported. The equalizer check sends four requests
        // and the TWS check sends two, so one check may fire onFeatureSupported several times.
        // Unknown ids send nothing.
        int cmdId;
        switch(featureId){
            case Features.LED:
                cmdId = 647;
                break;
            case Features.EQUALIZER:
                createRequest(createPacket(662));
                createRequest(createPacket(661));
                createRequest(createPacket(672));
                cmdId = 660;
                break;
            case Features.TWS:
                createRequest(createPacket(676));
                cmdId = 677;
                break;
            case Features.REMOTE_CONTROL:
                cmdId = 543;
                break;
            case Features.UPGRADE:
                cmdId = 1600;
                break;
            default:
                return;
        }
        createRequest(createPacket(cmdId));
    }

    /**
     * Set the audio prompt language for the connected device.
     *
     * @param langId byte value corresponding to the index of the language in the connected device's table, reset or auto detect is not allowed here.
     */
    public void setAudioPromptLanguage(int langId){
        // Only the low 8 bits are sent, so 257 goes out as 1.
        byte[] value = { (byte) langId };
        GaiaPacket packet = createPacketWithPayload(530, value);
        createRequest(packet);
    }

    /**
     * Get notifications for some of the device's informations (battery and rssi).
     * <p>
     * If the value is set to true, we start receiving notifications of every changes of the information. Else, we stop receiving it.
     * Other ids are ignored.
     *
     * @param infoId Id of the information concerned. Only {@link Information#BATTERY} or {@link Information#RSSI} can be used.
     * @param enable Boolean representing the final state of the notification (true to activate and false to deactivate).
     */
    public void getNotifications(@Information int infoId, boolean enable){
        switch (infoId){
            case Information.BATTERY:
                this.setBatteryNotification(enable);
                break;
            case Information.RSSI:
                this.setRssiNotification(enable);
                break;
            default:
                break;
        }
    }

    private void setBatteryNotification(boolean enable) {
        int subscriptionId = Information.BATTERY;
        synchronized (notificationStates){
            // Enabling also registers event 9 for charger notifications. It then starts the poll
            // cycle with an immediate request, and the reply to that request schedules the next
            // one.
            if(enable){
                // 9: charger connection event
                sendEventRegistration(9);
                notificationStates.put(subscriptionId, true);
                getInformation(Information.BATTERY);
            } else{
                // With the key removed, a reply already in flight cannot reschedule, since
                // receiveBatteryLevel only posts while the key is present.
                notificationStates.remove(subscriptionId);
                handler.removeCallbacks(batteryRunnable);
                sendCancelNotification(9);
            }
        }
    }

    private void setRssiNotification(boolean enable) {
        int subscriptionId = Information.RSSI;
        synchronized (notificationStates){
            // RSSI has no event registration here, so its updates come only from the 5-second
            // polling.
            if(enable){
                notificationStates.put(subscriptionId, true);
                getInformation(Information.RSSI);
            }else{
                notificationStates.remove(subscriptionId);
                handler.removeCallbacks(rssiRunnable);
            }
        }
    }

    /**
     * Sends the cancel command for any event id and leaves the polling state in notificationStates
     * untouched.
     */
    public void cancelNotification(int notificationId){
        sendCancelNotification(notificationId);
    }

    public void setLedState(boolean onState){
        // The ack for 519 reports onSetLedControl(true) and the LED feature. A failure with status
        // 1 reports false.
        byte[] value = onState ? ON_VALUE : OFF_VALUE;
        GaiaPacket packet = createPacketWithPayload(519, value);
        createRequest(packet);
    }

    public void registerUserActionNotification(){
        // 11: user action event
        sendEventRegistration(11);
    }

    /**
     * Register a notification when the battery level of the device goes above (or equals) a value.
     * This is used in a situation where the phone requires a notification every x percent of device battery increase.
     *
     * @param bbt the battery level value (0-100) for which a notification is received when battery level is above
     */
    public void registerBatteryIncreaseNotification(int bbt) {
        // Sent as two bytes, high byte first.
        sendRegisterNotification(4, bbt);
    }

    /**
     * Register a notification when the battery level of the device goes below (or equals) a value.
     * This is used in a situation where the phone requires a notification every x percent of device battery decrease.
     *
     * @param bbt the battery level value (0-100) for which a notification is received when battery level is below
     */
    public void registerBatteryDecreaseNotification(int bbt) {
        sendRegisterNotification(3, bbt);
    }

    /**
     * Register a notification when the RSSI of the device goes below (or equals) a value.
     *
     * @param rssiThreshold level value for which a notification is received when RSSI level is under
     */
    public void registerRSSIDecreaseNotification(int rssiThreshold) {
        // Sent as a single byte, so only the low 8 bits of the threshold reach the device.
        sendRegisterNotification(1, rssiThreshold);
    }

    /**
     * Register a notification when the RSSI of the device goes above (or equals) a value.
     *
     * @param rssiThreshold level value for which a notification is received when RSSI level is over
     */
    public void registerRSSIIncreaseNotification(int rssiThreshold) {
        sendRegisterNotification(2, rssiThreshold);
    }

    /**
     * Utility method to register a notification to be received from the device every change.
     *
     * @param eventId id of the notification to receive
     */
    private void sendEventRegistration(int eventId){
        // A GaiaException is only logged: the request is dropped and the caller is not told.
        try {
            // COMMAND_REGISTER_NOTIFICATION with no payload registers for every occurrence of the
            // event. sendCancelNotification uses COMMAND_CANCEL_NOTIFICATION with the same event id
            // to stop it.
            GaiaPacket registerEventPacket = GaiaPacket.buildGaiaNotificationPacket(10,
                    GAIA.COMMAND_REGISTER_NOTIFICATION, eventId, null, getTransportType());
            createRequest(registerEventPacket);
        } catch (GaiaException e) {
            Log.e(tag, e.getMessage());
        }
    }

    /**
     * Utility method to register a notification to be received from the device for a specific case.
     *
     * @param event a notification id to register
     * @param rate  a rate value to specify when to send the notification
     */
    private void sendRegisterNotification(int event, int rate) {
        try {
            byte[] payload = null;
            switch (event) {
                // battery thresholds: two bytes
                case 3:
                case 4:
                    // Two bytes, high byte first: 300 becomes {0x01, 0x2C}.
                    payload = new byte[] { (byte) (rate >>> 8), (byte) rate };
                    break;
                // RSSI thresholds: one byte
                case 1:
                case 2:
                    // Low byte only: -70 becomes 0xBA.
                    payload = new byte[] { (byte) rate };
                    break;
                case 6:
                    // Four bytes, high byte first.
                    payload = new byte[]{(byte) (rate >>> 24), (byte) (rate >>> 16), (byte) (rate >>> 8), (byte) rate};
                    break;
                default:
                    // Any other event id sends nothing.
                    return;
            }
            GaiaPacket registerNotificationPacket = GaiaPacket.buildGaiaNotificationPacket(
                    10, GAIA.COMMAND_REGISTER_NOTIFICATION,
                    event, payload, getTransportType());
            createRequest(registerNotificationPacket);
        } catch (GaiaException exception) {
            Log.e(tag, exception.getMessage());
        }
    }

    /**
     * Utility method to stop notification with ID {@code notificationId}
     * @param notificationId ID of the notification.
     */
    private void sendCancelNotification(int notificationId){
        try {
            GaiaPacket cancelEventPacket = GaiaPacket.buildGaiaNotificationPacket(10,
                    GAIA.COMMAND_CANCEL_NOTIFICATION,
                    notificationId, null, getTransportType());
            createRequest(cancelEventPacket);
        } catch (GaiaException exception) {
            Log.e(tag, exception.getMessage());
        }
    }

    /**
     * Handle received acknowledgment from the connected device.
     * <p>
     * It forwards the received information to the callbacks of the manager.
     *
     * @param packet GaiaPacket containing the acknowledgment
     */
    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet){
        Log.i(tag, "ACK : Successful");
        // Runs for every successful ack before the per-command handling, so a reply to a read also
        // counts as feature support.
        notifyFeatureSupported(packet.getCommand());
        switch (packet.getCommand()){
            case 768:
                receiveApiVersionAck(packet);
                break;
            case 519:
                getListener().onSetLedControl(true);
                break;
            case 647:
                receiveLedControlAck(packet);
                break;
            case 772:
                receiveApplicationVersionAck(packet);
                break;
            case 658:
                receiveAudioPromptLanguage(packet);
                break;
            case 530:
                getListener().onSetAudioPromptLanguage(true);
                break;
            case 769:
                receiveRssiLevel(packet);
                break;
            case 770:
                receiveBatteryLevel(packet);
                break;
            // The upgrade check is a chain. The ack for 1600 sends 1602, the ack for 1602 sends
            // 1601, and only the ack for 1601 reports Features.UPGRADE.
            case 1600:
                createRequest(createPacket(1602));
                break;
            case 1602:
                createRequest(createPacket(1601));
                break;
        }
    }

    /**
     * Handle received error message from the connected device.
     * <p>
     * It forwards the received information to the callbacks of the manager.
     *
     * @param packet GaiaPacket containing the acknowledgment
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        Log.w(tag, "ACK Unsuccessful : " + GAIA.getStatusToString(packet.getStatus()));
        // Any status other than 1 still counts the command as a supported feature and keeps the
        // upgrade chain going. Only status 1 ends the chain.
        if(packet.getStatus() != 1){
            notifyFeatureSupported(packet.getCommand());
            notifyInformationNotSupported(packet.getCommand());
            GaiaPacket packet1;
            if(packet.getCommand() == 1600){
                packet1 = createPacket(1602);
            } else if(packet.getCommand() == 1602){
                packet1 = createPacket(1601);
            } else {
                return;
            }
            createRequest(packet1);
        } else {
            // With status 1, only the two set commands report false to the listener. Other
            // commands get just the not-supported callback where one is mapped.
            notifyInformationNotSupported(packet.getCommand());
            switch (packet.getCommand()) {
                case 519:
                    getListener().onSetLedControl(false);
                    break;
                case 530:
                    getListener().onSetAudioPromptLanguage(false);
                    break;
            }
        }
    }

    private void notifyInformationNotSupported(int commandId){
        switch (commandId){
            case 770:
                getListener().onInformationNotSupported(Information.BATTERY);
                synchronized (notificationStates) {
                    // Dropping the key stops polling: a pending batteryRunnable then finds no key
                    // and sends nothing.
                    if(notificationStates.containsKey(Information.BATTERY)){
                        notificationStates.remove(Information.BATTERY);
                    }
                }
                break;

            case 769:
                getListener().onInformationNotSupported(Information.RSSI);
                synchronized (notificationStates) {
                    if(notificationStates.containsKey(Information.RSSI)){
                        notificationStates.remove(Information.RSSI);
                    }
                }
                break;
            case 768:
                getListener().onInformationNotSupported(Information.API_VERSION);
                break;
            case 647:
                getListener().onInformationNotSupported(Information.LED);
                break;
            case 772:
                getListener().onInformationNotSupported(Information.APPLICATION_VERSION);
                break;
            // 658 (PROMPT) has no case, so an unsupported prompt read gives no callback.
            default:
                break;
        }
    }

    /**
     * Maps the read, set and check commands of a feature to that feature, so the same feature may
     * be reported more than once.
     */
    private void notifyFeatureSupported(int commandId){
        switch(commandId){
            case 519:
            case 647:
                getListener().onFeatureSupported(Features.LED);
                break;
            case 1601:
                getListener().onFeatureSupported(Features.UPGRADE);
                break;
            case 548:
            case 549:
            case 676:
            case 677:
                getListener().onFeatureSupported(Features.TWS);
                break;
            case 532:
            case 533:
            case 534:
            case 538:
            case 544:
            case 660:
            case 661:
            case 662:
            case 666:
            case 672:
                getListener().onFeatureSupported(Features.EQUALIZER);
                break;
            case 543:
                getListener().onFeatureSupported(Features.REMOTE_CONTROL);
                break;
        }
    }

    /**
     * Handle received notifications from the connected device.
     * <p>
     * It is used for updating and forwarding information to the different receivers of the application.
     *
     * @param packet GaiaPacket containing notification.
     * @return Boolean value indicating if the dispatching has been done properly ({@code true} if it was properly handled).
     */
    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        // Packets from any other vendor are returned as handled without inspection. Vendor 10
        // packets other than event notifications return false.
        boolean isOrigin = (packet.getVendorId() == 10);
        if (isOrigin) {
            switch (packet.getCommand()) {
                case GAIA.COMMAND_EVENT_NOTIFICATION:
                    return this.dispatchEvent(packet);
            }
        }else{
            return true;
        }
        return false;
    }

    /**
     * Analyse the packet to handle information notification transmitted by the device
     * before forwarding to the appropriate methods of the class.
     * This method is used with packets where event ID is 3 or 4 (battery thresholds),
     * 9 (charger connection) or 11 (user action).
     *
     * @param packet GaiaPacket containing notification
     */
    private boolean dispatchEvent(GaiaPacket packet) {
        // An empty payload is refused with status 5 and still counted as handled.
        if (packet.getPayload().length < 1) {
            createAcknowledgmentRequest(packet, 5, null);
            return true;
        }
        switch (packet.getEvent()) {
            case 11:
                return this.receiveEventUserAction(packet);
            case 3:
            case 4:
                return this.receiveEventBatteryThreshold(packet);
            case 9:
                return this.receiveEventChargerConnected(packet);
        }
        // Other event ids get no acknowledgment and return false.
        return false;
    }

    /**
     * Handle a received notification for user action.
     * Forward the information to the appropriate callbacks.
     *
     * @param packet GaiaPacket containing notification
     * @return Boolean confirming if the dispatching was successful
     */
    private boolean receiveEventUserAction(GaiaPacket packet) {
        GaiaPacketHelper helper = GaiaPacketHelper.parse(packet);

        int actionId = helper.getActionId();

        Utils.LogDebug(tag, "receiveEventUserAction: " + actionId);

        getListener().onUserActionNotification(actionId);

        createAcknowledgmentRequest(packet, 0, null);
        return true;

    }

    /**
     * Update information about level of threshold reached by the device's battery
     * when receiving notification about threshold reached for which a notification was set up.
     *
     * @param packet GaiaPacket containing notification.
     */
    private boolean receiveEventBatteryThreshold(GaiaPacket packet) {
        // Byte 0 holds the event and bytes 1 and 2 hold the level. A shorter payload gives no
        // callback but is still acknowledged with status 0.
        if (packet.getPayload().length >= 3) {
            int value = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 2, false);
            Utils.LogDebug(tag, "receiveEventBatteryThreshold level: " + value);
            if (packet.getEvent() == 4) {
                getListener().onBatteryLevelIncreased(value);
            } else if (packet.getEvent() == 3) {
                getListener().onBatteryLevelDecreased(value);
            }
        }
        createAcknowledgmentRequest(packet, 0, null);
        return true;
    }

    /**
     * Update information about the state of the charger.
     *
     * @param packet GaiaPacket containing notification
     * @return Boolean confirming if the dispatching was successful
     */
    private boolean receiveEventChargerConnected(GaiaPacket packet) {
        // Byte 1 equal to 1 means connected, and any other value reports disconnected. A payload
        // shorter than 2 bytes is refused with status 5 and gives no callback.
        if (packet.getPayload().length >= 2) {
            createAcknowledgmentRequest(packet, 0, null);
            boolean connected = (packet.getPayload()[1] == 1);
            getListener().onChargerConnected(connected);
            return true;
        } else {
            createAcknowledgmentRequest(packet, 5, null);
            return true;
        }
    }

    /**
     * Log a warning when an expected acknowledgment packet has not been received.
     * @param packet GaiaPacket expected.
     */
    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        Log.w(tag, "hasNotReceivedAcknowledgementPacket");
    }

    /**
     * Update information about the LED state of the connected device when receiving it.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveLedControlAck(GaiaPacket packet) {
        byte[] payload = packet.getPayload();

        // Byte 1 equal to 1 means enabled. Shorter payloads give no callback.
        if (payload.length >= 2) {
            boolean enable = (payload[1] == 1);
            getListener().onGetLedControl(enable);
        }
    }

    /**
     * Update information about the GAIA version implemented by the connected device when receiving it.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveApiVersionAck(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        // Bytes 1 to 3 are major, minor and patch. Shorter payloads give no callback.
        if(payload.length >= 4){
            getListener().onGetAPIVersion(payload[1], payload[2], payload[3]);
        }
    }

    /**
     * Update information about the current firmware version running on the connected device.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveApplicationVersionAck(GaiaPacket packet){
        boolean debug = true;
        if(debug)
            Utils.LogDebug(tag, "receivePacketGetApplicationVersionACK");

        byte[] payload = packet.getPayload();
        // From byte 1, the payload holds vendor id source, vendor id, product id and software
        // version, two bytes each, then an optional 8-byte build number at bytes 9 to 16. The
        // listener gets the product id, the version as a hex string, and build 0 when the payload
        // is under 17 bytes.
        if(payload.length >= 9){
            int vendorSource = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 2, false);
            int vendorId = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 3, 2, false);
            int productId = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 5, 2, false);
            String softwareVersion = GaiaUtils.getHexadecimalStringFromInt(GaiaUtils.extractIntFromByteArray(packet.getPayload(), 7, 2, false));

            if(debug){
                Utils.LogDebug("DeviceInfo", "vendorIdSource: " + vendorSource);
                Utils.LogDebug("DeviceInfo", "vendorId: " + GaiaUtils.getHexadecimalStringFromInt(vendorId));
                Utils.LogDebug("DeviceInfo", "productId: " + productId);
                Utils.LogDebug("DeviceInfo", "softwareVersion: " + softwareVersion);
            }

            long buildVersion = 0;
            if(payload.length >= 17){
                buildVersion = GaiaUtils.extractLongFromByteArray(packet.getPayload(), 9, 8, false);
                if(debug)
                    Utils.LogDebug("DeviceInfo", "buildNumber: " + buildVersion);
            }

            getListener().onGetApplicationVersion(productId, softwareVersion, buildVersion);
        } else {
            Utils.LogDebug("DeviceInfo", "Invalid information");
        }
    }

    /**
     * Update the audio prompt language set for the prompt received from the connected device.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveAudioPromptLanguage(GaiaPacket packet){
        byte[] payload = packet.getPayload();

        // Byte 1 is the language index. Shorter payloads give no callback.
        if(payload.length >= 2) {
            byte langId = payload[1];
            getListener().onGetAudioPromptLanguage(langId);
        }
    }

    /**
     * Update information about the battery level of the connected device when receiving it.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveBatteryLevel(GaiaPacket packet){
        // Needs byte 0 plus two level bytes.
        if(packet.getPayload().length >= 3) {
            int value = GaiaUtils.extractIntFromByteArray(packet.getPayload(), 1, 2, false);
            getListener().onGetBatteryLevel(value);

            synchronized (notificationStates) {
                if(notificationStates.containsKey(Information.BATTERY)){
                    // Only a true flag schedules a poll. A reply to a one-off getInformation while
                    // a poll is already pending therefore does not post a second runnable.
                    if(notificationStates.get(Information.BATTERY)){
                        notificationStates.put(Information.BATTERY, false);
                        handler.postDelayed(batteryRunnable, 5000);
                    }
                }
            }
        }
    }

    /**
     * Update information about the RSSI level of the connected device when receiving it.
     *
     * @param packet GaiaPacket containing acknowledgment for the request
     */
    private void receiveRssiLevel(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        if (payload.length >= 2) {
            byte rssi = payload[1];
            getListener().onGetRSSILevel(rssi);

            synchronized (notificationStates) {
                if(notificationStates.containsKey(Information.RSSI)){
                    // As for battery, only a true flag posts, so at most one RSSI poll is pending.
                    if(notificationStates.get(Information.RSSI)){
                        notificationStates.put(Information.RSSI, false);
                        handler.postDelayed(rssiRunnable, 5000);
                    }
                }
            }
        }
    }

    /**
     * Throws ClassCastException if mListener does not implement Listener.
     */
    private Listener getListener(){
        return (Listener) mListener;
    }
}
