/*
 * Checks that the importer indexes recordings already sitting in the folder and are not yet in the
 * database. Three files are prepared: one with no sidecar, one with a full sidecar, and one whose
 * sidecar's sha256 is JSON null. A first import run must index all three, taking details from the
 * sidecar where there is one and from the file name otherwise, and then rebuild the missing
 * sidecar. A second run must skip everything already indexed.
 */
package tech.zenneria.callvault.finalise

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.capture.CaptureResult
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

@RunWith(RobolectricTestRunner::class)
class RecordingImporterTest : RecordsFixture() {
    private val at = 1_700_000_000_000L

    @Test fun filesWithAndWithoutSidecarAreIndexedOnceAndTheMissingSidecarRebuilt() = runBlocking {
        // Only the file name describes this file, so time, direction, number and contact name must
        // all be recovered by parsing it.
        val bare = toneOgg(context, File(dir, FileNaming.audioFileName(at, Direction.OUTGOING, "+447700900123", "Ann Lee")), 2)
        // The name carries no number or contact, and its time is at + 60_000, which the sidecar
        // below overrides.
        val described = toneOgg(context, File(dir, FileNaming.audioFileName(at + 60_000, Direction.INCOMING, null, null)), 1)
        // The sidecar a previous install wrote, with times and a route the file name cannot carry.
        val earlier = RecordingEntity(
            id = 7, fileUri = described.absolutePath, direction = Direction.INCOMING, startedAt = at + 60_123,
            durationMs = 1_000, fileSizeBytes = described.length(), sha256 = Hashing.sha256(described),
            captureRoute = CaptureRoute.SHIZUKU_DUAL, channelMode = ChannelMode.SEPARATE, codec = "opus", bitrate = 48_000,
        )
        // The sidecar start of at + 60_123 differs from the name's at + 60_000, and the route
        // SHIZUKU_DUAL cannot be read from a name. The imported row showing both proves the
        // sidecar was preferred.
        SidecarWriter().write(
            sidecarOf(described), earlier,
            CaptureResult(described, at + 60_123, at + 60_500, at + 61_123, 1_000, 377, CaptureRoute.SHIZUKU_DUAL,
                ChannelMode.SEPARATE, "opus", 48_000, 16_000, 900, 700, null, 0, emptyList(), emptyList()),
            "call_log", "none", true, false,
        )
        // A sidecar whose hash is JSON null claims none, so its file is not flagged as changed.
        val unhashed = toneOgg(context, File(dir, FileNaming.audioFileName(at + 120_000, Direction.INCOMING, null, null)), 1)
        // This copies the described sidecar, so its times and route are the same, and replaces
        // only its hash with JSON null.
        sidecarOf(unhashed).writeText(JSONObject(sidecarOf(described).readText()).put("sha256", JSONObject.NULL).toString())
        val importer = RecordingImporter(
            storage, db.settingsDao(), db.recordingDao(), SidecarWriter(), captureController(), db.directoryDao(),
        )

        // All three files are new to the database, so all three are imported and none is skipped
        // or failed.
        assertEquals(RecordingImporter.Outcome(imported = 3, skipped = 0, failed = 0), importer.importUnindexed())

        val rows = db.recordingDao().mostRecent(10).associateBy { File(it.fileUri).name }
        val fromName = rows.getValue(bare.name)
        // The contact name comes back as "Ann_Lee", the form the file name stores, not the "Ann
        // Lee" that was passed to FileNaming.
        assertEquals(
            listOf<Any?>(at, Direction.OUTGOING, "+447700900123", "Ann_Lee", Hashing.sha256(bare)),
            listOf(fromName.startedAt, fromName.direction, fromName.numberE164, fromName.contactNameSnapshot, fromName.sha256),
        )
        // The duration is measured from the two-second audio rather than taken from the name, so a
        // range of 1_900 to 2_000 ms is accepted.
        assertTrue(fromName.durationMs in 1_900L..2_000L)
        assertTrue(fromName.notes!!.contains("No sidecar"))
        // The rebuilt sidecar carries the id the new row was given, which links the two.
        assertEquals(fromName.id, JSONObject(sidecarOf(bare).readText()).getLong("id"))
        val fromSidecar = rows.getValue(described.name)
        assertEquals(listOf<Any>(at + 60_123, CaptureRoute.SHIZUKU_DUAL), listOf(fromSidecar.startedAt, fromSidecar.captureRoute))
        assertTrue(fromSidecar.notes!!.contains("hash verified"))
        // The file whose sidecar has a null hash is also noted as hash verified, as the comment
        // above it expects.
        assertTrue(rows.getValue(unhashed.name).notes!!.contains("hash verified"))

        // A second run finds every file already indexed by its row, so all three are skipped and
        // nothing is imported twice.
        assertEquals(RecordingImporter.Outcome(imported = 0, skipped = 3, failed = 0), importer.importUnindexed())
    }
}
