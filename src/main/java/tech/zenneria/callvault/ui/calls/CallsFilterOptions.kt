package tech.zenneria.callvault.ui.calls

import java.time.YearMonth

/**
 * The selectable choices for each filter axis.
 */
data class CallsFilterOptions(
    val months: List<FilterOption<YearMonth>> = emptyList(),
    val kinds: List<FilterOption<CallKind>> = emptyList(),
    val organisations: List<FilterOption<OrganisationFilter>> = emptyList(),
    val transcripts: List<FilterOption<TranscriptFilter>> = emptyList(),
    val backups: List<FilterOption<BackupFilter>> = emptyList(),
)
