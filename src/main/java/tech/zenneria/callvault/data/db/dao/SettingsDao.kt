/*
 * Reads and writes the one settings row keyed by SettingsEntity.SINGLETON_ID. ensureRow inserts
 * default values only when the row is missing. update rewrites the row that matches the entity's
 * primary key and does nothing if no such row exists.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.entity.SettingsEntity

@Dao
interface SettingsDao {
    @Query("SELECT * FROM settings WHERE id = :id")
    fun observe(id: Int = SettingsEntity.SINGLETON_ID): Flow<SettingsEntity?>

    @Query("SELECT * FROM settings WHERE id = :id")
    suspend fun get(id: Int = SettingsEntity.SINGLETON_ID): SettingsEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ensureRow(row: SettingsEntity = SettingsEntity())

    /**
     * Replaces every column of the matching row, so the caller must pass a complete entity.
     */
    @Update
    suspend fun update(settings: SettingsEntity)
}
