/*
 * Runs SearchController against an in-memory database on a real IO-dispatcher scope. Each test
 * seeds organisations, directory entries, recordings or transcript segments through the DAOs, sets
 * a query, and waits until the controller's state flow reports the search as done. The assertions
 * cover group order, note snippets, transcript seek positions, number hits drawn from both the
 * directory and recordings, and the blank-query and clear resets.
 */
package tech.zenneria.callvault.ui.search

import android.app.Application
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.ui.memoryDb
import tech.zenneria.callvault.ui.rec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchControllerTest {
    private val db = memoryDb()
    /**
     * The controller's work runs on real background threads, not on virtual time, so the tests
     * wait on the state flow instead of advancing a clock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val controller = SearchController(db.recordingDao(), db.directoryDao(), db.transcriptDao(), scope)

    @After fun close() {
        // The scope is cancelled before the database is closed, so no query still in flight
        // reaches a closed database.
        scope.cancel()
        db.close()
    }

    /**
     * The search finishes asynchronously, so this waits up to 10 s for the first state marked
     * searched and returns that state.
     */
    private fun search(q: String) = runBlocking {
        controller.setQuery(q)
        withTimeout(10_000) { controller.state.first { it.searched } }
    }

    @Test fun hitsGroupInMatchTypeOrderAndTranscriptHitsSeek() {
        val id = runBlocking {
            db.directoryDao().insertOrganisation(OrganisationEntity(name = "Acme Bank"))
            val calls = db.recordingDao()
            // Each of the seeded rows matches "acm" in a different field (agent name, reference,
            // notes, transcript), so each one lands in its own group.
            calls.insert(rec(1).copy(agentName = "Jo at Acme"))
            calls.insert(rec(2).copy(reference = "ACME-42"))
            // The 100-character padding on both sides forces the notes snippet to be cut at both
            // ends.
            calls.insert(rec(3).copy(title = "Card", notes = "x".repeat(100) + " acme said yes " + "y".repeat(100)))
            val id = calls.insert(rec(4).copy(title = "Loan"))
            // The transcript's generated id links the segment below to recording 4.
            val t = db.transcriptDao().insert(TranscriptEntity(recordingId = id, channel = TranscriptChannel.MIXED,
                modelVersion = "m", language = "en", createdAt = 0, status = TranscriptState.DONE))
            // A start of 65,000 ms is 1 min 5 s, which shows as "01:05" in the expected result and
            // becomes its seekToMs.
            db.transcriptDao().insertSegments(listOf(TranscriptSegmentEntity(transcriptId = t, startMs = 65_000,
                endMs = 67_000, text = "welcome to acme support", confidence = 1f)))
            id
        }
        // The query keeps its leading spaces and is only a prefix, while the seeded text is "Acme"
        // or "ACME". The assertions therefore require trimmed, case-insensitive, substring
        // matching, with the raw query echoed back unchanged.
        val s = search("  acm")
        assertEquals("  acm", s.query)
        assertEquals(listOf(MatchType.ORGANISATIONS, MatchType.AGENT_NAMES, MatchType.REFERENCE_CODES,
            MatchType.NOTES, MatchType.TRANSCRIPTS), s.groups.map { it.type })
        // An organisation hit belongs to no recording, so its recordingId is null.
        assertEquals(null, s.groups[0].results.single().recordingId)
        // Notes show a slice around the match, marked where cut.
        val note = s.groups[3].results.single().secondary!!
        assertEquals(true, note.startsWith("…") && note.endsWith("…") && "acme said yes" in note)
        // In the expected transcript hit, the segment text is the primary line and the recording's
        // title plus the timestamp is the secondary line.
        assertEquals(
            SearchResult(id, "welcome to acme support", false, "Loan · 01:05", true, seekToMs = 65_000),
            s.groups[4].results.single(),
        )
    }

    @Test fun numberHitsJoinDirectoryAndRecordings() {
        runBlocking {
            db.directoryDao().upsertEntry(DirectoryEntryEntity(numberE164 = "+442079460000", label = "Main line"))
            db.recordingDao().insert(rec(1).copy(contactNameSnapshot = "Ann"))
        }
        // "7946" sits in the middle of +442079460000, so number matching is by substring. The
        // assertions also show that the directory label and the contact name produce no hits in
        // any other group.
        val s = search("7946")
        val numbers = s.groups.single()
        assertEquals(MatchType.NUMBERS, numbers.type)
        // The directory hit comes first with no recording, followed by recording 1 with its
        // contact name snapshot.
        assertEquals(listOf(null to "Main line", 1L to "Ann"), numbers.results.map { it.recordingId to it.secondary })
    }

    @Test fun blankQueryDropsResultsAndClearResets() {
        runBlocking { db.directoryDao().insertOrganisation(OrganisationEntity(name = "Acme")) }
        search("acme")
        // The state is read right after setQuery with no wait, so a blank query must reset the
        // state synchronously: it keeps the raw query and sets no groups and no searched flag.
        controller.setQuery("  ")
        assertEquals(SearchState(query = "  "), controller.state.value)
        controller.clear()
        // clear goes further than a blank query and also resets the query to the default.
        assertEquals(SearchState(), controller.state.value)
    }
}
