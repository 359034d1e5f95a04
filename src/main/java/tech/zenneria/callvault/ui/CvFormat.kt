/*
 * Formats epoch-millisecond times, durations, byte counts and relative ages into short display
 * strings. Dates read a Calendar in the device's default time zone and take month names from a
 * fixed table. Every numeric format uses Locale.UK, so digits and decimal points don't change with
 * the device language.
 */
package tech.zenneria.callvault.ui

import java.time.YearMonth
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object CvFormat {
    private val MONTHS = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Each call builds a fresh Calendar, so the formatters share no mutable state.
     */
    private fun calendar(epochMillis: Long): Calendar =
        Calendar.getInstance(TimeZone.getDefault(), Locale.UK).apply { timeInMillis = epochMillis }

    /** "18 May" */
    fun date(epochMillis: Long): String {
        val c = calendar(epochMillis)
        // Calendar.MONTH is zero-based, so it indexes MONTHS directly.
        return "${c.get(Calendar.DAY_OF_MONTH)} ${MONTHS[c.get(Calendar.MONTH)]}"
    }

    /** "18 May 2026" */
    fun dateWithYear(epochMillis: Long): String {
        val c = calendar(epochMillis)
        return "${c.get(Calendar.DAY_OF_MONTH)} ${MONTHS[c.get(Calendar.MONTH)]} ${c.get(Calendar.YEAR)}"
    }

    /** "May 2026" */
    fun month(month: YearMonth): String = "${MONTHS[month.monthValue - 1]} ${month.year}"

    /** "09:40" */
    fun clock(epochMillis: Long): String {
        val c = calendar(epochMillis)
        return "%02d:%02d".format(Locale.UK, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    /** "18 May · 09:40" */
    fun stamp(epochMillis: Long): String = "${date(epochMillis)} · ${clock(epochMillis)}"

    /** "8m 59s", "1h 02m 05s". */
    fun duration(durationMs: Long): String {
        // Milliseconds are cut to whole seconds and negatives become zero; e.g. 3,725,000 ms gives
        // h 1, m 2, s 5, "1h 02m 05s".
        val sec = (durationMs / 1000).coerceAtLeast(0)
        val h = TimeUnit.SECONDS.toHours(sec)
        val m = TimeUnit.SECONDS.toMinutes(sec) % 60
        val s = sec % 60
        return when {
            h > 0 -> "%dh %02dm %02ds".format(Locale.UK, h, m, s)
            m > 0 -> "%dm %02ds".format(Locale.UK, m, s)
            else -> "%ds".format(Locale.UK, s)
        }
    }

    /** "03:50", or "1:02:05" from an hour on. */
    fun clockStyle(elapsedMs: Long): String {
        // Below an hour, minutes are not wrapped; e.g. 230,000 ms gives 230 s, "03:50".
        val sec = (elapsedMs / 1000).coerceAtLeast(0)
        val h = sec / 3600
        return if (h > 0) {
            "%d:%02d:%02d".format(Locale.UK, h, (sec % 3600) / 60, sec % 60)
        } else {
            "%02d:%02d".format(Locale.UK, sec / 60, sec % 60)
        }
    }

    /** "4.2 MB" */
    fun bytes(bytes: Long): String {
        // Zero or negative sizes show as "unknown" rather than "0 KB".
        if (bytes <= 0) return "unknown"
        // Units are decimal; e.g. 4,200,000 bytes gives "4.2 MB".
        val mb = bytes / 1_000_000.0
        val gb = bytes / 1_000_000_000.0
        return when {
            gb >= 1 -> "%.1f GB".format(Locale.UK, gb)
            mb >= 1 -> "%.1f MB".format(Locale.UK, mb)
            else -> "%.0f KB".format(Locale.UK, bytes / 1000.0)
        }
    }

    /** "just now", "5 min ago", "3 hours ago", "2 days ago". */
    fun relative(epochMillis: Long, now: Long = System.currentTimeMillis()): String {
        // Each unit is truncated and the largest nonzero one wins; e.g. 90 minutes gives "1 hour
        // ago". A future time gives a negative difference, so "just now".
        val diff = now - epochMillis
        val days = TimeUnit.MILLISECONDS.toDays(diff)
        val hours = TimeUnit.MILLISECONDS.toHours(diff)
        val min = TimeUnit.MILLISECONDS.toMinutes(diff)
        return when {
            days >= 1 -> "$days ${if (days == 1L) "day" else "days"} ago"
            hours >= 1 -> "$hours ${if (hours == 1L) "hour" else "hours"} ago"
            min >= 1 -> "$min min ago"
            else -> "just now"
        }
    }
}
