/*
 * Exercises DirectoryController against an in-memory database. It covers grouping entries by
 * organisation, saving an entry with number normalisation, organisation reuse or creation and
 * backfilling matching calls, and rewriting stored numbers to E.164. The controller launches its
 * writes in a scope on the test's SupervisorJob, so settle joins every launched child before the
 * test reads. The SIM country is set to "gb" before NumberNormaliser is built, so national numbers
 * are read against it.
 */
package tech.zenneria.callvault.ui.directory

import android.app.Application
import org.robolectric.annotation.Config
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.RecordRule
import tech.zenneria.callvault.finalise.NumberNormaliser
import tech.zenneria.callvault.ui.memoryDb
import tech.zenneria.callvault.ui.rec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DirectoryControllerTest {
    private val db = memoryDb()
    private val dao = db.directoryDao()
    private val job = SupervisorJob()
    private val controller = run {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimCountryIso("gb")
        DirectoryController(dao, db.recordingDao(), NumberNormaliser(context), CoroutineScope(job + Dispatchers.IO))
    }

    @After fun close() = db.close()

    /**
     * Joins only the children that exist when it is called, so it must follow the call that
     * launches the write.
     */
    private fun settle() = runBlocking { job.children.toList().joinAll() }
    private fun entries() = runBlocking { dao.observeEntries().first() }

    @Test fun groupsByOrganisationNameWithUnorganisedNumbersLast() = runBlocking {
        val zeta = dao.insertOrganisation(OrganisationEntity(name = "Zeta"))
        val acme = dao.insertOrganisation(OrganisationEntity(name = "Acme"))
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+442", organisationId = zeta))
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+441", organisationId = zeta))
        dao.upsertEntry(DirectoryEntryEntity(numberE164 = "+443"))
        val groups = controller.state.first().groups
        // Groups are sorted by organisation name, even though Zeta was inserted first. Acme
        // appears despite having no entries, and numbers without an organisation come last under
        // null.
        assertEquals(listOf("Acme", "Zeta", null), groups.map { it.name })
        assertEquals(listOf(acme, zeta, null), groups.map { it.organisationId })
        // Entries within a group are ordered by number.
        assertEquals(listOf(listOf(), listOf("+441", "+442"), listOf("+443")), groups.map { g -> g.entries.map { it.number } })
    }

    @Test fun saveNormalisesReusesTheOrganisationAndBackfillsMatchingCalls() {
        val acme = runBlocking {
            db.recordingDao().insert(rec(1))
            db.recordingDao().insert(rec(2))
            dao.insertOrganisation(OrganisationEntity(name = "Acme"))
        }
        // The national number normalises to the number rec gives both recordings, so both count as
        // matches.
        assertEquals(2, runBlocking { controller.existingCallsFor("020 7946 0000") })
        // "ACME" resolves to the existing Acme organisation instead of creating a new one, and the
        // label is trimmed.
        controller.saveEntry(null, "020 7946 0000", " Main ", "ACME", RecordRule.ALLOW, applyToExisting = true)
        settle()
        val saved = entries().single()
        assertEquals(DirectoryEntryEntity(saved.id, "+442079460000", "Main", acme, RecordRule.ALLOW), saved)
        // applyToExisting copied the organisation onto both matching recordings.
        assertEquals(listOf(acme, acme), runBlocking { db.recordingDao().observeAll().first().map { it.organisationId } })

        // Editing keeps the stored number, clears a blank label and creates a new organisation.
        controller.saveEntry(saved.id, "07700 900123", " ", "Beta", null)
        settle()
        val edited = entries().single()
        assertEquals("Beta", runBlocking { controller.organisationNameFor(edited.organisationId) })
        assertEquals(DirectoryEntryEntity(saved.id, "+442079460000", null, edited.organisationId, null), edited)
    }

    @Test fun normaliseRewritesNationalNumbersAndLeavesUnparseableOnes() {
        runBlocking {
            // Written straight through the DAO, so these numbers are stored as typed, bypassing
            // normalisation.
            dao.upsertEntry(DirectoryEntryEntity(numberE164 = "020 7946 0001", label = "a"))
            dao.upsertEntry(DirectoryEntryEntity(numberE164 = "n/a", label = "b"))
        }
        controller.normaliseExistingEntries()
        settle()
        // The parseable number is rewritten in place with its label kept, and "n/a" is left as
        // stored.
        assertEquals(setOf("+442079460001" to "a", "n/a" to "b"), entries().map { it.numberE164 to it.label }.toSet())
    }
}
