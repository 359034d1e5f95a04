/*
 * Turns the stored recordings and organisations into the call list screen state: filtered rows
 * grouped into sections, counters and the filter option lists. The state is re-emitted whenever
 * the recording table, the organisation list or the held filter emits. setFilter and clearFilter
 * write the one shared filter flow that combine reads as its third source, so changing the filter
 * recomputes from the latest database values without a new query. Each recompute maps every entity
 * to a row once, and the sections, counters and options are all derived from that one row list.
 */
package tech.zenneria.callvault.ui.calls

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.ui.CvFormat

/**
 * A live `Flow` over three reactive sources — the recording table, the
 * organisations it groups by, and the typed [CallsFilter] driving it.
 * Recompute is synchronous and deterministic: the same filter yields the same
 * rows in the same order, every time.
 */
@Singleton
class CallsMonitor @Inject constructor(
    private val recordingDao: RecordingDao,
    private val directoryDao: DirectoryDao,
) {
    /**
     * Starts as a default CallsFilter; as a StateFlow it skips a value equal to the current one,
     * so setting the same filter again causes no recompute.
     */
    private val filter = MutableStateFlow(CallsFilter())

    val state: Flow<CallsState> =
        combine(recordingDao.observeAll(), directoryDao.observeOrganisations(), filter) { calls, organisations, active ->
            val names = organisations.associate { it.id to it.name }
            // Read once per recompute, so the ageing count only moves when one of the three
            // sources emits, not as time passes.
            val now = System.currentTimeMillis()

            // An Is(organisation) pointing at a deleted organisation has no
            // meaning any more; drop it rather than filtering to nothing.
            val safeFilter =
                if (active.organisation is OrganisationFilter.Is &&
                    active.organisation.id !in names
                ) {
                    // Only the emitted state carries the cleaned filter; the held value keeps the
                    // stale Is, so this drop is applied again on every recompute.
                    active.copy(organisation = null)
                } else {
                    active
                }

            // Rows come from every call, so totalCount, unlabelledCount and the option lists
            // ignore the active filter.
            val rows = calls.map { it.toRow(names) }
            val matching = rows.filter { safeFilter.matches(it) }

            // Sections under the active filter: Unlabelled pins to the top,
            // labelled calls group by organisation, most recently active
            // organisation first.
            val sections = buildList {
                val unlabelled = matching.filterNot { it.labelled }
                if (unlabelled.isNotEmpty()) add(CallSection("Unlabelled", isUnlabelled = true, rows = unlabelled))
                // Groups sort by their newest startedAt: organisation A with calls at 100 and 500
                // comes before B with one call at 300. A null or unnamed organisation id gives the
                // section a null title. groupBy never yields an empty group, so maxOf always has a
                // value.
                matching
                    .filter { it.labelled }
                    .groupBy { it.organisationId }
                    .entries
                    .sortedByDescending { (_, group) -> group.maxOf { it.startedAt } }
                    .forEach { (id, group) -> add(CallSection(id?.let(names::get), isUnlabelled = false, group)) }
            }

            // Option counts are always taken against the calls the *other*
            // dimensions already pass, so each number says "what this value
            // would give me, now".
            val options = optionsFor(rows, safeFilter, names)

            // unlabelledCount counts only unlabelled calls started within AGEING_WINDOW_MS of now,
            // whereas unlabelledTotal counts all unlabelled calls. The shown values and visibleIds
            // follow the filter.
            CallsState(
                sections = sections,
                unlabelledCount = rows.count { !it.labelled && now - it.startedAt <= AGEING_WINDOW_MS },
                loaded = true,
                filter = safeFilter,
                filterOptions = options,
                totalCount = rows.size,
                unlabelledTotal = rows.count { !it.labelled },
                shownCount = matching.size,
                shownDurationMs = matching.sumOf { it.durationMs },
                visibleIds = matching.mapTo(HashSet()) { it.id },
            )
        }

    /**
     * Replaces every filter dimension at once.
     */
    fun setFilter(value: CallsFilter) {
        filter.value = value
    }

    fun clearFilter() {
        filter.value = CallsFilter()
    }

    private fun optionsFor(
        rows: List<CallRowState>,
        active: CallsFilter,
        names: Map<Long, String>,
    ): CallsFilterOptions {
        // Each scope below clears one dimension, so an option's count reflects only the other
        // dimensions' selections.
        fun passing(other: CallsFilter): List<CallRowState> = rows.filter { other.matches(it) }

        val monthScope = passing(active.copy(month = null))
        val monthCounts = monthScope.groupingBy { CallsFilter.monthOf(it.startedAt) }.eachCount()
        // Month values come from all rows plus the selected month, so a listed month may get count
        // 0 from monthCounts. The selected month stays listed even when no call falls in it.
        val monthValues = (rows.map { CallsFilter.monthOf(it.startedAt) } + listOfNotNull(active.month))
            .distinct()
            .sortedDescending()

        val kindScope = passing(active.copy(kind = null))
        val orgScope = passing(active.copy(organisation = null))
        val transcriptScope = passing(active.copy(transcript = null))
        val backupScope = passing(active.copy(backup = null))

        return CallsFilterOptions(
            months = monthValues.map {
                FilterOption(it, CvFormat.month(it), monthCounts[it] ?: 0)
            },
            kinds = CallKind.entries.map { FilterOption(it, it.label, kindScope.count { row -> it.matches(row) }) },
            organisations = buildList {
                // The selected id is appended so it stays listed even if no row carries it. Ids
                // missing from names are then dropped, and the rest sort by lowercased name.
                val selected = active.organisation as? OrganisationFilter.Is
                (rows.mapNotNull { it.organisationId } + listOfNotNull(selected?.id))
                    .distinct()
                    .filter { it in names }
                    .sortedBy { names.getValue(it).lowercase() }
                    .forEach {
                        val option = OrganisationFilter.Is(it)
                        add(FilterOption(option, names.getValue(it), orgScope.count(option::matches)))
                    }
                // Appears after the named organisations, and only when some call, regardless of
                // filter, has no organisation.
                if (rows.any { it.organisationId == null }) {
                    add(
                        FilterOption(
                            OrganisationFilter.None,
                            "No organisation",
                            orgScope.count(OrganisationFilter.None::matches),
                        ),
                    )
                }
            },
            transcripts = TranscriptFilter.entries.map {
                FilterOption(it, it.label, transcriptScope.count(it::matches))
            },
            backups = BackupFilter.entries.map {
                FilterOption(it, it.label, backupScope.count(it::matches))
            },
        )
    }

    private fun RecordingEntity.toRow(names: Map<Long, String>): CallRowState {
        val organisationName = organisationId?.let(names::get)
        val name = title?.takeIf { it.isNotBlank() }
            ?: contactNameSnapshot?.takeIf { it.isNotBlank() }
            ?: organisationName
        // The number is shown separately only when a name exists, so a bare-number title is not
        // repeated.
        val secondary = if (name != null) numberE164 ?: numberRaw else null
        // With a blank title, no contact snapshot and organisation 7 named "Sales", the title is
        // "Sales" and number holds numberE164, or numberRaw if that is null.
        return CallRowState(
            id = id,
            title = name ?: numberE164 ?: numberRaw ?: "Unknown number",
            titleIsBareNumber = name == null,
            number = secondary,
            direction = direction,
            startedAt = startedAt,
            durationMs = durationMs,
            backupState = backupState,
            backupFailureCode = backupFailureCode,
            labelled = labelledAt != null,
            isProtected = isProtected,
            transcriptState = transcriptState,
            isAppCall = captureRoute == CaptureRoute.VOIP_MIXED,
            organisationId = organisationId,
        )
    }

    companion object {
        /** Unlabelled calls started within this window (30 days) count as ageing. */
        private const val AGEING_WINDOW_MS = 30L * 24 * 60 * 60 * 1000
    }
}
