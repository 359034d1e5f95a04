package tech.zenneria.callvault.ui.search

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.ui.CvFormat

/**
 * App-scoped search service. Holds the debounced query state in a singleton so it
 * outlives any single screen.
 *
 * Every query runs against number/name/notes LIKE lookups and against the
 * transcript full-text index.
 */
@Singleton
class SearchController @Inject constructor(
    private val recordingDao: RecordingDao,
    private val directoryDao: DirectoryDao,
    private val transcriptDao: TranscriptDao,
    private val appScope: CoroutineScope,
) {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private var job: Job? = null

    fun setQuery(query: String) {
        // Publish the typed text at once so the field reflects every keystroke while the search
        // itself waits out the debounce.
        _state.value = _state.value.copy(query = query)
        // Only the newest query may finish; a search cancelled during its delay never runs, so
        // fast typing issues one search.
        job?.cancel()
        if (query.isBlank()) {
            // Blank input drops old results and the searched flag but keeps the text as typed,
            // whitespace included.
            _state.value = SearchState(query = query)
            return
        }
        job = appScope.launch {
            delay(DEBOUNCE_MS)
            // The search uses the trimmed text while the state keeps the untrimmed query.
            runSearch(query.trim())
        }
    }

    /** Cancels any pending search and resets the state. */
    fun clear() {
        job?.cancel()
        _state.value = SearchState()
    }

    private suspend fun runSearch(q: String) {
        val like = "%$q%"
        val recordings = recordingDao.search(like)
        val organisations = directoryDao.searchOrganisations(like)
        val entries = directoryDao.searchEntries(like)

        val groups = buildList {
            if (organisations.isNotEmpty())
                add(
                    SearchGroup(
                        MatchType.ORGANISATIONS,
                        organisations.map { SearchResult(null, it.name, false, "organisation", false) },
                    )
                )

            // Only rows whose number contains the query are kept here; directory entries have no
            // recording, so their id is null.
            val numberHits =
                entries.filter { it.numberE164.contains(q, ignoreCase = true) }
                    .map { SearchResult(null, it.numberE164, true, it.label ?: "No label", false) } +
                    recordings
                        .filter {
                            it.numberE164?.contains(q, ignoreCase = true) == true ||
                                it.numberRaw?.contains(q, ignoreCase = true) == true
                        }
                        .map {
                            SearchResult(
                                it.id,
                                it.numberE164 ?: it.numberRaw.orEmpty(),
                                true,
                                it.contactNameSnapshot,
                                false,
                            )
                        }
            if (numberHits.isNotEmpty()) add(SearchGroup(MatchType.NUMBERS, numberHits))

            val agentHits =
                recordings.filter { it.agentName?.contains(q, ignoreCase = true) == true }
                    .map {
                        // The filter keeps only rows whose agentName contains the query, so it is
                        // non-null here.
                        SearchResult(it.id, it.agentName!!, false, it.numberE164, true)
                    }
            if (agentHits.isNotEmpty()) add(SearchGroup(MatchType.AGENT_NAMES, agentHits))

            val refHits =
                recordings.filter { it.reference?.contains(q, ignoreCase = true) == true }
                    .map {
                        SearchResult(
                            it.id,
                            it.reference!!,
                            true,
                            it.contactNameSnapshot,
                            false,
                        )
                    }
            if (refHits.isNotEmpty()) add(SearchGroup(MatchType.REFERENCE_CODES, refHits))

            val noteHits =
                recordings.filter { it.notes?.contains(q, ignoreCase = true) == true }
                    .map {
                        SearchResult(
                            it.id,
                            it.title ?: it.contactNameSnapshot ?: it.numberE164 ?: "",
                            it.title == null && it.contactNameSnapshot == null,
                            snippet(it.notes!!, q),
                            false,
                        )
                    }
            if (noteHits.isNotEmpty()) add(SearchGroup(MatchType.NOTES, noteHits))

            // Spoken words. The text shown is the utterance that matched.
            val transcriptHits = transcriptMatches(q)
            if (transcriptHits.isNotEmpty()) add(SearchGroup(MatchType.TRANSCRIPTS, transcriptHits))
        }

        // Keeps the query as typed; only the results and the searched flag change.
        _state.value = _state.value.let { it.copy(it.query, groups, true) }
    }

    /**
     * Full-text search over transcribed speech. Matching utterances are joined with
     * their recordings for display.
     */
    private suspend fun transcriptMatches(q: String): List<SearchResult> {
        // Queries with no term of at least MIN_FTS_TERM characters skip the index, and no
        // transcript group appears.
        val prefixQuery = toFtsQuery(q) ?: return emptyList()

        // A failing index query is logged and yields no transcript hits, while the other groups
        // are still shown. A search cancelled by a newer query stops.
        val hits =
            runCatching { transcriptDao.search(prefixQuery) }
                .onFailure { if (it is CancellationException) throw it; Log.w(TAG, "fts query rejected: ${it.message}") }
                .getOrNull() ?: return emptyList()
        if (hits.isEmpty()) return emptyList()

        // Each recording is loaded once however many utterances it has; a hit whose recording is
        // gone stays, titled "Recording".
        val byId = hits.map { it.recordingId }.distinct().mapNotNull { id -> recordingDao.byId(id)?.let { id to it } }.toMap()
        return hits.map { hit ->
            val rec = byId[hit.recordingId]
            val title =
                rec?.title ?: rec?.contactNameSnapshot ?: rec?.numberE164 ?: rec?.numberRaw
                    ?: "Recording"
            SearchResult(
                recordingId = hit.recordingId,
                primary = hit.text,
                primaryIsMono = false,
                secondary = "$title · ${CvFormat.clockStyle(hit.startMs)}",
                secondaryIsMono = true,
                seekToMs = hit.startMs,
            )
        }
    }

    /**
     * Turns free text into a MATCH expression: each term is stripped to letters and
     * digits and quoted as a phrase, and the last term matches as a prefix so results
     * appear while typing. Returns null when no term is long enough.
     */
    private fun toFtsQuery(q: String): String? {
        val match =
            q.split(Regex("\\s+"))
                .map { t -> t.filter { it.isLetterOrDigit() } }
                .filter { it.length >= MIN_FTS_TERM }
                .takeIf { it.isNotEmpty() } ?: return null

        return match.mapIndexed { i, term ->
                if (i == match.lastIndex) "\"$term*\"" else "\"$term\""
            }
            .joinToString(" ")
    }

    /**
     * A slice of [src] centred on the first occurrence of [q], so a match deep in
     * long text is visible rather than sitting below a leading slice that never
     * reaches it.
     */
    private fun snippet(src: String, q: String): String {
        val i = src.indexOf(q, ignoreCase = true)
        // With no match, the first SNIPPET_LENGTH characters are shown and no ellipsis is added.
        if (i < 0) return src.take(SNIPPET_LENGTH)
        // For a 300-character text with a 5-character match at 100, the slice runs from 68 to 137,
        // with "…" on both sides.
        val start = (i - SNIPPET_PADDING).coerceAtLeast(0)
        val end = (i + q.length + SNIPPET_PADDING).coerceAtMost(src.length)
        return buildString {
            if (start > 0) append("…")
            append(src.substring(start, end).trim())
            if (end < src.length) append("…")
        }
    }

    companion object {
        /** Quiet period after the last keystroke before a search runs. */
        private const val DEBOUNCE_MS = 200L

        /** Shortest term passed to the full-text index; shorter terms are dropped. */
        private const val MIN_FTS_TERM = 2

        private const val SNIPPET_LENGTH = 80

        private const val SNIPPET_PADDING = 32

        private const val TAG = "CV.Search"
    }
}
