/*
 * Connects the BaristaService base's Bluetooth and GAIA callbacks to DeviceModel state and to
 * notifications. When an A2DP device connects, the service opens GAIA only for a saved device or
 * one whose name is in Constants.BT_DEVICE_NAMES, and stops or disconnects otherwise. Connection
 * events are then published on the DeviceModel.connectionState subjects. A GAIA connection records
 * the device and refreshes the notification, while a GAIA disconnection resets DeviceModel and
 * stops the service. Observers registered in onCreate queue upgrade checks and switch the upgrade
 * notification, and they live until onDestroy clears them.
 */
package com.zennolor.audioconnect.gaia.service

import android.app.Notification
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.os.Build
import com.zennolor.audioconnect.MyApplication
import com.zennolor.audioconnect.gaia.bluetooth.BluetoothA2dpConfig
import com.zennolor.audioconnect.gaia.data.Constants
import com.zennolor.audioconnect.gaia.data.DataStore
import com.zennolor.audioconnect.gaia.data.DeviceConnectionEvent
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.SourceDeviceInfo
import com.zennolor.audioconnect.gaia.util.NotificationHelper
import com.zennolor.audioconnect.manager.DeviceManager
import com.zennolor.audioconnect.util.MyLogger
import io.reactivex.disposables.CompositeDisposable
import jp.melvalia.lib.baristacore.Barista
import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.lib.baristacore.BaristaService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class DeviceListenerService : BaristaService() {

    /**
     * Holds the DeviceModel observers registered in onCreate so that onDestroy can release them
     * together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate() {
        super.onCreate()

        // Runs on each valid-connection signal. The upgrade check is queued only once the device
        // has reported a valid application version, because UpgradeCheckIntentService compares the
        // server version against that value.
        DeviceModel.observeValidConnectionEnabled(disposables) {
            if(DeviceModel.staticInfo.applicationVersion.value.isValid()) {
                UpgradeCheckIntentService.startActionCheckUpgrade(this)
            }
        }

        // True shows the upgrade-ready notification. False reuses the same upgrade notification to
        // report insufficient battery.
        DeviceModel.upgradeState.observeUpgradable(disposables) {
            if (it) {
                // Set for update
                NotificationHelper.UpgradeNotification(applicationContext).setUpgradeReady()
            }
            else {
                // Set for battery insufficient
                NotificationHelper.UpgradeNotification(applicationContext).setBatteryInsufficient()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every observer added in onCreate but leaves the container usable.
        disposables.clear()
    }

    override fun onBluetoothDisabled() {
        MyLogger.getInstance().debugLog(20, "onBluetoothDisabled")
        DeviceModel.connectionState.bluetoothEnabledSubject.onNext(false)
        NotificationHelper.removeNotification(applicationContext, -1)
    }

    override fun onBluetoothEnabled() {
        MyLogger.getInstance().debugLog(20, "onBluetoothEnabled")
        DeviceModel.connectionState.bluetoothEnabledSubject.onNext(true)
    }

    override fun onBluetoothAudioAvailable(a2dp: BluetoothA2dp) {
        MyLogger.getInstance().debugLog(20, "onBluetoothAudioAvailable")

        // Try connecting to an already connected A2DP device
        val device = BaristaAPI.Bluetooth().connectedA2dpDevice
        // A device that was already connected when the A2DP profile became available goes through
        // the same GAIA decision as a fresh connection.
        if (device != null) {
            onBluetoothAudioConnected(device)
        }
    }

    override fun onBluetoothAudioConnected(device: BluetoothDevice) {
        MyLogger.getInstance().debugLog(20, "onBluetoothAudioConnected")

        // Connect GAIA only to saved devices or devices with a known name
        if (DataStore.getInstance().isSavedDevice(device)) {
            // In background mode, GAIA is opened through the Barista library entry point instead
            // of this service's own connectGaia.
            if (MyApplication.backgroundModeEnabled) {
                Barista.connectGAIA(applicationContext, device)
            } else {
                connectGaia(device)
            }
        } else {
            // An unsaved device whose name is not in Constants.BT_DEVICE_NAMES is rejected.
            // Barista is stopped or the service disconnects, and the method returns before any
            // event or codec update.
            if (!Constants.BT_DEVICE_NAMES.contains(device.name)) {
                if (MyApplication.backgroundModeEnabled) {
                    Barista.stop(applicationContext)
                } else {
                    disconnect()
                }
                return
            }
            // An unsaved but recognised device gets its identity initialised from the Bluetooth
            // device before GAIA is opened.
            DeviceIdentity.initWith(device)
            if (MyApplication.backgroundModeEnabled) {
                Barista.connectGAIA(applicationContext, device)
            } else {
                connectGaia(device)
            }
        }

        // The A2DP connected event is published only when DeviceModel already reports a valid
        // connection. The codec refresh starts first, and the event follows about 100 ms later on
        // a GlobalScope coroutine.
        with (DeviceModel) {
            // Update information if needed
            if (validConnection) {
                updateAudioCodec().start()
                GlobalScope.async {
                    delay(100)
                    connectionState.a2dpSubject.onNext(DeviceConnectionEvent(device, true))
                }
            }
        }

        // Runs for every accepted device whether or not the connection is valid, and caches the
        // codec information that BluetoothA2dpConfig reads for this device.
        SourceDeviceInfo.codecInfo.update(BluetoothA2dpConfig.getCodecInfo(device))
    }

    override fun onBluetoothAudioDisconnected(device: BluetoothDevice) {
        MyLogger.getInstance().debugLog(20, "onBluetoothAudioDisconnected")
        // Notify subscribers of the event
        DeviceModel.connectionState.a2dpSubject.onNext(DeviceConnectionEvent(device, false))

        // In background mode the GAIA link is left open after audio drops; otherwise the service
        // disconnects.
        if (MyApplication.backgroundModeEnabled) {
            // Keep the connection
        } else {
            disconnect()
        }
    }

    override fun onBluetoothHeadsetConnected(device: BluetoothDevice) {
        MyLogger.getInstance().debugLog(20, "onBluetoothHeadsetConnected")
        DeviceModel.connectionState.headsetSubject.onNext(DeviceConnectionEvent(device, true))
    }

    override fun onBluetoothHeadsetDisconnected(device: BluetoothDevice) {
        DeviceModel.connectionState.headsetSubject.onNext(DeviceConnectionEvent(device, false))
    }

    override fun onGaiaConnected(device: BluetoothDevice) {
        MyLogger.getInstance().debugLog(20, "onGaiaConnected")

        // Saved devices skip DeviceIdentity.initWith in onBluetoothAudioConnected, so this is
        // where their identity gets set.
        DeviceIdentity.initWith(device)

        // The device is stored before gaiaSubject fires, so subscribers that read staticInfo
        // already see the new device.
        with (DeviceModel) {
            // Update device
            staticInfo.setDevice(device)

            connectionState.gaiaSubject.onNext(DeviceConnectionEvent(device, true))
        }

        NotificationHelper.setServiceNotification(applicationContext)

        // Below Android O (API 26), DeviceManager's own service notification is also updated with
        // the device address and name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DeviceManager.getInstance()
                .changeDispServiceNotification(true, device.address, device.name, null)
        }
    }

    override fun onGaiaDisconnected(device: BluetoothDevice) {
        MyLogger.getInstance().debugLog(20, "onGaiaDisconnected")

        // Model state is reset before the disconnected event is published, so subscribers observe
        // cleared data. The session flag is then lowered, and the service stops itself last.
        DeviceModel.reset()
        DeviceModel.connectionState.run {
            gaiaSubject.onNext(DeviceConnectionEvent(device, false))
            isGAIASessionOpened.update(false)
        }

        NotificationHelper.setServiceNotification(applicationContext)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DeviceManager.getInstance()
                .changeDispServiceNotification(false, device.address, device.name, null)
        }
        super.stop()
    }

    override fun onGaiaSessionOpened() {
        MyLogger.getInstance().debugLog(20, "onGaiaSessionOpened")
        // Refreshes all device data, then raises the session flag, then starts listening for later
        // updates.
        DeviceModel.updateAll()
        DeviceModel.connectionState.isGAIASessionOpened.update(true)
        DeviceModel.subscribeUpdate()
    }

    /**
     * Builds the notification handed to the BaristaService base class.
     */
    override fun getServiceNotification(): Notification = NotificationHelper.getServiceNotification(applicationContext)

    companion object {
        private const val TAG = "DeviceListenerService"
    }
}
