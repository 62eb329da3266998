/*
 * Asks the firmware server for its latest version and starts an over-the-air upgrade when the
 * connected device runs an older one. Work is queued through startActionCheckUpgrade under a fixed
 * job ID and runs in onHandleWork on a background thread, which keeps the fetch and the download
 * off the main thread. Whenever the fetch returns a result, its version is stored in DeviceModel
 * before any comparison. Only a valid version, a valid connection and a greater version lead to a
 * downloaded file being passed to BaristaAPI.Upgrade().
 */
package com.zennolor.audioconnect.gaia.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.data.FirmwareServerAPI
import com.zennolor.audioconnect.gaia.data.FirmwareVersion
import java.io.File
import jp.melvalia.lib.baristacore.BaristaAPI

/**
 * An [JobIntentService] subclass for checking if upgrade is needed.
 */
class UpgradeCheckIntentService : JobIntentService() {

    override fun onStopCurrentWork(): Boolean {
        Log.d(TAG, "onStopCurrentWork")
        return super.onStopCurrentWork()
    }

    override fun onHandleWork(intent: Intent) {
        when (intent.action) {
            ACTION_CHECK_UPGRADE -> {
                handleActionCheckUpgrade()
            }
        }
    }

    private fun handleActionCheckUpgrade() {
        // A null result from the fetch ends the check with no change. Otherwise the pair holds the
        // version first and the firmware URL second.
        FirmwareServerAPI.fetchLatestVersionFromServer()?.also { pair ->
            DeviceModel.staticInfo.latestVersion.update(pair.first)
            shouldUpgrade(pair.first, pair.second)?.also {
                Log.d(TAG, "OTAU binary file path: $it")
                // Start upgrading
                BaristaAPI.Upgrade().startUpgrade(it)
            }
        }
    }

    /**
     * Returns the firmware file to flash. It returns null when the fetched version is invalid,
     * when no valid connection exists, or when the device version is not lower; otherwise it
     * returns whatever downloadFirmwareIfNeeded returns.
     */
    private fun shouldUpgrade(latestVersion: FirmwareVersion, firmwareUrl: String): File? {
        if (!latestVersion.isValid()) {
            Log.d(TAG, "Version invalid")
        }
        else if (!DeviceModel.validConnection) {
            Log.d(TAG, "Version invalid")
        }
        else {
            if (latestVersion.isGreaterThan(DeviceModel.staticInfo.applicationVersion.value)) {
                return FirmwareServerAPI.downloadFirmwareIfNeeded(this, firmwareUrl, latestVersion)
            }
            else {
                Log.d(TAG, "Unnecessary to upgrade")
            }
        }
        return null
    }

    companion object {
        /**
         * JobIntentService expects the same job ID on every enqueue for this service class.
         */
        private const val JOB_ID = 1001
        private const val ACTION_CHECK_UPGRADE = "com.zennolor.audioconnect.service.action.CHECK_UPGRADE"
        private const val TAG = "UpgradeCheck"

        @JvmStatic
        fun startActionCheckUpgrade(context: Context) {
            Intent(context, UpgradeCheckIntentService::class.java).apply {
                action = ACTION_CHECK_UPGRADE
            }.also {
                enqueueWork(context, UpgradeCheckIntentService::class.java, JOB_ID, it)
            }
        }
    }
}
