/*
 * Reads and writes the directory_entry and organisation tables. Entries and organisations can be
 * observed as Flows sorted by label or name, fetched one at a time, edited and searched by
 * substring. upsertEntry uses REPLACE, so a row with a conflicting key is replaced by the new one.
 * insertOrganisation uses the default ABORT strategy, which throws on conflict. Both search
 * methods wrap the pattern in % on each side and return at most 25 rows; a % or _ inside the
 * pattern also acts as a wildcard.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.RecordRule

@Dao
interface DirectoryDao {
    @Query("SELECT * FROM directory_entry ORDER BY label")
    fun observeEntries(): Flow<List<DirectoryEntryEntity>>

    /**
     * If several entries share a number, LIMIT 1 returns just one of them, and the query does not
     * order them.
     */
    @Query("SELECT * FROM directory_entry WHERE number_e164 = :numberE164 LIMIT 1")
    suspend fun entryForNumber(numberE164: String): DirectoryEntryEntity?

    @Query("SELECT * FROM organisation ORDER BY name")
    fun observeOrganisations(): Flow<List<OrganisationEntity>>

    @Query("SELECT * FROM organisation WHERE id = :id")
    suspend fun organisationById(id: Long): OrganisationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(entry: DirectoryEntryEntity): Long

    /**
     * Deleting an id that does not exist changes nothing and does not fail.
     */
    @Query("DELETE FROM directory_entry WHERE id = :id")
    suspend fun deleteEntry(id: Long)

    @Query(
        "UPDATE directory_entry SET label = :label, organisation_id = :organisationId WHERE id = :id"
    )
    /**
     * Both columns are always overwritten, so passing null for either one clears it.
     */
    suspend fun updateEntry(id: Long, label: String?, organisationId: Long?)

    /**
     * Passing a null rule clears the entry's override.
     */
    @Query("UPDATE directory_entry SET rule_override = :rule WHERE id = :id")
    suspend fun updateRule(id: Long, rule: RecordRule?)

    @Insert
    suspend fun insertOrganisation(organisation: OrganisationEntity): Long

    @Query(
        "SELECT * FROM organisation WHERE name LIKE '%' || :pattern || '%' ORDER BY name LIMIT 25"
    )
    suspend fun searchOrganisations(pattern: String): List<OrganisationEntity>

    @Query(
        """
        SELECT * FROM directory_entry
         WHERE label LIKE '%' || :pattern || '%'
            OR number_e164 LIKE '%' || :pattern || '%'
         ORDER BY label LIMIT 25
        """
    )
    suspend fun searchEntries(pattern: String): List<DirectoryEntryEntity>
}
