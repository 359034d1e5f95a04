package tech.zenneria.callvault.ui.calls

data class CallsState(
    val sections: List<CallSection> = emptyList(),
    val unlabelledCount: Int = 0,
    val loaded: Boolean = false,
    val filter: CallsFilter = CallsFilter(),
    val filterOptions: CallsFilterOptions = CallsFilterOptions(),
    // Unfiltered scope counts; [totalCount] decides between "no calls" and
    // "no matches".
    val totalCount: Int = 0,
    val unlabelledTotal: Int = 0,
    // Count and total duration of the calls currently shown.
    val shownCount: Int = 0,
    val shownDurationMs: Long = 0,
    // IDs of the calls visible right now.
    val visibleIds: Set<Long> = emptySet(),
) {
    /**
     * Keyed to the unfiltered total, so a filter that hides every call reads as "no matches", not
     * empty.
     */
    val isEmpty get() = totalCount == 0
}
