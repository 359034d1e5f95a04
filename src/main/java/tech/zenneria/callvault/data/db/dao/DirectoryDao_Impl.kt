/*
 * Maps each DirectoryDao call onto SQL for the number directory and its organisations. Writes go
 * through performSuspending on a write connection inside a transaction, and one-shot reads use a
 * read-only connection with no transaction. The two observe methods return Room flows that run
 * their query again whenever their table changes. Each query method prepares its statement, binds
 * arguments by position, reads rows with readEntries or readOrganisations, and closes the
 * statement in finally, even when reading throws. The two insert adapters are built once in init
 * and share the Converters instance, which stores RecordRule as text.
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
import tech.zenneria.callvault.data.db.entity.DirectoryEntryEntity
import tech.zenneria.callvault.data.db.entity.OrganisationEntity
import tech.zenneria.callvault.data.model.RecordRule

/**
 * Works on the directory_entries and organisations tables that CallVaultDatabase_Impl creates.
 * Every value reaches SQLite as a bound parameter.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DirectoryDao_Impl(
  __db: RoomDatabase,
) : DirectoryDao {
  /**
   * Every method passes this to performSuspending or createFlow, which supply the connection, so
   * the class never keeps a connection of its own.
   */
  private val __db: RoomDatabase

  /**
   * Used only by upsertEntry; it is built once and reused for every call.
   */
  private val __insertAdapterOfDirectoryEntryEntity: EntityInsertAdapter<DirectoryEntryEntity>

  /**
   * Built here rather than supplied by the database, so getRequiredConverters lists none.
   */
  private val __converters: Converters = Converters()

  private val __insertAdapterOfOrganisationEntity: EntityInsertAdapter<OrganisationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDirectoryEntryEntity = object : EntityInsertAdapter<DirectoryEntryEntity>() {
      // OR REPLACE: an entry with the same id, or the same number (unique index), is deleted and
      // the new row takes its place. id 0 becomes NULL, so SQLite assigns a new id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `directory_entries` (`id`,`number_e164`,`label`,`organisation_id`,`record_rule`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DirectoryEntryEntity) {
        // Positions 1 to 5 follow the column list in createQuery. number_e164 and label are both
        // text, so swapping their positions would store values in the wrong columns without any
        // error.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.numberE164)
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLabel)
        }
        val _tmpOrganisationId: Long? = entity.organisationId
        if (_tmpOrganisationId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpOrganisationId)
        }
        // A null rule, or any rule the converter maps to null, is bound as NULL.
        val _tmp: String? = __converters.recordRuleToWire(entity.recordRule)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
      }
    }
    this.__insertAdapterOfOrganisationEntity = object : EntityInsertAdapter<OrganisationEntity>() {
      // OR ABORT: a name already present violates index_organisations_name and throws.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `organisations` (`id`,`name`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: OrganisationEntity) {
        // As with entries, id 0 becomes NULL through nullif, so SQLite assigns the id. name is
        // non-null and is always bound as text.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
      }
    }
  }

  /**
   * Returns the rowid of the row written. Example: an entry with id 0 and a new number gets the
   * next free id, say 12. An entry with id 0 whose number already sits under id 7 deletes row 7
   * and returns the newly assigned id, not 7.
   */
  public override suspend fun upsertEntry(entry: DirectoryEntryEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDirectoryEntryEntity.insertAndReturnId(_connection, entry)
  }

  /**
   * Returns the new organisation's id. The exception from a duplicate name propagates to the
   * caller.
   */
  public override suspend fun insertOrganisation(organisation: OrganisationEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOrganisationEntity.insertAndReturnId(_connection, organisation)
  }

  public override fun observeEntries(): Flow<List<DirectoryEntryEntity>> {
    // NULL labels sort first.
    val _sql: String = "SELECT * FROM directory_entries ORDER BY label"
    // The false argument runs the query outside a transaction. Listing only directory_entries
    // means the flow emits a new full list after writes to that table, but not after changes to
    // organisations.
    return createFlow(__db, false, arrayOf("directory_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readEntries(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the stored text exactly, so the argument must already be in the same E.164 form: '+44
   * 7700 900123' with spaces finds nothing. Returns null when no row matches.
   */
  public override suspend fun entryForNumber(numberE164: String): DirectoryEntryEntity? {
    val _sql: String = "SELECT * FROM directory_entries WHERE number_e164 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, numberE164)
        readEntries(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over label and number. Example: pattern '7700' matches the number
   * '+447700900123' whatever its label. An empty pattern becomes '%%' and matches every number, so
   * the call returns the first 25 entries by label. A NULL label fails its LIKE, so such a row is
   * found only through its number. SQLite's LIKE ignores ASCII case by default, so 'dentist' finds
   * 'Dentist'.
   */
  public override suspend fun searchEntries(pattern: String): List<DirectoryEntryEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM directory_entries
        |         WHERE label LIKE '%' || ? || '%'
        |            OR number_e164 LIKE '%' || ? || '%'
        |         ORDER BY label LIMIT 25
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same pattern fills both placeholders.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 2
        _stmt.bindText(_argIndex, pattern)
        readEntries(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOrganisations(): Flow<List<OrganisationEntity>> {
    val _sql: String = "SELECT * FROM organisations ORDER BY name"
    // Emits all organisations sorted by name, and emits again after any write to organisations.
    return createFlow(__db, false, arrayOf("organisations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readOrganisations(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no organisation has this id.
   */
  public override suspend fun organisationById(id: Long): OrganisationEntity? {
    val _sql: String = "SELECT * FROM organisations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        readOrganisations(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same substring match as searchEntries, on name only. An empty pattern returns the first 25
   * names in alphabetical order.
   */
  public override suspend fun searchOrganisations(pattern: String): List<OrganisationEntity> {
    val _sql: String = "SELECT * FROM organisations WHERE name LIKE '%' || ? || '%' ORDER BY name LIMIT 25"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pattern)
        readOrganisations(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no row changes nothing and raises no error. step runs once, because a DELETE
   * returns no rows to read.
   */
  public override suspend fun deleteEntry(id: Long): Unit {
    val _sql: String = "DELETE FROM directory_entries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets label and organisation together, and null clears either one. A caller changing only one
   * of them must pass the current value of the other. number_e164 and record_rule stay as they
   * are, and an unknown id updates nothing.
   */
  public override suspend fun updateEntry(
    id: Long,
    label: String?,
    organisationId: Long?,
  ): Unit {
    val _sql: String = "UPDATE directory_entries SET label = ?, organisation_id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (label == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, label)
        }
        _argIndex = 2
        if (organisationId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, organisationId)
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
   * Changes only record_rule. An unknown id updates nothing.
   */
  public override suspend fun updateRule(id: Long, rule: RecordRule?): Unit {
    val _sql: String = "UPDATE directory_entries SET record_rule = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null rule is stored as NULL, clearing the entry's rule.
        val _tmp: String? = __converters.recordRuleToWire(rule)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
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
   * Reads every remaining row of a SELECT * on directory_entries.
   */
  private fun readEntries(_stmt: SQLiteStatement): MutableList<DirectoryEntryEntity> {
    // Each column is looked up by name once, before the loop, so the order in which SELECT *
    // returns columns does not matter. A missing column throws rather than reading the wrong one.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfNumberE164: Int = getColumnIndexOrThrow(_stmt, "number_e164")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _columnIndexOfOrganisationId: Int = getColumnIndexOrThrow(_stmt, "organisation_id")
    val _columnIndexOfRecordRule: Int = getColumnIndexOrThrow(_stmt, "record_rule")
    val _result: MutableList<DirectoryEntryEntity> = mutableListOf()
    // step returns false after the last row. A query with no match therefore yields an empty list,
    // which firstOrNull turns into null.
    while (_stmt.step()) {
      val _item: DirectoryEntryEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpNumberE164: String
      // Read without a null check, because the entity field is non-null.
      _tmpNumberE164 = _stmt.getText(_columnIndexOfNumberE164)
      val _tmpLabel: String?
      if (_stmt.isNull(_columnIndexOfLabel)) {
        _tmpLabel = null
      } else {
        _tmpLabel = _stmt.getText(_columnIndexOfLabel)
      }
      val _tmpOrganisationId: Long?
      if (_stmt.isNull(_columnIndexOfOrganisationId)) {
        _tmpOrganisationId = null
      } else {
        _tmpOrganisationId = _stmt.getLong(_columnIndexOfOrganisationId)
      }
      val _tmpRecordRule: RecordRule?
      val _tmp: String?
      if (_stmt.isNull(_columnIndexOfRecordRule)) {
        _tmp = null
      } else {
        _tmp = _stmt.getText(_columnIndexOfRecordRule)
      }
      // record_rule was added in v2 as nullable, so rows from before it read back null.
      _tmpRecordRule = __converters.wireToRecordRule(_tmp)
      _item = DirectoryEntryEntity(_tmpId,_tmpNumberE164,_tmpLabel,_tmpOrganisationId,_tmpRecordRule)
      _result.add(_item)
    }
    return _result
  }

  /**
   * Reads every remaining row of a SELECT * on organisations.
   */
  private fun readOrganisations(_stmt: SQLiteStatement): MutableList<OrganisationEntity> {
    // Follows the same steps as readEntries: look up the column indexes by name, then build one
    // entity per row until step returns false.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _result: MutableList<OrganisationEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: OrganisationEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      _item = OrganisationEntity(_tmpId,_tmpName)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because this class creates its own Converters instance.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
