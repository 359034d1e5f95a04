/*
 * Implements AppStateDao on top of RoomDatabase connections. Reads prepare the SELECT, bind the id
 * and look up each column by name. They then map the single row into AppStateEntity, turning 0/1
 * into Boolean, SQL NULL into null timestamps and route text back through Converters. Writes run
 * through performSuspending with write-transaction flags. The insert adapter and the Converters
 * instance are built once per DAO and shared by every call. observe wraps the same read in
 * createFlow, which re-runs it whenever the app_state table changes.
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
import tech.zenneria.callvault.data.db.entity.AppStateEntity
import tech.zenneria.callvault.data.model.CaptureRoute

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
/**
 * Takes the database whose connections every method below borrows.
 */
public class AppStateDao_Impl(
  __db: RoomDatabase,
) : AppStateDao {
  private val __db: RoomDatabase

  /**
   * One instance serves both directions: it writes the route in the insert adapter and
   * setCurrentCaptureRoute, and reads it back in observe and get.
   */
  private val __converters: Converters = Converters()

  /**
   * Assigned in init rather than inline, because it is built as an anonymous subclass that
   * captures __converters.
   */
  private val __insertAdapterOfAppStateEntity: EntityInsertAdapter<AppStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppStateEntity = object : EntityInsertAdapter<AppStateEntity>() {
      // INSERT OR IGNORE gives ensureRow its IGNORE conflict strategy: an existing row with the
      // same id is left untouched and no error is raised.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `app_state` (`id`,`shizuku_bound`,`last_bind_at`,`bind_lost_at`,`last_recording_at`,`last_backup_at`,`current_capture_route`) VALUES (?,?,?,?,?,?,?)"

      // Binds the seven placeholders in the column order of the INSERT. A null timestamp binds SQL
      // NULL rather than 0, so a missing time stays distinct from epoch zero.
      protected override fun bind(statement: SQLiteStatement, `entity`: AppStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        // SQLite has no boolean type, so the flag is stored as integer 1 or 0.
        val _tmp: Int = if (entity.shizukuBound) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpLastBindAt: Long? = entity.lastBindAt
        if (_tmpLastBindAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastBindAt)
        }
        val _tmpBindLostAt: Long? = entity.bindLostAt
        if (_tmpBindLostAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBindLostAt)
        }
        val _tmpLastRecordingAt: Long? = entity.lastRecordingAt
        if (_tmpLastRecordingAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastRecordingAt)
        }
        val _tmpLastBackupAt: Long? = entity.lastBackupAt
        if (_tmpLastBackupAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLastBackupAt)
        }
        val _tmp_1: CaptureRoute? = entity.currentCaptureRoute
        // The converter's result is nullable, so a null route, or one it maps to null, is stored
        // as SQL NULL.
        val _tmp_2: String? = __converters.captureRouteToWire(_tmp_1)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. Nothing is returned, so the
   * caller cannot tell whether the row was new or already there.
   */
  public override suspend fun ensureRow(row: AppStateEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAppStateEntity.insert(_connection, row)
  }

  public override fun observe(id: Int): Flow<AppStateEntity?> {
    val _sql: String = "SELECT * FROM app_state WHERE id = ?"
    // Only the app_state table is watched. A change to any row of it re-runs the query for this
    // id, and the new result is emitted.
    return createFlow(__db, false, arrayOf("app_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Columns are found by name, so reordering the table is harmless. A renamed or missing
        // column throws here instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShizukuBound: Int = getColumnIndexOrThrow(_stmt, "shizuku_bound")
        val _columnIndexOfLastBindAt: Int = getColumnIndexOrThrow(_stmt, "last_bind_at")
        val _columnIndexOfBindLostAt: Int = getColumnIndexOrThrow(_stmt, "bind_lost_at")
        val _columnIndexOfLastRecordingAt: Int = getColumnIndexOrThrow(_stmt, "last_recording_at")
        val _columnIndexOfLastBackupAt: Int = getColumnIndexOrThrow(_stmt, "last_backup_at")
        val _columnIndexOfCurrentCaptureRoute: Int = getColumnIndexOrThrow(_stmt,
            "current_capture_route")
        val _result: AppStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpShizukuBound: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShizukuBound).toInt()
          // Any nonzero stored value reads as true, so 2 would map to true as well as 1.
          _tmpShizukuBound = _tmp != 0
          val _tmpLastBindAt: Long?
          if (_stmt.isNull(_columnIndexOfLastBindAt)) {
            _tmpLastBindAt = null
          } else {
            _tmpLastBindAt = _stmt.getLong(_columnIndexOfLastBindAt)
          }
          val _tmpBindLostAt: Long?
          if (_stmt.isNull(_columnIndexOfBindLostAt)) {
            _tmpBindLostAt = null
          } else {
            _tmpBindLostAt = _stmt.getLong(_columnIndexOfBindLostAt)
          }
          val _tmpLastRecordingAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRecordingAt)) {
            _tmpLastRecordingAt = null
          } else {
            _tmpLastRecordingAt = _stmt.getLong(_columnIndexOfLastRecordingAt)
          }
          val _tmpLastBackupAt: Long?
          if (_stmt.isNull(_columnIndexOfLastBackupAt)) {
            _tmpLastBackupAt = null
          } else {
            _tmpLastBackupAt = _stmt.getLong(_columnIndexOfLastBackupAt)
          }
          val _tmpCurrentCaptureRoute: CaptureRoute?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfCurrentCaptureRoute)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfCurrentCaptureRoute)
          }
          // Route text, or null, is handed to the converter, which produces the CaptureRoute
          // stored in the entity.
          _tmpCurrentCaptureRoute = __converters.wireToCaptureRoute(_tmp_1)
          _result = AppStateEntity(_tmpId,_tmpShizukuBound,_tmpLastBindAt,_tmpBindLostAt,_tmpLastRecordingAt,_tmpLastBackupAt,_tmpCurrentCaptureRoute)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closes the statement on every path, including when a column lookup throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as observe, but run once on a read-only connection with no transaction.
   */
  public override suspend fun get(id: Int): AppStateEntity? {
    val _sql: String = "SELECT * FROM app_state WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShizukuBound: Int = getColumnIndexOrThrow(_stmt, "shizuku_bound")
        val _columnIndexOfLastBindAt: Int = getColumnIndexOrThrow(_stmt, "last_bind_at")
        val _columnIndexOfBindLostAt: Int = getColumnIndexOrThrow(_stmt, "bind_lost_at")
        val _columnIndexOfLastRecordingAt: Int = getColumnIndexOrThrow(_stmt, "last_recording_at")
        val _columnIndexOfLastBackupAt: Int = getColumnIndexOrThrow(_stmt, "last_backup_at")
        val _columnIndexOfCurrentCaptureRoute: Int = getColumnIndexOrThrow(_stmt,
            "current_capture_route")
        val _result: AppStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpShizukuBound: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShizukuBound).toInt()
          _tmpShizukuBound = _tmp != 0
          val _tmpLastBindAt: Long?
          if (_stmt.isNull(_columnIndexOfLastBindAt)) {
            _tmpLastBindAt = null
          } else {
            _tmpLastBindAt = _stmt.getLong(_columnIndexOfLastBindAt)
          }
          val _tmpBindLostAt: Long?
          if (_stmt.isNull(_columnIndexOfBindLostAt)) {
            _tmpBindLostAt = null
          } else {
            _tmpBindLostAt = _stmt.getLong(_columnIndexOfBindLostAt)
          }
          val _tmpLastRecordingAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRecordingAt)) {
            _tmpLastRecordingAt = null
          } else {
            _tmpLastRecordingAt = _stmt.getLong(_columnIndexOfLastRecordingAt)
          }
          val _tmpLastBackupAt: Long?
          if (_stmt.isNull(_columnIndexOfLastBackupAt)) {
            _tmpLastBackupAt = null
          } else {
            _tmpLastBackupAt = _stmt.getLong(_columnIndexOfLastBackupAt)
          }
          val _tmpCurrentCaptureRoute: CaptureRoute?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfCurrentCaptureRoute)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfCurrentCaptureRoute)
          }
          _tmpCurrentCaptureRoute = __converters.wireToCaptureRoute(_tmp_1)
          _result = AppStateEntity(_tmpId,_tmpShizukuBound,_tmpLastBindAt,_tmpBindLostAt,_tmpLastRecordingAt,_tmpLastBackupAt,_tmpCurrentCaptureRoute)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The :bound name appears three times in the DAO's SQL, so it becomes three placeholders. bound
   * fills positions 1, 2 and 4, at fills 3 and 5, and id fills 6. For example, bound=true with
   * at=1000 binds (1,1,1000,1,1000,id): shizuku_bound becomes 1, last_bind_at becomes 1000 and
   * bind_lost_at is kept. With bound=false, last_bind_at is kept and bind_lost_at becomes 1000.
   */
  public override suspend fun setBound(
    bound: Boolean,
    at: Long,
    id: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE app_state
        |           SET shizuku_bound = ?,
        |               last_bind_at  = CASE WHEN ? THEN ? ELSE last_bind_at END,
        |               bind_lost_at  = CASE WHEN ? THEN bind_lost_at ELSE ? END
        |         WHERE id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (bound) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Int = if (bound) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, at)
      _argIndex = 4
      val _tmp_2: Int = if (bound) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 5
      _stmt.bindLong(_argIndex, at)
      _argIndex = 6
      _stmt.bindLong(_argIndex, id.toLong())
      // Executes the UPDATE. If no row has this id, nothing changes and no error is raised.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setCurrentCaptureRoute(route: CaptureRoute, id: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE app_state SET current_capture_route = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // route itself cannot be null, but the converter returns a nullable String, so a null result
      // is still written as SQL NULL.
      val _tmp: String? = __converters.captureRouteToWire(route)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites last_recording_at with no check against the stored value.
   */
  public override suspend fun setLastRecordingAt(at: Long, id: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE app_state SET last_recording_at = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites last_backup_at unconditionally for the matching id.
   */
  public override suspend fun setLastBackupAt(at: Long, id: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE app_state SET last_backup_at = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list, because this class creates its own Converters instance in
     * __converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
