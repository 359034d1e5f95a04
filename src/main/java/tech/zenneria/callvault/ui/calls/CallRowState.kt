package tech.zenneria.callvault.ui.calls

import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * One row of the call list. [title] is the saved name, or the plain number
 * when [titleIsBareNumber] is true.
 */
data class CallRowState(
    val id: Long,
    val title: String,
    val titleIsBareNumber: Boolean,
    val number: String?,
    val direction: Direction,
    val startedAt: Long,
    val durationMs: Long,
    val backupState: BackupState,
    val backupFailureCode: BackupFailureCode?,
    val labelled: Boolean,
    val isProtected: Boolean,
    val transcriptState: TranscriptState?,
    val isAppCall: Boolean,
    val organisationId: Long?,
)
