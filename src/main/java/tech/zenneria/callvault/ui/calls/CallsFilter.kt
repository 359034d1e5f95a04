package tech.zenneria.callvault.ui.calls

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/**
 * The active filter dimensions for the calls list.
 * Each dimension is either unset (`null` = don't filter that axis) or pinned to a value.
 * Applied to [CallRowState] rows.
 */
data class CallsFilter(
    val month: YearMonth? = null,
    val kind: CallKind? = null,
    val organisation: OrganisationFilter? = null,
    val transcript: TranscriptFilter? = null,
    val backup: BackupFilter? = null,
) {
    /** True if any axis is set. */
    val isActive: Boolean
        get() = month != null || kind != null || organisation != null || transcript != null || backup != null

    /** True if the row passes every axis that is set. */
    fun matches(row: CallRowState): Boolean = (month == null || monthOf(row.startedAt) == month) &&
        (kind == null || kind.matches(row)) &&
        (organisation == null || organisation.matches(row)) &&
        (transcript == null || transcript.matches(row)) &&
        (backup == null || backup.matches(row))
    /**
     * Months use the device's current zone, so a row can change month if the zone changes: epoch
     * millis 0 is January 1970 in UTC but December 1969 in America/New_York. Month options should
     * be derived the same way.
     */
    companion object {
        /** Which `(year, month)` this instant falls in, in the system default zone. */
        fun monthOf(epochMillis: Long): YearMonth =
            YearMonth.from(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
    }
}
