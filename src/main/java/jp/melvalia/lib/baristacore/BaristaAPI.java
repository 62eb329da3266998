package jp.melvalia.lib.baristacore;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.melvalia.lib.baristacore.gaia.BaristaGaiaManager;
import jp.melvalia.lib.baristacore.gaia.CustomEqualizerGaiaManager;
import jp.melvalia.lib.baristacore.gaia.EqualizerGaiaManager;
import jp.melvalia.lib.baristacore.gaia.GaiaLink;
import jp.melvalia.lib.baristacore.gaia.MainGaiaManager;
import jp.melvalia.lib.baristacore.gaia.PartitionGaiaManager;
import jp.melvalia.lib.baristacore.gaia.UpgradeGaiaManager;
import jp.melvalia.lib.baristacore.gaia.VendorGaiaManager;
import jp.melvalia.lib.baristacore.service.BluetoothLink;

/**
 * Public APIs of Barista Core.<br/>
 * See each class's documentation for more detail.
 */
public class BaristaAPI {

    /**
     * This is a class for establishing GAIA connection.
     */
    public static class Gaia {
        /**
         * Does nothing when no GaiaLink instance exists; the caller gets no error.
         */
        public void connect(BluetoothDevice device) {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                gaiaLink.connect(device);
            }
        }

        /**
         * Null when no GaiaLink instance exists.
         */
        public BluetoothDevice getConnectedGaiaDevice() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getConnectedDevice();
            }
            return null;
        }
    }

    /**
     * This is a class for APIs concerning to Bluetooth. These APIs are
     * supported feature, managing Bluetooth state and connection.
     */
    public static class Bluetooth {

        /**
         * Null when no BluetoothLink instance exists.
         */
        public BluetoothA2dp getA2dpProfile() {
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            if (bluetoothLink != null) {
                return bluetoothLink.getA2dpProfile();
            }
            return null;
        }

        /**
         * Connects the basic profiles of the device.
         *
         * @param bluetoothDevice Remote device to connect
         */
        public void connectBasicProfiles(BluetoothDevice bluetoothDevice) {
            // Passes a null profile, meaning no single profile is selected.
            connectBasicProfiles(bluetoothDevice, null);
        }

        /**
         * Connects the basic profiles of the device, optionally a selected one.
         *
         * @param bluetoothDevice Remote device to connect
         * @param profile         A profile to connect
         */
        public void connectBasicProfiles(BluetoothDevice bluetoothDevice, Integer profile) {
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            if (bluetoothLink != null) {
                bluetoothLink.openToConnect(bluetoothDevice, profile);
            }
        }

        /**
         * Gets current connected A2DP device.
         *
         * @return BluetoothDevice that A2DP is connected or
         * null if not connected
         */
        public BluetoothDevice getConnectedA2dpDevice() {
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            if (bluetoothLink != null) {
                return bluetoothLink.getConnectedA2DPDevice();
            }
            return null;
        }

        /**
         * Gets current connected A2DP device(s).
         *
         * @return The list of BluetoothDevice which A2DP is connected or
         * empty if not connected
         */
        public List<BluetoothDevice> getConnectedA2dpDevices() {
            // Always returns a new list owned by the caller. It is empty, never null, when no
            // BluetoothLink instance exists.
            List<BluetoothDevice> deviceList = new ArrayList<>();
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            if (bluetoothLink != null) {
                deviceList.addAll(bluetoothLink.getConnectedDevices());
            }
            return deviceList;
        }

        public List<BluetoothDevice> getPairedDevices() {
            // Always returns a new list owned by the caller. It is empty, never null, when no
            // BluetoothLink instance exists.
            List<BluetoothDevice> deviceList = new ArrayList<>();
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            if (bluetoothLink != null) {
                deviceList.addAll(bluetoothLink.getPairedDevices());
            }
            return deviceList;
        }

        /**
         * Returns whether Bluetooth is enabled or not.
         *
         * @return Whether Bluetooth is enabled or not
         */
        public boolean isBluetoothEnabled() {
            BluetoothLink bluetoothLink = BluetoothLink.getInstance();
            // Reports false when no BluetoothLink instance exists, the same as when Bluetooth is
            // disabled.
            return bluetoothLink != null && bluetoothLink.isEnabled();
        }
    }

    /**
     * This is a class for APIs concerning basic properties such as battery
     * level, RSSI strength, and so on.
     */
    public static class Basics {
        /**
         * Each public method looks the manager up again on every call and returns silently when
         * there is none, so the caller gets no error. The getters return nothing; replies such as
         * the battery level arrive through BasicsListener.
         */
        private static MainGaiaManager getMainManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(MainGaiaManager.class);
            }
            return null;
        }

        private static BaristaGaiaManager getBaristaManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(BaristaGaiaManager.class);
            }
            return null;
        }

        /**
         * The integer given to getInformation picks which item is requested. It must stay paired
         * with this method's name, and the other getters each use a different value.
         */
        public void getApplicationVersion() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().getInformation(5);
        }

        public void getAudioPromptLanguage() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().getInformation(6);
        }

        public void getCurrentBatteryLevel() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().getInformation(1);
        }

        public void getCurrentRSSI() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().getInformation(2);
        }

        public void getLedControl() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().getInformation(4);
        }

        public void sendCommand(int command) {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().sendCommand(command);
        }

        public void sendCommand(int command, byte[] data) {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().sendCommand(command, data);
        }

        public void setAudioPromptLanguage(int code) {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().setAudioPromptLanguage(code);
        }

        public void setLedControl(boolean enable) {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().setLedState(enable);
        }

        /**
         * Sends command to start session with the device.
         */
        public void startSession() {
            if (getBaristaManager() == null) {
                return;
            }
            getBaristaManager().startSession();
        }

        /**
         * Registers notifications for battery level decreases and increases.
         *
         * @param battLevel: threshold of the battery level change
         */
        public void subscribeBatteryUpdate(int battLevel) {
            if (getMainManager() == null) {
                return;
            }
            // One threshold is registered for both decreases and increases.
            getMainManager().registerBatteryDecreaseNotification(battLevel);
            getMainManager().registerBatteryIncreaseNotification(battLevel);
        }

        /**
         * Registers notifications for RSSI decreases and increases.
         *
         * @param rssi: threshold of the RSSI change
         */
        public void subscribeRSSIUpdate(int rssi) {
            if (getMainManager() == null) {
                return;
            }
            // One threshold is registered for both decreases and increases.
            getMainManager().registerRSSIDecreaseNotification(rssi);
            getMainManager().registerRSSIIncreaseNotification(rssi);
        }

        /**
         * Registers the ping notification when commandType is 0, otherwise
         * the status notification.
         *
         * @param period:      period of checking status in seconds
         * @param commandType: 0 for ping, otherwise status
         */
        public void subscribeStatusUpdate(int period, int commandType) {
            if (getBaristaManager() == null) {
                return;
            }
            // Only one notification is registered per call. Any non-zero commandType selects
            // status, and period is then ignored.
            if (commandType == 0) {
                getBaristaManager().registerPingNotification(period);
            } else {
                getBaristaManager().registerStatusNotification();
            }
        }

        /**
         * Registers the notification of user actions on the device.
         * {@link BaristaAPI.BasicsListener} notifies the change of status.
         */
        public void subscribeUserActions() {
            if (getMainManager() == null) {
                return;
            }
            getMainManager().registerUserActionNotification();
        }

        /**
         * Unregisters handler to Notify when battery level is changed.
         */
        public void unsubscribeBatteryUpdate() {
            if (getMainManager() == null) {
                return;
            }
            // Cancels both notifications that subscribeBatteryUpdate registers. Removing only one
            // would leave the other direction still registered.
            getMainManager().cancelNotification(4);
            getMainManager().cancelNotification(3);
        }

        /**
         * Unregisters handler to Notify when RSSI is changed.
         */
        public void unsubscribeRSSIUpdate() {
            if (getMainManager() == null) {
                return;
            }
            // Cancels both notifications that subscribeRSSIUpdate registers, so neither direction
            // stays registered.
            getMainManager().cancelNotification(2);
            getMainManager().cancelNotification(1);
        }

        /**
         * Unregisters handler to check status or ping.
         */
        public void unsubscribeStatusUpdate() {
            if (getBaristaManager() == null) {
                return;
            }
            // Cancels both the ping and the status notification, whichever one
            // subscribeStatusUpdate registered, so the caller doesn't have to remember the
            // commandType it used.
            getBaristaManager().cancelPingNotification();
            getBaristaManager().cancelStatusNotification();
        }

        /**
         * Unregisters handler to subscribe user actions.
         */
        public void unsubscribeUserActions() {
            if (getMainManager() == null) {
                return;
            }
            // Cancels the notification that subscribeUserActions registers.
            getMainManager().cancelNotification(11);
        }
    }

    /**
     * This is a class for APIs concerning equalizers. You can get, set,
     * enable or disable equalizers, and so on.
     */
    public static class Equalizers {
        /**
         * Preset and on/off effects use EqualizerGaiaManager, while band parameters and master
         * gain use CustomEqualizerGaiaManager. A method returns silently when its own manager is
         * missing, even if the other one is available.
         */
        private static EqualizerGaiaManager getEqualizerManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(EqualizerGaiaManager.class);
            }
            return null;
        }

        private static CustomEqualizerGaiaManager getCustomEqualizerManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(CustomEqualizerGaiaManager.class);
            }
            return null;
        }

        public void get3DEnhancementControl() {
            if (getEqualizerManager() == null) {
                return;
            }
            // The integer picks the effect. The getter and setter for the same effect must pass
            // the same value: 3D enhancement, bass boost and user EQ each share one.
            getEqualizerManager().getActivationState(1);
        }

        public void getBassBoostControl() {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().getActivationState(2);
        }

        public void getEQControl() {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().getPreset();
        }

        public void getEQParameter(int preset, int bandPos) {
            if (getCustomEqualizerManager() == null) {
                return;
            }
            getCustomEqualizerManager().getEQParameter(preset, bandPos);
        }

        public void getMasterGain() {
            if (getCustomEqualizerManager() == null) {
                return;
            }
            getCustomEqualizerManager().getMasterGain();
        }

        public void getUserEQControl() {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().getActivationState(3);
        }

        public void set3DEnhancementControl(boolean enable) {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().setActivationState(1, enable);
        }

        public void setBassBoostControl(boolean enable) {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().setActivationState(2, enable);
        }

        public void setEQControl(int presetID) {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().setPreset(presetID);
        }

        public void setEQParameter(int preset, int band, int eq_config) {
            if (getCustomEqualizerManager() == null) {
                return;
            }
            getCustomEqualizerManager().setEQParameter(preset, band, eq_config);
        }

        public void setUserEQControl(boolean enable) {
            if (getEqualizerManager() == null) {
                return;
            }
            getEqualizerManager().setActivationState(3, enable);
        }

    }

    /**
     * This is a class for APIs concerning firmware upgrading.
     */
    public static class Upgrade {
        private static UpgradeGaiaManager getUpgradeManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(UpgradeGaiaManager.class);
            }
            return null;
        }

        /**
         * Called in order to abort firmware upgrading.
         */
        public void abortUpgrade() {
            if (getUpgradeManager() == null) {
                return;
            }
            getUpgradeManager().abortUpgrade();
        }

        /**
         * Null means there is no upgrade manager. It is not a resume point of zero.
         */
        public Integer getResumePoint() {
            if (getUpgradeManager() == null) {
                return null;
            }
            return getUpgradeManager().getResumePoint();
        }

        /**
         * Returns upgrading state if it is in upgrading or not.
         *
         * @return true: in upgrading, false: not in upgrading, null: no upgrade manager available
         */
        public Boolean isUpgrading() {
            if (getUpgradeManager() == null) {
                return null;
            }
            return getUpgradeManager().isUpgrading();
        }

        public void sendConfirmation(int confirmationType, boolean accept) {
            if (getUpgradeManager() == null) {
                return;
            }
            getUpgradeManager().sendConfirmation(confirmationType, accept);
        }

        /**
         * Starts upgrading the firmware of the device.
         * {@link UpgradeListener} will be notified for the progress.
         *
         * @param upgradeFile The file of firmware to upgrade
         */
        public void startUpgrade(File upgradeFile) {
            // Without an upgrade manager this returns silently, and UpgradeListener is never
            // notified.
            if (getUpgradeManager() == null) {
                return;
            }
            getUpgradeManager().startUpgrade(upgradeFile);
        }
    }

    /**
     * This is a class for APIs concerning partitions of devices.
     */
    public static class Partitions {
        private static PartitionGaiaManager getPartitionManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(PartitionGaiaManager.class);
            }
            return null;
        }

        public void getPartitionStatus() {
            if (getPartitionManager() == null) {
                return;
            }
            getPartitionManager().getStoragePartitionStatus();
        }

        public void writePartition(File file) {
            if (getPartitionManager() == null) {
                return;
            }
            // Without a partition manager nothing is written and no error is reported.
            getPartitionManager().startWritePartition(file);
        }
    }

    /**
     * This is a class for APIs concerning Vendor Support specific commands.
     */
    public static class Vendor {
        private static VendorGaiaManager getVendorManager() {
            GaiaLink gaiaLink = GaiaLink.getInstance();
            if (gaiaLink != null) {
                return gaiaLink.getManager(VendorGaiaManager.class);
            }
            return null;
        }

        /**
         * Across these overloads the first int means different things. With one int it is an id;
         * with an int and a payload it is a command; with two ints and a payload the first is the
         * id. Swapping them still compiles.
         */
        public void sendAcknowledgment(int vendorID, byte[] commandID, byte[] payload) {
            if (getVendorManager() == null) {
                return;
            }
            getVendorManager().sendAcknowledgment(vendorID, commandID, payload);
        }

        public void sendCommand(int id) {
            if (getVendorManager() == null) {
                return;
            }
            getVendorManager().sendCommand(id);
        }

        public void sendCommand(int id, int command, byte[] payload) {
            if (getVendorManager() == null) {
                return;
            }
            getVendorManager().sendCommand(id, command, payload);
        }

        public void sendCommand(int command, byte[] payload) {
            if (getVendorManager() == null) {
                return;
            }
            getVendorManager().sendCommand(command, payload);
        }

    }

    /**
     * The hooks have empty bodies so subclasses override only the packets they care about.
     */
    public abstract static class Listener {

        public void onConfirmPacket(byte[] payload) {}

        public void onReceivePacket(byte[] payload) {}
    }

    public interface BasicsListener {

        /**
         * Notify the change of battery level.
         *
         * @param battLevel: battery level
         */
        void onBatteryLevelUpdate(int battLevel);

        /**
         * Response getting the specifications.
         */
        void onGetApiVersion(int major, int minor, int subminor);

        /**
         * Response getting version of firmware.
         */
        void onGetApplicationVersion(int productId, String softwareVersion, long buildNumber);

        /**
         * Response getting the battery level requested by
         * {@link BaristaAPI.Basics#getCurrentBatteryLevel()}.
         */
        void onGetCurrentBatteryLevel(int battLevel);

        void onGetAudioPromptLanguage(int languageCode);

        /**
         * Response getting LED enable state.
         */
        void onGetLedControl(boolean enabled);

        /**
         * Response setting audio prompt language of the device.
         */
        void onSetAudioPromptLanguage();

        /**
         * Response setting LED state.
         */
        void onSetLedControl();

        void onUserActionNotification(int userActionNotification);
    }

    public interface EqualizerListener {
        void onGet3DEnhancementControl(boolean enable);

        void onGetBassBoost(boolean enable);

        void onGetEQControl(boolean enable);

        void onGetEQParameter(int sample, int freq);

        void onGetMasterGain(int nGain);

        void onGetUserEQControl(boolean enable);

        /**
         * Response setting 3D enhancement enable/disable state.
         */
        void onSet3DEnhancementControl();

        /**
         * Response setting bass boost enable/disable state.
         */
        void onSetBassBoostControl();

        /**
         * Response setting EQ enable/disable state.
         */
        void onSetEQControl();

        void onSetEQParameter();

        /**
         * Response setting user EQ enable/disable state.
         */
        void onSetUserEQControl();

    }

    /**
     * This is a listener for upgrading process.
     */
    public interface UpgradeListener {

        void onUpgradeError(int error, int state);

        /**
         * Notify that upgrading has completed.
         */
        void onUpgradeFinish();

        void onUpgradeProgress(double rate, long timeRemainMillis);

        void onUpgradeRequestConfirmation(int state);

        void onUpgradeStepHasChanged(int state);
    }

    public interface PartitionListener {

    }

    public interface VendorListener {
        void onReceiveVendorNotification(byte[] payload);

        void onReceiveVendorResponse(byte[] payload);
    }

}
