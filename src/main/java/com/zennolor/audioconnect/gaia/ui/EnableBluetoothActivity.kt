/*
 * Shows a screen that asks the user to turn Bluetooth on, then moves on once the adapter reports
 * enabled. Each resume checks the adapter at once and also subscribes to enabled-state changes.
 * Both paths call gotoNext, which picks select-connection when nothing is paired, main when the
 * connection is valid, or otherwise main after a delay. onPause clears the subscription, drops
 * pending delayed posts and cancels the turning-on dialog, so none of these outlive the visible
 * screen.
 */
package com.zennolor.audioconnect.gaia.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.BluetoothHelper
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import io.reactivex.disposables.CompositeDisposable

class EnableBluetoothActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, EnableBluetoothActivity::class.java)
        }

        /**
         * Delay in milliseconds, 5 * 1000 = 5 seconds, before falling back to the main screen.
         */
        private const val SEARCH_DURATION = 5 * 1000L
        private const val TAG = "EnableBluetooth"
    }

    private val disposables = CompositeDisposable()
    private var dialogTurningOn: AlertDialog? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * delayed tasks run on the UI thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enable_bluetooth)

        findViewById<Button>(R.id.buttonTurnOnBluetooth).setOnClickListener {
            turnOnBluetooth()
        }

        findViewById<View>(R.id.textViewHowToUseGuide).setOnClickListener {
            TransitionHelper.showWebGuideLinkByLocale(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // wait for Bluetooth connection state changes
        if (BluetoothHelper.isEnabled()) {
            // Covers Bluetooth already being on, since the observer may only fire on later
            // changes.
            gotoNext()
        }
        DeviceModel.connectionState.observeBluetoothEnabled(disposables) { isEnabled ->
            if (isEnabled) {
                gotoNext()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
        handler.removeCallbacksAndMessages(null)
        dialogTurningOn?.cancel()
    }

    private fun turnOnBluetooth() {
        dialogTurningOn = AlertDialog.Builder(this)
            .setView(R.layout.dialog_turn_on_bluetooth)
            .setCancelable(false)
            .create()

        // enable() only starts the switch. The non-cancelable dialog stays up until gotoNextLater
        // dismisses it or onPause cancels it.
        BluetoothAdapter.getDefaultAdapter()?.enable()

        dialogTurningOn?.show()
    }

    // choose the next screen from paired devices and connection state
    private fun gotoNext() {
        if (BluetoothHelper.getPairedDevices().isEmpty()) {
            TransitionHelper.gotoSelectConnection(this)
        } else if (DeviceModel.validConnection) {
            TransitionHelper.gotoMain(this)
        } else {
            // Devices are paired but no valid connection exists yet, so the device gets time to
            // connect first.
            gotoNextLater()
        }
    }

    private fun gotoNextLater() {
        handler.postDelayed({
            dialogTurningOn?.dismiss()
            TransitionHelper.gotoMain(this)
        }, SEARCH_DURATION)
    }
}
