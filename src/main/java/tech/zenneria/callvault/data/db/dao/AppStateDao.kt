/*
 * Reads and writes one row of the app_state table, because every method defaults its id to
 * AppStateEntity.SINGLETON_ID. ensureRow inserts a default row and is silently skipped when that
 * id already exists. Each UPDATE method changes nothing when no row matches, so ensureRow has to
 * run before them for the writes to stick. observe emits the row, or null, as a Flow, and get
 * reads it once.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.entity.AppStateEntity
import tech.zenneria.callvault.data.model.CaptureRoute

@Dao
interface AppStateDao {
    @Query("SELECT * FROM app_state WHERE id = :id")
    fun observe(id: Int = AppStateEntity.SINGLETON_ID): Flow<AppStateEntity?>

    @Query("SELECT * FROM app_state WHERE id = :id")
    suspend fun get(id: Int = AppStateEntity.SINGLETON_ID): AppStateEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ensureRow(row: AppStateEntity = AppStateEntity())

    /**
     * Updates the binder-live flag. When [bound] is true, last_bind_at is set
     * to [at]; when false, bind_lost_at is set to [at]. The other timestamp
     * is left unchanged.
     */
    @Query(
        """
        UPDATE app_state
           SET shizuku_bound = :bound,
               last_bind_at  = CASE WHEN :bound THEN :at ELSE last_bind_at END,
               bind_lost_at  = CASE WHEN :bound THEN bind_lost_at ELSE :at END
         WHERE id = :id
        """
    )
    suspend fun setBound(bound: Boolean, at: Long, id: Int = AppStateEntity.SINGLETON_ID)

    /**
     * The route is stored as text through the database's CaptureRoute converter. The other columns
     * keep their values.
     */
    @Query("UPDATE app_state SET current_capture_route = :route WHERE id = :id")
    suspend fun setCurrentCaptureRoute(route: CaptureRoute, id: Int = AppStateEntity.SINGLETON_ID)

    /**
     * A plain overwrite with no comparison, so an older [at] replaces a newer stored time.
     */
    @Query("UPDATE app_state SET last_recording_at = :at WHERE id = :id")
    suspend fun setLastRecordingAt(at: Long, id: Int = AppStateEntity.SINGLETON_ID)

    @Query("UPDATE app_state SET last_backup_at = :at WHERE id = :id")
    suspend fun setLastBackupAt(at: Long, id: Int = AppStateEntity.SINGLETON_ID)
}
