/*
 * Lists Bluetooth devices from BaristaAPI, keeping only those whose name is in
 * Constants.BT_DEVICE_NAMES, and looks up the adapter.
 */
package com.zennolor.audioconnect.gaia.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.zennolor.audioconnect.gaia.data.Constants
import jp.melvalia.lib.baristacore.BaristaAPI

@Suppress("MemberVisibilityCanBePrivate")
object BluetoothHelper {
    private var isEnabled_ = false
    fun setEnabled(value: Boolean) {
        isEnabled_ = value
    }

    /**
     * Yields false when getDefaultAdapter returns null, which happens on hardware without
     * Bluetooth.
     */
    fun isEnabled() = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false

    fun getPairedDevices(): List<BluetoothDevice> {
        val result = ArrayList<BluetoothDevice>()
        // The match is on the exact, case-sensitive name, and the order follows the source
        // collection.
        for (it in BaristaAPI.Bluetooth().pairedDevices) {
            if (Constants.BT_DEVICE_NAMES.contains(it.name))
                result.add(it)
        }
        return result
    }

    fun getConnectedA2dpDevices(): List<BluetoothDevice> {
        val result = ArrayList<BluetoothDevice>()
        for (it in BaristaAPI.Bluetooth().connectedA2dpDevices) {
            if (Constants.BT_DEVICE_NAMES.contains(it.name))
                result.add(it)
        }
        return result
    }

    /**
     * The safe cast turns a missing or unexpected service into null instead of throwing, so
     * callers must handle a null adapter.
     */
    fun getAdapter(context: Context) =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
}
