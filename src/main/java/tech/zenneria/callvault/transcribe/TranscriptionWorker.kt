/*
 * Transcribes one stored call recording as a foreground background job and writes time-stamped
 * transcript segments per audio channel to the database. doWork checks the input id, the native
 * library, the call state and that the file is final, then loads the model, clears earlier
 * transcript rows and calls transcribeChannel once per channel. Inside transcribeChannel, the
 * decoder feeds PCM to a voice-activity detector whose callback runs the whisper bridge and queues
 * segments. A reporter coroutine drains that queue into the database every few seconds and
 * refreshes the progress notification. Both callbacks check the call state before working, so a
 * starting call stops the run and the recording is marked INTERRUPTED; extraction and the ready
 * notification come only after every channel has run.
 */
package tech.zenneria.callvault.transcribe

import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.TranscriptDao
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.service.RecordingNotifications
import tech.zenneria.callvault.telephony.BroadcastWatchdog
import tech.zenneria.callvault.telephony.CallState
import tech.zenneria.callvault.telephony.CallStateRepository
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

/**
 * Transcribes one finalised capture as a foreground worker.
 *
 * Contract:
 *  - never transcribes a `.part` file or one whose SHA-256 does not match the recorded hash;
 *  - halts as soon as a call starts (checks [CallStateRepository] and aborts the whisper run),
 *    marks the job INTERRUPTED, and leaves the audio untouched.
 */
class TranscriptionWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted params: WorkerParameters,
    private val recordingDao: RecordingDao,
    private val transcriptDao: TranscriptDao,
    private val bridge: WhisperBridge,
    private val captureController: CaptureController,
    /** Structured-detail extractor run after the transcript is finished. */
    private val extractor: DetailExtractor,
) : CoroutineWorker(appContext, params) {

    /**
     * This is the notification WorkManager shows when it runs this job in the foreground; progress
     * reads 0 of 0 until setProgressForeground replaces it.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = ForegroundInfo(
        RecordingNotifications.TRANSCRIBE_NOTIFICATION_ID,
        RecordingNotifications.transcribing(applicationContext, 0, 0),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )

    /**
     * Permanent refusals return failure, a call in progress returns retry, and both an
     * interruption and a completed run return success.
     */
    override suspend fun doWork(): Result {
        // A missing key yields the default -1, so any id of zero or below is rejected before the
        // database is touched.
        val recordingId = inputData.getLong(KEY_RECORDING_ID, -1)
        if (recordingId <= 0) return Result.failure()

        if (!WhisperBridge.isAvailable()) {
            trace("transcribe REFUSED id=$recordingId: native library unavailable")
            return Result.failure()
        }
        // Defer while a call is in progress.
        if (callInProgress()) {
            trace("transcribe deferred id=$recordingId: a call is in progress")
            // A retry leaves the recording's transcript state as it was.
            return Result.retry()
        }

        val recording = recordingDao.byId(recordingId) ?: run {
            trace("transcribe REFUSED id=$recordingId: no such recording")
            return Result.failure()
        }
        val audioFile = File(recording.fileUri)

        // NEVER transcribe a file that is not provably final.
        verifyFinalised(audioFile, recording.sha256)?.let { reason ->
            trace("transcribe REFUSED id=$recordingId: $reason")
            // The refusal is recorded on the recording, and the audio file is left as it is.
            recordingDao.setTranscriptState(recordingId, TranscriptState.FAILED, null)
            return Result.failure()
        }

        // The job is promoted to the foreground before the model loads, with 0 ms done out of the
        // recording's duration.
        setProgressForeground(0, recording.durationMs)

        if (!bridge.load(MODEL_ASSET)) {
            trace("transcribe REFUSED id=$recordingId: model would not load")
            recordingDao.setTranscriptState(recordingId, TranscriptState.FAILED, null)
            return Result.failure()
        }
        bridge.clearAbort()

        // Start from scratch: drop any earlier transcript rows and extractions.
        transcriptDao.deleteForRecording(recordingId)
        // Both deletes run before any new rows are written, so a rerun after an interruption does
        // not append duplicate segments or extractions.
        transcriptDao.deleteExtractionsForRecording(recordingId)
        recordingDao.setTranscriptState(recordingId, TranscriptState.RUNNING, null)

        // SEPARATE recordings get one transcript per side, and each side is decoded on its own;
        // every other mode is decoded as one mono mix.
        val targets = if (recording.channelMode == ChannelMode.SEPARATE) {
            listOf(TranscriptChannel.UPLINK, TranscriptChannel.DOWNLINK)
        } else {
            listOf(TranscriptChannel.MIXED)
        }

        // This becomes true only when some channel ends DONE, which needs at least one stored
        // segment.
        var anySpeech = false
        for (channel in targets) {
            // Each channel gets its own transcript row, and its id ties that channel's segments to
            // it.
            val transcriptId = transcriptDao.insert(
                TranscriptEntity(
                    recordingId = recordingId,
                    channel = channel,
                    modelVersion = MODEL_VERSION,
                    language = LANGUAGE,
                    createdAt = System.currentTimeMillis(),
                    status = TranscriptState.RUNNING,
                ),
            )
            when (transcribeChannel(audioFile, channel, transcriptId, recording.durationMs)) {
                ChannelOutcome.INTERRUPTED -> {
                    transcriptDao.setStatus(
                        transcriptId, TranscriptState.INTERRUPTED, "a call started",
                    )
                    recordingDao.setTranscriptState(recordingId, TranscriptState.INTERRUPTED, null)
                    trace("transcribe INTERRUPTED id=$recordingId: a call started")
                    // Returning here means that, when UPLINK is interrupted on a SEPARATE
                    // recording, DOWNLINK never gets a transcript, and no extraction or
                    // notification follows.
                    return Result.success()   // segments written so far are kept
                }
                // A failed channel does not stop the loop. For example, if UPLINK fails and
                // DOWNLINK ends DONE, the recording still ends DONE and extraction runs.
                ChannelOutcome.FAILED -> {
                    transcriptDao.setStatus(transcriptId, TranscriptState.FAILED, "transcription failed")
                }
                ChannelOutcome.SILENT -> {
                    // No speech is a valid, non-error result.
                    transcriptDao.setStatus(
                        transcriptId, TranscriptState.DONE, "no speech on this channel",
                    )
                }
                ChannelOutcome.DONE -> {
                    transcriptDao.setStatus(transcriptId, TranscriptState.DONE, null)
                    anySpeech = true
                }
            }
        }

        if (anySpeech) {
            // Extract structured details from the finished transcript.
            val extractions = extractor.extractFor(recordingId)
            trace("transcribe done id=$recordingId extractions=$extractions")
        } else {
            trace("transcribe done id=$recordingId: no speech found")
        }
        // This is reached whenever no channel was interrupted, even if every channel failed.
        recordingDao.setTranscriptState(recordingId, TranscriptState.DONE, System.currentTimeMillis())

        // The label falls back from the title to the contact snapshot, then the number, then fixed
        // text.
        val label = recording.title ?: recording.contactNameSnapshot ?: recording.numberE164
            ?: "Recording"
        RecordingNotifications.postTranscriptReady(applicationContext, recordingId, label)
        return Result.success()
    }

    private enum class ChannelOutcome { DONE, SILENT, INTERRUPTED, FAILED }

    /**
     * Returns one outcome for the channel, built from flags that the callbacks set and from what
     * the decoder returns.
     */
    private suspend fun transcribeChannel(
        audioFile: File,
        channel: TranscriptChannel,
        transcriptId: Long,
        totalDurationMs: Long,
    ): ChannelOutcome {
        // MIXED transcripts decode the audio as mono.
        val decodeChannel = when (channel) {
            TranscriptChannel.UPLINK -> CallAudioDecoder.Channel.UPLINK
            TranscriptChannel.DOWNLINK -> CallAudioDecoder.Channel.DOWNLINK
            TranscriptChannel.MIXED -> CallAudioDecoder.Channel.MONO
        }
        // Segments are queued by the VAD callback and flushed to the database by the reporter.
        val pending = ConcurrentLinkedQueue<TranscriptSegmentEntity>()
        // This holds the end of the last chunk that transcribed OK. It is atomic because the
        // speech callback writes it while the reporter coroutine reads it.
        val reachedMs = AtomicLong(0)
        // These plain flags are set inside callbacks and read only after decoding ends;
        // abortedByCall wins when both are set.
        var abortedByCall = false
        var failed = false

        // The callback receives each speech chunk's bounds in ms and its samples; it returns false
        // when it stops on a call, an abort or an error, and that value comes back out of
        // vad.push.
        val vad = VoiceActivity { chunkStartMs, chunkEndMs, samples -> run {
            // The call is checked before each chunk, so a long whisper run is not started while a
            // call is active.
            if (callInProgressFast()) {
                bridge.abort()
                abortedByCall = true
                return@run false
            }
            val result = bridge.transcribe(samples, language = LANGUAGE)
            when (result.outcome) {
                WhisperBridge.Outcome.OK -> {
                    // Whisper's segment times are relative to the chunk, so chunkStartMs is added.
                    // For example, a chunk at 12000 ms with a segment from 1500 to 3200 ms is
                    // stored as 13500 to 16200.
                    result.segments.forEach { segment ->
                        pending.add(
                            TranscriptSegmentEntity(
                                transcriptId = transcriptId,
                                startMs = chunkStartMs + segment.startMs,
                                endMs = chunkStartMs + segment.endMs,
                                text = segment.text,
                                confidence = segment.confidence,
                            ),
                        )
                    }
                    // Progress advances only for chunks that transcribed OK.
                    reachedMs.set(chunkEndMs)
                    true
                }
                WhisperBridge.Outcome.ABORTED -> {
                    abortedByCall = true
                    false
                }
                else -> {
                    // Any outcome other than OK or ABORTED counts as a failure of the channel.
                    failed = true
                    false
                }
            }
        } }

        // The scope's value is decode's return value, and the scope does not complete until the
        // cancelled reporter has finished.
        val outcome = kotlinx.coroutines.coroutineScope {
            val reporter: Job = launch {
                while (isActive) {
                    // With a 3000 ms interval, a segment can wait up to about 3 s in the queue
                    // before it is written.
                    delay(REPORT_INTERVAL_MS)
                    // The insert is not cancellable: a drained batch is in neither the queue nor
                    // the database until it lands, and the finally block may cancel the reporter
                    // mid-insert (coroutineScope waits for it to finish).
                    drain(pending)?.let { withContext(NonCancellable) { transcriptDao.insertSegments(it) } }
                    setProgressForeground(reachedMs.get(), totalDurationMs)
                }
            }
            try {
                // Every PCM buffer rechecks the call state. A null result means the audio could
                // not be decoded.
                CallAudioDecoder.decode(audioFile, decodeChannel) { pcm, length ->
                    if (callInProgressFast()) {
                        abortedByCall = true
                        false
                    } else {
                        vad.push(pcm, length)
                    }
                }
            } finally {
                // Runs even when decode throws or stops early, so the VAD is finished and the
                // reporter stopped on every path. A last chunk whose transcription throws fails the
                // channel, as one inside the decode does.
                runCatching { vad.finish() }.onFailure { failed = true }
                reporter.cancel()
            }
        }

        // This last drain runs after the reporter has ended and stores segments queued after its
        // final pass, including those from vad.finish().
        drain(pending)?.let { transcriptDao.insertSegments(it) }

        // The checks run in a fixed order: interruption, then failure, then an undecodable file,
        // then silence.
        if (abortedByCall) return ChannelOutcome.INTERRUPTED
        if (failed) return ChannelOutcome.FAILED
        if (outcome == null) return ChannelOutcome.FAILED   // could not be decoded
        if (!outcome.hasAudio) return ChannelOutcome.SILENT
        // The decoder can report audio while whisper returns no segments; that case counts as
        // SILENT rather than DONE.
        return if (transcriptDao.segmentCount(transcriptId) > 0) {
            ChannelOutcome.DONE
        } else {
            ChannelOutcome.SILENT
        }
    }

    /** @return a human-readable refusal reason, or null if the file may be transcribed. */
    private suspend fun verifyFinalised(audioFile: File, expectedSha256: String): String? {
        // The cheap checks run first, and only a file that passes the name, existence and sidecar
        // checks is read in full for hashing.
        return when {
            audioFile.name.endsWith(CaptureController.TEMP_SUFFIX) ->
                "still being written (.part)"
            !audioFile.exists() -> "audio file is missing"
            !File(
                audioFile.parentFile,
                FileNaming.sidecarFileName(audioFile.name),
            ).exists() -> "no sidecar — finalising may not have completed"
            else -> {
                // Any exception thrown while hashing becomes a refusal instead of failing the job.
                val actual = runCatching { Hashing.sha256(audioFile) }.getOrNull()
                when {
                    actual == null -> "could not hash the audio"
                    // The comparison ignores case, so upper- and lower-case hex digests match.
                    !actual.equals(expectedSha256, ignoreCase = true) ->
                        "SHA-256 mismatch — the file is not what was captured"
                    else -> null
                }
            }
        }
    }

    /**
     * This suspends for the first value of the state flow, which is acceptable because doWork
     * calls it only once, before any decoding starts.
     */
    private suspend fun callInProgress(): Boolean =
        // Idle only when the call-state flow says IDLE and the fast check agrees.
        !(CallStateRepository.state.first() == CallState.IDLE && !callInProgressFast())

    /**
     * Synchronous variant for the decode callback (runs on a coroutine but must not suspend).
     */
    internal fun callInProgressFast(): Boolean =
        CallStateRepository.isCallActive
            || captureController.isPreArmed()
            || captureController.isRecording()
            || CallStateRepository.isAudioBusy(applicationContext)

    /** Best-effort progress update; a failure is ignored. */
    internal suspend fun setProgressForeground(doneMs: Long, totalMs: Long) {
        // This is called once from doWork and then on each reporter pass, showing reachedMs
        // against the total duration.
        runCatching {
            setForeground(
                ForegroundInfo(
                    RecordingNotifications.TRANSCRIBE_NOTIFICATION_ID,
                    RecordingNotifications.transcribing(applicationContext, doneMs, totalMs),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                ),
            )
        }
    }

    internal fun drain(
        pending: ConcurrentLinkedQueue<TranscriptSegmentEntity>,
    ): List<TranscriptSegmentEntity>? {
        // Returning null early lets callers skip an empty insert.
        if (pending.isEmpty()) return null
        // The queue's size is only a snapshot here, because the callback may add to it while this
        // drain runs.
        val batch = ArrayList<TranscriptSegmentEntity>(pending.size)
        while (true) {
            // Polling until null also takes items that were added during the loop.
            batch.add(pending.poll() ?: break)
        }
        return batch.takeIf { it.isNotEmpty() }
    }

    private fun trace(message: String) {
        Log.i(TAG, message)
        // Each message goes to logcat and to BroadcastWatchdog's trace.
        BroadcastWatchdog.trace(applicationContext, message)
    }

    companion object {
        /**
         * Callers must put the recording id under this key, or doWork fails at once.
         */
        const val KEY_RECORDING_ID = "recording_id"

        private const val TAG = "CV.Transcribe"
        private const val REPORT_INTERVAL_MS = 3_000L

        /** Asset path of the whisper model. */
        const val MODEL_ASSET = "models/ggml-base.en-q5_1.bin"
        /**
         * This string is stored on every transcript row, and LANGUAGE is both passed to whisper
         * and stored on every row.
         */
        const val MODEL_VERSION = "ggml-base.en-q5_1"
        const val LANGUAGE = "en"

        /**
         * This gives one work name per recording; for example, id 42 becomes "transcribe-42".
         */
        fun workName(recordingId: Long): String = "transcribe-$recordingId"
    }
}
