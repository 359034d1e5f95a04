/*
 * Sorts call rows into kinds: app calls match only APP, so INCOMING and OUTGOING match only rows
 * that are not app calls.
 */
package tech.zenneria.callvault.ui.calls

import tech.zenneria.callvault.data.model.Direction

enum class CallKind(val label: String) {
    INCOMING("Incoming"),
    OUTGOING("Outgoing"),
    APP("App calls"),
    ;

    fun matches(row: CallRowState): Boolean = when (this) {
        APP -> row.isAppCall
        INCOMING -> !row.isAppCall && row.direction == Direction.INCOMING
        OUTGOING -> !row.isAppCall && row.direction == Direction.OUTGOING
    }
}
