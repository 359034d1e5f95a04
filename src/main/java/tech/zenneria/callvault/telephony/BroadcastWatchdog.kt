package tech.zenneria.callvault.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Checks that call-state broadcasts actually reach the app. Each call in the call log that the
 * watcher never saw counts as a miss; after [WATCH_AFTER_MISSES] misses in a row the always-on
 * watch mode is switched on (and stays on). Also keeps the `watchdog.txt` trace that the
 * diagnostics report reads.
 */
class BroadcastWatchdog(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val watchModeEnabled: Boolean get() = prefs.getBoolean(KEY_WATCH_MODE, false)

    val consecutiveMisses: Int get() = prefs.getInt(KEY_MISSES, 0)

    /** Compares the newest call-log call with the last call the watcher saw. */
    fun evaluate() {
        val latestCall = latestLoggedCallAt() ?: return
        val checked = prefs.getLong(KEY_LAST_CHECKED, 0L)
        if (latestCall <= checked) return
        // The first evaluation only sets the baseline: calls from before the app watched are
        // not misses.
        if (checked == 0L) {
            prefs.edit().putLong(KEY_LAST_CHECKED, latestCall).apply()
            return
        }
        val seen = prefs.getLong(KEY_LAST_SEEN, 0L)
        val caught = seen >= latestCall - MATCH_SLACK_MS
        val misses = if (caught) 0 else consecutiveMisses + 1
        val watch = watchModeEnabled || misses >= WATCH_AFTER_MISSES
        prefs.edit()
            .putLong(KEY_LAST_CHECKED, latestCall)
            .putInt(KEY_MISSES, misses)
            .putBoolean(KEY_WATCH_MODE, watch)
            .apply()
        trace(
            context,
            "watchdog: call at $latestCall ${if (caught) "seen" else "MISSED"} " +
                "(misses=$misses, watch=$watch)",
        )
    }

    /** Date of the newest call-log row, or null without permission or rows. */
    private fun latestLoggedCallAt(): Long? {
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        return runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.DATE),
                null,
                null,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        }.getOrNull()
    }

    companion object {
        private const val PREFS = "broadcast_watchdog"
        private const val KEY_LAST_SEEN = "last_call_seen_at"
        private const val KEY_LAST_CHECKED = "last_call_checked_at"
        private const val KEY_MISSES = "consecutive_misses"
        private const val KEY_WATCH_MODE = "watch_mode"

        /** A call-log date may trail the first broadcast of its call by some seconds. */
        private const val MATCH_SLACK_MS = 2 * 60_000L
        private const val WATCH_AFTER_MISSES = 2

        private const val TRACE_FILE = "watchdog.txt"
        /** Past this size the trace keeps only its newer half. */
        private const val TRACE_MAX_BYTES = 256 * 1024

        internal fun noteCallSeen(context: Context, at: Long) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_SEEN, at).apply()
        }

        /** Appends a time-stamped line to the trace in the app's external files directory. */
        @Synchronized
        fun trace(context: Context, line: String) {
            val dir = context.getExternalFilesDir(null) ?: return
            val file = File(dir, TRACE_FILE)
            if (file.length() > TRACE_MAX_BYTES) {
                val lines = file.readLines()
                file.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
            }
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK).format(Date())
            file.appendText("$stamp $line\n")
        }
    }
}
