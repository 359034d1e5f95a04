package tech.zenneria.callvault.finalise

import android.util.Log
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.util.FileNaming

/**
 * Deletes recordings completely: database row, the file on disk, and its
 * sidecar.
 */
@Singleton
class RecordingDeleter @Inject constructor(
    private val recordingDao: RecordingDao,
    private val io: CoroutineDispatcher,
) {
    /** Returns false (and deletes nothing) if the id is unknown or protected. */
    suspend fun delete(id: Long): Boolean {
        // The protected check runs before any file is touched, so a refused delete leaves the row,
        // the recording and its sidecar intact.
        val rec = recordingDao.byId(id) ?: return false
        if (rec.isProtected) {
            Log.i(TAG, "refusing to delete #$id: it is protected")
            return false
        }

        withContext(io) {
            val file = File(rec.fileUri)
            // Both files go before the row. If this step is cancelled, the row survives and the
            // delete can be retried.
            File(file.parentFile, FileNaming.sidecarFileName(file.name)).delete()
            // file.delete() on an already-missing file is a no-op, not an error.
            file.delete()
        }
        recordingDao.delete(id)
        Log.i(TAG, "deleted #$id (${File(rec.fileUri).name})")
        return true
    }

    /** Result of a bulk delete. */
    data class Outcome(val deleted: Int, val kept: Int)

    suspend fun deleteAll(ids: Collection<Long>): Outcome {
        var deleted = 0
        var kept = 0
        for (id in ids) {
            // Unknown and protected ids count as kept. An empty collection gives Outcome(0, 0).
            if (delete(id)) deleted++ else kept++
        }
        Log.i(TAG, "bulk delete: $deleted removed, $kept kept")
        return Outcome(deleted, kept)
    }

    companion object {
        private const val TAG = "CV.Delete"
    }
}
