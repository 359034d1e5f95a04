/*
 * Tests LabellingController.save against an in-memory database. It checks that labels are trimmed,
 * blank ones are stored as null, and labelledAt is set. It also checks that a number missing from
 * the directory is filed under the call's contact name, while existing entries and withheld
 * numbers are left alone. The save helper joins the controller's launched children, so every write
 * has finished before assertions run.
 */
package tech.zenneria.callvault.ui.labelling

import android.app.Application
import org.robolectric.annotation.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.ui.memoryDb
import tech.zenneria.callvault.ui.rec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabellingControllerTest {
    private val db = memoryDb()
    private val job = Job()
    private val controller = LabellingController(db.recordingDao(), db.directoryDao(), CoroutineScope(Dispatchers.IO + job))

    @After fun close() = db.close()

    /**
     * Returns the inserted row copied with its new id, so save works on a row that exists.
     */
    private fun recording(number: String?) = runBlocking {
        val r = rec(1L, number).copy(contactNameSnapshot = "Acme Bank")
        r.copy(id = db.recordingDao().insert(r))
    }

    private fun save(r: RecordingEntity, agent: String?, reference: String?, always: Boolean) = runBlocking {
        controller.save(r, agent, reference, always)
        job.children.toList().joinAll()
    }

    @Test fun saveStoresTrimmedLabelsAndFilesAnUnknownNumber() = runBlocking {
        val r = recording("+441234567890")
        save(r, "  Sam ", " R-7 ", always = true)
        val saved = db.recordingDao().byId(r.id)!!
        assertEquals(listOf("Sam", "R-7"), listOf(saved.agentName, saved.reference))
        assertNotNull(saved.labelledAt)
        // The only recording is now labelled, so none is left unlabelled.
        assertNull(controller.firstUnlabelledId())
        // The new directory entry takes its label from the call's contact name snapshot.
        assertEquals("Acme Bank", db.directoryDao().entryForNumber("+441234567890")?.label)
    }

    @Test fun blankIsNullExistingEntryKeptWithheldNumberNotFiled() = runBlocking {
        db.directoryDao().upsertEntry(DirectoryEntryEntity(numberE164 = "+441111111111", label = "Mine"))
        save(recording("+441111111111"), "A", "R1", always = true)
        val withheld = recording(null)
        save(withheld, "B", "   ", always = true)
        // A whitespace-only reference is stored as null.
        assertNull(db.recordingDao().byId(withheld.id)!!.reference)
        // The empty query lists the entries. Only "Mine" is present, so it was not relabelled and
        // the withheld call added nothing.
        assertEquals(listOf("Mine"), db.directoryDao().searchEntries("").map { it.label })
    }
}
