/*
 * Checks the transcript DAO. The `transcribed` helper inserts a recording, a running MIXED
 * transcript and one segment per text. Tests then query the full-text index, set status with and
 * without a failure reason, and delete the recording to check that transcripts, extractions and
 * index rows go with it.
 */
package tech.zenneria.callvault.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.ExtractionKind
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState

@RunWith(RobolectricTestRunner::class)
class TranscriptDaoTest : DbFixture() {
    private val dao get() = db.transcriptDao()

    /**
     * Returns the recording id and transcript id. Segment i spans i×1 000 to i×1 000+900 ms, so
     * the third text runs from 2 000 to 2 900.
     */
    private suspend fun transcribed(startedAt: Long, vararg texts: String): Pair<Long, Long> {
        val rec = db.recordingDao().insert(recording(null, startedAt))
        val t = dao.insert(TranscriptEntity(recordingId = rec, channel = TranscriptChannel.MIXED,
            modelVersion = "base", language = "en", createdAt = 1, status = TranscriptState.RUNNING))
        dao.insertSegments(texts.mapIndexed { i, s ->
            TranscriptSegmentEntity(transcriptId = t, startMs = i * 1_000L, endMs = i * 1_000L + 900, text = s, confidence = 0.9f)
        })
        return rec to t
    }

    @Test fun ftsSearchFindsSegmentsByWordAndPrefix() = runBlocking {
        val (rec, t) = transcribed(1, "hello there", "please confirm the payment", "the payee is Acme")
        transcribed(2, "nothing to see")
        // Both quoted terms must match, and the second is a prefix. Only "please confirm the
        // payment" has "confirm" and a word starting "pay", giving one hit at 1 000 in the first
        // recording.
        val hits = dao.search("\"confirm\" \"pay*\"")
        assertEquals(listOf(rec to 1_000L), hits.map { it.recordingId to it.startMs })
        assertEquals(TranscriptChannel.MIXED, hits.single().channel)
        // The prefix alone matches "payment" at 1 000 and "payee" at 2 000, but not "hello there".
        assertEquals(listOf(1_000L, 2_000L), dao.search("pay*").map { it.startMs })
        // All three segments come back in start order.
        assertEquals(listOf(0L, 1_000L, 2_000L), dao.observeSegments(rec).first().map { it.startMs })
        assertEquals(3, dao.segmentCount(t))
    }

    @Test fun setStatusWithoutReasonClearsIt() = runBlocking {
        val (_, t) = transcribed(1, "hello")
        dao.setStatus(t, TranscriptState.FAILED, "model missing")
        assertEquals("model missing", dao.byId(t)?.failureReason)
        // Leaving out the reason stores null, which wipes "model missing".
        dao.setStatus(t, TranscriptState.DONE)
        assertEquals(TranscriptState.DONE to null, dao.byId(t)!!.let { it.status to it.failureReason })
    }

    @Test fun deletingTheRecordingRemovesTranscriptsExtractionsAndIndex() = runBlocking {
        val (rec, _) = transcribed(1, "pay forty pounds")
        // Any extraction kind will do: the test only counts rows.
        dao.insertExtractions(listOf(ExtractionEntity(recordingId = rec, kind = ExtractionKind.entries.first(),
            value = "40", confidence = 1f)))
        assertEquals(1, dao.observeExtractions(rec).first().size)
        db.recordingDao().delete(rec)
        assertEquals(emptyList<TranscriptEntity>(), dao.forRecording(rec))
        assertEquals(0, dao.observeExtractions(rec).first().size)
        // Before the delete, "pay" would match the segment "pay forty pounds", so 0 here shows the
        // index rows were removed.
        assertEquals(0, dao.search("pay").size)
    }
}
