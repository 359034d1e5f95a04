/*
 * Mirrors the recorder's armed state in a notification. start creates the channel, then collects
 * the Shizuku manager's state on the app scope, reduced to a boolean with repeats dropped. A false
 * value posts the ongoing not-armed notification and a true value cancels it. Post and clear share
 * one notification id, so posting again replaces the notification instead of adding a second one.
 * The first value collected also posts or clears, so the notification matches the state when
 * collection begins.
 */
package tech.zenneria.callvault.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import tech.zenneria.callvault.R
import tech.zenneria.callvault.shizuku.ShizukuManager

/**
 * Keeps the recorder's armed state visible.
 *
 *  - Shizuku is no longer armed → an ongoing "not armed" notification is posted.
 *  - Shizuku is armed again → the notification is cancelled.
 */
@Singleton
class ArmingNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
    private val shizukuManager: ShizukuManager,
    private val appScope: CoroutineScope,
) {
    /**
     * Set on the first start call, so later calls return early and only one collector is ever
     * launched.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        // The channel is created before collection starts, because post builds its notification on
        // CHANNEL_ARMING.
        createChannel()
        appScope.launch {
            shizukuManager.state
                // Only changes of the armed state matter; other state changes must not
                // re-post or clear the notification.
                .map { it.isArmed }
                .distinctUntilChanged()
                .collect { armed ->
                    if (armed) clear() else post()
                }
        }
    }

    private fun createChannel() {
        // If the NotificationManager service is unavailable, no channel is created; post and clear
        // then also return without doing anything.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ARMING,
                context.getString(R.string.notification_channel_arming),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notification_channel_arming_description)
                setShowBadge(true)
                enableVibration(false)
                setSound(null, null)
            },
        )
    }

    private fun post() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val tapIntent = Intent(
            context,
            // The activity is resolved by name rather than by class reference.
            Class.forName("tech.zenneria.callvault.MainActivity"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // updates it in place; newer Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val tap = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Ongoing with auto-cancel off keeps the notification up until clear runs. Only-alert-once
        // stops a repeat post under the same id from alerting again.
        val notification = Notification.Builder(context, CHANNEL_ARMING)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_not_armed_title))
            .setContentText(context.getString(R.string.notification_not_armed_text))
            .setColor(ContextCompat.getColor(context, R.color.attention))
            .setContentIntent(tap)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .build()

        // Uses the same id that clear cancels.
        manager.notify(NOT_ARMED_NOTIFICATION_ID, notification)
    }

    private fun clear() {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(NOT_ARMED_NOTIFICATION_ID)
    }

    companion object {
        const val CHANNEL_ARMING = "arming"
        const val NOT_ARMED_NOTIFICATION_ID = 1003
    }
}
