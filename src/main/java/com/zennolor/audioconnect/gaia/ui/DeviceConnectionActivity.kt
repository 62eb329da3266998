/*
 * Lists paired Bluetooth devices whose names appear in a known list and, when one is picked,
 * brings it to a GAIA connection before opening the main screen. onResume subscribes to A2DP, GAIA
 * and sync-completion updates in one CompositeDisposable, and each update funnels into
 * checkGAIAConnection, which either navigates, refreshes device data or starts a GAIA connect. A
 * delayed handler callback acts as a 30-second timeout that shows a failure dialog unless the
 * connection became valid. The active flag stops dialogs and timeout navigation after onDestroy.
 */
package com.zennolor.audioconnect.gaia.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.Constants
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import com.zennolor.audioconnect.util.MyLogger

import io.reactivex.disposables.CompositeDisposable

import jp.melvalia.lib.baristacore.BaristaAPI

/**
 * Screen for connecting with Paired Device
 */
class DeviceConnectionActivity : AppCompatActivity(), PairedDeviceListViewAdapter.Listener {

    companion object {
        private const val TAG = "DeviceConnection"

        @JvmStatic
        fun createIntent(context: Context) = Intent(context, DeviceConnectionActivity::class.java)
    }

    /**
     * Cleared rather than disposed in onPause, so the same container can take new subscriptions on
     * the next onResume.
     */
    private val disposables = CompositeDisposable()
    /**
     * Built while the activity is constructed on the main thread, so posted timeout callbacks run
     * on the main thread and can touch dialogs.
     */
    private val handler = Handler()
    private var active = false
    private var connecting = false
    private lateinit var adapter: PairedDeviceListViewAdapter
    /**
     * Holds the one dialog on screen; each show cancels the previous one first, so connecting and
     * failure dialogs never stack.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_connection)

        adapter = PairedDeviceListViewAdapter().apply {
            listener = this@DeviceConnectionActivity
        }

        findViewById<RecyclerView>(R.id.deviceList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.deviceList).adapter = adapter
        findViewById<RecyclerView>(R.id.deviceList).layoutManager = LinearLayoutManager(this)

        // [Help Guide]
        findViewById<View>(R.id.textViewHowToUseGuide).setOnClickListener {
            TransitionHelper.showWebGuideLinkByLocale(this@DeviceConnectionActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        active = true

        // update listView
        adapter.updateDeviceList(
            BaristaAPI.Bluetooth().pairedDevices.filter {
                // Devices whose name is not in BT_DEVICE_NAMES are left out of the list entirely.
                Constants.BT_DEVICE_NAMES.contains(it.name)
            }
        )
        // GAIA接続をチェックして自動でメイン画面に遷移します
        TransitionHelper.enterMainWhenConnected(this, disposables)
        // Bluetoothが切れたらTOPへ戻ります
        TransitionHelper.exitWhenBluetoothDisabled(this, disposables)

        // A2DP/AVRCPの状態が更新された時に、すでにGAIAへの接続がされているか確認します
        DeviceModel.connectionState.observeA2dpConnection(disposables) {
            if (it.connected) {
                checkGAIAConnection()
            }
        }
        // GAIA接続状態が更新された時に接続を確認します
        DeviceModel.connectionState.observeGaiaConnection(disposables) {
            if (it.connected) {
                checkGAIAConnection()
            }
        }
        // GAIA接続してクエリが完了したら、接続完了とみなしてメインに遷移します
        DeviceModel.staticInfo.observeSyncCompleted(disposables) {
            checkGAIAConnection()
        }
    }

    override fun onPause() {
        // Unsubscribing here means state updates arriving while paused are not handled; onResume
        // subscribes again and re-reads the paired list.
        disposables.clear()
        dialog?.cancel()
        connecting = false
        super.onPause()
    }

    override fun onDestroy() {
        active = false
        // Passing null removes every pending callback, including any connection timeout, so none
        // runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onDeviceSelected(device: BluetoothDevice) {
        Log.d(TAG, "デバイス選択: ${device.name}(${device.address})")

        if (DeviceModel.validConnection) {
            // GAIA接続しているのにこの画面にいるのでメインへ遷移させます
            TransitionHelper.gotoMain(this, clearTask = true)
            return
        }

        // BluetoothDevice equality compares the hardware address, so this matches the same device
        // even from a different instance.
        if (BaristaAPI.Bluetooth().connectedA2dpDevice == device) {
            // A2DP/AVRCP接続済みなので、GAIA接続だけやりなおし
            checkGAIAConnection()
        } else {
            // A2DP/AVRCP接続を試みます
            // Bluetoothペアリングはすでにされているので、プロファイル接続だけ行います
            BaristaAPI.Bluetooth().connectBasicProfiles(device)

        }

        // GAIA接続がエラーになることを考慮して、失敗通知を投げるようにします
        handler.postDelayed({
            MyLogger.getInstance().debugLog(30, "Connection Timeout")
            if (DeviceModel.validConnection) {
                // 接続していたらメイン画面に遷移
                if (active) TransitionHelper.gotoMain(this, clearTask = true)
            } else {
                // 接続エラー
                checkGAIAConnection()
                // One last connect attempt is started before the failure dialog, so a late success
                // can still reach the main screen through the observers.
                showFailureDialog()
            }
        }, 30 * 1000)

        // 接続中ダイアログ表示
        connecting = true
        // The dialog cannot be dismissed by the user; it only goes away when replaced by the
        // failure dialog, or cancelled on success or in onPause.
        showConnectingDialog()
    }

    /**
     * A connection already valid wins first, navigating and removing the timeout; an open session
     * that is not yet valid triggers updateAll, whose sync completion calls back here; otherwise
     * GAIA connect starts on the current A2DP device, or nothing happens if none is connected.
     */
    private fun checkGAIAConnection() {
        when {
            DeviceModel.validConnection -> {
                dialog?.cancel()
                handler.removeCallbacksAndMessages(null)
                TransitionHelper.gotoMain(this, clearTask = true)
            }
            // The !! throws if the session-opened value has never been set.
            DeviceModel.connectionState.isGAIASessionOpened.value!! -> {
                DeviceModel.updateAll()
            }
            else -> {
                // GAIA接続を試みる
                BaristaAPI.Bluetooth().connectedA2dpDevice?.let {
                    BaristaAPI.Gaia().connect(it)
                }
            }
        }
    }

    private fun showConnectingDialog() {
        // Skips showing a dialog once the activity has been destroyed.
        if (!active) return

        dialog?.cancel()
        dialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_connecting)
            .setCancelable(false)
            .show()
    }

    private fun showFailureDialog() {
        if (!active) return

        dialog?.cancel()
        // Pressing OK leaves for the connection-selection screen instead of retrying here.
        dialog = AlertDialog.Builder(this)
            .setMessage(R.string.label_failed_connecting)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                TransitionHelper.gotoSelectConnection(this)
            }
            .show()
    }
}
