/*
 * Starts bonding with one classic Bluetooth device and reports the outcome through a listener.
 * createBond registers a receiver for bond state broadcasts, and that receiver ignores other
 * devices, retries failed bonding attempts and calls onDeviceBonded or onDeviceBondFailed. release
 * then unregisters the receiver and drops the listener. retryCount is shared across broadcasts and
 * is reset after a final success or failure.
 */
package com.zennolor.audioconnect.gaia.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.zennolor.audioconnect.util.MyLogger

/**
 * ペアリング管理者
 */
class ClassicBluetoothBonder(val context: Context) {

    private var listener: ClassicBluetoothBondListener? = null
    private var targetDevice: BluetoothDevice? = null
    private val RETRY_MAX = 3
    /**
     * Counts down by one on each retry. Starting at 3, a device that drops back from bonding four
     * times in a row is reported as failed, after three retries.
     */
    private var retryCount = RETRY_MAX

    fun createBond(device: BluetoothDevice, listener: ClassicBluetoothBondListener): Boolean {
        this.listener = listener
        this.targetDevice = device
        this.registerBondStateChangedReceiver()
        // The returned value only says whether bonding could start; the outcome arrives later
        // through the listener.
        return device.createBond()
    }

    fun release() {
        this.unregisterBondStateChangedReceiver()
        listener = null
    }

    private val bondStateChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED != action) {
                Log.d(TAG, "action: $action")
                return
            }

            Log.d(TAG, "ACTION_BOND_STATE_CHANGED")

            // Only bond changes of the device passed to createBond are handled.
            val foundDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            if (foundDevice != targetDevice) {
                return
            }
            val currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
            val previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
            when(currentState) {
                BluetoothDevice.BOND_NONE -> {
                    Log.d(TAG, "currentState: BOND_NONE")
                    // Only a drop from BOND_BONDING counts as a failed attempt; other transitions
                    // into BOND_NONE are ignored.
                    if (previousState == BluetoothDevice.BOND_BONDING) {
                        //リトライ
                        if (retryCount > 0) {
                            Log.d(TAG, "retry bonding")
                            foundDevice?.createBond()
                            retryCount --
                            return
                        }

                        MyLogger.getInstance().debugLog(40, "failed to bond")
                        foundDevice?.let {
                            // The listener is notified before release sets it to null.
                            listener?.onDeviceBondFailed(it)
                            release()
                        }

                        // リトライ回数をリセット
                        retryCount = RETRY_MAX
                    }
                }
                BluetoothDevice.BOND_BONDING -> {
                    Log.d(TAG, "currentState: BOND_BONDING")
                }
                BluetoothDevice.BOND_BONDED -> {
                    Log.d(TAG, "currentState: BOND_BONDED")
                    // Resetting here lets a later createBond start with all retries available.
                    retryCount = RETRY_MAX
                    foundDevice?.let {
                        listener?.onDeviceBonded(it)
                        release()
                    }
                }
                else -> {
                    Log.d(TAG, "currentState: unknown")
                }
            }
        }
    }

    private fun registerBondStateChangedReceiver() {
        // Unregistering first keeps repeated createBond calls from registering the receiver twice.
        unregisterBondStateChangedReceiver()
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(bondStateChangedReceiver, filter)
    }

    private fun unregisterBondStateChangedReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is swallowed, so release and registration can be called
            // in any state.
            context.unregisterReceiver(bondStateChangedReceiver)
        } catch (e: IllegalArgumentException) {}
    }

    interface ClassicBluetoothBondListener {
        fun onDeviceBondFailed(foundDevice: BluetoothDevice)
        fun onDeviceBonded(foundDevice: BluetoothDevice)
    }

    companion object {
        private const val TAG = "Bonder"
    }
}
