/*
 * Decides where the app goes at launch. onCreate first handles a notification-action extra. It
 * then sends the user to the agreement screen until the license is agreed, straight to main when
 * DeviceModel reports a valid connection, and otherwise, after a two-second delay, to the
 * Bluetooth-enable screen or to main. The handler and runnable are fields, so onDestroy can cancel
 * a pending delayed jump. restoreDeviceToConnect overrides the BaristaActivity hook and prefers a
 * saved device connected over A2DP to one that is only paired.
 */
package com.zennolor.audioconnect.gaia.ui

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.zennolor.audioconnect.gaia.data.DataStore
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.util.BluetoothHelper
import com.zennolor.audioconnect.gaia.util.NotificationHelper
import com.zennolor.audioconnect.gaia.util.TransitionHelper
import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.lib.baristacore.BaristaActivity

class SplashActivity : BaristaActivity() {

	private val handler = Handler()
	/**
	 * A single runnable instance is kept so that removeCallbacks in onDestroy matches the one that
	 * was posted.
	 */
	private val splashRunnable = Runnable { startActivity() }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		Log.d(TAG, "extras: ${intent?.extras}")
		// Only the reset action is acted on; a missing bundle, a missing key or any other value
		// does nothing here.
		intent?.extras?.let { bundle ->
			bundle.getString("com.zennolor.audioconnect.NotificationAction")?.let { action ->
				when (action) {
					"com.zennolor.audioconnect.NotificationAction.ResetNotification" -> {
						resetNotification()
					}
				}
			}
		}

		if (!DataStore.getInstance().licenseAgreed) {
			TransitionHelper.gotoAgreementActivity(this)
		} else {
			if (DeviceModel.validConnection) {
				TransitionHelper.gotoMain(this)
			} else {
                // Bluetooth state is checked when the delay ends, in startActivity, not now.
                handler.postDelayed(splashRunnable, SPLASH_DURATION)
            }
        }
    }

    private fun startActivity() {
        if (!BluetoothHelper.isEnabled()) {
            TransitionHelper.gotoEnableBluetoothActivity(this)
        } else {
            TransitionHelper.gotoMain(this)
        }
    }

    override fun onDestroy() {
        // Cancels the delayed jump so it cannot start an activity after this one is gone.
        handler.removeCallbacks(splashRunnable)
        super.onDestroy()
    }

    private fun resetNotification() {
        // Makes the service notification match the current connection: it is posted when the
        // connection is valid and removed otherwise.
        if (DeviceModel.validConnection) {
            NotificationHelper.setServiceNotification(applicationContext)
        } else {
            NotificationHelper.removeServiceNotification(applicationContext)
        }
    }

	override fun restoreDeviceToConnect(): BluetoothDevice? {
		// Connected A2DP devices are checked before paired ones, and the first saved device found
		// in list order is returned; null means neither list holds a saved device.
		BaristaAPI.Bluetooth().connectedA2dpDevices.forEach { device ->
			if (DataStore.getInstance().isSavedDevice(device)) {
				return device
			}
		}
		BaristaAPI.Bluetooth().pairedDevices.forEach { device ->
			if (DataStore.getInstance().isSavedDevice(device)) {
				return device
			}
		}
		return null
	}

	companion object {
		private const val TAG = "Splash"
		private const val SPLASH_DURATION = 2000L
	}
}
