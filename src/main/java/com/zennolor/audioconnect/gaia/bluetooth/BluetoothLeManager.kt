/*
 * Runs one BLE scan, filtered by service UUIDs, and reports devices whose advertisement carries
 * Google Fast Pair service data. Callers configure it with the chained setters and then call
 * startScan. Results arrive on the scanner callback, which keeps one entry per address with the
 * strongest RSSI and forwards each accepted result to the listener. stopScan, called by the caller
 * or by the timeout timer, stops the scanner and hands the collected list to onScanCompleted.
 * Shared state is guarded by the instance monitor, which startScan, stopScan and both callback
 * methods lock.
 */
package com.zennolor.audioconnect.gaia.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log

import com.zennolor.audioconnect.gaia.data.Constants
import com.zennolor.audioconnect.gaia.util.BluetoothHelper
import com.zennolor.audioconnect.util.MyLogger

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class BluetoothLeManager {

    private var scanner: BluetoothLeScanner? = null
    private var listener: BluetoothLeScanListener? = null
    /**
     * True from a successful startScan until stopScan or onScanFailed; while it is set, a second
     * startScan is refused.
     */
    var scanning = false

    private var servicesUUIDs: List<UUID>? = null
    private var deviceNameFilters: List<String>? = null
    /**
     * Replaced by a new list on every startScan, so results never carry over from one scan to the
     * next.
     */
    private var scannedDeviceList: MutableList<android.bluetooth.le.ScanResult>? = null
    private var time: Long? = null
    /**
     * A Timer cannot be reused after cancel, so startScan creates a new one whenever a timeout has
     * been set.
     */
    private var timer: Timer?= null

    fun setServiceUUIDs(uuids: List<UUID>): BluetoothLeManager {
        this.servicesUUIDs = uuids
        return this
    }

    fun setDeviceNameFilters(nameFilters: List<String>): BluetoothLeManager {
        this.deviceNameFilters = nameFilters
        return this
    }

    /**
     * The timeout is only set here. Without setTimeout nothing is scheduled, and the scan runs
     * until stopScan is called.
     */
    fun setTimeout(time: Long): BluetoothLeManager {
        this.time = time
        return this
    }

    @Synchronized
    fun startScan(context: Context, listener: BluetoothLeScanListener): Boolean {
        Log.d(TAG, "startScan")
        if (scanning) {
            MyLogger.getInstance().debugLog(30, ".. already doing")
            return false
        }

        // use adapter
        val adapter = BluetoothHelper.getAdapter(context)
        if (adapter == null) {
            MyLogger.getInstance().debugLog(30, "Disabled BT")
            return false
        }

        // have scanner
        scanner = adapter.getBluetoothLeScanner()
        if(scanner == null) {
            MyLogger.getInstance().debugLog(30, "Scanner unavailable")
            return false
        }

        // define callback whem scan is completed
        this.listener = listener

        // define List to hold scan result
        scannedDeviceList = ArrayList()

        // start scanning
        scanning = true
        Log.d(TAG, "Scanning")
        // Each service UUID gets its own filter, so a device matching any one of them passes. With
        // no UUIDs the list stays empty and nothing is filtered by service.
        val filterList = ArrayList<ScanFilter>()

        // スキャン方法設定・
        servicesUUIDs?.let { uuids ->
            for (uuid in uuids) {
                val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(uuid)).build()
                filterList.add(filter)
            }
        }

        // for scan setting instance
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        // start
        scanner?.let {
            it.startScan(filterList, settings, scanCallback)
        }
        if (time != null) {
            timer?.cancel()
            timer = Timer()
        }
        // The task runs stopScan on the timer thread after the delay. Because stopScan is
        // synchronized, it cannot interleave with a result being recorded.
        timer?.schedule(object: TimerTask() {
            override fun run() {
                stopScan()
            }
        }, time ?: SCANNING_PERIOD)

        return true
    }

    @Synchronized
    fun stopScan(): Boolean {
        Log.d(TAG, "stopScan")
        if (scanning) {
            timer?.let {
                it.cancel()
            }
            scanner?.let {
                it.stopScan(scanCallback)
            }
            scanning = false
            // scannedDeviceList is assigned in startScan before scanning becomes true, so it is
            // non-null whenever this branch runs.
            listener?.onScanCompleted(scannedDeviceList!!)
        } else {
            Log.d(TAG, "not scanning: ")
        }
        return scanning
    }

    private val scanCallback: ScanCallback = object: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
            Log.d(TAG, "onScanResult")
            super.onScanResult(callbackType, result)
            // Locks the manager, not the callback object, so no result is added while stopScan
            // hands the list out.
            synchronized(this@BluetoothLeManager) {
                if (scanning) {
                    var device = result.device

                    // ADV管理クラスがなければ処理をストップさせる
                    val record: ScanRecord? = result.scanRecord
                    if (record == null) {
                        // Because synchronized is inline, this return leaves onScanResult
                        // entirely.
                        return
                    }

                    Log.d(TAG, "${record.deviceName}(RSSI: ${result.rssi}, address: ${device.address}, UUIDs: ${record?.serviceUuids}, ServiceData: ${record?.serviceData })")


                    var isFastPair = false
                    record?.let {
                        /**
                         * Only advertisements that carry service data under the Fast Pair UUID are
                         * kept. Others are dropped without reaching the listener.
                         */
                        if (it.serviceData.keys.contains(ParcelUuid(Constants.BLE_SERVICE_UUID_GOOGLE_FASTPAIR))) {
                            isFastPair = true
                        }
                    }
                    if (!isFastPair) {
                        Log.d(TAG, "Not in pairing mode")
                        return
                    }

                    scannedDeviceList?.let { it -> run {
                        if (it.isNullOrEmpty()) {
                            it.add(result)
                        } else {

                            val amount = it.size;
                            for (i in 0..(amount-1)) {
                                var itr = it[i];
                                // A known address keeps its stored entry unless the new RSSI is
                                // higher. For example, -60 replaces a stored -75, while -80 leaves
                                // it in place; either way, return@run skips the add.
                                if (device.address == itr.device.address) {
                                    if(itr.rssi < result.rssi) {
                                        it[i] = result
                                    }
                                    return@run
                                }
                            }

                            it.add(result)
                        }
                    }}
                    listener?.let {
                        // Called for every accepted advertisement, including repeats from an
                        // address already in the list.
                        it.onDeviceFound(result)
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.d(TAG, "onScanFailed")
            super.onScanFailed(errorCode)
            synchronized(this@BluetoothLeManager) {
                // Clearing scanning means a later stopScan reports no completion.
                timer?.cancel()
                scanning = false
                listener?.let {
                    it.onScanFailed(errorCode)
                }
            }
        }
    }

    interface BluetoothLeScanListener {
        fun onDeviceFound(device: ScanResult)
        fun onScanCompleted(devices: List<ScanResult>)
        fun onScanFailed(errorCode: Int)
    }

    companion object {
        const val TAG = " BluetoothLe"
        /**
         * Milliseconds, used as the timer delay only when no timeout value was set.
         */
        const val SCANNING_PERIOD: Long = 3000
    }
}
