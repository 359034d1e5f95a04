/*
 * Implements TranscriptDao on Room's SQLite connection API for three tables: transcripts, their
 * timed segments, and extractions tied to a recording. Writes go through insert adapters built
 * once in init. Each adapter binds an entity's fields to positional parameters, with Converters
 * turning channel, status and kind into stored text. Reads prepare a statement, bind the
 * arguments, map the columns back through the same Converters, and close the statement in a
 * finally block. Suspending methods run their block through performSuspending. The observe methods
 * return Flows from createFlow that re-run the query when a listed table changes.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

import tech.zenneria.callvault.data.db.Converters
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.ExtractionKind
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * Keeps the database and one Converters instance for its whole life. The three insert adapters are
 * created once in init and reused by every insert call, so their bind order must stay in step with
 * the column list in their own INSERT text.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TranscriptDao_Impl(
  __db: RoomDatabase,
) : TranscriptDao {
  /**
   * Source of every connection used below; assigned from the constructor parameter in init.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by all adapters and row mappers; it is created here, which is
   * why getRequiredConverters lists nothing.
   */
  private val __converters: Converters = Converters()

  /**
   * Writes transcript rows; used by insert to get back the new row id.
   */
  private val __insertAdapterOfTranscriptEntity: EntityInsertAdapter<TranscriptEntity>

  /**
   * Writes segment rows in batches for insertSegments.
   */
  private val __insertAdapterOfTranscriptSegmentEntity: EntityInsertAdapter<TranscriptSegmentEntity>

  /**
   * Writes extraction rows in batches for insertExtractions.
   */
  private val __insertAdapterOfExtractionEntity: EntityInsertAdapter<ExtractionEntity>
  /**
   * Property initializers and this block run top to bottom, so __converters is already set here;
   * the adapters only read it later, when bind runs.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTranscriptEntity = object : EntityInsertAdapter<TranscriptEntity>() {
      // nullif(?, 0) stores an id of 0 as NULL, which an INTEGER PRIMARY KEY column replaces with
      // a fresh row id; any other id is inserted as given. OR ABORT makes a constraint clash throw
      // instead of replacing a row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `transcripts` (`id`,`recording_id`,`channel`,`model_version`,`language`,`created_at`,`status`,`failure_reason`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Parameter indexes 1 to 8 follow the column order in createQuery; moving a column there
      // means renumbering here.
      protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordingId)
        // Channel is stored as the converter's text; a null result is bound as SQL NULL rather
        // than rejected here, so any NOT NULL rule is left to the table.
        val _tmp: String? = __converters.transcriptChannelToWire(entity.channel)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.modelVersion)
        statement.bindText(5, entity.language)
        statement.bindLong(6, entity.createdAt)
        // Status goes through the same converter as setStatus, so both write paths store identical
        // text for the same state.
        val _tmp_1: String? = __converters.transcriptStateToWire(entity.status)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        // failureReason is the only nullable plain field of a transcript; null is written as NULL.
        val _tmpFailureReason: String? = entity.failureReason
        if (_tmpFailureReason == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFailureReason)
        }
      }
    }
    this.__insertAdapterOfTranscriptSegmentEntity = object : EntityInsertAdapter<TranscriptSegmentEntity>() {
      // Same nullif(?, 0) rule as transcripts: a segment with id 0 gets its id from the table.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `transcript_segments` (`id`,`transcript_id`,`start_ms`,`end_ms`,`text`,`confidence`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Confidence is widened from Float to Double, which is exact; the segment queries narrow it
      // back with toFloat.
      protected override fun bind(statement: SQLiteStatement, entity: TranscriptSegmentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.transcriptId)
        statement.bindLong(3, entity.startMs)
        statement.bindLong(4, entity.endMs)
        statement.bindText(5, entity.text)
        statement.bindDouble(6, entity.confidence.toDouble())
      }
    }
    this.__insertAdapterOfExtractionEntity = object : EntityInsertAdapter<ExtractionEntity>() {
      // Same id rule as the other adapters; six columns bound in the listed order.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `extractions` (`id`,`recording_id`,`kind`,`value`,`source_segment_id`,`confidence`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExtractionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordingId)
        // Kind is stored as converter text, and the extraction queries sort on that text.
        val _tmp: String? = __converters.extractionKindToWire(entity.kind)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.value)
        // sourceSegmentId is optional: null leaves the link column NULL, so an extraction need not
        // point at a segment.
        val _tmpSourceSegmentId: Long? = entity.sourceSegmentId
        if (_tmpSourceSegmentId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSourceSegmentId)
        }
        statement.bindDouble(6, entity.confidence.toDouble())
      }
    }
  }

  /**
   * Runs in a write transaction (read-only false, transaction true) and returns the row id of the
   * inserted row, which for a zero id is the id SQLite assigned.
   */
  public override suspend fun insert(transcript: TranscriptEntity): Long {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTranscriptEntity.insertAndReturnId(_connection, transcript)
    }
  }

  /**
   * The whole list is inserted in one transaction, so a constraint failure on any segment throws
   * and rolls back the batch; an empty list writes nothing.
   */
  public override suspend fun insertSegments(segments: List<TranscriptSegmentEntity>): Unit {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTranscriptSegmentEntity.insert(_connection, segments)
    }
  }

  /**
   * Same batch rule as insertSegments: one transaction for the list, with any failing row aborting
   * all of them.
   */
  public override suspend fun insertExtractions(extractions: List<ExtractionEntity>): Unit {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfExtractionEntity.insert(_connection, extractions)
    }
  }

  /**
   * Emits the transcripts of one recording and re-queries whenever the transcripts table is
   * invalidated. Rows sort by the stored channel text, so the order follows the converter's
   * strings rather than any order of the TranscriptChannel values.
   */
  public override fun observeForRecording(recordingId: Long): Flow<List<TranscriptEntity>> {
    val _sql: String = "SELECT * FROM transcripts WHERE recording_id = ? ORDER BY channel"
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        // Indexes are looked up by name because SELECT * leaves column positions to the table
        // definition; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recording_id")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failure_reason")
        val _result: MutableList<TranscriptEntity> = mutableListOf()
        // Each step advances one row; no matching rows yields an empty list, never null.
        while (_stmt.step()) {
          val _item: TranscriptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordingId: Long
          _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
          val _tmpChannel: TranscriptChannel
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannel)
          }
          // A NULL column reaches the converter as null. If the converter yields null, error()
          // throws IllegalStateException and the whole read fails; the finally block still closes
          // the statement.
          val _tmp_1: TranscriptChannel? = __converters.wireToTranscriptChannel(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_1
          }
          val _tmpModelVersion: String
          _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: TranscriptState
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          // Status follows the same rule as channel: a null conversion fails the entire list, not
          // just this row.
          val _tmp_3: TranscriptState? = __converters.wireToTranscriptState(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptState', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          // failure_reason may be NULL and stays null in the entity.
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = TranscriptEntity(_tmpId,_tmpRecordingId,_tmpChannel,_tmpModelVersion,_tmpLanguage,_tmpCreatedAt,_tmpStatus,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeForRecording, but as a one-shot read that returns the
   * current list once, run read-only without a transaction.
   */
  public override suspend fun forRecording(recordingId: Long): List<TranscriptEntity> {
    val _sql: String = "SELECT * FROM transcripts WHERE recording_id = ? ORDER BY channel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recording_id")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failure_reason")
        val _result: MutableList<TranscriptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TranscriptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordingId: Long
          _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
          val _tmpChannel: TranscriptChannel
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_1: TranscriptChannel? = __converters.wireToTranscriptChannel(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_1
          }
          val _tmpModelVersion: String
          _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: TranscriptState
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: TranscriptState? = __converters.wireToTranscriptState(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptState', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _item = TranscriptEntity(_tmpId,_tmpRecordingId,_tmpChannel,_tmpModelVersion,_tmpLanguage,_tmpCreatedAt,_tmpStatus,_tmpFailureReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most one transcript: only the first step is read, and no row with that id gives
   * null.
   */
  public override suspend fun byId(id: Long): TranscriptEntity? {
    val _sql: String = "SELECT * FROM transcripts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recording_id")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfModelVersion: Int = getColumnIndexOrThrow(_stmt, "model_version")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failure_reason")
        val _result: TranscriptEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordingId: Long
          _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
          val _tmpChannel: TranscriptChannel
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_1: TranscriptChannel? = __converters.wireToTranscriptChannel(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_1
          }
          val _tmpModelVersion: String
          _tmpModelVersion = _stmt.getText(_columnIndexOfModelVersion)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: TranscriptState
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: TranscriptState? = __converters.wireToTranscriptState(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptState', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          _result = TranscriptEntity(_tmpId,_tmpRecordingId,_tmpChannel,_tmpModelVersion,_tmpLanguage,_tmpCreatedAt,_tmpStatus,_tmpFailureReason)
        } else {
          // A missing id is a normal null result, not an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the segments of every transcript of a recording, merged by start time. For example,
   * segments starting at 0 and 500 ms in one transcript and at 200 ms in another come out as 0,
   * 200, 500. Both tables are watched, so changes to either one re-run the query.
   */
  public override fun observeSegments(recordingId: Long): Flow<List<TranscriptSegmentEntity>> {
    val _sql: String = """
        |
        |        SELECT s.* FROM transcript_segments s
        |          JOIN transcripts t ON t.id = s.transcript_id
        |         WHERE t.recording_id = ?
        |         ORDER BY s.start_ms
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("transcript_segments", "transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        // s.* returns only segment columns, so these names resolve against transcript_segments
        // even though transcripts is joined.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTranscriptId: Int = getColumnIndexOrThrow(_stmt, "transcript_id")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "start_ms")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "end_ms")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _result: MutableList<TranscriptSegmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TranscriptSegmentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTranscriptId: Long
          _tmpTranscriptId = _stmt.getLong(_columnIndexOfTranscriptId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpConfidence: Float
          // Stored as a double and narrowed to the entity's Float, which can round the last
          // digits.
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          _item = TranscriptSegmentEntity(_tmpId,_tmpTranscriptId,_tmpStartMs,_tmpEndMs,_tmpText,_tmpConfidence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Segments of one transcript only, in start-time order, read once without observing changes.
   */
  public override suspend fun segments(transcriptId: Long): List<TranscriptSegmentEntity> {
    val _sql: String = "SELECT * FROM transcript_segments WHERE transcript_id = ? ORDER BY start_ms"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, transcriptId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTranscriptId: Int = getColumnIndexOrThrow(_stmt, "transcript_id")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "start_ms")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "end_ms")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _result: MutableList<TranscriptSegmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TranscriptSegmentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTranscriptId: Long
          _tmpTranscriptId = _stmt.getLong(_columnIndexOfTranscriptId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          _item = TranscriptSegmentEntity(_tmpId,_tmpTranscriptId,_tmpStartMs,_tmpEndMs,_tmpText,_tmpConfidence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0 branch covers only an empty step. The count is read
   * as a Long and converted to Int.
   */
  public override suspend fun segmentCount(transcriptId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM transcript_segments WHERE transcript_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, transcriptId)
        val _result: Int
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
   * MATCH applies SQLite full-text query syntax to query, so operators in the text are
   * interpreted, and a malformed expression makes the call fail. f.docid is joined to the segment
   * rowid to link each index entry to its segment. Hits are ordered by recording, then by start
   * time, and cut at limit; SQLite treats a negative limit as no limit.
   */
  public override suspend fun search(query: String, limit: Int): List<TranscriptSearchRow> {
    val _sql: String = """
        |
        |        SELECT s.id           AS segmentId,
        |               s.start_ms     AS startMs,
        |               s.end_ms       AS endMs,
        |               s.text         AS text,
        |               s.confidence   AS confidence,
        |               t.recording_id AS recordingId,
        |               t.channel      AS channel
        |          FROM transcript_segments_fts f
        |          JOIN transcript_segments s ON s.rowid = f.docid
        |          JOIN transcripts t         ON t.id = s.transcript_id
        |         WHERE transcript_segments_fts MATCH ?
        |         ORDER BY t.recording_id, s.start_ms
        |         LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Positions are fixed rather than looked up because the SELECT lists its aliased columns
        // explicitly; they must match that order, 0 for segmentId through 6 for channel.
        val _columnIndexOfSegmentId: Int = 0
        val _columnIndexOfStartMs: Int = 1
        val _columnIndexOfEndMs: Int = 2
        val _columnIndexOfText: Int = 3
        val _columnIndexOfConfidence: Int = 4
        val _columnIndexOfRecordingId: Int = 5
        val _columnIndexOfChannel: Int = 6
        val _result: MutableList<TranscriptSearchRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TranscriptSearchRow
          val _tmpSegmentId: Long
          _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpRecordingId: Long
          _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
          val _tmpChannel: TranscriptChannel
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfChannel)
          }
          // An unconvertible channel fails the whole search, as it does in the transcript reads.
          val _tmp_1: TranscriptChannel? = __converters.wireToTranscriptChannel(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.TranscriptChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_1
          }
          _item = TranscriptSearchRow(_tmpSegmentId,_tmpStartMs,_tmpEndMs,_tmpText,_tmpConfidence,_tmpRecordingId,_tmpChannel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-queries when the extractions table changes. Rows sort by the stored kind text, then by id,
   * so ties within one kind come out in id order.
   */
  public override fun observeExtractions(recordingId: Long): Flow<List<ExtractionEntity>> {
    val _sql: String = "SELECT * FROM extractions WHERE recording_id = ? ORDER BY kind, id"
    return createFlow(__db, false, arrayOf("extractions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recording_id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfSourceSegmentId: Int = getColumnIndexOrThrow(_stmt, "source_segment_id")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _result: MutableList<ExtractionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExtractionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordingId: Long
          _tmpRecordingId = _stmt.getLong(_columnIndexOfRecordingId)
          val _tmpKind: ExtractionKind
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfKind)
          }
          // A null kind conversion throws and ends the read, as in the transcript queries.
          val _tmp_1: ExtractionKind? = __converters.wireToExtractionKind(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ExtractionKind', but it was NULL.")
          } else {
            _tmpKind = _tmp_1
          }
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          // A NULL source link stays null instead of becoming 0 through getLong.
          val _tmpSourceSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSourceSegmentId)) {
            _tmpSourceSegmentId = null
          } else {
            _tmpSourceSegmentId = _stmt.getLong(_columnIndexOfSourceSegmentId)
          }
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          _item = ExtractionEntity(_tmpId,_tmpRecordingId,_tmpKind,_tmpValue,_tmpSourceSegmentId,_tmpConfidence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites status and failure_reason together, so a null reason clears any earlier reason. An
   * id with no row updates nothing and raises no error. Runs in a write transaction.
   */
  public override suspend fun setStatus(
    id: Long,
    status: TranscriptState,
    reason: String?,
  ): Unit {
    val _sql: String = "UPDATE transcripts SET status = ?, failure_reason = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.transcriptStateToWire(status)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        if (reason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reason)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // step() executes the UPDATE; it returns no rows, so its result is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every transcript row of the recording in one statement. Extractions are keyed by
   * recording_id too and are cleared separately by deleteExtractionsForRecording.
   */
  public override suspend fun deleteForRecording(recordingId: Long): Unit {
    val _sql: String = "DELETE FROM transcripts WHERE recording_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by recording_id directly, without regard to whether any transcripts for the recording
   * still exist.
   */
  public override suspend fun deleteExtractionsForRecording(recordingId: Long): Unit {
    val _sql: String = "DELETE FROM extractions WHERE recording_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, recordingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the converters this class needs are created in its own field rather than
     * supplied by the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
