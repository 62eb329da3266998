/*
 * Creates the app's notification channels and posts, updates and cancels the connection-service
 * notification and the firmware-upgrade notifications. A caller fills in a Builder, calls buildFor
 * with a Channel to produce the Notification, then calls setNotification to post it or
 * getNotification to hand it over. The service notification and every upgrade notification use
 * Builder's default id, serviceNotificationId, so each post replaces whatever was shown before. On
 * Android O and later a channel must exist before anything is posted to it, which
 * initChannelIfNeeded or initChannel ensures. Taps and action buttons return through
 * PendingIntents that can carry EXTRA_ACTION.
 */
package com.zennolor.audioconnect.gaia.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.zennolor.audioconnect.MyApplication
import com.zennolor.audioconnect.R
import com.zennolor.audioconnect.gaia.data.DeviceIdentity
import com.zennolor.audioconnect.gaia.data.DeviceModel
import com.zennolor.audioconnect.gaia.service.UpgradeStartIntentService
import com.zennolor.audioconnect.gaia.ui.SplashActivity

@Suppress("MemberVisibilityCanBePrivate", "unused")
object NotificationHelper {
    /**
     * Each channel's system id is its rawValue, so renaming a rawValue registers a new channel and
     * leaves the old one in the system settings.
     */
    enum class Channel(val rawValue: String) {
        UPGRADE("Upgrade"),
        CONNECTION("Connection"),
        DEBUG("Debug")
        ;

        val id get() = rawValue

        @get:StringRes
        val displayNameId
            get() = when (this) {
                UPGRADE -> R.string.text_upgrade_notification_channel_name
                CONNECTION -> R.string.text_connection_notification_channel_name
                DEBUG -> R.string.text_debug_notification_channel_name
            }

        @get:StringRes
        val descriptionId
            get() = when (this) {
                UPGRADE -> R.string.text_upgrade_notification_channel_description
                CONNECTION -> R.string.text_connection_notification_channel_description
                DEBUG -> R.string.text_debug_notification_channel_description
            }

        /**
         * Importance constants are used from N upward and 0 is returned below that; in this file
         * the value only reaches NotificationChannel, which is created only on O and later.
         */
        val priority
            get() = if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                when (this) {
                    UPGRADE -> NotificationManager.IMPORTANCE_HIGH
                    CONNECTION -> NotificationManager.IMPORTANCE_LOW
                    DEBUG -> NotificationManager.IMPORTANCE_LOW
                }
            } else {
                0
            }
    }

    private val upgradeChannelId
        get() = Channel.UPGRADE.id
    private val connectionChannelId
        get() = Channel.CONNECTION.id
    private val debugChannelId
        get() = Channel.DEBUG.id
    /**
     * DEBUG is not listed, so neither init method registers its channel; only UPGRADE and
     * CONNECTION are created.
     */
    private val definedChannels = arrayListOf(Channel.UPGRADE, Channel.CONNECTION)

    /**
     * Creates only the channels the system lacks, so an existing channel keeps its current name
     * and description; below O it does nothing.
     */
    fun initChannelIfNeeded(context: Context) {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            for (it in definedChannels) {
                if (manager.getNotificationChannel(it.id) == null) {
                    with(
                        NotificationChannel(
                            it.id,
                            context.getString(it.displayNameId),
                            it.priority
                        )
                    ) {
                        description = context.getString(it.descriptionId)
                        setShowBadge(false)
                        manager.createNotificationChannel(this)
                    }
                }
            }
        }
    }

    /**
     * Recreates every defined channel unconditionally. For a channel that already exists the
     * system keeps the user's settings but takes the new name and description, so this refreshes
     * the text of existing channels.
     */
    fun initChannel(context: Context) {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            for (it in definedChannels) {
                with(
                    NotificationChannel(
                        it.id,
                        context.getString(it.displayNameId),
                        it.priority
                    )
                ) {
                    description = context.getString(it.descriptionId)
                    setShowBadge(false)
                    manager.createNotificationChannel(this)
                }
            }
        }
    }

    const val serviceNotificationId = 1
    /**
     * Throws Error, not an Exception, when background mode is off, so a catch of Exception will
     * not stop it; callers must check MyApplication.backgroundModeEnabled first.
     */
    fun getServiceNotification(context: Context) =
        if (MyApplication.backgroundModeEnabled)
            createServiceNotification(context).getNotification()
        else
            throw Error("Invalid State")

    /**
     * Unlike getServiceNotification, this quietly does nothing when background mode is off.
     */
    fun setServiceNotification(context: Context) {
        if (MyApplication.backgroundModeEnabled) {
            val notificationBuilder = createServiceNotification(
                context
            )
            notificationBuilder.setNotification()
        }
    }

    /**
     * Reposts only while DeviceModel.validConnection holds, so after the connection drops the last
     * posted text stays until something else replaces or removes it.
     */
    fun updateServiceNotification(context: Context) {
        if (DeviceModel.validConnection) {
            setServiceNotification(context)
        }
    }

    fun removeServiceNotification(context: Context) =
        removeNotification(context, serviceNotificationId)

    fun removeNotification(context: Context, id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }

    /**
     * With no identity, or an empty resolved name, the title becomes the id_00674 string and the
     * text is empty. Otherwise the text is id_00640 when DeviceModel.validConnection is true and
     * the connected text when it is false. A nickname made only of spaces counts as unset and
     * falls back to the alias.
     */
    private fun createServiceNotification(context: Context): Builder {
        // Prefer the user-set nickname, fall back to the alias of the original name
        var nickName = DeviceIdentity.identity?.let {
            if (it.nickName.isNotBlank()) it.nickName
            else DeviceIdentity.getAliasName(it.originalName)
        } ?: ""
        val text: String
        // The check is isEmpty, not isBlank, so an alias of only spaces is kept as the title.
        if (nickName.isEmpty()) {
            nickName = context.getString(R.string.id_00674)
            text = ""
        } else {
            if (DeviceModel.validConnection)
                text = context.getString(R.string.id_00640)
            else
                text = context.getString(R.string.text_connection_notification_connected)
        }

        return Builder(context, nickName, text).buildFor(Channel.CONNECTION)
    }

    /**
     * Posts the upgrade-state notifications on the UPGRADE channel, each built fresh under the
     * shared default id, so each one replaces the notification shown before it. Every method
     * dereferences DeviceIdentity.identity with !!, so each throws NullPointerException when no
     * identity is set.
     */
    class UpgradeNotification(private val context: Context) {
        fun setUpgrading() {
            val text = context.getString(R.string.text_upgrade_notification_upgrading)
            val bigText = context.getString(R.string.bigtext_upgrade_notification_upgrading)

            // The nickname is used as is, without the alias fallback of the service notification,
            // so a blank nickname gives a blank title.
            val nickName = DeviceIdentity.identity!!.nickName
            val notificationBuilder = Builder(context, nickName, text)
            notificationBuilder.bigText = bigText
            notificationBuilder.buildFor(Channel.UPGRADE).setNotification()
        }

        fun setUpgradeReady() {
            val text = context.getString(R.string.text_upgrade_notification_ready_tap_to_update)
            val bigText = context.getString(R.string.bigtext_upgrade_notification_ready_tap_to_update)

            val nickName = DeviceIdentity.identity!!.nickName
            val notificationBuilder = Builder(context, nickName, text)
            notificationBuilder.bigText = bigText
            // This Bundle goes on the action button, not on the tap. A tap on the body still opens
            // SplashActivity with no extras, because launchAction stays null.
            val action = Bundle().apply {
                putString(EXTRA_ACTION, ACTION_START_UPGRADE)
            }
            val actionText = context.getString(R.string.action_title_upgrade_notification_update)

            // Must run before buildFor, because buildFor copies the action list into the
            // Notification at that moment.
            notificationBuilder.addAction(actionText, action)
            notificationBuilder.buildFor(Channel.UPGRADE).setNotification()
        }

        fun setBatteryInsufficient() {
            val text = context.getString(R.string.text_upgrade_notification_ready_battery_insufficient)
            val bigText = context.getString(R.string.bigtext_upgrade_notification_ready_battery_insufficient)

            val nickName = DeviceIdentity.identity!!.nickName
            val notificationBuilder = Builder(context, nickName, text)
            notificationBuilder.bigText = bigText
            notificationBuilder.buildFor(Channel.UPGRADE).setNotification()
        }

        fun setUpgradeFinish() {
            val text = context.getString(R.string.text_upgrade_notification_finish)
            val nickName = DeviceIdentity.identity!!.nickName
            val notificationBuilder = Builder(context, nickName, text)
            // A tap opens SplashActivity with ACTION_RESET_NOTIFICATION stored under EXTRA_ACTION.
            notificationBuilder.launchAction = Bundle().apply {
                putString(EXTRA_ACTION, ACTION_RESET_NOTIFICATION)
            }
            notificationBuilder.buildFor(Channel.UPGRADE).setNotification()
        }

        fun setError() {
            val text = context.getString(R.string.text_upgrade_notification_error)
            val nickName = DeviceIdentity.identity!!.nickName
            val notificationBuilder = Builder(context, nickName, text)
            notificationBuilder.launchAction = Bundle().apply {
                putString(EXTRA_ACTION, ACTION_RESET_NOTIFICATION)
            }
            notificationBuilder.buildFor(Channel.UPGRADE).setNotification()
        }
    }

    /**
     * Collects display settings in mutable fields that take effect only when buildFor runs.
     * buildFor stores the result for getNotification and setNotification, so a change made after
     * buildFor shows only once buildFor is called again.
     */
    class Builder(
        private val context: Context,
        private val titleDeviceName: String,
        private val text: String
    ) {
        private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        var id = serviceNotificationId
        /**
         * A percentage of a fixed maximum of 100; for example, 40 shows a bar 40 percent full.
         * Null shows no bar.
         */
        var progress: Int? = null
        /**
         * When false, no tap intent is set and autoRemove is ignored.
         */
        var launchable = true
        var bigText: String? = null
        /**
         * buildFor treats null as true.
         */
        var autoRemove: Boolean? = true
        var launchAction: Bundle? = null
        private var notification: Notification? = null
        private val actions = mutableListOf<NotificationCompat.Action>()

        fun buildFor(channel: Channel): Builder {
            val notificationBuilder = NotificationCompat.Builder(context, channel.id)

            notificationBuilder.setSmallIcon(R.drawable.icon_hp_notification)
            notificationBuilder.setContentTitle(titleDeviceName)
            notificationBuilder.setContentText(text)
            bigText?.let {
                notificationBuilder.setStyle(
                    NotificationCompat.BigTextStyle().bigText(it)
                )
            }

            progress?.let {
                // A determinate bar, since indeterminate is false.
                notificationBuilder.setProgress(100, it, false)
            }

            if (launchable) {
                notificationBuilder.setContentIntent(
                    createLaunchActivityIntent(launchAction))
                notificationBuilder.setAutoCancel(autoRemove ?: true)
            }

            actions.forEach { notificationBuilder.addAction(it) }

            notification = notificationBuilder.build()

            return this
        }

        /**
         * Throws NullPointerException if buildFor has not run yet.
         */
        fun getNotification() = notification!!
        /**
         * Posts under id, replacing any notification already shown with that id.
         */
        fun setNotification() {
            notificationManager.notify(id, notification)
        }

        fun addAction(title: String, extra: Bundle? = null) {
            // Icon 0 gives the action no icon, and the button starts UpgradeStartIntentService
            // rather than an activity.
            actions += NotificationCompat.Action(0, title, createStartUpgradeIntent(extra))
        }

        /**
         * With request code 0 and FLAG_UPDATE_CURRENT, every call maps to the same PendingIntent
         * and overwrites its extras with the latest ones. S and later require an explicit
         * mutability flag, and FLAG_MUTABLE is chosen here.
         */
        private fun createStartUpgradeIntent(extra: Bundle? = null): PendingIntent {
            val intent = UpgradeStartIntentService.createIntent(context)
            extra?.let { intent.putExtras(it) }
            val flags: Int =
                if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            return PendingIntent.getService(context, 0, intent, flags)
        }

        /**
         * Also uses request code 0, but activity and service PendingIntents are kept apart, so the
         * two do not overwrite each other. A later build with a different launchAction replaces
         * the extras of launch intents already handed out.
         */
        private fun createLaunchActivityIntent(extra: Bundle? = null): PendingIntent {
            val intent = Intent(context, SplashActivity::class.java)
            extra?.let { intent.putExtras(it) }
            // SINGLE_TOP reuses SplashActivity when it is already on top and delivers the extras
            // through onNewIntent instead of creating a new instance.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val flags: Int =
                if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            return PendingIntent.getActivity(context, 0, intent, flags)
        }
    }

    /**
     * The extra key whose value is one of the ACTION_ constants below, which UpgradeNotification
     * puts in tap and action Bundles.
     */
    const val EXTRA_ACTION = "com.zennolor.audioconnect.NotificationAction"
    const val ACTION_START_UPGRADE =
        "com.zennolor.audioconnect.NotificationAction.StartUpgrade"

    const val ACTION_RESET_NOTIFICATION =
        "com.zennolor.audioconnect.NotificationAction.ResetNotification"
}
