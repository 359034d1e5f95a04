/*
 * Defines the Room database implementation for call recordings, organisations, a number directory,
 * app state, settings, transcripts with full-text search over segment text, and extractions. Room
 * asks this class for an open delegate that creates, drops, migrates and validates the schema, and
 * for an invalidation tracker that maps every table to change observers. The FTS4 table is kept in
 * step with transcript_segments by four triggers. These triggers are created with the tables,
 * removed before a migration and recreated after it. Each DAO is built lazily on first access,
 * with this database passed to its constructor.
 */
package tech.zenneria.callvault.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.AppStateDao_Impl
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.DirectoryDao_Impl
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.RecordingDao_Impl
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.dao.SettingsDao_Impl
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao_Impl

/**
 * Concrete database class. Room instantiates it and calls the protected factory methods below; the
 * base class then hands out the DAOs through the public accessors at the end.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallVaultDatabase_Impl : CallVaultDatabase() {
  /**
   * Each DAO field is a Kotlin lazy whose default mode is synchronized, so concurrent first calls
   * still share one DAO instance per database object, and no DAO is built until it is first
   * requested.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _directoryDao: Lazy<DirectoryDao> = lazy {
    DirectoryDao_Impl(this)
  }

  private val _appStateDao: Lazy<AppStateDao> = lazy {
    AppStateDao_Impl(this)
  }

  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  private val _transcriptDao: Lazy<TranscriptDao> = lazy {
    TranscriptDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses while opening the connection. Depending on what it finds on
   * disk, Room calls createAllTables for a fresh file, the migrate hooks around migrations,
   * onValidateSchema to check the result, and onOpen once the database is ready.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 5. The first hash string is the one createAllTables stores in
    // room_master_table, so any change to the table SQL below must go together with matching
    // changes here and in onValidateSchema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "944b92080fa926259c064305d6cf4e3b", "a82af64ef97037f872143c1a86341b6b") {
      // Creates every table, index, virtual table and trigger with IF NOT EXISTS, so rerunning it
      // on a partly built file skips objects that already exist instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The organisation_id column may be null, and deleting an organisation sets it back to
        // null instead of deleting the recording. For example, removing organisation 3 leaves its
        // recordings in place with organisation_id null. SQLite only checks the referenced table
        // on writes, so organisations can be created after this statement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_uri` TEXT NOT NULL, `title` TEXT, `number_raw` TEXT, `number_e164` TEXT, `direction` TEXT NOT NULL, `started_at` INTEGER NOT NULL, `duration_ms` INTEGER NOT NULL, `file_size_bytes` INTEGER NOT NULL, `organisation_id` INTEGER, `contact_name_snapshot` TEXT, `agent_name` TEXT, `reference` TEXT, `notes` TEXT, `sha256` TEXT NOT NULL, `capture_route` TEXT NOT NULL, `channel_mode` TEXT NOT NULL, `codec` TEXT NOT NULL, `bitrate` INTEGER NOT NULL, `sim_slot` INTEGER, `backup_state` TEXT NOT NULL, `backup_failure_code` TEXT, `backup_attempted_at` INTEGER, `uploaded_at` INTEGER, `drive_file_id` TEXT, `labelled_at` INTEGER, `protected` INTEGER NOT NULL, `post_call_prompt_state` TEXT, `transcript_state` TEXT, `transcribed_at` INTEGER, FOREIGN KEY(`organisation_id`) REFERENCES `organisations`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // These five single-column indexes on recordings (number, start time, organisation,
        // labelled time and backup state) must match the index set listed in onValidateSchema by
        // name, uniqueness and column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_number_e164` ON `recordings` (`number_e164`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_started_at` ON `recordings` (`started_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_organisation_id` ON `recordings` (`organisation_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_labelled_at` ON `recordings` (`labelled_at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_backup_state` ON `recordings` (`backup_state`)")
        // The unique index on name means a second organisation with an existing name breaks the
        // constraint. How that conflict is resolved depends on the DAO's insert strategy.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `organisations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_organisations_name` ON `organisations` (`name`)")
        // Each directory entry's number_e164 is required and unique, so one normalised number maps
        // to at most one entry. The organisation link is nullable and becomes null when its
        // organisation is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `directory_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number_e164` TEXT NOT NULL, `label` TEXT, `organisation_id` INTEGER, `record_rule` TEXT, FOREIGN KEY(`organisation_id`) REFERENCES `organisations`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_directory_entries_number_e164` ON `directory_entries` (`number_e164`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_directory_entries_organisation_id` ON `directory_entries` (`organisation_id`)")
        // In app_state, id is a plain INTEGER primary key with no AUTOINCREMENT, so the value the
        // caller writes is kept as the row key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_state` (`id` INTEGER NOT NULL, `shizuku_bound` INTEGER NOT NULL, `last_bind_at` INTEGER, `bind_lost_at` INTEGER, `last_recording_at` INTEGER, `last_backup_at` INTEGER, `current_capture_route` TEXT, PRIMARY KEY(`id`))")
        // The settings table follows the same pattern as app_state: the caller chooses the id.
        // Every column except google_account is NOT NULL, so an insert must supply them all.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`id` INTEGER NOT NULL, `record_calls_mode` TEXT NOT NULL, `minimum_duration_seconds` INTEGER NOT NULL, `audio_quality` TEXT NOT NULL, `channel_mode` TEXT NOT NULL, `post_call_mode` TEXT NOT NULL, `storage_location` TEXT NOT NULL, `retention` TEXT NOT NULL, `encrypt_at_rest` INTEGER NOT NULL, `google_account` TEXT, `upload_network` TEXT NOT NULL, `only_when_charging` INTEGER NOT NULL, `contacts_access` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Deleting a recording deletes its transcripts through ON DELETE CASCADE, as long as
        // foreign keys are on. onOpen enables them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recording_id` INTEGER NOT NULL, `channel` TEXT NOT NULL, `model_version` TEXT NOT NULL, `language` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `status` TEXT NOT NULL, `failure_reason` TEXT, FOREIGN KEY(`recording_id`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcripts_recording_id` ON `transcripts` (`recording_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcripts_status` ON `transcripts` (`status`)")
        // Segments cascade from transcripts, which cascade from recordings. For example, deleting
        // recording 7 removes its transcripts, then their segments. Each segment deletion fires
        // the FTS delete trigger, so the search index drops those rows too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transcript_id` INTEGER NOT NULL, `start_ms` INTEGER NOT NULL, `end_ms` INTEGER NOT NULL, `text` TEXT NOT NULL, `confidence` REAL NOT NULL, FOREIGN KEY(`transcript_id`) REFERENCES `transcripts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_transcript_id` ON `transcript_segments` (`transcript_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_start_ms` ON `transcript_segments` (`start_ms`)")
        // This is an FTS4 table with external content: it stores only the search index and reads
        // text from transcript_segments, where docid equals the segment rowid. That is why it
        // needs the triggers below to stay current.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, content=`transcript_segments`)")
        // Before a segment changes, its old index entry is removed by rowid. Together with the
        // after-update trigger, editing segment 12 first deletes docid 12 from the index and then
        // re-adds docid 12 with the new text.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        // Before a segment row is deleted, this trigger removes its docid from the index. If the
        // entry stayed behind, searches could return docids whose content row is gone.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        // Second half of the update pair: it inserts the new text under the same rowid, after the
        // before-update trigger has cleared the old entry.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // New segments are indexed as soon as they are inserted, keyed by their rowid.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // An extraction belongs to a recording and is deleted with it. Its source segment is
        // optional: if that segment is deleted on its own, source_segment_id becomes null and the
        // extraction stays.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `extractions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recording_id` INTEGER NOT NULL, `kind` TEXT NOT NULL, `value` TEXT NOT NULL, `source_segment_id` INTEGER, `confidence` REAL NOT NULL, FOREIGN KEY(`recording_id`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`source_segment_id`) REFERENCES `transcript_segments`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_recording_id` ON `extractions` (`recording_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_source_segment_id` ON `extractions` (`source_segment_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_extractions_kind` ON `extractions` (`kind`)")
        // Room keeps its bookkeeping table here. It holds one row, with a fixed id, that carries
        // the schema identity hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the stored hash on every run, so only the hash matching the
        // first delegate argument is ever kept.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '944b92080fa926259c064305d6cf4e3b')")
      }

      // Drops every entity table, including the FTS table, with IF EXISTS so tables that are
      // already missing are skipped. SQLite drops each table's indexes and triggers along with it.
      // room_master_table is not in this list.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `organisations`")
        connection.execSQL("DROP TABLE IF EXISTS `directory_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `app_state`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments`")
        // The FTS virtual table is dropped by name like an ordinary table. Its sync triggers
        // belong to transcript_segments and go when that table is dropped.
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `extractions`")
      }

      // There is no extra work after the tables are first created; all setup is in
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the invalidation tracker's bookkeeping on this connection so that writes through
        // it can be reported to observers of the tables listed in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes the FTS sync triggers before migrations run, so that migration steps which
        // rewrite or copy transcript_segments do not fire index updates partway through.
        dropFtsSyncTriggers(connection)
      }

      // Recreates the four sync triggers after migrations finish. The SQL must stay identical to
      // the trigger statements in createAllTables, or a migrated database and a freshly created
      // one would differ.
      public override fun onPostMigrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
      }

      // Checks the opened database against the expected schema one table at a time, in the same
      // order as createAllTables. It returns a failed result with a message on the first mismatch,
      // so later tables are not checked once one fails. It returns a valid result only when all
      // nine tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Each expected column is given as name, SQL type, not-null flag, position in the primary
        // key (0 when not part of it), default value, and how the description was made. A
        // LinkedHashMap keeps the declaration order.
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The 1 marks id as the first and only primary key column. Every other column passes 0.
        _columnsRecordings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("file_uri", TableInfo.Column("file_uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("number_raw", TableInfo.Column("number_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("number_e164", TableInfo.Column("number_e164", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("started_at", TableInfo.Column("started_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("duration_ms", TableInfo.Column("duration_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("file_size_bytes", TableInfo.Column("file_size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("organisation_id", TableInfo.Column("organisation_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("contact_name_snapshot", TableInfo.Column("contact_name_snapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("agent_name", TableInfo.Column("agent_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("reference", TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("capture_route", TableInfo.Column("capture_route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("channel_mode", TableInfo.Column("channel_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("bitrate", TableInfo.Column("bitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sim_slot", TableInfo.Column("sim_slot", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("backup_state", TableInfo.Column("backup_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("backup_failure_code", TableInfo.Column("backup_failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("backup_attempted_at", TableInfo.Column("backup_attempted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("uploaded_at", TableInfo.Column("uploaded_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("drive_file_id", TableInfo.Column("drive_file_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("labelled_at", TableInfo.Column("labelled_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("protected", TableInfo.Column("protected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("post_call_prompt_state", TableInfo.Column("post_call_prompt_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("transcript_state", TableInfo.Column("transcript_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("transcribed_at", TableInfo.Column("transcribed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Foreign keys are given as the referenced table, on-delete action, on-update action,
        // local columns and referenced columns. This one must match the SET NULL rule in the
        // recordings CREATE statement.
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        _foreignKeysRecordings.add(TableInfo.ForeignKey("organisations", "SET NULL", "NO ACTION", listOf("organisation_id"), listOf("id")))
        // Indexes are given as name, unique flag, columns and sort orders. All of them here are
        // single-column and ascending.
        val _indicesRecordings: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesRecordings.add(TableInfo.Index("index_recordings_number_e164", false, listOf("number_e164"), listOf("ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_started_at", false, listOf("started_at"), listOf("ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_organisation_id", false, listOf("organisation_id"), listOf("ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_labelled_at", false, listOf("labelled_at"), listOf("ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_backup_state", false, listOf("backup_state"), listOf("ASC")))
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        // Reads the actual columns, foreign keys and indexes of recordings from the open
        // connection, so they can be compared with the expected description built above.
        val _existingRecordings: TableInfo = read(connection, "recordings")
        // Equality covers the table name, columns, foreign keys and indexes. A nullable column
        // that should be NOT NULL, or a missing index, therefore fails validation.
        if (!_infoRecordings.equals(_existingRecordings)) {
          // The message names the table and its entity class, then prints the expected description
          // followed by what was found. This lets a failed migration be diagnosed from the text
          // alone.
          return ValidationResult(false, """
              |recordings(tech.zenneria.callvault.data.db.entity.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        // Organisations: an id primary key and a required name, with no foreign keys of its own.
        val _columnsOrganisations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOrganisations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrganisations.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrganisations: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOrganisations: MutableSet<TableInfo.Index> = LinkedHashSet()
        // The true flag requires the name index to be unique on disk as well. A plain index with
        // the same name would not match.
        _indicesOrganisations.add(TableInfo.Index("index_organisations_name", true, listOf("name"), listOf("ASC")))
        val _infoOrganisations: TableInfo = TableInfo("organisations", _columnsOrganisations, _foreignKeysOrganisations, _indicesOrganisations)
        val _existingOrganisations: TableInfo = read(connection, "organisations")
        if (!_infoOrganisations.equals(_existingOrganisations)) {
          return ValidationResult(false, """
              |organisations(tech.zenneria.callvault.data.db.entity.OrganisationEntity).
              | Expected:
              |""".trimMargin() + _infoOrganisations + """
              |
              | Found:
              |""".trimMargin() + _existingOrganisations)
        }
        // Directory entries: a required number, optional label and rule, and a nullable
        // organisation link with SET NULL on delete.
        val _columnsDirectoryEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDirectoryEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryEntries.put("number_e164", TableInfo.Column("number_e164", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryEntries.put("label", TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryEntries.put("organisation_id", TableInfo.Column("organisation_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryEntries.put("record_rule", TableInfo.Column("record_rule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDirectoryEntries: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        _foreignKeysDirectoryEntries.add(TableInfo.ForeignKey("organisations", "SET NULL", "NO ACTION", listOf("organisation_id"), listOf("id")))
        val _indicesDirectoryEntries: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Unique on number_e164, matching the unique index in createAllTables. The organisation
        // index below is not unique.
        _indicesDirectoryEntries.add(TableInfo.Index("index_directory_entries_number_e164", true, listOf("number_e164"), listOf("ASC")))
        _indicesDirectoryEntries.add(TableInfo.Index("index_directory_entries_organisation_id", false, listOf("organisation_id"), listOf("ASC")))
        val _infoDirectoryEntries: TableInfo = TableInfo("directory_entries", _columnsDirectoryEntries, _foreignKeysDirectoryEntries, _indicesDirectoryEntries)
        val _existingDirectoryEntries: TableInfo = read(connection, "directory_entries")
        if (!_infoDirectoryEntries.equals(_existingDirectoryEntries)) {
          return ValidationResult(false, """
              |directory_entries(tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity).
              | Expected:
              |""".trimMargin() + _infoDirectoryEntries + """
              |
              | Found:
              |""".trimMargin() + _existingDirectoryEntries)
        }
        // Both app_state and settings declare no foreign keys or indexes. Their empty sets still
        // take part in the comparison, so adding an index to either table on disk would cause a
        // mismatch.
        val _columnsAppState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAppState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("shizuku_bound", TableInfo.Column("shizuku_bound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("last_bind_at", TableInfo.Column("last_bind_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("bind_lost_at", TableInfo.Column("bind_lost_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("last_recording_at", TableInfo.Column("last_recording_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("last_backup_at", TableInfo.Column("last_backup_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppState.put("current_capture_route", TableInfo.Column("current_capture_route", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppState: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAppState: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAppState: TableInfo = TableInfo("app_state", _columnsAppState, _foreignKeysAppState, _indicesAppState)
        val _existingAppState: TableInfo = read(connection, "app_state")
        if (!_infoAppState.equals(_existingAppState)) {
          return ValidationResult(false, """
              |app_state(tech.zenneria.callvault.data.db.entity.AppStateEntity).
              | Expected:
              |""".trimMargin() + _infoAppState + """
              |
              | Found:
              |""".trimMargin() + _existingAppState)
        }
        // Settings: a caller-chosen id plus twelve columns. Only google_account may be null.
        val _columnsSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("record_calls_mode", TableInfo.Column("record_calls_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("minimum_duration_seconds", TableInfo.Column("minimum_duration_seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("audio_quality", TableInfo.Column("audio_quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("channel_mode", TableInfo.Column("channel_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("post_call_mode", TableInfo.Column("post_call_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("storage_location", TableInfo.Column("storage_location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("retention", TableInfo.Column("retention", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("encrypt_at_rest", TableInfo.Column("encrypt_at_rest", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("google_account", TableInfo.Column("google_account", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("upload_network", TableInfo.Column("upload_network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("only_when_charging", TableInfo.Column("only_when_charging", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("contacts_access", TableInfo.Column("contacts_access", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSettings: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings)
        val _existingSettings: TableInfo = read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return ValidationResult(false, """
              |settings(tech.zenneria.callvault.data.db.entity.SettingsEntity).
              | Expected:
              |""".trimMargin() + _infoSettings + """
              |
              | Found:
              |""".trimMargin() + _existingSettings)
        }
        // Transcripts: each row needs a recording_id and a status. failure_reason is nullable.
        val _columnsTranscripts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTranscripts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("recording_id", TableInfo.Column("recording_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("model_version", TableInfo.Column("model_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("language", TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("failure_reason", TableInfo.Column("failure_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscripts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // CASCADE here mirrors ON DELETE CASCADE to recordings in the CREATE statement.
        _foreignKeysTranscripts.add(TableInfo.ForeignKey("recordings", "CASCADE", "NO ACTION", listOf("recording_id"), listOf("id")))
        val _indicesTranscripts: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesTranscripts.add(TableInfo.Index("index_transcripts_recording_id", false, listOf("recording_id"), listOf("ASC")))
        _indicesTranscripts.add(TableInfo.Index("index_transcripts_status", false, listOf("status"), listOf("ASC")))
        val _infoTranscripts: TableInfo = TableInfo("transcripts", _columnsTranscripts, _foreignKeysTranscripts, _indicesTranscripts)
        val _existingTranscripts: TableInfo = read(connection, "transcripts")
        if (!_infoTranscripts.equals(_existingTranscripts)) {
          return ValidationResult(false, """
              |transcripts(tech.zenneria.callvault.data.db.entity.TranscriptEntity).
              | Expected:
              |""".trimMargin() + _infoTranscripts + """
              |
              | Found:
              |""".trimMargin() + _existingTranscripts)
        }
        // Transcript segments: a time span in milliseconds, the text, and a REAL confidence, tied
        // to a transcript with CASCADE.
        val _columnsTranscriptSegments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTranscriptSegments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("transcript_id", TableInfo.Column("transcript_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("start_ms", TableInfo.Column("start_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("end_ms", TableInfo.Column("end_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscriptSegments: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        _foreignKeysTranscriptSegments.add(TableInfo.ForeignKey("transcripts", "CASCADE", "NO ACTION", listOf("transcript_id"), listOf("id")))
        val _indicesTranscriptSegments: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesTranscriptSegments.add(TableInfo.Index("index_transcript_segments_transcript_id", false, listOf("transcript_id"), listOf("ASC")))
        _indicesTranscriptSegments.add(TableInfo.Index("index_transcript_segments_start_ms", false, listOf("start_ms"), listOf("ASC")))
        val _infoTranscriptSegments: TableInfo = TableInfo("transcript_segments", _columnsTranscriptSegments, _foreignKeysTranscriptSegments, _indicesTranscriptSegments)
        val _existingTranscriptSegments: TableInfo = read(connection, "transcript_segments")
        if (!_infoTranscriptSegments.equals(_existingTranscriptSegments)) {
          return ValidationResult(false, """
              |transcript_segments(tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity).
              | Expected:
              |""".trimMargin() + _infoTranscriptSegments + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptSegments)
        }
        // The FTS table is checked differently. The expected value is its column set plus its
        // CREATE statement, and the actual value is read from the database. That CREATE string
        // must match the one in createAllTables.
        val _columnsTranscriptSegmentsFts: MutableSet<String> = LinkedHashSet()
        _columnsTranscriptSegmentsFts.add("text")
        val _infoTranscriptSegmentsFts: FtsTableInfo = FtsTableInfo("transcript_segments_fts", _columnsTranscriptSegmentsFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, content=`transcript_segments`)")
        val _existingTranscriptSegmentsFts: FtsTableInfo = FtsTableInfo.read(connection, "transcript_segments_fts")
        if (!_infoTranscriptSegmentsFts.equals(_existingTranscriptSegmentsFts)) {
          return ValidationResult(false, """
              |transcript_segments_fts(tech.zenneria.callvault.data.db.entity.TranscriptSegmentFts).
              | Expected:
              |""".trimMargin() + _infoTranscriptSegmentsFts + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptSegmentsFts)
        }
        // Extractions have two foreign keys. The required recording link cascades on delete, and
        // the optional segment link is set to null.
        val _columnsExtractions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsExtractions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractions.put("recording_id", TableInfo.Column("recording_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractions.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractions.put("source_segment_id", TableInfo.Column("source_segment_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractions.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExtractions: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        _foreignKeysExtractions.add(TableInfo.ForeignKey("recordings", "CASCADE", "NO ACTION", listOf("recording_id"), listOf("id")))
        // This SET NULL rule lets an extraction outlive the segment it came from, with
        // source_segment_id cleared.
        _foreignKeysExtractions.add(TableInfo.ForeignKey("transcript_segments", "SET NULL", "NO ACTION", listOf("source_segment_id"), listOf("id")))
        val _indicesExtractions: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesExtractions.add(TableInfo.Index("index_extractions_recording_id", false, listOf("recording_id"), listOf("ASC")))
        _indicesExtractions.add(TableInfo.Index("index_extractions_source_segment_id", false, listOf("source_segment_id"), listOf("ASC")))
        _indicesExtractions.add(TableInfo.Index("index_extractions_kind", false, listOf("kind"), listOf("ASC")))
        val _infoExtractions: TableInfo = TableInfo("extractions", _columnsExtractions, _foreignKeysExtractions, _indicesExtractions)
        val _existingExtractions: TableInfo = read(connection, "extractions")
        if (!_infoExtractions.equals(_existingExtractions)) {
          return ValidationResult(false, """
              |extractions(tech.zenneria.callvault.data.db.entity.ExtractionEntity).
              | Expected:
              |""".trimMargin() + _infoExtractions + """
              |
              | Found:
              |""".trimMargin() + _existingExtractions)
        }
        // Reached only after all nine tables have matched. No message is returned on success.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that tells observers which tables changed after writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    // Maps the FTS table to its content table, so observers of transcript_segments_fts are tied to
    // changes in transcript_segments, where the text actually lives.
    _shadowTablesMap.put("transcript_segments_fts", "transcript_segments")
    // The schema defines no views, so the view-to-table map stays empty.
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    // Lists every table that can be observed, including the FTS table. room_master_table is not
    // among them.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "organisations", "directory_entries", "app_state", "settings", "transcripts", "transcript_segments", "transcript_segments_fts", "extractions")
  }

  /**
   * Deletes every row from all nine tables but keeps the schema. The true argument tells the base
   * class the schema has foreign keys, so the clear can run without breaking them partway through.
   */
  public override fun clearAllTables() {
    super.performClear(true, "recordings", "organisations", "directory_entries", "app_state", "settings", "transcripts", "transcript_segments", "transcript_segments_fts", "extractions")
  }

  /**
   * Collects, for each DAO interface, the converter classes its implementation reports. Room uses
   * these to decide which converters each DAO needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DirectoryDao::class, DirectoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppStateDao::class, AppStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.requiredConverters)
    _typeConvertersMap.put(TranscriptDao::class, TranscriptDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist for this schema, so the list is always empty and any upgrade relies
   * on migrations added to the builder elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * This accessor and the four below read the lazy fields, so the first call builds the DAO and
   * every later call returns that same instance.
   */
  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun directoryDao(): DirectoryDao = _directoryDao.value

  public override fun appStateDao(): AppStateDao = _appStateDao.value

  public override fun settingsDao(): SettingsDao = _settingsDao.value

  public override fun transcriptDao(): TranscriptDao = _transcriptDao.value
}
