package tech.zenneria.callvault.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import androidx.core.content.ContextCompat
import java.util.Locale
import tech.zenneria.callvault.R

/**
 * Builds the notifications for [RecordingService]: the ongoing capture
 * notification (recording with a Stop action, or standing by), transcription
 * progress, and the one-shot prompts and results.
 */
object RecordingNotifications {

    /** The call capture channel: low importance, no sound, no vibration. */
    const val CHANNEL_CAPTURE = "capture"

    /** Post-call label prompts — a separate channel that shows a badge. */
    const val CHANNEL_LABELLING = "labelling"

    /**
     * Transcription progress and the one-shot "transcript ready" and warning
     * notices: a quiet channel like [CHANNEL_CAPTURE].
     */
    const val CHANNEL_TRANSCRIBE = "transcribe"

    /** The single capture notification slot. */
    const val NOTIFICATION_ID = 1001

    /** The single labelling notification slot; a new prompt replaces the old one. */
    const val LABEL_NOTIFICATION_ID = 1002

    /** One-shot "didn't record, here's why" notifications. */
    const val NOT_RECORDED_NOTIFICATION_ID = 1004

    /** The transcription-progress notification slot. */
    const val TRANSCRIBE_NOTIFICATION_ID = 1005

    /** One-shot "transcript ready" notification — tap opens the transcript. */
    const val TRANSCRIPT_READY_NOTIFICATION_ID = 1006

    /** A non-fatal transcription problem worth surfacing outside the app. */
    const val TRANSCRIPTION_WARNING_NOTIFICATION_ID = 1007

    /** One-shot "test recording result" notification. */
    const val TEST_RESULT_NOTIFICATION_ID = 1008

    /** Intent action opening the app to label a recording. */
    const val ACTION_LABEL_RECORDING = "tech.zenneria.callvault.action.LABEL_RECORDING"

    /** Intent action opening the app straight at a recording's transcript. */
    const val ACTION_OPEN_TRANSCRIPT = "tech.zenneria.callvault.action.OPEN_TRANSCRIPT"

    /** Recording id extra carried by the tap intents. */
    const val EXTRA_RECORDING_ID = "recording_id"

    /** Creates the notification channels (idempotent). */
    fun createChannels(context: Context) {
        // Without a NotificationManager no channels are created and nothing throws.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        NotificationChannel(
            CHANNEL_CAPTURE,
            context.getString(R.string.notification_channel_capture),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notification_channel_capture_description)
            setShowBadge(false)
            enableVibration(false)
            // Sound, vibration and badge are fixed when a channel is first created. Calling this
            // again on an existing channel does not change them, which is what keeps the method
            // idempotent.
            setSound(null, null)
        }.let(manager::createNotificationChannel)

        // Labelling shows a badge but stays silent.
        NotificationChannel(
            CHANNEL_LABELLING,
            context.getString(R.string.notification_channel_labelling),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notification_channel_labelling_description)
            setShowBadge(true)
            enableVibration(false)
            setSound(null, null)
        }.let(manager::createNotificationChannel)

        // Silent like CHANNEL_CAPTURE: the progress notification stays in the
        // shade while a recording transcribes.
        NotificationChannel(
            CHANNEL_TRANSCRIBE,
            context.getString(R.string.notification_channel_transcribe),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notification_channel_transcribe_description)
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }.let(manager::createNotificationChannel)
    }

    /**
     * Transcription progress — an ongoing notification carrying a bar from
     * [doneMs] to [totalMs], or an indeterminate one when [totalMs] is not
     * positive.
     */
    fun transcribing(context: Context, doneMs: Long, totalMs: Long): Notification {
        // Only-alert-once stops each progress update from alerting again while the notification
        // keeps the same id.
        val builder = Notification.Builder(context, CHANNEL_TRANSCRIBE)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_transcribing))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setColor(ContextCompat.getColor(context, R.color.attention))
        // With no known total, the text line is left out and the bar spins indeterminately.
        if (totalMs > 0) {
            builder.setContentText(
                context.getString(
                    R.string.notification_transcribing_progress,
                    formatElapsed(doneMs),
                    formatElapsed(totalMs),
                ),
            )
            // Clamping done to total keeps the bar from overrunning. For example, 90_000 ms done
            // of 60_000 ms total shows a full bar at 60000/60000.
            builder.setProgress(totalMs.toInt(), minOf(doneMs, totalMs).toInt(), false)
        } else {
            builder.setProgress(0, 0, true)
        }
        return builder.build()
    }

    /**
     * One-shot "transcript ready" notification — tapping it opens the app
     * straight at [recordingId]'s transcript.
     */
    fun postTranscriptReady(context: Context, recordingId: Long, summary: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The request code comes from the recording id, so prompts for different recordings get
        // distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same id is
        // reused.
        val tap = PendingIntent.getActivity(
            context,
            recordingId.toInt(),
            Intent(context, Class.forName("tech.zenneria.callvault.MainActivity")).apply {
                action = ACTION_OPEN_TRANSCRIPT
                putExtra(EXTRA_RECORDING_ID, recordingId)
                // The activity is started from outside an activity context, so it needs NEW_TASK.
                // CLEAR_TOP brings an existing instance forward instead of stacking another on
                // top.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_TRANSCRIBE)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_transcript_ready))
            .setContentText(summary)
            .setColor(ContextCompat.getColor(context, R.color.signal_green))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A fixed id means a newer "transcript ready" notice replaces any earlier one still
        // showing.
        manager.notify(TRANSCRIPT_READY_NOTIFICATION_ID, notification)
    }

    /** Ask the user to label a recording; tapping opens the app to label it. */
    @Throws(ClassNotFoundException::class)
    fun postLabelPrompt(context: Context, recordingId: Long, summary: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The request code is per recording, as in postTranscriptReady. The same code is shared
        // with that intent, but the differing action keeps the two PendingIntents apart.
        val tap = PendingIntent.getActivity(
            context,
            recordingId.toInt(),
            Intent(context, Class.forName("tech.zenneria.callvault.MainActivity")).apply {
                action = ACTION_LABEL_RECORDING
                putExtra(EXTRA_RECORDING_ID, recordingId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(context, CHANNEL_LABELLING)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_label_title))
            .setContentText(summary)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

        // Posting under the fixed id replaces any prompt still showing for an earlier recording.
        manager.notify(LABEL_NOTIFICATION_ID, builder.build())
    }

    /** Tell the user a call didn't record — and tell them *why*. */
    fun postNotRecorded(context: Context, summary: String, reason: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notification = Notification.Builder(context, ArmingNotifier.CHANNEL_ARMING)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_not_recorded_title))
            .setContentText(summary)
            .setStyle(Notification.BigTextStyle().bigText(reason))
            .setColor(ContextCompat.getColor(context, R.color.live_red))
            .setAutoCancel(true)
            .build()
        // A fixed id means only the latest not-recorded reason is shown at a time.
        manager.notify(NOT_RECORDED_NOTIFICATION_ID, notification)
    }

    /** Warn that a finished recording is safe but its transcript needs attention. */
    fun postTranscriptionWarning(context: Context, reason: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notification = Notification.Builder(context, CHANNEL_TRANSCRIBE)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(context.getString(R.string.notification_transcription_warning_title))
            .setContentText(reason)
            .setStyle(Notification.BigTextStyle().bigText(reason))
            .setColor(ContextCompat.getColor(context, R.color.attention))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A fixed id means a later warning replaces the previous one instead of piling up.
        manager.notify(TRANSCRIPTION_WARNING_NOTIFICATION_ID, notification)
    }

    /** Report the result of a test recording, with the detail text expanded. */
    fun postTestResult(context: Context, title: String, summary: String, detail: String, passed: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notification = Notification.Builder(context, ArmingNotifier.CHANNEL_ARMING)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(Notification.BigTextStyle().bigText(detail))
            .setColor(
                ContextCompat.getColor(
                    context,
                    if (passed) R.color.signal_green else R.color.attention,
                ),
            )
            .setAutoCancel(true)
            .build()
        // A fixed id means a new test result overwrites the previous result.
        manager.notify(TEST_RESULT_NOTIFICATION_ID, notification)
    }

    /** Clear the label prompt. */
    fun clearLabelPrompt(context: Context) {
        // Cancelling when no prompt is showing has no effect.
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(LABEL_NOTIFICATION_ID)
    }

    /** Notification shown while a call is being recorded. */
    fun recording(context: Context, elapsedMs: Long): Notification =
        base(context)
            .setContentTitle(
                context.getString(R.string.notification_recording, formatElapsed(elapsedMs)),
            )
            .setColor(ContextCompat.getColor(context, R.color.live_red))
            .setColorized(false)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_stop),
                    context.getString(R.string.notification_stop),
                    stopIntent(context),
                ).build(),
            )
            .build()

    /** Notification shown while calls are being watched for. */
    fun standingBy(context: Context): Notification =
        base(context)
            .setContentTitle(context.getString(R.string.notification_standing_by))
            .setColor(ContextCompat.getColor(context, R.color.signal_green))
            .build()

    /**
     * Ongoing keeps the capture notification from being swiped away. Only-alert-once keeps the
     * per-second elapsed updates silent.
     */
    private fun base(context: Context): Notification.Builder =
        Notification.Builder(context, CHANNEL_CAPTURE)
            .setSmallIcon(R.drawable.ic_stat_record)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)

    private fun stopIntent(context: Context): PendingIntent {
        // There is a single stop intent with request code 0. Every recording notification reuses
        // the same PendingIntent.
        val intent = Intent(context, RecordingService::class.java).setAction("tech.zenneria.callvault.action.STOP")
        return PendingIntent.getService(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Elapsed time in the compact "mm:ss" form. */
    private fun formatElapsed(elapsedMs: Long): String {
        // Negative input shows as "00:00". Minutes are not capped at an hour, so 125_000 ms gives
        // "02:05" and 3_600_000 ms gives "60:00".
        val totalSeconds = maxOf(elapsedMs / 1000, 0)
        // A fixed locale keeps the digits ASCII whatever the device language is.
        return "%02d:%02d".format(Locale.UK, totalSeconds / 60, totalSeconds % 60)
    }
}
