/*
 * Builds a version 1 database file with raw SQL, then opens it through the app's own factory so
 * the migrations bring it to the current schema. It checks that the seeded recording, directory
 * entry and settings rows survive, with new columns null. It also checks that the settings upload
 * rules are rewritten, and that the transcript tables, full-text search and cascading deletes work
 * on the migrated file.
 */
package tech.zenneria.callvault.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.data.model.UploadNetwork
import tech.zenneria.callvault.di.AppModule

// A plain Application: the app's own start (which opens the same database) stays out of it.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Used to find the database path under the same name the app opens.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The version 1 schema: no record_rule, no transcript columns or tables. */
    private val v1 = listOf(
        "CREATE TABLE recordings (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, file_uri TEXT NOT NULL, title TEXT, number_raw TEXT, number_e164 TEXT, direction TEXT NOT NULL, started_at INTEGER NOT NULL, duration_ms INTEGER NOT NULL, file_size_bytes INTEGER NOT NULL, organisation_id INTEGER, contact_name_snapshot TEXT, agent_name TEXT, reference TEXT, notes TEXT, sha256 TEXT NOT NULL, capture_route TEXT NOT NULL, channel_mode TEXT NOT NULL, codec TEXT NOT NULL, bitrate INTEGER NOT NULL, sim_slot INTEGER, backup_state TEXT NOT NULL, backup_failure_code TEXT, backup_attempted_at INTEGER, uploaded_at INTEGER, drive_file_id TEXT, labelled_at INTEGER, protected INTEGER NOT NULL, post_call_prompt_state TEXT, FOREIGN KEY(organisation_id) REFERENCES organisations(id) ON UPDATE NO ACTION ON DELETE SET NULL)",
        "CREATE INDEX index_recordings_number_e164 ON recordings (number_e164)",
        "CREATE INDEX index_recordings_started_at ON recordings (started_at)",
        "CREATE INDEX index_recordings_organisation_id ON recordings (organisation_id)",
        "CREATE INDEX index_recordings_labelled_at ON recordings (labelled_at)",
        "CREATE INDEX index_recordings_backup_state ON recordings (backup_state)",
        "CREATE TABLE organisations (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL)",
        "CREATE UNIQUE INDEX index_organisations_name ON organisations (name)",
        "CREATE TABLE directory_entries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, number_e164 TEXT NOT NULL, label TEXT, organisation_id INTEGER, FOREIGN KEY(organisation_id) REFERENCES organisations(id) ON UPDATE NO ACTION ON DELETE SET NULL)",
        "CREATE UNIQUE INDEX index_directory_entries_number_e164 ON directory_entries (number_e164)",
        "CREATE INDEX index_directory_entries_organisation_id ON directory_entries (organisation_id)",
        "CREATE TABLE app_state (id INTEGER NOT NULL, shizuku_bound INTEGER NOT NULL, last_bind_at INTEGER, bind_lost_at INTEGER, last_recording_at INTEGER, last_backup_at INTEGER, current_capture_route TEXT, PRIMARY KEY(id))",
        "CREATE TABLE settings (id INTEGER NOT NULL, record_calls_mode TEXT NOT NULL, minimum_duration_seconds INTEGER NOT NULL, audio_quality TEXT NOT NULL, channel_mode TEXT NOT NULL, post_call_mode TEXT NOT NULL, storage_location TEXT NOT NULL, retention TEXT NOT NULL, encrypt_at_rest INTEGER NOT NULL, google_account TEXT, upload_network TEXT NOT NULL, only_when_charging INTEGER NOT NULL, contacts_access INTEGER NOT NULL, PRIMARY KEY(id))",
        "INSERT INTO organisations (id, name) VALUES (1, 'Acme')",
        "INSERT INTO recordings (id, file_uri, number_e164, direction, started_at, duration_ms, file_size_bytes, organisation_id, sha256, capture_route, channel_mode, codec, bitrate, backup_state, protected) VALUES (7, 'file:///old.ogg', '+441', 'incoming', 100, 2000, 300, 1, 'aa', 'mic_fallback', 'mixed', 'opus', 24, 'uploaded', 1)",
        "INSERT INTO directory_entries (number_e164, label, organisation_id) VALUES ('+441', 'Desk', 1)",
    ) + listOf(1 to "'unmetered', 1", 2 to "'unmetered', 0", 3 to "'any', 1").map { (id, net) ->
        "INSERT INTO settings VALUES ($id, 'all', 0, 'opus_24', 'separate', 'notify', 'sd_if_present', 'forever', 0, NULL, $net, 0)"
    }

    @Test fun version1MigratesToCurrentKeepingRows() = runBlocking {
        // The `use` block closes this raw connection before the app opens the same file. The
        // user_version of 1 is the version the migrations start from.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(CallVaultDatabase.NAME), null).use { old ->
            v1.forEach(old::execSQL)
            old.version = 1
        }
        // Opening through `AppModule` runs the same migration path as the app.
        val db = AppModule.database(context)
        try {
            val rec = db.recordingDao().byId(7)!!
            // Row 7 keeps its number and organisation 1, and its stored protected flag of 1 reads
            // as true. The transcript state column added later is null.
            assertEquals(listOf<Any?>("+441", 1L, true, null), listOf(rec.numberE164, rec.organisationId, rec.isProtected, rec.transcriptState))
            val entry = db.directoryDao().entryForNumber("+441")!!
            // The entry keeps its label, and the record rule column added by migration starts
            // null.
            assertEquals("Desk" to null, entry.label to entry.recordRule)
            val settings = (1..3).map { db.settingsDao().get(it)!!.let { s -> s.uploadNetwork to s.onlyWhenCharging } }
            // The seeded pairs were (unmetered, charging), (unmetered, not charging) and (any,
            // charging). Afterwards every charging flag is false, and the unmetered-with-charging
            // row has become ANY. The unmetered row without charging stays UNMETERED.
            assertEquals(listOf(UploadNetwork.ANY to false, UploadNetwork.UNMETERED to false, UploadNetwork.ANY to false), settings)
            // The v5 tables exist and the FTS sync triggers are in place after migrating.
            val t = db.transcriptDao().insert(TranscriptEntity(recordingId = 7, channel = TranscriptChannel.UPLINK,
                modelVersion = "base", language = "en", createdAt = 1, status = TranscriptState.DONE))
            db.transcriptDao().insertSegments(listOf(TranscriptSegmentEntity(transcriptId = t, startMs = 0, endMs = 1, text = "invoice paid", confidence = 1f)))
            // The search returns recording 7 only if the migrated triggers copied the new segment
            // into the full-text index.
            assertEquals(listOf(7L), db.transcriptDao().search("invoice").map { it.recordingId })
            db.recordingDao().delete(7)
            // Deleting the recording must remove its transcript, which shows the migrated foreign
            // key cascades.
            assertNull(db.transcriptDao().byId(t))
        } finally {
            // Closing in `finally` releases the file even when an assertion fails.
            db.close()
        }
    }
}
