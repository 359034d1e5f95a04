package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.ExtractionKind

/** A fact extracted from a recording's transcript. */
data class ExtractionEntity(
    val id: Long = 0,
    val recordingId: Long,
    val kind: ExtractionKind,
    val value: String,
    val sourceSegmentId: Long? = null,
    val confidence: Float,
)
