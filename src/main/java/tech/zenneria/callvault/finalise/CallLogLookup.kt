package tech.zenneria.callvault.finalise

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CallLog
import android.telephony.SubscriptionManager
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Matches a finished recording to its [call-log row][CallLogEntry].
 *
 * A row matches when its date lies within the match window of either the recording's
 * startedAt or its connectedAt; the closest such row wins.
 *
 * The log row may not be written yet when the recording finishes, so we poll briefly
 * rather than read once.
 */
@Singleton
class CallLogLookup @Inject constructor(@ApplicationContext private val context: Context) {

    /** [audioStartedAt] is the recording's startedAt; [connectedAt] its connectedAt. */
    suspend fun findEntryFor(audioStartedAt: Long, connectedAt: Long): CallLogEntry? {
        // Without this permission every query would fail and the loop would wait out the full 12
        // s, so return at once.
        if (!hasPermission(Manifest.permission.READ_CALL_LOG)) {
            Log.w(TAG, "READ_CALL_LOG not granted; the recording keeps its placeholder name")
            return null
        }
        var waitedMs = 0L
        // At 750 ms steps the query runs 17 times (waited 0 to 12000 ms). A final miss still
        // sleeps once more, so a miss returns after about 12.75 s.
        while (waitedMs <= MAX_WAIT_MS) {
            // A row's score is its distance to the nearer timestamp. For example, startedAt
            // 100000, connectedAt 105000 and date 104000 score 1000 ms. Rows over 120000 ms from
            // both are dropped.
            val closest =
                queryRecent()
                    .filter { entry ->
                        min(abs(entry.date - audioStartedAt), abs(entry.date - connectedAt)) <=
                            MATCH_WINDOW_MS
                    }
                    .minByOrNull { entry ->
                        min(abs(entry.date - audioStartedAt), abs(entry.date - connectedAt))
                    }
            if (closest != null) return closest
            delay(POLL_INTERVAL_MS)
            waitedMs += POLL_INTERVAL_MS
        }
        Log.w(TAG, "no call log entry appeared within ${MAX_WAIT_MS}ms of the recording")
        return null
    }

    /**
     * The most recent rows, newest first; candidates are picked by the caller. Any
     * failure of the query degrades to an empty list.
     */
    private fun queryRecent(): List<CallLogEntry> {
        val columns =
            arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.PHONE_ACCOUNT_ID,
            )
        // Any throwable becomes an empty list, which the poll loop treats like a row not yet
        // written and retries.
        return try {
            context.contentResolver
                .query(CallLog.Calls.CONTENT_URI, columns, null, null, "${CallLog.Calls.DATE} DESC")
                ?.use { cursor ->
                    val entries = mutableListOf<CallLogEntry>()
                    // Rows come newest first and reading stops at five, so the match must be among
                    // the five latest calls.
                    while (cursor.moveToNext() && entries.size < CANDIDATE_LIMIT) {
                        entries +=
                            CallLogEntry(
                                number = cursor.getStringOrNull(CallLog.Calls.NUMBER),
                                type = cursor.getIntOrZero(CallLog.Calls.TYPE),
                                cachedName = cursor.getStringOrNull(CallLog.Calls.CACHED_NAME),
                                date = cursor.getLongOrZero(CallLog.Calls.DATE),
                                durationSeconds = cursor.getLongOrZero(CallLog.Calls.DURATION),
                                phoneAccountId =
                                    cursor.getStringOrNull(CallLog.Calls.PHONE_ACCOUNT_ID),
                            )
                    }
                    entries
                } ?: emptyList()
        } catch (t: Throwable) {
            Log.e(TAG, "call log query failed: ${t.message}")
            emptyList()
        }
    }

    /**
     * Resolves CallLog.Calls.PHONE_ACCOUNT_ID to a SIM slot index, matching it against
     * either the subscription id or the ICCID. Returns null whenever it can't be
     * determined.
     */
    fun simSlotFor(phoneAccountId: String?): Int? {
        if (phoneAccountId.isNullOrBlank()) return null
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) return null
        return try {
            val manager = context.getSystemService(SubscriptionManager::class.java) ?: return null
            // The id is compared both as the decimal subscription id and as the ICCID. The first
            // active subscription matching either gives the slot.
            manager.activeSubscriptionInfoList
                ?.firstOrNull { sub ->
                    sub.subscriptionId.toString() == phoneAccountId || sub.iccId == phoneAccountId
                }
                ?.simSlotIndex
        } catch (t: Throwable) {
            // A failure here, a missing service and an unmatched id all end the same way, in null.
            null
        }
    }

    private fun hasPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A missing column (index -1) or SQL NULL gives null instead of throwing. The Int and Long
     * readers below give 0 in the same cases.
     */
    private fun Cursor.getStringOrNull(column: String): String? {
        val index = getColumnIndex(column)
        if (index < 0 || isNull(index)) return null
        return getString(index)
    }

    private fun Cursor.getIntOrZero(column: String): Int {
        val index = getColumnIndex(column)
        if (index < 0 || isNull(index)) return 0
        return getInt(index)
    }

    private fun Cursor.getLongOrZero(column: String): Long {
        val index = getColumnIndex(column)
        if (index < 0 || isNull(index)) return 0L
        return getLong(index)
    }

    companion object {
        private const val TAG = "CV.CallLog"
        private const val MATCH_WINDOW_MS = 2 * 60_000L
        private const val MAX_WAIT_MS = 12_000L
        private const val POLL_INTERVAL_MS = 750L
        private const val CANDIDATE_LIMIT = 5
    }
}
