/*
 * Maintains a process-wide flag, blockingDisconnection, that other code can read to hold off a
 * disconnection. Callers start this service with the set or clear action through the companion
 * helpers, and IntentService handles each intent in turn on its worker thread. Setting the flag
 * also schedules a main-looper callback that clears it after 3000 ms, so the block expires even if
 * no clear action arrives.
 */
package com.zennolor.audioconnect.gaia.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class DisconnectBlockIntentService : IntentService("DisconnectBlockIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or an unknown action is ignored.
        when (intent?.action) {
            ACTION_SET_BLOCK_DISCONNECTION -> {
                setBlockDisconnection()
            }
            ACTION_CLEAR_BLOCK_DISCONNECTION -> {
                clearBlockDisconnection()
            }
        }
    }

    private fun setBlockDisconnection() {
        Log.d("DEBUG", "setBlockDisconnection")
        blockingDisconnection = true
        // Posting to the main looper lets the timed clear run after this intent's handling has
        // returned.
        val h = Handler(Looper.getMainLooper())
        // Release the block after 3 seconds
        h.postDelayed({ clearBlockDisconnection() }, 3000)
        handler = h
    }

    private fun clearBlockDisconnection() {
        Log.d("DEBUG", "clearBlockDisconnection")
        blockingDisconnection = false
        handler = null
    }

    var handler: Handler? = null

    companion object {
        private const val ACTION_SET_BLOCK_DISCONNECTION = "com.zennolor.audioconnect.service.action.SET_BLOCK_DISCONNECTION"
        private const val ACTION_CLEAR_BLOCK_DISCONNECTION = "com.zennolor.audioconnect.service.action.CLEAR_BLOCK_DISCONNECTION"
        /**
         * Marked volatile because it is written on the IntentService worker thread and by the
         * main-looper timer, and it is public, so it may be read from other threads.
         */
        @Volatile
        var blockingDisconnection = false

        fun startActionSetBlockDisconnection(context: Context) {
            Intent(context, DisconnectBlockIntentService::class.java).apply {
                action = ACTION_SET_BLOCK_DISCONNECTION
            }.also {
                context.startService(it)
            }
        }

        fun startActionClearBlockDisconnection(context: Context) {
            Intent(context, DisconnectBlockIntentService::class.java).apply {
                action = ACTION_CLEAR_BLOCK_DISCONNECTION
            }.also {
                context.startService(it)
            }
        }
    }
}
