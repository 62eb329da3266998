/*
 * Describes a saved device by address, original advertised name, nickname and setup flag, with
 * every change written through DataStore. equals compares addresses only, so DataStore treats
 * records sharing an address as one entry. The companion reads the current device by looking up
 * the address held in DeviceModel static info, and creates a record the first time a device is
 * seen.
 */
package com.zennolor.audioconnect.gaia.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.zennolor.audioconnect.gaia.util.BluetoothHelper

/**
 *
 * DeviceIdentity stores information about the device identity
 */
class DeviceIdentity {

    companion object {
        var identity: DeviceIdentity?
            get() = read()
            set(value) {
                // Assigning null is ignored, so the stored record cannot be cleared this way.
                value?.run { write(this) }
            }

        fun initWith(bluetoothDevice: BluetoothDevice) {
            val info = DataStore.getInstance().retrieveDevice(bluetoothDevice.address)
            // An existing record is left as is, so a saved nickname and setup flag survive
            // reconnection.
            if (info == null) {
                val deviceIdentity = DeviceIdentity()
                deviceIdentity.address = bluetoothDevice.address
                // A device whose name is unavailable is stored with an empty name.
                deviceIdentity.originalName = bluetoothDevice.name ?: ""
                deviceIdentity.setupDone = false
                write(deviceIdentity)
            }
        }

        private fun write(device: DeviceIdentity) {
            DataStore.getInstance().saveDevice(device)

        }

        private fun read(): DeviceIdentity? {
            val address = DeviceModel.staticInfo.deviceAddress.value
            return DataStore.getInstance().retrieveDevice(address)
        }

        fun getAliasName(originalName : String) : String  {
            // Maps the classic and low-energy names to the classic name; for example, the
            // low-energy J model name returns the classic J model name. Unknown names pass through
            // unchanged.
            return when(originalName) {
                Constants.BLE_NAME_MODEL_RP_HD610N_J -> Constants.DEVICE_NAME_MODEL_RP_HD610N_J
                Constants.DEVICE_NAME_MODEL_RP_HD610N -> Constants.DEVICE_NAME_MODEL_RP_HD610N
                Constants.BLE_NAME_MODEL_RP_HD610N -> Constants.DEVICE_NAME_MODEL_RP_HD610N
                Constants.DEVICE_NAME_MODEL_RP_HD610N_J -> Constants.DEVICE_NAME_MODEL_RP_HD610N_J
                else -> originalName
            }
        }
    }

    var setupDone : Boolean = false
    var address : String = ""
    var originalName : String = ""
    var nickName : String= ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherDevice = other as? DeviceIdentity
        return this.address == otherDevice?.address
    }

    override fun hashCode(): Int {
        return address.hashCode() * 31 + originalName.hashCode() * 31 + nickName.hashCode()
    }

    fun updateNickName(value : String) {
        this.nickName = value
        write(this)
    }

    fun updateSetupDone(value : Boolean) {
        this.setupDone = value
        write(this)
    }
    fun getBluetoothDevice(context: Context) : BluetoothDevice? {
        return BluetoothHelper.getAdapter(context)?.getRemoteDevice(address)
    }

}
