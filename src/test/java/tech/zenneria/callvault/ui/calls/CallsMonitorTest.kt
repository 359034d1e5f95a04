/*
 * Checks CallsMonitor's state flow against an in-memory database seeded with four calls across two
 * organisations. It covers the section order, unlabelled counts, row naming, and how a filter
 * narrows rows while each dimension's option counts ignore that dimension's own choice. All reads
 * go through stateWhere, because the flow can emit before the inserts or a filter change are
 * reflected.
 */
package tech.zenneria.callvault.ui.calls

import android.app.Application
import org.robolectric.annotation.Config
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.ui.memoryDb
import tech.zenneria.callvault.ui.rec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallsMonitorTest {
    private val db = memoryDb()
    private val monitor = CallsMonitor(db.recordingDao(), db.directoryDao())
    private val day = 24 * 3600_000L
    /**
     * Taken once, and the seeded ages are relative to it, so the 30-day window test does not
     * depend on when it runs.
     */
    private val now = System.currentTimeMillis()

    @After fun close() = db.close()

    /**
     * Waits for the first state matching p. The timeout turns a state that never arrives into a
     * failure instead of a hang.
     */
    private suspend fun stateWhere(p: (CallsState) -> Boolean) = withTimeout(10_000) { monitor.state.first(p) }

    /**
     * Seeds four calls. One at 90 days is labelled Acme, uploaded and transcribed. One outgoing
     * call at 80 days is labelled Beta with a failed backup. Two are unlabelled: a different
     * number at 60 days, and a VOIP_MIXED call from Bob at one day.
     */
    private fun seed(): Pair<Long, Long> = runBlocking {
        val dir = db.directoryDao()
        val acme = dir.insertOrganisation(OrganisationEntity(name = "Acme"))
        val beta = dir.insertOrganisation(OrganisationEntity(name = "Beta"))
        val calls = db.recordingDao()
        calls.insert(rec(now - 90 * day).copy(title = "Alice", organisationId = acme, labelledAt = now,
            backupState = BackupState.UPLOADED, transcriptState = TranscriptState.DONE))
        calls.insert(rec(now - 80 * day, direction = Direction.OUTGOING).copy(organisationId = beta, labelledAt = now,
            backupState = BackupState.FAILED))
        calls.insert(rec(now - 60 * day, number = "+441134960000"))
        calls.insert(rec(now - day).copy(contactNameSnapshot = "Bob", captureRoute = CaptureRoute.VOIP_MIXED))
        acme to beta
    }

    @Test fun sectionsRowsAndCountsWithoutFilter() = runBlocking {
        seed()
        val s = stateWhere { it.totalCount == 4 }
        assertEquals(listOf("Unlabelled", "Beta", "Acme"), s.sections.map { it.header })
        assertEquals(listOf(true, false, false), s.sections.map { it.isUnlabelled })
        // Only the unlabelled call inside the 30-day window is ageing; the total counts both.
        assertEquals(1 to 2, s.unlabelledCount to s.unlabelledTotal)
        val rows = s.sections.flatMap { it.rows }.associateBy { it.title }
        // Name falls back title → contact → organisation → number; a bare number is not repeated.
        assertEquals("+442079460000", rows.getValue("Alice").number)
        assertEquals("Beta", rows.getValue("Beta").title)
        // The 60-day call has no title, contact or organisation, so its number becomes the title
        // and is not shown again.
        assertEquals(true to null, rows.getValue("+441134960000").let { it.titleIsBareNumber to it.number })
        assertEquals(true, rows.getValue("Bob").isAppCall)
        // rec gives every call 60 000 ms, so four calls total 240 000 ms.
        assertEquals(4 to 4 * 60_000L, s.shownCount to s.shownDurationMs)
    }

    @Test fun filterNarrowsAndOptionsCountAgainstTheOtherDimensions() = runBlocking {
        seed()
        stateWhere { it.totalCount == 4 }
        monitor.setFilter(CallsFilter(kind = CallKind.OUTGOING))
        // The predicate waits for the emission that reflects the new filter rather than the
        // earlier unfiltered one.
        val s = stateWhere { it.filter.kind == CallKind.OUTGOING }
        assertEquals(1, s.shownCount)
        assertEquals(listOf("Beta"), s.sections.map { it.header })
        // Kind counts ignore the kind filter itself; app calls are never incoming or outgoing.
        assertEquals(listOf(2, 1, 1), s.filterOptions.kinds.map { it.count })
        // Other dimensions count within the outgoing calls.
        assertEquals(listOf(0, 0, 1), s.filterOptions.backups.map { it.count })
        assertEquals(listOf("Acme", "Beta", "No organisation"), s.filterOptions.organisations.map { it.label })
        monitor.clearFilter()
        // Clearing the filter restores all four rows.
        assertEquals(4, stateWhere { !it.filter.isActive }.shownCount)
    }

    @Test fun filterOnAMissingOrganisationIsDropped() = runBlocking {
        seed()
        // Organisation 999 does not exist. The wait requires the transcript part, so the state is
        // read only after the filter has been applied.
        monitor.setFilter(CallsFilter(organisation = OrganisationFilter.Is(999), transcript = TranscriptFilter.TRANSCRIBED))
        val s = stateWhere { it.totalCount == 4 && it.filter.transcript != null }
        assertEquals(CallsFilter(transcript = TranscriptFilter.TRANSCRIBED), s.filter)
        // Only the Acme call is transcribed, so it is the only one left once the missing
        // organisation is dropped.
        assertEquals(1, s.shownCount)
    }
}
