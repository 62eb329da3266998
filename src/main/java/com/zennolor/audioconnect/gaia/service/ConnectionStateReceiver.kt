/*
 * Receives A2DP connection-state broadcasts and forwards the device and new state to
 * ConnectionStateService, which does the work outside the receiver.
 */
package com.zennolor.audioconnect.gaia.service

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectionStateReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_DEVICE = "com.zennolor.audioconnect.gaia.service.ConnectionStateReceiver.EXTRA_DEVICE"
        const val EXTRA_STATE = "com.zennolor.audioconnect.gaia.service.ConnectionStateReceiver.EXTRA_STATE"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) return
        context ?: return

        // getInt yields 0 when the key is absent and null only when extras are absent; with no
        // extras the device lookup below returns early anyway.
        val state = intent.extras?.getInt(BluetoothProfile.EXTRA_STATE)
        val previousState = intent.extras?.getInt(BluetoothProfile.EXTRA_PREVIOUS_STATE)
        val device = intent.extras?.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return

        val workIntent = Intent().apply {
            putExtra(EXTRA_DEVICE, device)
            putExtra(EXTRA_STATE, state)
        }
        // Queued via JobIntentService so handling outlives this short-lived onReceive call.
        ConnectionStateService.enqueueWork(context, workIntent)
    }
}
