/*
 * Pairs a Bluetooth device with its connected or disconnected state.
 */
package com.zennolor.audioconnect.gaia.data

import android.bluetooth.BluetoothDevice

class DeviceConnectionEvent(val device: BluetoothDevice, val connected: Boolean)
