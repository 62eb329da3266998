/*
 * A start screen with three buttons: connect to an already paired device, pair a new one, or open
 * the usage guide chosen by locale. While resumed, it also tries to move the user to the main
 * screen on its own. Each onResume either refreshes the device values, when a GAIA session is
 * already open, or starts a GAIA connect to the A2DP device now connected. It then watches A2DP,
 * GAIA and sync events. A later A2DP connection starts GAIA, a GAIA connection with a valid
 * connection opens main, and a finished sync opens main. Every watcher gets disposables, which
 * onPause clears, so they run only between onResume and onPause.
 */
package com.zennolor.audioconnect.gaia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.TransitionHelper

import io.reactivex.disposables.CompositeDisposable

import jp.melvalia.lib.baristacore.BaristaAPI

/**
 * 接続選択画面
 */
class SelectConnectionActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SelectConnection"
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, SelectConnectionActivity::class.java)
        }
    }

    /**
     * Holds the subscriptions made in each onResume. onPause uses clear rather than dispose, so
     * the same container can be filled again on the next resume.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_connection)

        //接続済み機器と接続ボタンのクリックリスナ
        findViewById<Button>(R.id.buttonConnectWithPaired).setOnClickListener {
            TransitionHelper.showDeviceConnectionActivity(this)
        }


        //新しい機器とペアリング ボタンのクリックリスナ
        findViewById<Button>(R.id.buttonPairWithNew).setOnClickListener {
            TransitionHelper.showDevicePairingActivity(this)
        }


        //使い方ガイドボタンのクリックリスナ
        findViewById<View>(R.id.textViewHowToUseGuide).setOnClickListener {
            TransitionHelper.showWebGuideLinkByLocale(this)
        }

    }


    override fun onResume() {
        super.onResume()

        TransitionHelper.enterMainWhenConnected(this, disposables)    //デバイスと正常接続されたら画面遷移する

        TransitionHelper.exitWhenBluetoothDisabled(    //Bluetoothが無効になったら終了する
            this,
            disposables
        )

        val device = BaristaAPI.Bluetooth().connectedA2dpDevice    //接続されているA2DP機器
        // The !! throws a NullPointerException if the session flag has no value yet.
        val isConnectionGAIASession =
            DeviceModel.connectionState.isGAIASessionOpened.value!!    //GAIAセッションが繋がっているか判定


        //GAIAセッションが繋がっている場合はデバイスの値を更新
        if (isConnectionGAIASession) {
            // When the session is open, only the refresh runs, even if an A2DP device is present,
            // so no second connect is issued.
            DeviceModel.updateAll()
        } else if (device != null) {            // 接続済みのA2DP機器があればGAIA接続する
            BaristaAPI.Gaia().connect(device)
        }


        //接続済みデバイスがなければA2DP接続した後GAIA接続する
        Log.d(TAG, "setObserveConnection")
        // The callback reads the connected device again instead of trusting the event. It skips
        // connect when the connection is already valid or a session is already open.
        DeviceModel.connectionState.observeA2dpConnection(disposables) { state ->
            Log.d(TAG, "A2DP CONNECTION")
            if (!state.connected) {                                    //A2DP接続失敗
                Log.d(TAG, "A2DP接続失敗")
            } else {
                val connectedDevice =                //接続されているデバイス
                    BaristaAPI.Bluetooth().connectedA2dpDevice
                if (connectedDevice != null
                    && !DeviceModel.validConnection
                    && !DeviceModel.connectionState.isGAIASessionOpened.value!!            //GAIAセッションが接続されていなければtrue
                ) {
                    BaristaAPI.Gaia().connect(connectedDevice)

                }
            }
        }


        // A successful GAIA event goes to main only when validConnection holds. Otherwise, if the
        // session is open, it starts a sync, whose completion is handled by the sync observer
        // below.
        DeviceModel.connectionState.observeGaiaConnection(disposables) { it ->
            //GAIA接続が成功したか判定

            Log.d(TAG, "GAIA CONNECTION")

            if (!it.connected) {
                Log.d(TAG, "GAIA接続失敗")
            } else {

                //A2DP,GAIAの接続が完了している場合はメイン画面に移動
                if (DeviceModel.validConnection) {
                    TransitionHelper.gotoMain(this, true)
                } else if (DeviceModel.connectionState.isGAIASessionOpened.value!!) {                    //接続確認が出来た場合、同期処理を行う
                    DeviceModel.updateAll()
                }
            }
        }

        // Sync completion goes to main without checking any connection flag. It passes true, the
        // same as the GAIA path.
        DeviceModel.staticInfo.observeSyncCompleted(disposables) {
            Log.d(TAG, "SYNC")
            TransitionHelper.gotoMain(this, true)
        }
    }

    override fun onPause() {
        // All watchers started in onResume stop here, so no navigation fires while the screen is
        // in the background.
        disposables.clear()

        super.onPause()
    }
}
