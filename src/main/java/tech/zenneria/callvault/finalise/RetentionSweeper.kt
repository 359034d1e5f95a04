package tech.zenneria.callvault.finalise

import android.util.Log
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.Retention
import tech.zenneria.callvault.util.FileNaming

/**
 * Applies the configured recording retention.
 *
 * Deliberately simple and deliberately *safe*. Recordings may live on removable storage, and
 * a volume that is not mounted must not read as "the files are gone". So:
 *
 * - The clock starts at **capture start**.
 * - Protected rows are **never** swept.
 * - A file whose parent directory does not currently exist is left entirely alone — its
 *   volume is probably absent, not its contents.
 *
 * Policy: recordings only.
 */
@Singleton
class RetentionSweeper @Inject constructor(
    private val recordingDao: RecordingDao,
    private val settingsDao: SettingsDao,
    private val appScope: CoroutineScope,
) {
    /** Sweep on the application scope. Fire-and-forget. */
    fun sweepAsync() {
        appScope.launch { sweep() }
    }

    suspend fun sweep() {
        // With no settings row there is no policy to apply, so nothing is swept.
        val settings = settingsDao.get() ?: return
        val maxAgeDays = when (settings.retention) {
            Retention.FOREVER -> return
            Retention.DAYS_90 -> 90L
            Retention.DAYS_30 -> 30L
        }
        // For DAYS_30 the cutoff is now minus 30 × 86,400,000 = 2,592,000,000 ms. A recording that
        // started exactly at the cutoff is kept, because the filter below is strict.
        val cutoff = System.currentTimeMillis() - maxAgeDays * MILLIS_PER_DAY

        val expired = recordingDao.mostRecent(Int.MAX_VALUE)
            .filter { it.startedAt < cutoff }
            .filterNot { it.isProtected }            // the protection contract, enforced last
        if (expired.isEmpty()) return

        expired.forEach { recording ->
            val file = File(recording.fileUri)
            val volume = file.parentFile
            // A null parent means the path has no directory part. Like a missing directory, it is
            // treated as an absent volume and skipped.
            if (volume == null || !volume.exists()) {
                // Absent, not deleted. A detached USB stick is not an instruction.
                Log.w(TAG, "skipping #${recording.id}: its storage volume is not mounted")
                return@forEach
            }
            // The sidecar goes first, then the audio file, then the row.
            deleteCompletely(recording)
            Log.i(TAG, "retention removed #${recording.id} (${file.name}), older than ${settings.retention.wire}")
        }
    }

    /** File, sidecar, and row. */
    private suspend fun deleteCompletely(recording: RecordingEntity) {
        val file = File(recording.fileUri)
        val volume = file.parentFile
        File(volume, FileNaming.sidecarFileName(file.name)).delete()
        file.delete()
        recordingDao.delete(recording.id)
    }

    companion object {
        private const val TAG = "CV.Retention"
        /**
         * 24 × 60 × 60 × 1000.
         */
        private const val MILLIS_PER_DAY = 86_400_000L
    }
}
