/*
 * Checks that orphan recovery files an old leftover capture part as a recording dated from the
 * timestamp in its file name, with its audio file and sidecar written and the part removed. A part
 * modified just now must be left in place. Recovery runs as jobs in a scope the test owns and
 * joins.
 */
package tech.zenneria.callvault.finalise

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.model.Direction

@RunWith(RobolectricTestRunner::class)
class OrphanRecoveryTest : FinaliserFixture() {

    @Test fun abandonedPartIsFiledFromTheStartInItsNameWhileAFreshOneIsLeft() = runBlocking {
        val started = 1_700_000_000_000L
        // The duration check of 1 900 to 2 000 ms corresponds to the 2 passed here.
        val abandoned = toneOgg(context, File(dir, "capture-$started.ogg.part"), 2)
        // Backdating the modification time by two minutes makes this part abandoned, while the
        // fresh part keeps the current time.
        abandoned.setLastModified(System.currentTimeMillis() - 120_000)
        val fresh = toneOgg(context, File(dir, "capture-${started + 9_000}.ogg.part"), 2)
        // A supervisor job lets the test collect and join every child that `recoverAsync`
        // launches, and one failing child does not cancel the others.
        val job = SupervisorJob()

        OrphanRecovery(
            storage, db.settingsDao(), db.recordingDao(), finaliser(), captureController(),
            CoroutineScope(job + Dispatchers.IO),
        ).recoverAsync()
        // The assertions run only after every launched recovery job has finished.
        job.children.toList().joinAll()

        val row = db.recordingDao().mostRecent(10).single()
        // The start time comes from the number in the part's name, not from its file times.
        assertEquals(listOf<Any>(started, Direction.INCOMING), listOf(row.startedAt, row.direction))
        assertTrue(row.durationMs in 1_900L..2_000L)
        assertFalse(abandoned.exists())
        assertTrue(File(row.fileUri).exists() && sidecarOf(File(row.fileUri)).exists())
        assertTrue(fresh.exists())
    }
}
