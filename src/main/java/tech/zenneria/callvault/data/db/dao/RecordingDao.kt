/*
 * Reads and writes the recording table. insert uses ABORT, so a conflicting row throws, and update
 * rewrites a row by its primary key. Lists come back with the newest started_at first.
 * "Unlabelled" means agent_name is NULL, or reference is NULL or empty; observeUnlabelled and
 * observeUnlabelledCount use the same condition, so the count always equals the list size. Each
 * setter changes only its named columns for the given id.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.TranscriptState

@Dao
interface RecordingDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(recording: RecordingEntity): Long

    @Update
    suspend fun update(recording: RecordingEntity)

    @Query("SELECT * FROM recording WHERE id = :id")
    suspend fun byId(id: Long): RecordingEntity?

    @Query("SELECT * FROM recording WHERE id = :id")
    fun observeById(id: Long): Flow<RecordingEntity?>

    @Query("SELECT * FROM recording ORDER BY started_at DESC")
    fun observeAll(): Flow<List<RecordingEntity>>

    /**
     * agent_name is only checked for NULL, so reference '' counts as unlabelled while agent_name
     * '' does not.
     */
    @Query(
        "SELECT * FROM recording WHERE agent_name IS NULL OR reference IS NULL OR reference = '' ORDER BY started_at DESC"
    )
    fun observeUnlabelled(): Flow<List<RecordingEntity>>

    @Query("SELECT COUNT(*) FROM recording WHERE agent_name IS NULL OR reference IS NULL OR reference = ''")
    fun observeUnlabelledCount(): Flow<Int>

    /** Number of recordings for the given caller number. */
    @Query("SELECT COUNT(*) FROM recording WHERE number_e164 = :numberE164")
    suspend fun countForNumber(numberE164: String): Int

    /** Epoch-ms of the most recent recording's [RecordingEntity.startedAt], or null if none. */
    @Query("SELECT MAX(started_at) FROM recording")
    suspend fun lastRecordingStartedAt(): Long?

    @Query(
        """
        SELECT * FROM recording
         WHERE title LIKE '%' || :pattern || '%'
            OR notes LIKE '%' || :pattern || '%'
            OR agent_name LIKE '%' || :pattern || '%'
            OR reference LIKE '%' || :pattern || '%'
            OR organisation_name LIKE '%' || :pattern || '%'
         ORDER BY started_at DESC
        """
    )
    /**
     * A row matches if any of the five columns contains the pattern. NULL columns never match, so
     * an empty pattern returns every row with at least one of those columns set.
     */
    suspend fun search(pattern: String): List<RecordingEntity>

    @Query(
        """
        SELECT * FROM recording
         ORDER BY started_at DESC LIMIT :limit
        """
    )
    /**
     * A limit of 0 returns an empty list.
     */
    suspend fun mostRecent(limit: Int): List<RecordingEntity>

    @Query("SELECT file_uri FROM recording")
    suspend fun allFileUris(): List<String>

    /**
     * Sets labelled_at together with the title, so giving a row a title also marks when it was
     * labelled.
     */
    @Query("UPDATE recording SET title = :title, labelled_at = :labelledAt WHERE id = :id")
    suspend fun setTitle(id: Long, title: String?, labelledAt: Long?)

    @Query(
        """UPDATE recording
           SET agent_name = :agentName, reference = :reference, labelled_at = :labelledAt
           WHERE id = :id"""
    )
    /**
     * Writes all three columns at once, so passing null clears that value.
     */
    suspend fun setLabels(id: Long, agentName: String?, reference: String?, labelledAt: Long?)

    /**
     * Unlike setLabels, this leaves labelled_at unchanged.
     */
    @Query("UPDATE recording SET reference = :reference WHERE id = :id")
    suspend fun setReference(id: Long, reference: String?)

    /**
     * Updates every recording with this number, not just one, and returns how many rows changed (0
     * if none have it).
     */
    @Query("UPDATE recording SET organisation_id = :organisationId WHERE number_e164 = :numberE164")
    suspend fun setOrganisationForNumber(numberE164: String, organisationId: Long?): Int

    /**
     * Passing null for at clears transcribed_at while the state is still written.
     */
    @Query("UPDATE recording SET transcript_state = :state, transcribed_at = :at WHERE id = :id")
    suspend fun setTranscriptState(id: Long, state: TranscriptState, at: Long?)

    @Query("UPDATE recording SET is_protected = :isProtected WHERE id = :id")
    suspend fun setProtected(id: Long, isProtected: Boolean)

    @Query("UPDATE recording SET notes = :notes WHERE id = :id")
    suspend fun setNotes(id: Long, notes: String?)

    /**
     * Removes only the database row; nothing here touches the file at file_uri.
     */
    @Query("DELETE FROM recording WHERE id = :id")
    suspend fun delete(id: Long)
}
