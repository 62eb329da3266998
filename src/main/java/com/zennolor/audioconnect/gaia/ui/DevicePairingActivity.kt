/*
 * Runs device pairing inside one fragment container: an intro screen, a BLE scan filtered to one
 * service UUID, a selection screen built from the scan results, then classic bonding and profile
 * connection. Scan and bond outcomes come back through the two listener interfaces. A bonded or
 * already-paired device goes to connectDevice, which shows a blocking dialog, posts a 30-second
 * Handler timeout, requests the basic profiles and subscribes to A2DP, GAIA and sync-completed
 * events. Every one of those events funnels into checkGAIAConnection, which opens the main screen
 * once DeviceModel.validConnection is true, or calls DeviceModel.updateAll while only the GAIA
 * session is open.
 */
package com.zennolor.audioconnect.gaia.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.bluetooth.BluetoothLeManager
import com.zennolor.audioconnect.gaia.bluetooth.ClassicBluetoothBonder
import com.zennolor.audioconnect.gaia.data.Constants
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.BluetoothHelper
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import com.zennolor.audioconnect.util.MyLogger
import io.reactivex.disposables.CompositeDisposable
import jp.melvalia.lib.baristacore.BaristaAPI
import kotlin.jvm.JvmStatic

class DevicePairingActivity : PermissionsActivity(),
        BluetoothLeManager.BluetoothLeScanListener,
        ClassicBluetoothBonder.ClassicBluetoothBondListener {

    companion object {
        private const val TAG = "Pairing"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, DevicePairingActivity::class.java)
        }
    }

    /**
     * disposables holds the observers registered in onResume; connectionDisposables holds only
     * those of the current connection attempt, so showConnectionFailure can drop them without
     * touching the screen-wide ones.
     */
    private val disposables = CompositeDisposable()
    private val connectionDisposables = CompositeDisposable()
    private val bleManager = BluetoothLeManager()
    private var dialogPairing: AlertDialog? = null
    private var dialogConnecting: AlertDialog? = null
    /**
     * Only the connection timeout is posted here, so removeCallbacksAndMessages(null) cancels
     * exactly that timeout.
     */
    private var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_pairing)

        supportFragmentManager.beginTransaction().replace(R.id.container_device_pairing, PairingIntroFragment.getInstance()).commit()
    }

    override fun onResume() {
        super.onResume()
        // These subscriptions are made again on every resume because onPause clears disposables.
        TransitionHelper.enterMainWhenConnected(this, disposables)
        TransitionHelper.exitWhenBluetoothDisabled(this, disposables)
    }

    override fun onPause() {
        // Leaving the screen stops the scan and drops both subscription groups; the posted timeout
        // is not removed here, only in onDestroy or checkGAIAConnection.
        bleManager.stopScan()
        disposables.clear()
        connectionDisposables.clear()
        dialogPairing?.cancel()
        dialogConnecting?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // region Screen Transition

    override fun onDeviceFound(result: ScanResult) {
        Log.d(TAG, "デバイス発見")
    }

    override fun onScanCompleted(scanResults: List<ScanResult>) {
        Log.d(TAG, "スキャン完了: " + scanResults.size)
        bleManager.stopScan()
        // A scan that completes while the activity is finishing starts no fragment transaction.
        if (isFinishing) return
        if (scanResults.isEmpty()) {
            returnIntro()
            return
        }

        val fragment = DeviceSelectFragment.getInstance()
        val bundle = Bundle()
        // The results are copied into an ArrayList so they fit in the Bundle under "scanResults",
        // the key DeviceSelectFragment reads back.
        bundle.putParcelableArrayList("scanResults", ArrayList(scanResults))
        fragment.arguments = bundle

        supportFragmentManager.beginTransaction().replace(R.id.container_device_pairing, fragment).commit()
    }

    /**
     * A failed scan is only logged; the search screen stays as it is.
     */
    override fun onScanFailed(errorCode: Int) {
        MyLogger.getInstance().debugLog(40, "スキャン失敗")
    }

    override fun onDeviceBonded(device: BluetoothDevice) {
        Log.d(TAG, "ペアリング成功")
        dialogPairing?.dismiss()
        connectDevice(device)
    }

    override fun onDeviceBondFailed(foundDevice: BluetoothDevice) {
        Log.d(TAG, "ペアリング失敗")
        dialogPairing?.dismiss()
        // A failed bond can still leave the device in the paired list, in which case the
        // connection goes ahead as if bonding had succeeded.
        if (BluetoothHelper.getPairedDevices().contains(foundDevice)) {
            connectDevice(foundDevice)
        } else {
            showParingFailure()
        }
    }
    // endregion

    // region Scanning

    fun onClickStartSearchButton() {
        // The location check applies only from API 23 (M) upward; when it fails, the user stays on
        // the current screen with the location dialog shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationEnabled()) return
        supportFragmentManager.beginTransaction().replace(R.id.container_device_pairing, DeviceSearchFragment.getInstance()).commit()


        // The scan reports only devices advertising the one service UUID, and this activity
        // receives its callbacks; 10000 is passed on as the timeout.
        bleManager.setTimeout(10000L)
                .setServiceUUIDs(arrayListOf(Constants.BLE_SERVICE_UUID_PANASONIC))
                .startScan(applicationContext, this)
    }

    fun onClickPairingButton(device: BluetoothDevice) {
        DeviceIdentity.initWith(device)
        pairDevice(device)
    }

    // endregion

    // region Pairing & Connecting

    private fun pairDevice(device: BluetoothDevice) {
        // An already-paired device skips bonding and goes straight to connecting.
        if (BluetoothHelper.getPairedDevices().contains(device)) {
            Log.d(TAG, "ペアリング済み->接続")
            connectDevice(device)
        } else {
            val bonder = ClassicBluetoothBonder(applicationContext)
            // When createBond returns false, no dialog opens and nothing else changes, so the user
            // stays on the selection screen.
            if (bonder.createBond(device, this)) {
                Log.d(TAG, "ペアリング開始")
                // The dialog cannot be cancelled by the user; it closes only through the bond
                // callbacks, a failure dialog or onPause.
                dialogPairing = AlertDialog.Builder(this).setView(R.layout.dialog_pairing).setCancelable(false).create()
                dialogPairing?.show()
            } else {
                MyLogger.getInstance().debugLog(30, "ペアリング開始失敗")
            }
        }
    }

    private fun connectDevice(device: BluetoothDevice) {
        Log.d(TAG, "接続開始")
        // An existing A2DP link triggers a check right away; if that already went to main nothing
        // else starts, otherwise the timeout, profile connect and observers below still run.
        if (BluetoothHelper.getConnectedA2dpDevices().contains(device)) {
            MyLogger.getInstance().debugLog(30, "すでにA2DP接続済み")
            checkGAIAConnection()
            if (DeviceModel.validConnection) return
        }

        // タイムアウト処理
        handler.postDelayed(object : Runnable {
            override fun run() {
                MyLogger.getInstance().debugLog(30, "Connection Timeout")
                if (DeviceModel.validConnection) {
                    TransitionHelper.gotoMain(this@DevicePairingActivity, true)
                } else if (DeviceModel.connectionState.isGAIASessionOpened.value) {
                    Log.d(TAG, "Time out but GAIA is connected.")
                    // No further timeout is posted on this path; later events still reach
                    // checkGAIAConnection while the observers stay subscribed.
                    checkGAIAConnection()
                } else {
                    Log.d(TAG, "Time out. A2DP is connected, but GAIA is NOT connected.")
                    showConnectionFailure()
                }
            }
        }, 30000L)

        dialogConnecting = AlertDialog.Builder(this)
                .setView(R.layout.dialog_connecting)
                .setCancelable(false)
                .create()
        dialogConnecting?.show()
        // The observers below are registered into connectionDisposables after the profile request
        // is sent.
        BaristaAPI.Bluetooth().connectBasicProfiles(device)
        // Observes a2dp connection
        DeviceModel.connectionState.observeA2dpConnection(connectionDisposables) { deviceConnectionEvent ->
            if (!deviceConnectionEvent.connected) {
                // A2DP 接続失敗
                Log.d(TAG, "A2DP接続失敗")
            } else {
                // A2DP 接続成功
                Log.d(TAG, "observeA2dpConnection CONNECTED")
                // When the GAIA session is already open, only the check runs; otherwise GAIA is
                // opened to the same device.
                if (DeviceModel.connectionState.isGAIASessionOpened.value) {
                    checkGAIAConnection()
                } else {
                    BaristaAPI.Gaia().connect(device)
                }
            }
        }

        DeviceModel.connectionState.observeGaiaConnection(connectionDisposables) { deviceConnectionEvent ->
            if (!deviceConnectionEvent.connected) {
                // GAIA 接続失敗
                Log.d(TAG, "GAIA接続失敗")
            } else {
                // GAIA 接続成功
                Log.d(TAG, "observeGaiaConnection CONNECTED")
                checkGAIAConnection()
            }
        }

        // Every sync-completed event runs the check again.
        DeviceModel.staticInfo.observeSyncCompleted(connectionDisposables) { checkGAIAConnection() }
    }

    /**
     * The timeout is removed before moving to main so that it cannot fire afterwards. With neither
     * a valid connection nor an open GAIA session, nothing happens, and the next event or the
     * timeout decides.
     */
    private fun checkGAIAConnection() {
        if (DeviceModel.validConnection) {
            handler.removeCallbacksAndMessages(null)
            TransitionHelper.gotoMain(this, true)
        } else if (DeviceModel.connectionState.isGAIASessionOpened.value) {
            DeviceModel.updateAll()
        }
    }

    /**
     * Both failure dialogs close any progress dialog first, and their OK button returns to the
     * intro screen.
     */
    private fun showParingFailure() {
        dialogConnecting?.dismiss()
        dialogPairing?.dismiss()
        AlertDialog
                .Builder(this)
                .setTitle(R.string.label_failed_pairing)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which -> returnIntro() }
                .show()
    }

    private fun showConnectionFailure() {
        dialogConnecting?.dismiss()
        dialogPairing?.dismiss()
        AlertDialog
                .Builder(this)
                .setMessage(R.string.label_failed_connecting)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, which -> returnIntro() }
                .show()

        // Dropping the connection observers stops late A2DP, GAIA or sync events from running
        // checkGAIAConnection behind the failure dialog.
        connectionDisposables.clear()
    }

    // endregion

    private fun returnIntro() {
        supportFragmentManager.beginTransaction().replace(R.id.container_device_pairing, PairingIntroFragment.getInstance()).commit()
    }

    /**
     * The network provider is queried only when GPS is off: with GPS off and network on, the
     * result is true. An exception leaves both flags false, which counts as disabled.
     */
    private fun checkLocationEnabled(): Boolean {
        val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gpsEnabled = false
        var networkEnabled = false

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!gpsEnabled) networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            MyLogger.getInstance().debugLog(40, e.localizedMessage)
        }

        if (!gpsEnabled && !networkEnabled) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.alert_location_message)
                    .setPositiveButton(R.string.button_ok) { dialog, which -> }
                    .show()
            return false
        }
        return true
    }

}
