/*
 * Checks the recording DAO against rows from the fixture's `recording` builder. It covers an exact
 * insert, read and update round trip, newest-first lists with a limit, the oldest-first unlabelled
 * queue, case-insensitive text search, bulk organisation assignment by number, and the label,
 * reference and transcript-state setters followed by delete.
 */
package tech.zenneria.callvault.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.PostCallPromptState
import tech.zenneria.callvault.data.model.TranscriptState

@RunWith(RobolectricTestRunner::class)
class RecordingDaoTest : DbFixture() {
    private val dao get() = db.recordingDao()

    @Test fun insertReadsBackAndUpdateReplacesTheRow() = runBlocking {
        val id = dao.insert(recording("+441", 1_000, contact = "Ann"))
        val stored = dao.byId(id)!!
        // The stored row equals the built entity once the generated id is copied in, so no column
        // changes on the way in or out.
        assertEquals(recording("+441", 1_000, contact = "Ann").copy(id = id), stored)
        val failed = stored.copy(
            backupState = BackupState.FAILED, backupFailureCode = BackupFailureCode.SERVER_ERROR,
            backupAttemptedAt = 5, postCallPromptState = PostCallPromptState.SHOWN, isProtected = true,
        )
        // The update replaces the whole row, so every changed field, including the failure code
        // and protected flag, reads back.
        dao.update(failed)
        assertEquals(failed, dao.observeById(id).first())
        assertEquals(listOf("file:///rec/1000.ogg"), dao.allFileUris())
    }

    @Test fun listsAreNewestFirstAndMostRecentCaps() = runBlocking {
        // Rows go in out of order (2 000, 3 000, 1 000), so the newest-first sort is visible.
        listOf(2_000L, 3_000L, 1_000L).forEach { dao.insert(recording(null, it)) }
        assertEquals(listOf(3_000L, 2_000L, 1_000L), dao.observeAll().first().map { it.startedAt })
        assertEquals(listOf(3_000L, 2_000L, 1_000L), dao.mostRecent(Int.MAX_VALUE).map { it.startedAt })
        // A limit of 1 keeps only the newest, 3 000.
        assertEquals(listOf(3_000L), dao.mostRecent(1).map { it.startedAt })
        assertEquals(3_000L, dao.lastRecordingStartedAt())
    }

    @Test fun unlabelledMeansNoLabelledAtOldestFirst() = runBlocking {
        val ids = listOf(3L, 1L, 2L).map { dao.insert(recording(null, it, agent = null)) }
        // The ids follow start times 3, 1, 2, so this labels the row started at 2. A `labelledAt`
        // of 9 alone counts as labelled even with null agent and reference, which leaves 1 and 3
        // oldest first.
        dao.setLabels(ids[2], null, null, 9)
        assertEquals(listOf(1L, 3L), dao.observeUnlabelled().first().map { it.startedAt })
        assertEquals(2, dao.observeUnlabelledCount().first())
    }

    @Test fun searchMatchesTextColumnsIgnoringCase() = runBlocking {
        dao.insert(recording("+447700900123", 1, contact = "ACME Bank"))
        dao.insert(recording(null, 2, agent = "Cara", reference = "INV-9"))
        // The contact snapshot "ACME Bank" matches lower-case "acme".
        assertEquals(listOf(1L), dao.search("%acme%").map { it.startedAt })
        assertEquals(listOf(1L), dao.search("%0900%").map { it.startedAt })
        // The reference "INV-9" matches lower-case "inv-9".
        assertEquals(listOf(2L), dao.search("%inv-9%").map { it.startedAt })
        assertEquals(emptyList<Long>(), dao.search("%nobody%"))
    }

    @Test fun organisationForNumberUpdatesEveryCallFromIt() = runBlocking {
        val org = db.directoryDao().insertOrganisation(OrganisationEntity(name = "Acme"))
        dao.insert(recording("+441", 1)); dao.insert(recording("+441", 2)); dao.insert(recording("+442", 3))
        // The returned count is the number of rows changed: both +441 calls, not the +442 one.
        assertEquals(2, dao.setOrganisationForNumber("+441", org))
        assertEquals(2, dao.countForNumber("+441"))
        // Newest first: the +442 call at 3 has no organisation, and the two +441 calls at 2 and 1
        // have it.
        assertEquals(listOf(null, org, org), dao.observeAll().first().map { it.organisationId })
        // Clearing to null still reports both rows, and a number with no calls reports 0.
        assertEquals(2, dao.setOrganisationForNumber("+441", null))
        assertEquals(0, dao.setOrganisationForNumber("+449", org))
    }

    @Test fun labelsSetLabelledAtWhileReferenceAloneKeepsIt() = runBlocking {
        val id = dao.insert(recording(null, 1))
        dao.setLabels(id, "Bo", "R1", 50)
        // `setLabels` stamped `labelledAt` 50. `setReference` then changes only the reference to
        // R2 and keeps that stamp.
        dao.setReference(id, "R2")
        // Stores the transcript state together with the time it was transcribed, 70.
        dao.setTranscriptState(id, TranscriptState.DONE, 70)
        val r = dao.byId(id)!!
        assertEquals(listOf<Any?>("Bo", "R2", 50L, TranscriptState.DONE, 70L),
            listOf(r.agentName, r.reference, r.labelledAt, r.transcriptState, r.transcribedAt))
        dao.delete(id)
        assertNull(dao.byId(id))
    }
}
