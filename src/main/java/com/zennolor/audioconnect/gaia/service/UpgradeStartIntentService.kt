/*
 * Handles the start-upgrade action. It confirms the pending upgrade to the Barista library and
 * switches the upgrade notification to its in-progress state. startActionStartUpgrade starts the
 * service directly, while createIntent exposes the same action intent for other uses.
 */
package com.zennolor.audioconnect.gaia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.zennolor.audioconnect.gaia.ui.SplashActivity
import com.zennolor.audioconnect.gaia.util.NotificationHelper
import jp.melvalia.lib.baristacore.BaristaAPI

class UpgradeStartIntentService : IntentService("UpgradeStartIntentService") {
    /**
     * Opens SplashActivity from the application context. NEW_TASK is required when starting from
     * outside an activity, and SINGLE_TOP reuses an instance already on top.
     */
    private fun startSplashActivity() {
        applicationContext.startActivity(
            Intent(applicationContext, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        )
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_START_UPGRADE -> {
                // The confirmation is sent first, so the in-progress notification appears only
                // after the library has been told to proceed.
                BaristaAPI.Upgrade().sendConfirmation(1, true)
                NotificationHelper.UpgradeNotification(applicationContext).setUpgrading()
            }
        }

    }

    companion object {
        private const val TAG = "UpgradeStart"
        private const val ACTION_START_UPGRADE = "com.zennolor.audioconnect.service.action.START_UPGRADE"

        @JvmStatic fun startActionStartUpgrade(context: Context) {
            context.startService(createIntent(context))
        }

        /**
         * Public so the action intent can be reused beyond startActionStartUpgrade, which only
         * starts it as a service.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, UpgradeStartIntentService::class.java).apply {
                action = ACTION_START_UPGRADE
            }
        }
    }
}
