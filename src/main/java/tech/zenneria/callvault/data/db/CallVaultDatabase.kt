/*
 * Declares the Room database over seven entity tables at schema version 5, with one accessor per
 * DAO. It also holds the hand-written migrations that bring an installed database from version 1,
 * 2, 3 or 4 up to 5. Room runs these one step at a time, so a version-2 file goes through 2→3, 3→4
 * and 4→5 in that order. Enum-like fields are stored as the strings produced by Converters, and
 * the migration SQL reads and writes those strings directly.
 */
package tech.zenneria.callvault.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.data.db.entity.AppStateEntity
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity

/**
 * Raising version needs a matching Migration in MIGRATIONS; without one, Room cannot open an older
 * database unless a destructive fallback is configured.
 */
@Database(
    entities = [
        RecordingEntity::class,
        DirectoryEntryEntity::class,
        SettingsEntity::class,
        AppStateEntity::class,
        TranscriptEntity::class,
        TranscriptSegmentEntity::class,
        ExtractionEntity::class,
    ],
    version = 5,
    // No autoMigrations: every migration is spelled out by hand below.
    exportSchema = true,
)
/**
 * Registers Converters for every entity and DAO of this database, so enum-like fields are stored
 * as their wire strings.
 */
@TypeConverters(Converters::class)
abstract class CallVaultDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao
    abstract fun directoryDao(): DirectoryDao
    abstract fun settingsDao(): SettingsDao
    abstract fun appStateDao(): AppStateDao
    abstract fun transcriptDao(): TranscriptDao

    companion object {
        /**
         * File name of the database, resolved inside the app's database directory when it is
         * passed to the Room builder.
         */
        const val NAME = "callvault.db"

        /**
         * All hand-written schema migrations, in version order.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(
            // v1 -> v2: per-contact record switch (directory_entries.record_rule).
            object : Migration(1, 2) {
                // The new column is nullable and has no default, so every existing directory entry
                // reads back a NULL record_rule.
                override fun migrate(connection: SQLiteConnection) {
                    connection.execSQL("ALTER TABLE directory_entries ADD COLUMN record_rule TEXT")
                }
            },
            // v2 -> v3: settings combining unmetered network with charging
            // move to any network without the charging requirement.
            object : Migration(2, 3) {
                // A row changes only when both conditions hold: ('unmetered', 1) becomes ('any',
                // 0), while ('unmetered', 0) stays as it is.
                override fun migrate(connection: SQLiteConnection) {
                    connection.execSQL(
                        "UPDATE settings SET upload_network = 'any', " +
                            "only_when_charging = 0 " +
                            "WHERE upload_network = 'unmetered' " +
                            "AND only_when_charging = 1",
                    )
                }
            },
            // v3 -> v4: clears the charging setting for everyone.
            object : Migration(3, 4) {
                // There is no WHERE clause, so the network is left alone: a v3 row ('unmetered',
                // 1) ends here as ('unmetered', 0), not as ('any', 0).
                override fun migrate(connection: SQLiteConnection) {
                    connection.execSQL("UPDATE settings SET only_when_charging = 0")
                }
            },
            // v4 -> v5: transcription. State/timestamp columns on recordings,
            // the transcripts and transcript_segments tables, the FTS shadow
            // table with its sync triggers, and the extractions table.
            object : Migration(4, 5) {
                // After migrating, Room checks the resulting tables, columns and indexes against
                // the entity classes and refuses to open on any mismatch, so these definitions
                // must match the entities exactly.
                override fun migrate(connection: SQLiteConnection) {
                    // Both new columns are nullable, so recordings from before v5 start with NULL
                    // state and time.
                    connection.execSQL("ALTER TABLE recordings ADD COLUMN transcript_state TEXT")
                    connection.execSQL("ALTER TABLE recordings ADD COLUMN transcribed_at INTEGER")
                    // Deleting a recording cascades to its transcripts, and from them on to their
                    // segments.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    `recording_id` INTEGER NOT NULL,\n    `channel` TEXT NOT NULL,\n    `model_version` TEXT NOT NULL,\n    `language` TEXT NOT NULL,\n    `created_at` INTEGER NOT NULL,\n    `status` TEXT NOT NULL,\n    `failure_reason` TEXT,\n    FOREIGN KEY(`recording_id`) REFERENCES `recordings`(`id`)\n        ON UPDATE NO ACTION ON DELETE CASCADE\n)")
                    // An index on the foreign-key column lets cascades and lookups by recording
                    // avoid scanning the whole table.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcripts_recording_id` ON `transcripts` (`recording_id`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcripts_status` ON `transcripts` (`status`)")
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_segments` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    `transcript_id` INTEGER NOT NULL,\n    `start_ms` INTEGER NOT NULL,\n    `end_ms` INTEGER NOT NULL,\n    `text` TEXT NOT NULL,\n    `confidence` REAL NOT NULL,\n    FOREIGN KEY(`transcript_id`) REFERENCES `transcripts`(`id`)\n        ON UPDATE NO ACTION ON DELETE CASCADE\n)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_transcript_id` ON `transcript_segments` (`transcript_id`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_start_ms` ON `transcript_segments` (`start_ms`)")
                    // This external-content FTS4 table holds only the index: it reads text from
                    // transcript_segments and uses each segment's rowid as its docid. Because
                    // transcript_segments was just created empty, the index needs no back-fill.
                    connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, content=`transcript_segments`)")
                    // The BEFORE triggers drop the old index entry while the old row is still
                    // present, which the external-content index needs in order to find the tokens
                    // to remove.
                    connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid` = OLD.`rowid`; END")
                    connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid` = OLD.`rowid`; END")
                    // The AFTER triggers index the new text under the same rowid once the row
                    // exists.
                    connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
                    connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
                    // An extraction is removed along with its recording, but losing its source
                    // segment only nulls source_segment_id, so the extraction survives the
                    // segment.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `extractions` (\n    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    `recording_id` INTEGER NOT NULL,\n    `kind` TEXT NOT NULL,\n    `value` TEXT NOT NULL,\n    `source_segment_id` INTEGER,\n    `confidence` REAL NOT NULL,\n    FOREIGN KEY(`recording_id`) REFERENCES `recordings`(`id`)\n        ON UPDATE NO ACTION ON DELETE CASCADE,\n    FOREIGN KEY(`source_segment_id`) REFERENCES `transcript_segments`(`id`)\n        ON UPDATE NO ACTION ON DELETE SET NULL\n)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_recording_id` ON `extractions` (`recording_id`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_source_segment_id` ON `extractions` (`source_segment_id`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_kind` ON `extractions` (`kind`)")
                }
            },
        )
    }
}
