/*
 * Stores and reads the app's settings row in the `settings` table through Room, carrying its
 * values as a SettingsEntity. On writes, the two statement adapters built in init turn each enum
 * field into text through one shared Converters instance and each Boolean into 1 or 0, then bind
 * the values by column position. On reads, observe and get run the same SELECT and turn each
 * column back with the matching Converters method. update changes only an existing row with the
 * entity's id and does nothing when there is none, so ensureRow must have created the row before
 * an update can take effect.
 */
package tech.zenneria.callvault.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.zenneria.callvault.data.db.Converters
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.PostCallMode
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.data.model.UploadNetwork

/**
 * Implements SettingsDao on the given RoomDatabase; every operation borrows a connection through
 * performSuspending or createFlow rather than holding one.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SettingsDao_Impl(
  __db: RoomDatabase,
) : SettingsDao {
  /**
   * Database that every read and write runs against; each call gets its connection from it.
   */
  private val __db: RoomDatabase

  /**
   * Adapter behind ensureRow; its SQL and bind order are fixed once in init and reused for every
   * insert.
   */
  private val __insertAdapterOfSettingsEntity: EntityInsertAdapter<SettingsEntity>

  /**
   * One converter instance shared by both adapters and both readers, so text written by a ToWire
   * method is read back by the matching wireTo method of the same object.
   */
  private val __converters: Converters = Converters()

  /**
   * Adapter behind update; it binds all thirteen columns and then the id a second time for the
   * WHERE clause.
   */
  private val __updateAdapterOfSettingsEntity: EntityDeleteOrUpdateAdapter<SettingsEntity>
  /**
   * The adapters use __converters only when bind runs, which is after construction has finished,
   * so they always see it initialized.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSettingsEntity = object : EntityInsertAdapter<SettingsEntity>() {
      // INSERT OR IGNORE makes SQLite skip the row, with no error, when it would break a
      // constraint such as the primary key, so an existing settings row is left untouched; the
      // thirteen placeholders map by position to the column list.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `settings` (`id`,`record_calls_mode`,`minimum_duration_seconds`,`audio_quality`,`channel_mode`,`post_call_mode`,`storage_location`,`retention`,`encrypt_at_rest`,`google_account`,`upload_network`,`only_when_charging`,`contacts_access`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds in the order of the column list: index 1 is id, 2 to 8 are the mode and option
      // columns, 9, 12 and 13 are flags and 10 is the account, so moving a column in the SQL means
      // moving its index here too; for example encryptAtRest = true and googleAccount = null bind
      // 1 at index 9 and NULL at index 10.
      protected override fun bind(statement: SQLiteStatement, entity: SettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        // A null converter result is stored as SQL NULL rather than failing here; the read path
        // later turns that NULL into an error for every enum column.
        val _tmp: String? = __converters.recordCallsModeToWire(entity.recordCallsMode)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        statement.bindLong(3, entity.minimumDurationSeconds.toLong())
        val _tmp_1: String? = __converters.audioQualityToWire(entity.audioQuality)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        val _tmp_2: String? = __converters.channelModeToWire(entity.channelMode)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_2)
        }
        val _tmp_3: String? = __converters.postCallModeToWire(entity.postCallMode)
        if (_tmp_3 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_3)
        }
        val _tmp_4: String? = __converters.storageLocationToWire(entity.storageLocation)
        if (_tmp_4 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_4)
        }
        val _tmp_5: String? = __converters.retentionToWire(entity.retention)
        if (_tmp_5 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_5)
        }
        // Booleans are stored as 1 for true and 0 for false; the readers treat any nonzero value
        // as true.
        val _tmp_6: Int = if (entity.encryptAtRest) 1 else 0
        statement.bindLong(9, _tmp_6.toLong())
        // googleAccount is the only column written without a converter, and NULL is a valid stored
        // value for it that reads back as null.
        val _tmp_7: String? = entity.googleAccount
        if (_tmp_7 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_7)
        }
        val _tmp_8: String? = __converters.uploadNetworkToWire(entity.uploadNetwork)
        if (_tmp_8 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_8)
        }
        val _tmp_9: Int = if (entity.onlyWhenCharging) 1 else 0
        statement.bindLong(12, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.contactsAccess) 1 else 0
        statement.bindLong(13, _tmp_10.toLong())
      }
    }
    this.__updateAdapterOfSettingsEntity = object : EntityDeleteOrUpdateAdapter<SettingsEntity>() {
      // UPDATE OR ABORT backs out only this statement and throws on a constraint failure; when no
      // row has the given id, nothing changes and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `settings` SET `id` = ?,`record_calls_mode` = ?,`minimum_duration_seconds` = ?,`audio_quality` = ?,`channel_mode` = ?,`post_call_mode` = ?,`storage_location` = ?,`retention` = ?,`encrypt_at_rest` = ?,`google_account` = ?,`upload_network` = ?,`only_when_charging` = ?,`contacts_access` = ? WHERE `id` = ?"

      // Positions 1 to 13 match the SET list exactly as in the insert adapter, and position 14
      // feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: SettingsEntity) {
        // id is written into the SET list with the same value the WHERE clause matches, so the row
        // keeps its key.
        statement.bindLong(1, entity.id.toLong())
        val _tmp: String? = __converters.recordCallsModeToWire(entity.recordCallsMode)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        statement.bindLong(3, entity.minimumDurationSeconds.toLong())
        val _tmp_1: String? = __converters.audioQualityToWire(entity.audioQuality)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        val _tmp_2: String? = __converters.channelModeToWire(entity.channelMode)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_2)
        }
        val _tmp_3: String? = __converters.postCallModeToWire(entity.postCallMode)
        if (_tmp_3 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp_3)
        }
        val _tmp_4: String? = __converters.storageLocationToWire(entity.storageLocation)
        if (_tmp_4 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_4)
        }
        val _tmp_5: String? = __converters.retentionToWire(entity.retention)
        if (_tmp_5 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_5)
        }
        val _tmp_6: Int = if (entity.encryptAtRest) 1 else 0
        statement.bindLong(9, _tmp_6.toLong())
        val _tmp_7: String? = entity.googleAccount
        if (_tmp_7 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_7)
        }
        val _tmp_8: String? = __converters.uploadNetworkToWire(entity.uploadNetwork)
        if (_tmp_8 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_8)
        }
        val _tmp_9: Int = if (entity.onlyWhenCharging) 1 else 0
        statement.bindLong(12, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.contactsAccess) 1 else 0
        statement.bindLong(13, _tmp_10.toLong())
        // The WHERE id comes from the same entity, so update can only target the row whose id the
        // entity already carries.
        statement.bindLong(14, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction; when a row with the same key
   * already exists the insert is ignored, so repeated calls keep the first stored values.
   */
  public override suspend fun ensureRow(row: SettingsEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSettingsEntity.insert(_connection, row)
  }

  /**
   * Overwrites every column of the row with the entity's id inside a writable transaction; the
   * affected-row count from handle is dropped, so a missing row is not reported to the caller.
   */
  public override suspend fun update(settings: SettingsEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfSettingsEntity.handle(_connection, settings)
  }

  /**
   * Emits the row with this id, or null when there is none; because the table list names only
   * settings, Room runs the query again after any write to that table, including writes to other
   * rows of it.
   */
  public override fun observe(id: Int): Flow<SettingsEntity?> {
    val _sql: String = "SELECT * FROM settings WHERE id = ?"
    return createFlow(__db, false, arrayOf("settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Column positions are looked up by name after SELECT *, so a change in column order does
        // not break reading, while a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordCallsMode: Int = getColumnIndexOrThrow(_stmt, "record_calls_mode")
        val _columnIndexOfMinimumDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "minimum_duration_seconds")
        val _columnIndexOfAudioQuality: Int = getColumnIndexOrThrow(_stmt, "audio_quality")
        val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
        val _columnIndexOfPostCallMode: Int = getColumnIndexOrThrow(_stmt, "post_call_mode")
        val _columnIndexOfStorageLocation: Int = getColumnIndexOrThrow(_stmt, "storage_location")
        val _columnIndexOfRetention: Int = getColumnIndexOrThrow(_stmt, "retention")
        val _columnIndexOfEncryptAtRest: Int = getColumnIndexOrThrow(_stmt, "encrypt_at_rest")
        val _columnIndexOfGoogleAccount: Int = getColumnIndexOrThrow(_stmt, "google_account")
        val _columnIndexOfUploadNetwork: Int = getColumnIndexOrThrow(_stmt, "upload_network")
        val _columnIndexOfOnlyWhenCharging: Int = getColumnIndexOrThrow(_stmt, "only_when_charging")
        val _columnIndexOfContactsAccess: Int = getColumnIndexOrThrow(_stmt, "contacts_access")
        val _result: SettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecordCallsMode: RecordCallsMode
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfRecordCallsMode)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfRecordCallsMode)
          }
          val _tmp_1: RecordCallsMode? = __converters.wireToRecordCallsMode(_tmp)
          // error throws IllegalStateException, so a stored value the converter cannot map makes
          // the whole read fail instead of returning a partial entity; in observe this exception
          // reaches the Flow's collector.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.RecordCallsMode', but it was NULL.")
          } else {
            _tmpRecordCallsMode = _tmp_1
          }
          val _tmpMinimumDurationSeconds: Int
          // toInt keeps only the low 32 bits, so a stored 4294967301 would read back as 5.
          _tmpMinimumDurationSeconds = _stmt.getLong(_columnIndexOfMinimumDurationSeconds).toInt()
          val _tmpAudioQuality: AudioQuality
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAudioQuality)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAudioQuality)
          }
          val _tmp_3: AudioQuality? = __converters.wireToAudioQuality(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.AudioQuality', but it was NULL.")
          } else {
            _tmpAudioQuality = _tmp_3
          }
          val _tmpChannelMode: ChannelMode
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfChannelMode)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
          }
          val _tmp_5: ChannelMode? = __converters.wireToChannelMode(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
          } else {
            _tmpChannelMode = _tmp_5
          }
          val _tmpPostCallMode: PostCallMode
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfPostCallMode)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfPostCallMode)
          }
          val _tmp_7: PostCallMode? = __converters.wireToPostCallMode(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.PostCallMode', but it was NULL.")
          } else {
            _tmpPostCallMode = _tmp_7
          }
          val _tmpStorageLocation: StorageLocation
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfStorageLocation)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfStorageLocation)
          }
          val _tmp_9: StorageLocation? = __converters.wireToStorageLocation(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.StorageLocation', but it was NULL.")
          } else {
            _tmpStorageLocation = _tmp_9
          }
          val _tmpRetention: Retention
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfRetention)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfRetention)
          }
          val _tmp_11: Retention? = __converters.wireToRetention(_tmp_10)
          if (_tmp_11 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Retention', but it was NULL.")
          } else {
            _tmpRetention = _tmp_11
          }
          val _tmpEncryptAtRest: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfEncryptAtRest).toInt()
          // Any nonzero stored value counts as true: 0 reads as false, while 1 or 2 read as true.
          _tmpEncryptAtRest = _tmp_12 != 0
          val _tmpGoogleAccount: String?
          if (_stmt.isNull(_columnIndexOfGoogleAccount)) {
            _tmpGoogleAccount = null
          } else {
            _tmpGoogleAccount = _stmt.getText(_columnIndexOfGoogleAccount)
          }
          val _tmpUploadNetwork: UploadNetwork
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfUploadNetwork)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfUploadNetwork)
          }
          val _tmp_14: UploadNetwork? = __converters.wireToUploadNetwork(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.UploadNetwork', but it was NULL.")
          } else {
            _tmpUploadNetwork = _tmp_14
          }
          val _tmpOnlyWhenCharging: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfOnlyWhenCharging).toInt()
          _tmpOnlyWhenCharging = _tmp_15 != 0
          val _tmpContactsAccess: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfContactsAccess).toInt()
          _tmpContactsAccess = _tmp_16 != 0
          // The constructor arguments are positional, so their order must match the parameter list
          // of SettingsEntity.
          _result = SettingsEntity(_tmpId,_tmpRecordCallsMode,_tmpMinimumDurationSeconds,_tmpAudioQuality,_tmpChannelMode,_tmpPostCallMode,_tmpStorageLocation,_tmpRetention,_tmpEncryptAtRest,_tmpGoogleAccount,_tmpUploadNetwork,_tmpOnlyWhenCharging,_tmpContactsAccess)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // The statement is closed even when a converter check throws, so a failed read does not
        // leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * One-off read of the same row that observe emits; the column-by-column mapping below repeats
   * the one in observe, so a change to one must be made in the other.
   */
  public override suspend fun `get`(id: Int): SettingsEntity? {
    val _sql: String = "SELECT * FROM settings WHERE id = ?"
    // Runs on a read-only connection without a transaction, since a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordCallsMode: Int = getColumnIndexOrThrow(_stmt, "record_calls_mode")
        val _columnIndexOfMinimumDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "minimum_duration_seconds")
        val _columnIndexOfAudioQuality: Int = getColumnIndexOrThrow(_stmt, "audio_quality")
        val _columnIndexOfChannelMode: Int = getColumnIndexOrThrow(_stmt, "channel_mode")
        val _columnIndexOfPostCallMode: Int = getColumnIndexOrThrow(_stmt, "post_call_mode")
        val _columnIndexOfStorageLocation: Int = getColumnIndexOrThrow(_stmt, "storage_location")
        val _columnIndexOfRetention: Int = getColumnIndexOrThrow(_stmt, "retention")
        val _columnIndexOfEncryptAtRest: Int = getColumnIndexOrThrow(_stmt, "encrypt_at_rest")
        val _columnIndexOfGoogleAccount: Int = getColumnIndexOrThrow(_stmt, "google_account")
        val _columnIndexOfUploadNetwork: Int = getColumnIndexOrThrow(_stmt, "upload_network")
        val _columnIndexOfOnlyWhenCharging: Int = getColumnIndexOrThrow(_stmt, "only_when_charging")
        val _columnIndexOfContactsAccess: Int = getColumnIndexOrThrow(_stmt, "contacts_access")
        val _result: SettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecordCallsMode: RecordCallsMode
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfRecordCallsMode)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfRecordCallsMode)
          }
          val _tmp_1: RecordCallsMode? = __converters.wireToRecordCallsMode(_tmp)
          // As in observe, an unmappable enum value throws instead of returning null, so a null
          // result from get only ever means no row had this id.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.RecordCallsMode', but it was NULL.")
          } else {
            _tmpRecordCallsMode = _tmp_1
          }
          val _tmpMinimumDurationSeconds: Int
          _tmpMinimumDurationSeconds = _stmt.getLong(_columnIndexOfMinimumDurationSeconds).toInt()
          val _tmpAudioQuality: AudioQuality
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfAudioQuality)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfAudioQuality)
          }
          val _tmp_3: AudioQuality? = __converters.wireToAudioQuality(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.AudioQuality', but it was NULL.")
          } else {
            _tmpAudioQuality = _tmp_3
          }
          val _tmpChannelMode: ChannelMode
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfChannelMode)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfChannelMode)
          }
          val _tmp_5: ChannelMode? = __converters.wireToChannelMode(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.ChannelMode', but it was NULL.")
          } else {
            _tmpChannelMode = _tmp_5
          }
          val _tmpPostCallMode: PostCallMode
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfPostCallMode)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfPostCallMode)
          }
          val _tmp_7: PostCallMode? = __converters.wireToPostCallMode(_tmp_6)
          if (_tmp_7 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.PostCallMode', but it was NULL.")
          } else {
            _tmpPostCallMode = _tmp_7
          }
          val _tmpStorageLocation: StorageLocation
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfStorageLocation)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfStorageLocation)
          }
          val _tmp_9: StorageLocation? = __converters.wireToStorageLocation(_tmp_8)
          if (_tmp_9 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.StorageLocation', but it was NULL.")
          } else {
            _tmpStorageLocation = _tmp_9
          }
          val _tmpRetention: Retention
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfRetention)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfRetention)
          }
          val _tmp_11: Retention? = __converters.wireToRetention(_tmp_10)
          if (_tmp_11 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.Retention', but it was NULL.")
          } else {
            _tmpRetention = _tmp_11
          }
          val _tmpEncryptAtRest: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfEncryptAtRest).toInt()
          _tmpEncryptAtRest = _tmp_12 != 0
          val _tmpGoogleAccount: String?
          if (_stmt.isNull(_columnIndexOfGoogleAccount)) {
            _tmpGoogleAccount = null
          } else {
            _tmpGoogleAccount = _stmt.getText(_columnIndexOfGoogleAccount)
          }
          val _tmpUploadNetwork: UploadNetwork
          val _tmp_13: String?
          if (_stmt.isNull(_columnIndexOfUploadNetwork)) {
            _tmp_13 = null
          } else {
            _tmp_13 = _stmt.getText(_columnIndexOfUploadNetwork)
          }
          val _tmp_14: UploadNetwork? = __converters.wireToUploadNetwork(_tmp_13)
          if (_tmp_14 == null) {
            error("Expected NON-NULL 'tech.zenneria.callvault.`data`.model.UploadNetwork', but it was NULL.")
          } else {
            _tmpUploadNetwork = _tmp_14
          }
          val _tmpOnlyWhenCharging: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfOnlyWhenCharging).toInt()
          _tmpOnlyWhenCharging = _tmp_15 != 0
          val _tmpContactsAccess: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfContactsAccess).toInt()
          _tmpContactsAccess = _tmp_16 != 0
          _result = SettingsEntity(_tmpId,_tmpRecordCallsMode,_tmpMinimumDurationSeconds,_tmpAudioQuality,_tmpChannelMode,_tmpPostCallMode,_tmpStorageLocation,_tmpRetention,_tmpEncryptAtRest,_tmpGoogleAccount,_tmpUploadNetwork,_tmpOnlyWhenCharging,_tmpContactsAccess)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closed in finally so both the normal and the throwing path release the statement.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the only converter used, Converters, is constructed in this class, so none has
     * to be provided from outside.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
