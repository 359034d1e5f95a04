package tech.zenneria.callvault.finalise

import android.provider.CallLog
import tech.zenneria.callvault.data.model.Direction

/** A call-log row — just the fields CallVault needs to name a recording. */
data class CallLogEntry(
    val number: String?,
    val type: Int,
    val cachedName: String?,
    val date: Long,
    val durationSeconds: Long,
    val phoneAccountId: String?,
) {
    /**
     * Only INCOMING_TYPE and OUTGOING_TYPE map to a direction. Every other call type, and a type
     * read as 0, gives null.
     */
    val direction: Direction?
        get() =
            when (type) {
                CallLog.Calls.INCOMING_TYPE -> Direction.INCOMING
                CallLog.Calls.OUTGOING_TYPE -> Direction.OUTGOING
                else -> null
            }
}
