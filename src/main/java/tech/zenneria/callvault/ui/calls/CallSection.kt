package tech.zenneria.callvault.ui.calls

/**
 * One grouped block of the call list: the section header plus its rows.
 */
data class CallSection(
    val header: String?,
    val isUnlabelled: Boolean,
    val rows: List<CallRowState>,
)
