package tech.zenneria.callvault.ui.labelling

import androidx.room.Room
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
import org.robolectric.RuntimeEnvironment
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction

@RunWith(RobolectricTestRunner::class)
class LabellingControllerTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CallVaultDatabase::class.java).build()
    private val job = Job()
    private val controller = LabellingController(db.recordingDao(), db.directoryDao(), CoroutineScope(Dispatchers.IO + job))

    @After fun close() = db.close()

    private fun recording(number: String?) = runBlocking {
        val r = RecordingEntity(
            fileUri = "/r.ogg", numberE164 = number, direction = Direction.INCOMING, startedAt = 1L,
            durationMs = 1000L, fileSizeBytes = 10L, contactNameSnapshot = "Acme Bank", sha256 = "00",
            captureRoute = CaptureRoute.SHIZUKU_DUAL, channelMode = ChannelMode.SEPARATE, codec = "opus", bitrate = 24,
        )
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
        assertNull(controller.firstUnlabelledId())
        assertEquals("Acme Bank", db.directoryDao().entryForNumber("+441234567890")?.label)
    }

    @Test fun blankIsNullExistingEntryKeptWithheldNumberNotFiled() = runBlocking {
        db.directoryDao().upsertEntry(DirectoryEntryEntity(numberE164 = "+441111111111", label = "Mine"))
        save(recording("+441111111111"), "A", "R1", always = true)
        val withheld = recording(null)
        save(withheld, "B", "   ", always = true)
        assertNull(db.recordingDao().byId(withheld.id)!!.reference)
        assertEquals(listOf("Mine"), db.directoryDao().searchEntries("").map { it.label })
    }
}
