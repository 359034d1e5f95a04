/*
 * Checks that bulk deletion removes unprotected recordings together with their files and sidecars.
 * A protected recording must survive, an unknown id counts as kept, and single deletion refuses
 * the protected row.
 */
package tech.zenneria.callvault.finalise

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingDeleterTest : RecordsFixture() {

    @Test fun protectedIsRefusedTheOthersGoWithTheirSidecars() = runBlocking {
        val dao = db.recordingDao()
        val a = File(dir, "a.ogg")
        val b = File(dir, "b.ogg")
        val kept = File(dir, "kept.ogg")
        val ids = listOf(dao.insert(filed(a, 1_000)), dao.insert(filed(b, 2_000)))
        val keptId = dao.insert(filed(kept, 3_000, isProtected = true))

        // Passes two normal ids, one protected id and 999, which has no row. The kept count of 2
        // covers the protected and the unknown id.
        val outcome = RecordingDeleter(dao, Dispatchers.IO).deleteAll(ids + keptId + 999L)

        assertEquals(RecordingDeleter.Outcome(deleted = 2, kept = 2), outcome)
        ids.forEach { assertNull(dao.byId(it)) }
        listOf(a, b).forEach { assertFalse(it.exists() || sidecarOf(it).exists()) }
        assertNotNull(dao.byId(keptId))
        assertTrue(kept.exists() && sidecarOf(kept).exists())
        // Single deletion reports false for a protected row and leaves it in place.
        assertFalse(RecordingDeleter(dao, Dispatchers.IO).delete(keptId))
    }
}
