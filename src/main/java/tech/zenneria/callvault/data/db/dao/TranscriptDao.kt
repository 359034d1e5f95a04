/*
 * Declares the Room queries for transcripts, their timed segments and the extractions tied to a
 * recording. Writes go through the insert methods and setStatus, reads come either as one-off
 * suspend calls or as Flows that Room re-runs when the queried tables change, and cleanup deletes
 * by recording id. search joins extractions with recordings, calls and controls to return display
 * rows for a keyword.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.TranscriptState

@Dao
interface TranscriptDao {

    /**
     * Returns the new row id; with Room's default abort strategy, a clash with an existing key
     * throws.
     */
    @Insert
    suspend fun insert(transcript: TranscriptEntity): Long

    @Insert
    suspend fun insertSegments(segments: List<TranscriptSegmentEntity>)

    @Insert
    suspend fun insertExtractions(extractions: List<ExtractionEntity>)

    /**
     * Leaving reason out writes NULL, which clears any earlier error_reason on that transcript.
     */
    @Query("UPDATE transcripts SET status = :status, error_reason = :reason WHERE id = :id")
    suspend fun setStatus(id: Long, status: TranscriptState, reason: String? = null)

    @Query("SELECT * FROM transcripts WHERE id = :id")
    suspend fun byId(id: Long): TranscriptEntity?

    @Query("SELECT * FROM transcripts WHERE recording_id = :recordingId")
    suspend fun forRecording(recordingId: Long): List<TranscriptEntity>

    @Query("SELECT * FROM transcripts WHERE recording_id = :recordingId")
    fun observeForRecording(recordingId: Long): Flow<List<TranscriptEntity>>

    /**
     * Segments from every transcript of the recording are merged into one list ordered by
     * start_ms, so a recording with several transcripts yields interleaved segments.
     */
    @Query(
        """
        SELECT s.* FROM transcript_segments s
        JOIN transcripts t ON t.id = s.transcript_id
        WHERE t.recording_id = :recordingId
        ORDER BY s.start_ms
        """,
    )
    fun observeSegments(recordingId: Long): Flow<List<TranscriptSegmentEntity>>

    @Query("SELECT * FROM transcript_segments WHERE transcript_id = :transcriptId ORDER BY start_ms")
    suspend fun segments(transcriptId: Long): List<TranscriptSegmentEntity>

    @Query("SELECT COUNT(*) FROM transcript_segments WHERE transcript_id = :transcriptId")
    suspend fun segmentCount(transcriptId: Long): Int

    @Query("SELECT * FROM extractions WHERE recording_id = :recordingId")
    fun observeExtractions(recordingId: Long): Flow<List<ExtractionEntity>>

    @Query("DELETE FROM extractions WHERE recording_id = :recordingId")
    suspend fun deleteExtractionsForRecording(recordingId: Long)

    /**
     * Only the transcripts table is touched; extractions for the same recording need
     * deleteExtractionsForRecording.
     */
    @Query("DELETE FROM transcripts WHERE recording_id = :recordingId")
    suspend fun deleteForRecording(recordingId: Long)

    /**
     * Keyword search across extracted text and transcript text. The user-supplied query is
     * passed as a bound argument, never string-interpolated.
     */
    @Query(
        """
        SELECT
          c.id AS control_id, c.ref AS control_ref, c.framework_code AS framework_code,
          c.title AS control_title,
          cl.id AS call_id, cl.name AS call_name, cl.started_at AS call_started_at,
          cl.direction AS call_direction, cl.duration_ms AS duration_ms,
          cl.display_number AS display_number, cl.contact_name AS contact_name,
          e.extracted_text AS extracted_text, t.text AS transcript_text
        FROM extractions e
        JOIN recordings r ON r.id = e.recording_id
        JOIN calls cl ON cl.id = r.call_id
        JOIN controls c ON c.id = e.control_id
        LEFT JOIN transcripts t ON t.text IS NOT NULL AND t.id = (
          SELECT id FROM transcripts WHERE recording_id = r.id ORDER BY started_at DESC LIMIT 1
        )
        LEFT JOIN contacts ct ON ct.id = cl.contact_id
        WHERE e.extracted_text LIKE '%' || lower(trim(:query)) || '%' ESCAPE '\'
           OR t.text LIKE '%' || lower(trim(:query)) || '%' ESCAPE '\'
        ORDER BY cl.started_at DESC, cl.id DESC
        LIMIT :limit
        """,
    )
    /**
     * Only the transcript with the latest started_at for each recording is searched, and an
     * extraction still matches through its own text when that recording has no transcript text.
     * The query is trimmed and lowercased, and a % or _ inside it acts as a wildcard unless
     * prefixed with a backslash. Each matching extraction gives one row, newest call first with
     * ties broken by higher call id, up to limit rows (60 by default).
     */
    suspend fun search(query: String, limit: Int = 60): List<TranscriptSearchRow>
}
