/*
 * Processes queued A2DP state changes for devices saved in DataStore: a connection starts a GAIA
 * connection through Barista, and a disconnection stops Barista only while
 * DisconnectBlockIntentService.blockingDisconnection equals false.
 */
package com.zennolor.audioconnect.gaia.service

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.zennolor.audioconnect.gaia.data.DataStore

import jp.melvalia.lib.baristacore.Barista

class ConnectionStateService : JobIntentService() {
    companion object {
        /**
         * JobIntentService needs the same job ID on every enqueue for this service class.
         */
        val JOB_ID = 1000

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(
                    context,
                    ConnectionStateService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val device = intent.extras?.getParcelable<BluetoothDevice>(ConnectionStateReceiver.EXTRA_DEVICE) ?: return
        // A missing state extra reads as 0, which is STATE_DISCONNECTED, so it is handled as a
        // disconnection.
        val state = intent.extras?.getInt(ConnectionStateReceiver.EXTRA_STATE) ?: return
        if (!DataStore.getInstance().isSavedDevice(device)) return

        when (state) {
            BluetoothA2dp.STATE_CONNECTED -> {
                Barista.connectGAIA(this, device)
            }
            BluetoothA2dp.STATE_DISCONNECTED -> {
                if (DisconnectBlockIntentService.blockingDisconnection == false) {
                    Barista.stop(this)
                }
            }
        }
    }
}
