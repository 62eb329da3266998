/*
 * Holds the fixed device names the app recognises, split into classic and low-energy advertised
 * names, plus the BLE service UUIDs used to identify devices.
 */
package com.zennolor.audioconnect.gaia.data

import java.util.ArrayList
import java.util.HashSet
import java.util.UUID

object Constants {
    val DEVICE_NAMES: ArrayList<String> = arrayListOf<String>(
        DEVICE_NAME_MODEL_RP_HD610N,
        DEVICE_NAME_MODEL_RP_HD610N_J
    )
    val BLE_DEVICE_NAMES: ArrayList<String> = arrayListOf<String>(
        BLE_NAME_MODEL_RP_HD610N,
        BLE_NAME_MODEL_RP_HD610N_J
    )
    /**
     * Built fresh on every read by merging both name lists, so a caller that changes the returned
     * set leaves the lists untouched.
     */
    val BT_DEVICE_NAMES: HashSet<String>
        get() = HashSet<String>().apply {
            DEVICE_NAMES.forEach { add(it) }
            BLE_DEVICE_NAMES.forEach { add(it) }
        }

    const val DEVICE_NAME_MODEL_RP_HD610N = "RP-HD610N"
    const val DEVICE_NAME_MODEL_RP_HD610N_J = "RP-HD610N J"

    const val BLE_NAME_MODEL_RP_HD610N = "LE-RP-HD610N"
    const val BLE_NAME_MODEL_RP_HD610N_J = "LE-RP-HD610N J"

    val BLE_SERVICE_UUID_PANASONIC = UUID.fromString("fef74a35-aace-4730-a283-92c14431b3ce")
    val BLE_SERVICE_UUID_GOOGLE_FASTPAIR = UUID.fromString("0000fe2c-0000-1000-8000-00805f9b34fb")
}
