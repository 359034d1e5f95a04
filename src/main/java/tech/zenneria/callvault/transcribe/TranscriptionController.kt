package tech.zenneria.callvault.transcribe

import android.content.Context
import android.os.BatteryManager
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.data.db.entity.ExtractionEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState

/**
 * Everything above the worker that UI needs, gathered in one place.
 *
 *   • Queueing — one uniquely named WorkManager queue, so a long bulk backlog doesn't
 *     spawn parallel whisper runs.
 *   • The current state — derived from the transcripts themselves rather than a
 *     flag stored beside them.
 *   • The battery warning — a long call means a long run.
 */
@Singleton
class TranscriptionController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingDao: RecordingDao,
    private val transcriptDao: TranscriptDao,
    private val bridge: WhisperBridge,
) {

    /**
     * Transcripts, their words, and their extractions for one recording, as a single
     * reactive snapshot.
     */
    fun observe(recordingId: Long): Flow<View> =
        combine(
            transcriptDao.observeForRecording(recordingId),
            transcriptDao.observeSegments(recordingId),
            transcriptDao.observeExtractions(recordingId),
        ) { list, segs, ext -> View(list, segs, ext) }

    /** Queue a transcription run on the unique queue, with APPEND_OR_REPLACE. */
    fun transcribe(recordingId: Long) {
        val request = OneTimeWorkRequest.Builder(TranscriptionWorker::class.java)
            .setInputData(Data.Builder().putLong(TranscriptionWorker.KEY_RECORDING_ID, recordingId).build())
            .build()
        // APPEND_OR_REPLACE chains this run after any queued work. If the existing chain has
        // failed or been cancelled, it is replaced, so the new run doesn't inherit that failure.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(QUEUE_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        Log.i(TAG, "queued transcription for #$recordingId")
    }

    /**
     * Any recent recording left marked RUNNING or PENDING was in flight when the process
     * died; nothing will finish it. The recording and its stranded transcript rows are
     * marked FAILED.
     */
    suspend fun reconcileStuckState() {
        // Only the RECONCILE_SCAN most recent recordings are checked, so an older recording left
        // in flight stays as it is.
        val inFlight = recordingDao.mostRecent(RECONCILE_SCAN)
            .filter { it.transcriptState == TranscriptState.RUNNING || it.transcriptState == TranscriptState.PENDING }
        if (inFlight.isEmpty()) return

        Log.w(TAG, "${inFlight.size} recording(s) left mid-transcription by a dead process")
        inFlight.forEach { recording ->
            recordingDao.setTranscriptState(recording.id, TranscriptState.FAILED, null)
            // Settle the transcript rows too.
            val stranded = transcriptDao.forRecording(recording.id)
                .filter { it.status == TranscriptState.RUNNING || it.status == TranscriptState.PENDING }
            stranded.forEach {
                transcriptDao.setStatus(
                    it.id,
                    TranscriptState.FAILED,
                    "the app stopped unexpectedly",
                )
            }
        }
    }

    /** Stop whatever is running and drop the queue. */
    fun cancelAll() {
        // Cancelling the unique work only asks the worker to stop. The bridge run in progress is
        // aborted directly.
        bridge.abort()
        WorkManager.getInstance(context).cancelUniqueWork(QUEUE_NAME)
        Log.i(TAG, "cancelled all queued transcription")
    }

    /**
     * Non-null when this call is at least WARN_ABOVE_MINUTES long and the phone isn't
     * charging.
     */
    suspend fun warningFor(recordingId: Long): String? {
        val recording = recordingDao.byId(recordingId) ?: return null
        // Integer division rounds down, so 299,999 ms counts as 4 minutes and gives no warning,
        // while 300,000 ms counts as 5 and does.
        val minutes = recording.durationMs / 60_000
        if (minutes < WARN_ABOVE_MINUTES) return null
        if (isCharging()) return null
        return "This call is about $minutes minutes. Transcribing it will take roughly as long again and the phone is not charging."
    }

    /**
     * Any failure reading the battery counts as not charging, so the warning errs towards showing.
     */
    private fun isCharging(): Boolean = runCatching {
        val manager = context.getSystemService(BatteryManager::class.java) ?: return false
        manager.isCharging
    }.getOrDefault(false)

    /** Snapshot of everything that belongs on a recording's detail screen. */
    data class View(
        val transcripts: List<TranscriptEntity> = emptyList(),
        val segments: List<TranscriptSegmentEntity> = emptyList(),
        val extractions: List<ExtractionEntity> = emptyList(),
    ) {
        /** True when there are transcripts and none of them is on the mixed channel. */
        val isAttributed: Boolean
            get() = transcripts.isNotEmpty() && transcripts.none { it.channel == TranscriptChannel.MIXED }

        val hasWords: Boolean get() = segments.isNotEmpty()

        /** Collapse the rows to one state for the overview. */
        val state: TranscriptState?
            get() = when {
                transcripts.isEmpty() -> null
                transcripts.any { it.status == TranscriptState.RUNNING } -> TranscriptState.RUNNING
                transcripts.any { it.status == TranscriptState.PENDING } -> TranscriptState.PENDING
                transcripts.any { it.status == TranscriptState.FAILED } -> TranscriptState.FAILED
                transcripts.any { it.status == TranscriptState.INTERRUPTED } -> TranscriptState.INTERRUPTED
                else -> TranscriptState.DONE
            }
    }

    companion object {
        private const val TAG = "CV.TranscribeCtl"

        /**
         * This name is the unique-work key shared by queueing and cancelling. Both must use the
         * same value.
         */
        private const val QUEUE_NAME = "callvault-transcription"
        /**
         * The comparison is inclusive, so a call of exactly 5 whole minutes warns.
         */
        private const val WARN_ABOVE_MINUTES = 5
        private const val RECONCILE_SCAN = 50
    }
}
