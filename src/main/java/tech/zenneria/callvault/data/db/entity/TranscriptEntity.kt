package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * Transcript of one channel of a recording, linked to it by [recordingId].
 */
data class TranscriptEntity(
    val id: Long = 0,
    val recordingId: Long,
    val channel: TranscriptChannel,
    val modelVersion: String,
    val language: String,
    val createdAt: Long,
    val status: TranscriptState,
    val failureReason: String? = null,
)
