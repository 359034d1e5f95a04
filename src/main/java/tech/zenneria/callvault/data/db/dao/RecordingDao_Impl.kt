/*
 * Stores and reads rows of the recordings table as RecordingEntity objects through Room's SQLite
 * driver API. Writes run inside a write transaction via performSuspending. Whole-entity insert and
 * update use two adapters built once in init, while each targeted setter and delete prepares a
 * single statement. Reads either run once through performSuspending in read-only mode or become
 * Flows through createFlow, which runs the query again whenever the recordings table changes.
 * Every full-row read maps columns by name into a RecordingEntity and passes enum-typed columns
 * through one shared Converters instance; a null conversion for a non-null enum field aborts the
 * whole query.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.Converters
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.PostCallPromptState
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * Implements RecordingDao over the RoomDatabase passed in by the caller. Every method gets its own
 * connection scope from db, prepares its statement there and closes it in a finally block, so a
 * statement never outlives the call or Flow emission that created it. The class's own fields are
 * all vals fixed during construction, so the same adapters and converters serve every call,
 * including Flow re-queries that run while other methods write.
 */
public class RecordingDao_Impl(
    private val db: RoomDatabase
) : RecordingDao {
    /**
     * One Converters instance serves both adapters and every reading and writing method, turning
     * each enum-typed column into its stored text and back through paired toWire and wireTo
     * functions. The companion reports no required converters, so this field is the only place
     * conversions come from. Any change to how an enum is stored must keep each pair symmetrical,
     * or a row written by insert can fail to read back in observeAll, byId and the other full-row
     * readers.
     */
    private val converters: Converters = Converters()

    /**
     * Declared without an initializer and assigned in init, after converters above has been
     * initialised, because its bind method calls converters. Only insert uses it. Its column list
     * and its bind indices 1 to 30 must stay in the same order, since a mismatch writes values
     * into the wrong columns instead of failing, whenever the types happen to be accepted.
     */
    private val insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>

    /**
     * Only update uses this adapter. Its statement has 31 parameters: the 30 column values in the
     * same order as the insert adapter, then the id again for the WHERE clause. Adding or removing
     * a column therefore means editing both query strings, both bind methods and every reader's
     * column lookup together.
     */
    private val updateAdapterOfRecordingEntity: EntityDeleteOrUpdateAdapter<RecordingEntity>

    /**
     * Both adapters are assigned here exactly once, as Kotlin requires for a val declared without
     * an initializer, and before any method can run, because init completes inside the
     * constructor.
     */
    init {
        // The anonymous subclass supplies only the SQL text and the binding; preparing, stepping
        // and reading back the new row id are left to EntityInsertAdapter when insert calls
        // insertAndReturnId.
        this.insertAdapterOfRecordingEntity = object : EntityInsertAdapter<RecordingEntity>() {
            // nullif(?, 0) turns an id of 0 into NULL and passes any other id through, so an
            // entity built with id 0 leaves the key for SQLite to choose, while an id of 42 is
            // inserted as 42. OR ABORT means a constraint failure, such as an id that already
            // exists, raises an exception and undoes this statement; since insert runs inside a
            // transaction, nothing from the call is kept.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `recordings` (`id`,`file_uri`,`title`,`number_raw`,`number_e164`,`direction`,`started_at`,`duration_ms`,`file_size_bytes`,`organisation_id`,`contact_name_snapshot`,`agent_name`,`reference`,`notes`,`sha256`,`capture_route`,`channel_mode`,`codec`,`bitrate`,`sim_slot`,`backup_state`,`backup_failure_code`,`backup_attempted_at`,`uploaded_at`,`drive_file_id`,`labelled_at`,`protected`,`post_call_prompt_state`,`transcript_state`,`transcribed_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds the entity's fields to parameters 1 to 30 in the column-list order of the
            // query. SQLite parameters are numbered from 1. Nullable fields are tested first
            // because bindText and bindLong take non-null values; a null field becomes SQL NULL,
            // not an empty string or 0, which keeps it distinguishable on read and lets IS NULL
            // filters such as observeUnlabelled's work.
            protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
                // The id is bound even when it is 0; the nullif in the query, not this code,
                // decides whether the value is kept or replaced by a key SQLite chooses.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.fileUri)
                // A null title is stored as NULL. search matches title with LIKE, and a NULL
                // column never satisfies LIKE, so such a row can only be found through its other
                // text columns.
                val _tmpTitle: String? = entity.title
                if (_tmpTitle == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpTitle)
                }
                // numberRaw is stored independently of numberE164; the two are never derived from
                // each other here, so whatever the caller put in each is what gets saved.
                val _tmpNumberRaw: String? = entity.numberRaw
                if (_tmpNumberRaw == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpNumberRaw)
                }
                // numberE164 is the column that countForNumber and setOrganisationForNumber
                // compare with =. A row stored with NULL here is never counted or updated by those
                // two methods, because NULL = ? is never true in SQL.
                val _tmpNumberE164: String? = entity.numberE164
                if (_tmpNumberE164 == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpNumberE164)
                }
                // Direction is stored as whatever text directionToWire returns. If that result is
                // null, NULL is stored, and every full-row reader then stops with an error on that
                // row, because the entity requires a non-null Direction.
                val _tmp: String? = converters.directionToWire(entity.direction)
                if (_tmp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmp)
                }
                // startedAt, durationMs and fileSizeBytes are non-null Longs bound as they are.
                // Every list reader sorts by started_at, so this value decides where the row
                // appears in observeAll, mostRecent, search and observeUnlabelled, and
                // lastRecordingStartedAt returns the largest one.
                statement.bindLong(7, entity.startedAt)
                statement.bindLong(8, entity.durationMs)
                statement.bindLong(9, entity.fileSizeBytes)
                // A null organisationId is stored as NULL. setOrganisationForNumber can later
                // overwrite this column for every row sharing the same numberE164, regardless of
                // what was bound here.
                val _tmpOrganisationId: Long? = entity.organisationId
                if (_tmpOrganisationId == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpOrganisationId)
                }
                // The contact name is kept as the text given at write time; nothing in this class
                // refreshes it, and search matches against it as stored.
                val _tmpContactNameSnapshot: String? = entity.contactNameSnapshot
                if (_tmpContactNameSnapshot == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpContactNameSnapshot)
                }
                val _tmpAgentName: String? = entity.agentName
                if (_tmpAgentName == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpAgentName)
                }
                // reference can later be rewritten alone by setReference or together with
                // agent_name by setLabels; whole-entity update also overwrites it.
                val _tmpReference: String? = entity.reference
                if (_tmpReference == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpReference)
                }
                // notes is one of the seven columns search matches with LIKE. setNotes rewrites it
                // alone without touching labelled_at.
                val _tmpNotes: String? = entity.notes
                if (_tmpNotes == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpNotes)
                }
                // sha256, and codec below, are non-null Strings bound without a null check. The
                // readers likewise read them with getText and no isNull test, matching the
                // non-null fields they fill.
                statement.bindText(15, entity.sha256)
                // capture_route is read back as a non-null CaptureRoute. A null converter result
                // here stores NULL and leaves the row unreadable by every SELECT * method, the
                // same as for direction.
                val _tmp_1: String? = converters.captureRouteToWire(entity.captureRoute)
                if (_tmp_1 == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmp_1)
                }
                // channel_mode follows the same rule as capture_route: its reader has no null
                // fallback, so the converter must produce a value that wireToChannelMode maps back
                // to a non-null ChannelMode.
                val _tmp_2: String? = converters.channelModeToWire(entity.channelMode)
                if (_tmp_2 == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindText(17, _tmp_2)
                }
                statement.bindText(18, entity.codec)
                // bitrate is widened from Int to Long for binding. Readers narrow it back with
                // toInt, which returns any Int unchanged, so 128000 written here reads back as
                // 128000.
                statement.bindLong(19, entity.bitrate.toLong())
                // A null simSlot is stored as NULL, which stays distinct from slot 0; readers
                // restore the difference by checking isNull before calling getLong.
                val _tmpSimSlot: Int? = entity.simSlot
                if (_tmpSimSlot == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, _tmpSimSlot.toLong())
                }
                // backup_state must convert back to a non-null BackupState on read, so like
                // direction it has to round-trip through backupStateToWire and wireToBackupState.
                val _tmp_3: String? = converters.backupStateToWire(entity.backupState)
                if (_tmp_3 == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindText(21, _tmp_3)
                }
                // backup_failure_code is nullable on read, so unlike backup_state a NULL stored
                // here reads back without error as whatever wireToBackupFailureCode returns for
                // null.
                val _tmp_4: String? = converters.backupFailureCodeToWire(entity.backupFailureCode)
                if (_tmp_4 == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindText(22, _tmp_4)
                }
                // backupAttemptedAt, uploadedAt and labelledAt are bound as raw Longs with no unit
                // conversion, so each reads back exactly as the caller supplied it.
                val _tmpBackupAttemptedAt: Long? = entity.backupAttemptedAt
                if (_tmpBackupAttemptedAt == null) {
                    statement.bindNull(23)
                } else {
                    statement.bindLong(23, _tmpBackupAttemptedAt)
                }
                val _tmpUploadedAt: Long? = entity.uploadedAt
                if (_tmpUploadedAt == null) {
                    statement.bindNull(24)
                } else {
                    statement.bindLong(24, _tmpUploadedAt)
                }
                // driveFileId is plain text with no conversion; null stores NULL and reads back as
                // null.
                val _tmpDriveFileId: String? = entity.driveFileId
                if (_tmpDriveFileId == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindText(25, _tmpDriveFileId)
                }
                // A null labelledAt stores NULL, which is what places the row in observeUnlabelled
                // and in observeUnlabelledCount.
                val _tmpLabelledAt: Long? = entity.labelledAt
                if (_tmpLabelledAt == null) {
                    statement.bindNull(26)
                } else {
                    statement.bindLong(26, _tmpLabelledAt)
                }
                // SQLite has no boolean type, so isProtected is stored as 1 or 0. Readers treat
                // any non-zero value as true, so a stored 2 would also read as protected.
                val _tmp_5: Int = if (entity.isProtected) 1 else 0
                statement.bindLong(27, _tmp_5.toLong())
                // post_call_prompt_state and transcript_state are read into nullable fields, so
                // whatever these converters return, including null, is stored without any check
                // and accepted on read.
                val _tmp_6: String? = converters.postCallPromptStateToWire(entity.postCallPromptState)
                if (_tmp_6 == null) {
                    statement.bindNull(28)
                } else {
                    statement.bindText(28, _tmp_6)
                }
                // setTranscriptState later overwrites this column together with transcribed_at in
                // a single statement; insert and update write both from whatever the entity holds.
                val _tmp_7: String? = converters.transcriptStateToWire(entity.transcriptState)
                if (_tmp_7 == null) {
                    statement.bindNull(29)
                } else {
                    statement.bindText(29, _tmp_7)
                }
                // Last bind of the insert; the index 30 must equal the number of columns in the
                // list, or the statement fails when run because a parameter index is out of range.
                val _tmpTranscribedAt: Long? = entity.transcribedAt
                if (_tmpTranscribedAt == null) {
                    statement.bindNull(30)
                } else {
                    statement.bindLong(30, _tmpTranscribedAt)
                }
            }
        }
        // Rewrites every column of the row whose id matches, including id itself, which is set to
        // the same value it is matched on. OR ABORT raises on a constraint failure. If no row has
        // the id, the statement changes nothing and raises nothing.
        this.updateAdapterOfRecordingEntity = object : EntityDeleteOrUpdateAdapter<RecordingEntity>() {
            // There is no nullif here, so an entity with id 0 is matched only against a row whose
            // id really is 0.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `recordings` SET `id` = ?,`file_uri` = ?,`title` = ?,`number_raw` = ?,`number_e164` = ?,`direction` = ?,`started_at` = ?,`duration_ms` = ?,`file_size_bytes` = ?,`organisation_id` = ?,`contact_name_snapshot` = ?,`agent_name` = ?,`reference` = ?,`notes` = ?,`sha256` = ?,`capture_route` = ?,`channel_mode` = ?,`codec` = ?,`bitrate` = ?,`sim_slot` = ?,`backup_state` = ?,`backup_failure_code` = ?,`backup_attempted_at` = ?,`uploaded_at` = ?,`drive_file_id` = ?,`labelled_at` = ?,`protected` = ?,`post_call_prompt_state` = ?,`transcript_state` = ?,`transcribed_at` = ? WHERE `id` = ?"

            // Parameters 1 to 30 are bound exactly as in the insert adapter, so a field added to
            // one bind must be added to the other at the same index.
            protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
                // update replaces the whole row from the entity. If a setter such as setNotes runs
                // between reading an entity with byId and passing it to update, the update writes
                // back the older notes and the setter's change is lost.
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.fileUri)
                val _tmpTitle: String? = entity.title
                if (_tmpTitle == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpTitle)
                }
                val _tmpNumberRaw: String? = entity.numberRaw
                if (_tmpNumberRaw == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpNumberRaw)
                }
                val _tmpNumberE164: String? = entity.numberE164
                if (_tmpNumberE164 == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpNumberE164)
                }
                // The converter runs again for each update, so an entity read and written back
                // unchanged keeps its stored direction only if the wireTo and toWire functions are
                // exact inverses.
                val _tmp: String? = converters.directionToWire(entity.direction)
                if (_tmp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmp)
                }
                statement.bindLong(7, entity.startedAt)
                statement.bindLong(8, entity.durationMs)
                statement.bindLong(9, entity.fileSizeBytes)
                val _tmpOrganisationId: Long? = entity.organisationId
                if (_tmpOrganisationId == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpOrganisationId)
                }
                val _tmpContactNameSnapshot: String? = entity.contactNameSnapshot
                if (_tmpContactNameSnapshot == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpContactNameSnapshot)
                }
                val _tmpAgentName: String? = entity.agentName
                if (_tmpAgentName == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpAgentName)
                }
                val _tmpReference: String? = entity.reference
                if (_tmpReference == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmpReference)
                }
                val _tmpNotes: String? = entity.notes
                if (_tmpNotes == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpNotes)
                }
                statement.bindText(15, entity.sha256)
                val _tmp_1: String? = converters.captureRouteToWire(entity.captureRoute)
                if (_tmp_1 == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmp_1)
                }
                val _tmp_2: String? = converters.channelModeToWire(entity.channelMode)
                if (_tmp_2 == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindText(17, _tmp_2)
                }
                statement.bindText(18, entity.codec)
                statement.bindLong(19, entity.bitrate.toLong())
                val _tmpSimSlot: Int? = entity.simSlot
                if (_tmpSimSlot == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindLong(20, _tmpSimSlot.toLong())
                }
                val _tmp_3: String? = converters.backupStateToWire(entity.backupState)
                if (_tmp_3 == null) {
                    statement.bindNull(21)
                } else {
                    statement.bindText(21, _tmp_3)
                }
                val _tmp_4: String? = converters.backupFailureCodeToWire(entity.backupFailureCode)
                if (_tmp_4 == null) {
                    statement.bindNull(22)
                } else {
                    statement.bindText(22, _tmp_4)
                }
                val _tmpBackupAttemptedAt: Long? = entity.backupAttemptedAt
                if (_tmpBackupAttemptedAt == null) {
                    statement.bindNull(23)
                } else {
                    statement.bindLong(23, _tmpBackupAttemptedAt)
                }
                val _tmpUploadedAt: Long? = entity.uploadedAt
                if (_tmpUploadedAt == null) {
                    statement.bindNull(24)
                } else {
                    statement.bindLong(24, _tmpUploadedAt)
                }
                val _tmpDriveFileId: String? = entity.driveFileId
                if (_tmpDriveFileId == null) {
                    statement.bindNull(25)
                } else {
                    statement.bindText(25, _tmpDriveFileId)
                }
                val _tmpLabelledAt: Long? = entity.labelledAt
                if (_tmpLabelledAt == null) {
                    statement.bindNull(26)
                } else {
                    statement.bindLong(26, _tmpLabelledAt)
                }
                // The same 1 or 0 encoding as insert and setProtected, so the readers' != 0 test
                // sees identical values whichever method last wrote the row.
                val _tmp_5: Int = if (entity.isProtected) 1 else 0
                statement.bindLong(27, _tmp_5.toLong())
                val _tmp_6: String? = converters.postCallPromptStateToWire(entity.postCallPromptState)
                if (_tmp_6 == null) {
                    statement.bindNull(28)
                } else {
                    statement.bindText(28, _tmp_6)
                }
                val _tmp_7: String? = converters.transcriptStateToWire(entity.transcriptState)
                if (_tmp_7 == null) {
                    statement.bindNull(29)
                } else {
                    statement.bindText(29, _tmp_7)
                }
                val _tmpTranscribedAt: Long? = entity.transcribedAt
                if (_tmpTranscribedAt == null) {
                    statement.bindNull(30)
                } else {
                    statement.bindLong(30, _tmpTranscribedAt)
                }
                // WHERE `id` = ?
                statement.bindLong(31, entity.id)
            }
        }
    }

    /**
     * Runs the insert adapter inside a write transaction and returns the row id SQLite reports for
     * the new row. With id 0 on the entity, that is the key SQLite assigned; with a non-zero id,
     * it is that same id. A constraint failure propagates as an exception and the transaction is
     * rolled back, so no partial row remains.
     */
    public override suspend fun insert(recording: RecordingEntity): Long = performSuspending(
        db = db,
        isReadOnly = false,
        inTransaction = true
    ) { _connection ->
        val _result: Long = insertAdapterOfRecordingEntity.insertAndReturnId(_connection, recording)
        // _result is the lambda's last expression, so it is what performSuspending hands back to
        // the caller once the transaction has committed.
        _result
    }

    /**
     * Writes the whole entity in a write transaction through the update adapter. handle produces
     * the number of rows affected, but update returns Unit, so callers cannot tell whether a row
     * with the entity's id existed; an absent id changes nothing and raises nothing.
     */
    public override suspend fun update(recording: RecordingEntity) {
        return performSuspending(
            db = db,
            isReadOnly = false,
            inTransaction = true
        ) { _connection ->
            updateAdapterOfRecordingEntity.handle(_connection, recording)
        }
    }

    /**
     * Emits the whole table as a Flow, newest started_at first. createFlow runs the query when the
     * Flow is collected and again whenever Room reports a change to recordings, so each insert,
     * update, setter or delete in this class leads to a fresh list. Rows with equal started_at
     * have no defined order relative to each other.
     */
    public override fun observeAll(): Flow<List<RecordingEntity>> {
        // SELECT * makes the mapping depend on column names, not positions: a renamed or dropped
        // column makes getColumnIndexOrThrow throw before any row is read.
        val _sql: String = "SELECT * FROM recordings ORDER BY started_at DESC"
        // The false argument runs each re-query outside a transaction. The array of table names is
        // what ties invalidation to this Flow; a query that also read another table would need
        // that table listed too, or changes to it would not trigger a new emission.
        return createFlow(db, false, arrayOf("recordings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is closed in finally, so an error thrown by a converter check or a
            // missing column still releases it before the exception reaches the Flow's collector.
            try {
                // Column positions are looked up once per query, before any row is stepped, and
                // then reused for every row in the loop.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                // An empty table yields an empty list, not null.
                val _result: MutableList<RecordingEntity> = mutableListOf()
                // step advances to the next row and returns false after the last, so the loop
                // builds one entity per row in ORDER BY order.
                while (_stmt.step()) {
                    val _item: RecordingEntity
                    val _tmpId: Long
                    // id, started_at, duration_ms and file_size_bytes are read with getLong and no
                    // isNull test, because the entity fields they fill are non-null.
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    // Each nullable text column is checked with isNull first, so SQL NULL becomes
                    // Kotlin null and getText runs only on a non-NULL value.
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    // Reading an enum column takes two steps: the raw text, or null, is read
                    // first, then wireToDirection turns it into a Direction.
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    // The entity needs a non-null Direction, so a null conversion result throws
                    // IllegalStateException through error. That ends the whole query: one
                    // unreadable row makes the entire list fail and the Flow terminate with the
                    // exception, not just skip that row.
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    // sha256 is read with getText and no isNull test, matching the non-null field
                    // it fills.
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    // capture_route, channel_mode and backup_state follow the same
                    // convert-then-require pattern as direction, each throwing with a message that
                    // names its own model type.
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    // The stored integer is read as a Long and narrowed with toInt, which keeps
                    // only the low 32 bits. A value written through insert round-trips exactly,
                    // but a stored 4294967297 would read as 1.
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        // sim_slot uses the same Long-to-Int narrowing as bitrate, applied only
                        // after the isNull check has ruled out NULL.
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    // backup_failure_code feeds a nullable field, so the converter's result is
                    // taken as it is, with no error branch; both a NULL column and any text the
                    // converter maps to null reach the entity as null.
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    // protected is read as an integer, and any non-zero value becomes true, the
                    // inverse of the 1 or 0 written by the adapters and setProtected.
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    // The converter's result is assigned as it is, even though the column text
                    // may be NULL. What a NULL or unknown value becomes is
                    // therefore decided inside Converters, and there is no null check here as
                    // there is for direction. transcript_state is read the same way.
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    // The constructor arguments are positional, so their order must match
                    // RecordingEntity's parameter order exactly. Swapping two values of the same
                    // type, such as title and numberRaw, would compile and silently put data in
                    // the wrong field.
                    _item = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                    // Each entity is appended in the order rows arrive, so the list keeps the
                    // query's newest-first ordering.
                    _result.add(_item)
                }
                // The list is the lambda's result, which createFlow emits to collectors after each
                // run of the query.
                _result
            } finally {
                // Closing here also covers the case where the Flow's collector is cancelled while
                // the query is running, since finally runs when the lambda exits by exception.
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one row by id. The mapping is the same as in observeAll; the difference is that
     * step is called at most once, so a missing id returns null instead of an empty list, and a
     * matching id returns a single entity.
     */
    public override suspend fun byId(id: Long): RecordingEntity? {
        val _sql: String = "SELECT * FROM recordings WHERE id = ?"
        // The positional arguments mean read-only and no transaction; a single SELECT needs no
        // transaction to read a consistent row.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // _argIndex starts at 1 because SQLite numbers parameters from 1; binding at 0
                // would fail.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                // _result is a val assigned in exactly one of the two branches below, which Kotlin
                // checks, so both paths must set it before it is returned.
                val _result: RecordingEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    // As in observeAll, a null Direction conversion aborts with error, so byId
                    // throws instead of returning null for a row whose direction cannot be read. A
                    // null return from byId therefore only ever means no row had the id.
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    // Only the first row is read. Since the query matches on id, the column update
                    // and delete also match on, at most one row is expected.
                    _result = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                } else {
                    // The else branch is reached when step finds no row, for example after delete
                    // has removed this id.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Combines byId's single-row mapping with createFlow's re-query on any change to recordings.
     * It emits null while no row has the id, then the entity once one is inserted, and null again
     * after the row is deleted. Changes to other rows also run the query again, since invalidation
     * is tracked per table, not per row.
     */
    public override fun observeById(id: Long): Flow<RecordingEntity?> {
        val _sql: String = "SELECT * FROM recordings WHERE id = ?"
        // Only recordings is listed, so a change in any other table never causes this Flow to run
        // the query again.
        return createFlow(db, false, arrayOf("recordings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The id is bound inside the lambda, so each re-query binds it again on the newly
                // prepared statement.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                // When step finds a row, it is mapped to an entity exactly as in byId; when it
                // finds none, the Flow emits null rather than completing.
                val _result: RecordingEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    // The entity built here becomes this emission of the Flow; a later setter on
                    // the same id makes the Flow emit a new entity with the changed columns.
                    _result = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                } else {
                    // null is a normal emission, not the end of the Flow; collection continues and
                    // picks up a row inserted later with this id.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits rows whose labelled_at is NULL, oldest first by ascending started_at, the reverse of
     * observeAll's order. A row leaves this list when setTitle or setLabels stores a non-null
     * labelledAt, and comes back if either is later called with labelledAt null.
     */
    public override fun observeUnlabelled(): Flow<List<RecordingEntity>> {
        // IS NULL is required here: labelled_at = NULL is never true in SQL and would return no
        // rows at all.
        val _sql: String = "SELECT * FROM recordings WHERE labelled_at IS NULL ORDER BY started_at ASC"
        // Invalidation covers the whole recordings table, so setting labelled_at on any row makes
        // this Flow run again and drop that row from the next list.
        return createFlow(db, false, arrayOf("recordings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                val _result: MutableList<RecordingEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RecordingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    // Because of the WHERE clause, labelled_at is NULL for every row this query
                    // returns, so _tmpLabelledAt is always null here.
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    // Same positional construction as in the other readers; the order of arguments
                    // is shared by all full-row readers in this class and must change in all of
                    // them together.
                    _item = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the same rows that observeUnlabelled lists. The two Flows run separate queries, so
     * each settles on matching values after a change, though they may emit at different moments.
     */
    public override fun observeUnlabelledCount(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM recordings WHERE labelled_at IS NULL"
        // Like the list Flows, it is tied only to recordings, so every write to that table runs
        // the count again even when no labelled_at changed.
        return createFlow(db, false, arrayOf("recordings")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) without GROUP BY always returns one row, so on an empty table step
                // succeeds and the row holds 0; the else branch is a fallback the query itself
                // does not reach.
                if (_stmt.step()) {
                    val _tmp: Int
                    // Column 0 is the only result column; the count is narrowed to Int with toInt.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every file_uri in no defined order, with duplicates kept; an empty table gives an
     * empty list. This is a one-time read, not a Flow, so later changes are not reported.
     */
    public override suspend fun allFileUris(): List<String> {
        val _sql: String = "SELECT file_uri FROM recordings"
        // Read-only and outside a transaction, the same mode as the other one-time reads.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // The column is read by position 0 because the query selects only file_uri. It
                    // is read with getText and no isNull test, so the list is typed as non-null
                    // Strings.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns at most limit rows, newest started_at first. With limit 0 the list is empty; with
     * limit 5 and 3 rows all 3 come back; a negative limit removes the cap in SQLite, so every row
     * is returned.
     */
    public override suspend fun mostRecent(limit: Int): List<RecordingEntity> {
        val _sql: String = "SELECT * FROM recordings ORDER BY started_at DESC LIMIT ?"
        // Unlike observeAll, this is a one-time read: the caller gets a snapshot and is not told
        // about later changes.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // limit is widened to a Long because bindLong takes a Long; every Int value fits.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                val _result: MutableList<RecordingEntity> = mutableListOf()
                // The rows arrive already sorted and capped by the query, so the loop only appends
                // them.
                while (_stmt.step()) {
                    val _item: RecordingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    _item = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the largest started_at, or null when the table is empty, because step then returns
     * false. Only that one column is selected, so no entity is built and no converter runs.
     */
    public override suspend fun lastRecordingStartedAt(): Long? {
        val _sql: String = "SELECT started_at FROM recordings ORDER BY started_at DESC LIMIT 1"
        // Because no entity is built, a row with an unreadable enum column cannot make this method
        // throw, unlike the full-row readers.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The isNull check also turns a stored NULL into null, so a null return means
                // either an empty table or a NULL started_at sorted first.
                val _result: Long?
                if (_stmt.step()) {
                    val _tmp: Long?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(0)
                    }
                    // The value read from column 0 is returned as it is, with no unit conversion.
                    _result = _tmp
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts rows whose number_e164 equals the argument exactly, comparing the text as stored, so
     * the same number written in another format is counted separately. Rows with NULL number_e164
     * never match.
     */
    public override suspend fun countForNumber(numberE164: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM recordings WHERE number_e164 = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The number is bound as text; since number_e164 is bound with bindText on write
                // too, equal strings compare equal.
                _stmt.bindText(_argIndex, numberE164)
                val _result: Int
                // COUNT(*) always yields one row, so the else branch giving 0 is a fallback the
                // query does not reach; no matching rows yields 0 from the count itself.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Matches one pattern against seven text columns with LIKE and returns up to 60 rows, newest
     * first. The pattern is bound unchanged, so the caller must add wildcards: '%smith%' finds
     * smith anywhere in a column, while 'smith' only matches that exact value. SQLite's default
     * LIKE ignores case for ASCII letters. A NULL column never matches, so a row is found only
     * through columns that hold text.
     */
    public override suspend fun search(pattern: String): List<RecordingEntity> {
        // The line breaks and indentation in this string are only whitespace to SQLite and do not
        // change the query.
        val _sql: String =
                    "\n" +
                    "        SELECT * FROM recordings\n" +
                    "         WHERE number_e164 LIKE ?\n" +
                    "            OR number_raw LIKE ?\n" +
                    "            OR agent_name LIKE ?\n" +
                    "            OR reference LIKE ?\n" +
                    "            OR notes LIKE ?\n" +
                    "            OR title LIKE ?\n" +
                    "            OR contact_name_snapshot LIKE ?\n" +
                    "         ORDER BY started_at DESC\n" +
                    "         LIMIT 60\n" +
                    "        "
        // This is a one-time read in read-only mode; a list already shown to the user is not
        // refreshed when matching rows change.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The same pattern is bound to all seven placeholders, numbered 1 to 7 in the
                // order the columns appear in the WHERE clause. If a searched column is added with
                // its own placeholder but no bind, that parameter stays unbound, which SQLite
                // treats as NULL, so the new column would never match.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 2
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 3
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 4
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 5
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 6
                _stmt.bindText(_argIndex, pattern)
                _argIndex = 7
                _stmt.bindText(_argIndex, pattern)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfFileUri: Int = getColumnIndexOrThrow(_stmt, "file_uri")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfNumberRaw: Int = getColumnIndexOrThrow(_stmt, "number_raw")
                val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
                val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "started_at")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
                val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "file_size_bytes")
                val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
                val _columnIndexOfContactNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "contact_name_snapshot")
                val _columnIndexOfAgentName: Int = getColumnIndexOrThrow(_stmt, "agent_name")
                val _columnIndexOfReference: Int = getColumnIndexOrThrow(_stmt, "reference")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _columnIndexOfCaptureRoute: Int = getColumnIndexOrThrow(_stmt, "capture_route")
                val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
                val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
                val _columnIndexOfBitrate: Int = getColumnIndexOrThrow(_stmt, "bitrate")
                val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "sim_slot")
                val _columnIndexOfBackupState: Int = getColumnIndexOrThrow(_stmt, "backup_state")
                val _columnIndexOfBackupFailureCode: Int = getColumnIndexOrThrow(_stmt, "backup_failure_code")
                val _columnIndexOfBackupAttemptedAt: Int = getColumnIndexOrThrow(_stmt, "backup_attempted_at")
                val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploaded_at")
                val _columnIndexOfDriveFileId: Int = getColumnIndexOrThrow(_stmt, "drive_file_id")
                val _columnIndexOfLabelledAt: Int = getColumnIndexOrThrow(_stmt, "labelled_at")
                val _columnIndexOfProtected: Int = getColumnIndexOrThrow(_stmt, "protected")
                val _columnIndexOfPostCallPromptState: Int = getColumnIndexOrThrow(_stmt, "post_call_prompt_state")
                val _columnIndexOfTranscriptState: Int = getColumnIndexOrThrow(_stmt, "transcript_state")
                val _columnIndexOfTranscribedAt: Int = getColumnIndexOrThrow(_stmt, "transcribed_at")
                val _result: MutableList<RecordingEntity> = mutableListOf()
                // The loop runs at most 60 times because of the LIMIT in the query; rows past that
                // are never read.
                while (_stmt.step()) {
                    val _item: RecordingEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpFileUri: String
                    _tmpFileUri = _stmt.getText(_columnIndexOfFileUri)
                    val _tmpTitle: String?
                    if (_stmt.isNull(_columnIndexOfTitle)) {
                        _tmpTitle = null
                    } else {
                        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    }
                    val _tmpNumberRaw: String?
                    if (_stmt.isNull(_columnIndexOfNumberRaw)) {
                        _tmpNumberRaw = null
                    } else {
                        _tmpNumberRaw = _stmt.getText(_columnIndexOfNumberRaw)
                    }
                    val _tmpNumberE164: String?
                    if (_stmt.isNull(_columnIndexOfNumberE164)) {
                        _tmpNumberE164 = null
                    } else {
                        _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
                    }
                    val _tmpDirection: Direction
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfDirection)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfDirection)
                    }
                    val _tmp_1: Direction? = converters.wireToDirection(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Direction', but it was NULL.")
                    } else {
                        _tmpDirection = _tmp_1
                    }
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpDurationMs: Long
                    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
                    val _tmpFileSizeBytes: Long
                    _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
                    val _tmpOrganisationId: Long?
                    if (_stmt.isNull(_columnIndexOfOrganisationId)) {
                        _tmpOrganisationId = null
                    } else {
                        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
                    }
                    val _tmpContactNameSnapshot: String?
                    if (_stmt.isNull(_columnIndexOfContactNameSnapshot)) {
                        _tmpContactNameSnapshot = null
                    } else {
                        _tmpContactNameSnapshot = _stmt.getText(_columnIndexOfContactNameSnapshot)
                    }
                    val _tmpAgentName: String?
                    if (_stmt.isNull(_columnIndexOfAgentName)) {
                        _tmpAgentName = null
                    } else {
                        _tmpAgentName = _stmt.getText(_columnIndexOfAgentName)
                    }
                    val _tmpReference: String?
                    if (_stmt.isNull(_columnIndexOfReference)) {
                        _tmpReference = null
                    } else {
                        _tmpReference = _stmt.getText(_columnIndexOfReference)
                    }
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    val _tmpCaptureRoute: CaptureRoute
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfCaptureRoute)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfCaptureRoute)
                    }
                    val _tmp_3: CaptureRoute? = converters.wireToCaptureRoute(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.CaptureRoute', but it was NULL.")
                    } else {
                        _tmpCaptureRoute = _tmp_3
                    }
                    val _tmpChannelMode: ChannelMode
                    val _tmp_4: String?
                    if (_stmt.isNull(_columnIndexOfChannelMode)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
                    }
                    val _tmp_5: ChannelMode? = converters.wireToChannelMode(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
                    } else {
                        _tmpChannelMode = _tmp_5
                    }
                    val _tmpCodec: String
                    _tmpCodec = _stmt.getText(_columnIndexOfCodec)
                    val _tmpBitrate: Int
                    _tmpBitrate = _stmt.getLong(_columnIndexOfBitrate).toInt()
                    val _tmpSimSlot: Int?
                    if (_stmt.isNull(_columnIndexOfSimSlot)) {
                        _tmpSimSlot = null
                    } else {
                        _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
                    }
                    val _tmpBackupState: BackupState
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfBackupState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfBackupState)
                    }
                    val _tmp_7: BackupState? = converters.wireToBackupState(_tmp_6)
                    if (_tmp_7 == null) {
                        error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.BackupState', but it was NULL.")
                    } else {
                        _tmpBackupState = _tmp_7
                    }
                    val _tmpBackupFailureCode: BackupFailureCode?
                    val _tmp_8: String?
                    if (_stmt.isNull(_columnIndexOfBackupFailureCode)) {
                        _tmp_8 = null
                    } else {
                        _tmp_8 = _stmt.getText(_columnIndexOfBackupFailureCode)
                    }
                    _tmpBackupFailureCode = converters.wireToBackupFailureCode(_tmp_8)
                    val _tmpBackupAttemptedAt: Long?
                    if (_stmt.isNull(_columnIndexOfBackupAttemptedAt)) {
                        _tmpBackupAttemptedAt = null
                    } else {
                        _tmpBackupAttemptedAt = _stmt.getLong(_columnIndexOfBackupAttemptedAt)
                    }
                    val _tmpUploadedAt: Long?
                    if (_stmt.isNull(_columnIndexOfUploadedAt)) {
                        _tmpUploadedAt = null
                    } else {
                        _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
                    }
                    val _tmpDriveFileId: String?
                    if (_stmt.isNull(_columnIndexOfDriveFileId)) {
                        _tmpDriveFileId = null
                    } else {
                        _tmpDriveFileId = _stmt.getText(_columnIndexOfDriveFileId)
                    }
                    val _tmpLabelledAt: Long?
                    if (_stmt.isNull(_columnIndexOfLabelledAt)) {
                        _tmpLabelledAt = null
                    } else {
                        _tmpLabelledAt = _stmt.getLong(_columnIndexOfLabelledAt)
                    }
                    val _tmpIsProtected: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfProtected).toInt()
                    _tmpIsProtected = _tmp_9 != 0
                    val _tmpPostCallPromptState: PostCallPromptState?
                    val _tmp_10: String?
                    if (_stmt.isNull(_columnIndexOfPostCallPromptState)) {
                        _tmp_10 = null
                    } else {
                        _tmp_10 = _stmt.getText(_columnIndexOfPostCallPromptState)
                    }
                    _tmpPostCallPromptState = converters.wireToPostCallPromptState(_tmp_10)
                    val _tmpTranscriptState: TranscriptState?
                    val _tmp_11: String?
                    if (_stmt.isNull(_columnIndexOfTranscriptState)) {
                        _tmp_11 = null
                    } else {
                        _tmp_11 = _stmt.getText(_columnIndexOfTranscriptState)
                    }
                    _tmpTranscriptState = converters.wireToTranscriptState(_tmp_11)
                    val _tmpTranscribedAt: Long?
                    if (_stmt.isNull(_columnIndexOfTranscribedAt)) {
                        _tmpTranscribedAt = null
                    } else {
                        _tmpTranscribedAt = _stmt.getLong(_columnIndexOfTranscribedAt)
                    }
                    _item = RecordingEntity(_tmpId,_tmpFileUri,_tmpTitle,_tmpNumberRaw,_tmpNumberE164,_tmpDirection,_tmpStartedAt,_tmpDurationMs,_tmpFileSizeBytes,_tmpOrganisationId,_tmpContactNameSnapshot,_tmpAgentName,_tmpReference,_tmpNotes,_tmpSha256,_tmpCaptureRoute,_tmpChannelMode,_tmpCodec,_tmpBitrate,_tmpSimSlot,_tmpBackupState,_tmpBackupFailureCode,_tmpBackupAttemptedAt,_tmpUploadedAt,_tmpDriveFileId,_tmpLabelledAt,_tmpIsProtected,_tmpPostCallPromptState,_tmpTranscriptState,_tmpTranscribedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets title and labelled_at together in one statement inside a write transaction. Passing
     * null for either stores NULL. Because labelled_at is what the unlabelled Flows filter on, a
     * non-null labelledAt removes the row from them and a null one puts it back. An id with no row
     * changes nothing and raises nothing.
     */
    public override suspend fun setTitle(
        id: Long,
        title: String?,
        labelledAt: Long?,
    ) {
        val _sql: String = "UPDATE recordings SET title = ?, labelled_at = ? WHERE id = ?"
        // The positional arguments mean writable and in a transaction, the same mode every setter
        // and delete in this class uses.
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // A null title is bound as NULL rather than skipped, so calling setTitle with null
                // clears an existing title.
                if (title == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, title)
                }
                _argIndex = 2
                if (labelledAt == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, labelledAt)
                }
                _argIndex = 3
                _stmt.bindLong(_argIndex, id)
                // step runs the UPDATE; its Boolean result is ignored because an UPDATE returns no
                // rows. The write changes recordings, so every active Flow in this class runs its
                // query again.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes agent_name, reference and labelled_at in one statement, so readers never see them
     * partly updated. Like setTitle it moves the row in or out of the unlabelled views through
     * labelledAt, and it leaves title untouched.
     */
    public override suspend fun setLabels(
        id: Long,
        agentName: String?,
        reference: String?,
        labelledAt: Long?,
    ) {
        val _sql: String = "UPDATE recordings SET agent_name = ?, reference = ?, labelled_at = ? WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Each of the three values may be null independently; a null clears that column,
                // so callers wanting to keep an existing value must pass it back in.
                if (agentName == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, agentName)
                }
                _argIndex = 2
                if (reference == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, reference)
                }
                _argIndex = 3
                if (labelledAt == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, labelledAt)
                }
                _argIndex = 4
                _stmt.bindLong(_argIndex, id)
                // Parameter 4 is the id for the WHERE clause; indices 1 to 3 follow the order of
                // the SET list.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces notes only, and null clears them. labelled_at is untouched, so editing notes does
     * not move a row in or out of the unlabelled views. Notes are one of search's columns, so the
     * next search call sees the new text.
     */
    public override suspend fun setNotes(id: Long, notes: String?) {
        val _sql: String = "UPDATE recordings SET notes = ? WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (notes == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, notes)
                }
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces reference only, leaving agent_name and labelled_at as they are, unlike setLabels,
     * which writes all three. A null stores NULL, and search can then no longer match this row
     * through reference.
     */
    public override suspend fun setReference(id: Long, reference: String?) {
        val _sql: String = "UPDATE recordings SET reference = ? WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (reference == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, reference)
                }
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes transcript_state and transcribed_at in one statement, so readers see both new values
     * or neither. The state is required, but it passes through transcriptStateToWire, whose
     * nullable result is bound as NULL when null. A null at stores NULL in transcribed_at.
     */
    public override suspend fun setTranscriptState(
        id: Long,
        state: TranscriptState,
        at: Long?,
    ) {
        val _sql: String = "UPDATE recordings SET transcript_state = ?, transcribed_at = ? WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The null branch exists because the converter's return type is nullable, even
                // though state itself is not.
                val _tmp: String? = converters.transcriptStateToWire(state)
                if (_tmp == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp)
                }
                _argIndex = 2
                if (at == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, at)
                }
                _argIndex = 3
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the row with the given id; a missing id deletes nothing and raises nothing. Only the
     * database row goes: this method does nothing with the file at file_uri, so that file stays
     * where it is unless the caller removes it.
     */
    public override suspend fun delete(id: Long) {
        val _sql: String = "DELETE FROM recordings WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                // After the delete, byId returns null for this id and observeById emits null on
                // its next run.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets organisation_id on every row whose number_e164 is exactly this number, with null
     * clearing it, and returns how many rows the UPDATE changed. With three matching recordings it
     * returns 3; with none it returns 0. Rows with NULL number_e164 are never changed.
     */
    public override suspend fun setOrganisationForNumber(numberE164: String, organisationId: Long?): Int {
        val _sql: String = "UPDATE recordings SET organisation_id = ? WHERE number_e164 = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (organisationId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, organisationId)
                }
                _argIndex = 2
                _stmt.bindText(_argIndex, numberE164)
                _stmt.step()
                // getTotalChangedRows asks the connection for the changed-row count of its last
                // statement, so it has to run right after step, on the same connection and inside
                // this block, before any other statement. Its value is the lambda's result.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Stores the flag as 1 or 0, the same encoding the adapters use and the readers decode with !=
     * 0. An id with no row changes nothing.
     */
    public override suspend fun setProtected(
        id: Long,
        isProtected: Boolean,
    ) {
        val _sql: String = "UPDATE recordings SET protected = ? WHERE id = ?"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // true becomes 1 and false becomes 0, converted to a Long for bindLong.
                val _tmp: Int = if (isProtected) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports an empty list to the database, so no converter instance is supplied from outside;
     * the converters field created in this class is the one every method uses.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
