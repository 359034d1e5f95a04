/*
 * Pairs each filter option with a label and one BackupState, and matches rows with exactly that
 * state.
 */
package tech.zenneria.callvault.ui.calls

import tech.zenneria.callvault.data.model.BackupState

enum class BackupFilter(val label: String, private val state: BackupState) {
    BACKED_UP("Backed up", BackupState.UPLOADED),
    WAITING("Waiting", BackupState.PENDING),
    FAILED("Failed", BackupState.FAILED),
    ;

    fun matches(row: CallRowState): Boolean = row.backupState == state
}
