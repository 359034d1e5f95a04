/*
 * Holds one recording's stored metadata as an immutable value: where the audio file lives, the
 * number in raw and E164 forms, call direction and timing, capture and encoding settings, a
 * SHA-256 string, and the progress of backup, labelling, post-call prompt and transcription.
 */
package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.PostCallPromptState
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * Callers must supply the file URI, direction, start time, duration, size, hash, capture route,
 * channel mode, codec and bitrate. Every other field has a default: id 0, backup state PENDING,
 * isProtected false, and null for the rest.
 */
data class RecordingEntity(
    val id: Long = 0,
    val fileUri: String,
    val title: String? = null,
    val numberRaw: String? = null,
    val numberE164: String? = null,
    val direction: Direction,
    val startedAt: Long,
    val durationMs: Long,
    val fileSizeBytes: Long,
    val organisationId: Long? = null,
    val contactNameSnapshot: String? = null,
    val agentName: String? = null,
    val reference: String? = null,
    val notes: String? = null,
    val sha256: String,
    val captureRoute: CaptureRoute,
    val channelMode: ChannelMode,
    val codec: String,
    val bitrate: Int,
    val simSlot: Int? = null,
    val backupState: BackupState = BackupState.PENDING,
    val backupFailureCode: BackupFailureCode? = null,
    val backupAttemptedAt: Long? = null,
    val uploadedAt: Long? = null,
    val driveFileId: String? = null,
    val labelledAt: Long? = null,
    val isProtected: Boolean = false,
    val postCallPromptState: PostCallPromptState? = null,
    val transcriptState: TranscriptState? = null,
    val transcribedAt: Long? = null,
)
