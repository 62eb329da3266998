/*
 * Persists the known-device list and the license-agreement flag in private shared preferences,
 * with the list stored as one Gson JSON string. init creates a single process-wide instance that
 * getInstance returns, so init must run first. Device writes read the whole list, change it, then
 * rewrite it through saveDevices, which also copies each device's nickname and model ID into a
 * second store.
 */
package com.zennolor.audioconnect.gaia.data

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * DataStore is responsible for storing the user's preferences locally.
 *
 * It save data in application preferences
 * */
class DataStore private constructor(val context: Context) {

    companion object {
        private const val TAG = "DataStore"
        private const val KEY_PREFERENCES = "com.zennolor.audioconnect.data"
        private const val KEY_LICENSE_AGREEMENT = "license_agreement"
        private const val KEY_SAVED_DEVICES = "saved_devices"

        private var instance: DataStore? = null

        /**
         * Only the first call builds the instance; later calls return it and ignore their context.
         */
        fun init(context: Context): DataStore {
            if (instance == null) {
                instance = DataStore(context)
            }
            return instance!!
        }
        fun getInstance() : DataStore {
            // Throws a plain Exception if init has not run yet.
            return instance ?: throw Exception()
        }
    }

    private val pref =
        context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE)



    fun saveDevice(device : DeviceIdentity) {
        if (device.address.isEmpty()) {
            Log.d(TAG, "saveDevice failed (No address)")
            return
        }

        val devicelist = retrieveDevices()

        // contains and find use DeviceIdentity.equals, which compares addresses only, so a known
        // address updates the stored entry in place instead of adding a duplicate.
        if (devicelist.contains(device)){
            devicelist.find { i -> i.equals(device) }?.apply {
                address = device.address
                originalName = device.originalName
                  nickName = device.nickName
                setupDone = device.setupDone
            }
        } else{
            devicelist.add(device)
        }
        saveDevices(devicelist)
    }

    fun saveDevices(devices: ArrayList<DeviceIdentity>) {
        Gson().also {
            // commit writes synchronously, so the list is persisted before the copying below runs.
            pref.edit().putString(KEY_SAVED_DEVICES, it.toJson(devices)).commit()

            val audioConnectDatastore = com.zennolor.audioconnect.data.DataStore(context)
            devices.forEach {i ->
                val modelInfo = com.zennolor.audioconnect.data.Constants.getDeviceModelGaia(i.originalName)
                // Devices whose original name maps to no model stay in this list but are not
                // copied.
                if (modelInfo != null) {
                    audioConnectDatastore.setNickname(i.address, i.nickName)
                    audioConnectDatastore.setmodelID(i.address, modelInfo.modelId.int)
                }
            }
        }
    }

    fun retrieveDevice(address: String) : DeviceIdentity? {
        return retrieveDevices().find { i -> i.address.equals(address) }
    }

    fun retrieveDevices() : ArrayList<DeviceIdentity> {
        val json = pref.getString(KEY_SAVED_DEVICES, "")
        val listType = object : TypeToken<ArrayList<DeviceIdentity>>() {}.type
        // When nothing is saved yet, Gson returns null and an empty list is returned instead.
        return Gson().fromJson<ArrayList<DeviceIdentity>>(json, listType) ?: arrayListOf()
    }

    var licenseAgreed: Boolean
        get() = pref.getBoolean(KEY_LICENSE_AGREEMENT, false)
        set(value) = pref.edit().putBoolean(KEY_LICENSE_AGREEMENT, value).apply()

    var hasSavedDevice: Boolean = false
        get() = !retrieveDevices().isEmpty()
        set(value) { field = value }

    fun isSavedDevice(device: BluetoothDevice): Boolean {
        return retrieveDevice(device.address) != null
    }
}
