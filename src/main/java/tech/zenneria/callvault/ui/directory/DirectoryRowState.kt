package tech.zenneria.callvault.ui.directory

import tech.zenneria.callvault.data.model.RecordRule

/** One display row: number + label + which organisation owns it. */
data class DirectoryRowState(
    val id: Long,
    val number: String,
    val label: String?,
    val organisationId: Long?,
    val recordRule: RecordRule? = null,
)
