package tech.zenneria.callvault.data.db.entity

/**
 * Individual utterance inside a transcript. `transcriptId` here is one of
 * the transcript rows from [TranscriptEntity].
 */
data class TranscriptSegmentEntity(
    val id: Long = 0,
    val transcriptId: Long,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val confidence: Float,
)
