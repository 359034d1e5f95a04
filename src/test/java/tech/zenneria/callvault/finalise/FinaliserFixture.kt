/*
 * Builds a `RecordingFinaliser` from the app's concrete classes over the inherited context,
 * database and scope. It also supplies a content provider that stands in for the phone's call log
 * and serves rows a test sets.
 */
package tech.zenneria.callvault.finalise

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import tech.zenneria.callvault.backup.BackupQueue
import tech.zenneria.callvault.backup.DriveAuth
import tech.zenneria.callvault.backup.DriveClient

/** The finaliser wired from the app's own classes, as the Hilt graph wires it. */
abstract class FinaliserFixture : RecordsFixture() {

    /**
     * Each call builds a new finaliser. Its DAOs come from the one test database, so the
     * finaliser, retention sweeper and backup queue all read and write the same rows.
     */
    protected fun finaliser() = RecordingFinaliser(
        context, db.settingsDao(), CallLogLookup(context), NumberNormaliser(context),
        NameResolver(context, db.directoryDao()), db.directoryDao(), SidecarWriter(), db.recordingDao(),
        db.appStateDao(), RecordingRules(), RetentionSweeper(db.recordingDao(), db.settingsDao(), scope),
        BackupQueue(
            context, DriveAuth(context, Dispatchers.IO), DriveClient(Dispatchers.IO), db.recordingDao(),
            db.settingsDao(), db.appStateDao(), scope,
        ),
    )
}

/** The phone's call log, holding the rows a test puts in [rows]. */
class CallLogRows : ContentProvider() {
    /**
     * Returning true reports the provider as ready to answer queries.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Columns come from the projection when one is given, otherwise from the first row's keys,
        // and are empty when there are no rows. Each row's values follow that column order, with a
        // null for any key the row lacks.
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Writes are ignored: insert gives no URI, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Held in the companion, so every provider instance serves the same rows, and a value set
         * by one test stays until another test replaces it.
         */
        var rows: List<Map<String, Any?>> = emptyList()
    }
}
