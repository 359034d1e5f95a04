package tech.zenneria.callvault.data.db.entity

import tech.zenneria.callvault.data.model.RecordRule

/** A per-number record rule. */
data class DirectoryEntryEntity(
    val id: Long = 0,
    val numberE164: String,
    val label: String? = null,
    val organisationId: Long? = null,
    val recordRule: RecordRule? = null,
)
