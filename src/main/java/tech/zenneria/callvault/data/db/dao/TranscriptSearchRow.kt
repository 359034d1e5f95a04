/*
 * Flat row pairing a transcript segment's timing, text and confidence with its recording and
 * channel.
 */
package tech.zenneria.callvault.data.db.dao

import tech.zenneria.callvault.data.model.TranscriptChannel

data class TranscriptSearchRow(
    val segmentId: Long,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val confidence: Float,
    val recordingId: Long,
    val channel: TranscriptChannel,
)
