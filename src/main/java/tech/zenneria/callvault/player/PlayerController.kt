package tech.zenneria.callvault.player

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.finalise.RecordingDeleter
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

/**
 * Coordinates one open recording: its metadata, the audio engine, the one-shot
 * analysis, labelling and protection. A single instance backs whichever
 * recording the current screen has opened.
 */
@Singleton
class PlayerController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingDao: RecordingDao,
    private val directoryDao: DirectoryDao,
    private val deleter: RecordingDeleter,
    private val transcriptionController: TranscriptionController,
    private val io: CoroutineDispatcher,
    private val appScope: CoroutineScope,
) {
    val engine = PlaybackEngine()

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    private var observeJob: Job? = null
    private var analysisJob: Job? = null
    private var transcriptJob: Job? = null
    private var hashJob: Job? = null
    private var pendingSeekMs: Long? = null

    /**
     * Open recording [id], optionally moving the playhead to [seekToMs] once
     * the audio has been prepared.
     */
    fun open(id: Long, seekToMs: Long? = null) {
        // Cancels the previous recording's collectors and engine first, so nothing from the old
        // recording can write into the new state.
        close()
        pendingSeekMs = seekToMs

        observeJob = appScope.launch {
            recordingDao.observeById(id).collect { recording ->
                val org = recording?.organisationId?.let { directoryDao.organisationById(it)?.name }
                _state.value = _state.value.copy(recording = recording, organisationName = org)
                // The DAO flow emits again after every rename, protect or notes change, so this
                // guard makes the analysis run only once per open. A missing file leaves
                // analysisJob null, so each later emission checks the file again.
                if (recording != null && analysisJob == null) analyse(recording)
            }
        }
        transcriptJob = appScope.launch {
            transcriptionController.observe(id).collect { transcript ->
                _state.value = _state.value.copy(transcript = transcript)
            }
        }
    }

    /** Queue on-device transcription for the open recording. */
    fun transcribe() {
        val id = _state.value.recording?.id ?: return
        transcriptionController.transcribe(id)
        _state.value = _state.value.copy(transcriptOpen = true)
    }

    /** Show or hide the transcript panel. */
    fun toggleTranscript() {
        _state.value = _state.value.copy(transcriptOpen = !_state.value.transcriptOpen)
    }

    private fun analyse(recording: RecordingEntity) {
        val file = File(recording.fileUri)
        if (!file.exists()) {
            _state.value = _state.value.copy(missingFile = true)
            return
        }
        _state.value = _state.value.copy(analysing = true, missingFile = false)

        // Prepare immediately so Play works while the analysis is computing,
        // then move the playhead to the requested position if there is one.
        engine.prepare(file, recording.durationMs * 1000L)
        pendingSeekMs?.let {
            // Cleared before seeking so the requested position is applied only once, even if
            // analyse runs again after a missing file reappears.
            pendingSeekMs = null
            engine.seekTo(it * 1000L)
        }

        analysisJob = appScope.launch {
            val analysis = withContext(io) { AudioAnalyser.analyse(file) }
            analysis?.let { engine.applyAnalysis(it) }
            _state.value = _state.value.copy(
                analysis = analysis,
                analysing = false,
                analysisFailed = analysis == null,
            )
        }
    }

    /** Tear down everything owned by the open recording. */
    fun close() {
        observeJob?.cancel()
        observeJob = null
        analysisJob?.cancel()
        analysisJob = null
        transcriptJob?.cancel()
        transcriptJob = null
        hashJob?.cancel()
        hashJob = null
        pendingSeekMs = null
        engine.release()
        // A fresh state also drops any hash result, transcript flag or missing-file flag from the
        // previous recording.
        _state.value = PlayerState()
    }

    /** Set, change or clear the display label. Blank clears it. */
    fun rename(title: String?) {
        val id = _state.value.recording?.id ?: return
        // Whitespace-only input becomes null, so "   " clears the label rather than storing
        // spaces.
        val clean = title?.trim()?.takeIf { it.isNotEmpty() }
        appScope.launch {
            // Keep the first labelling time; stamp it now when a label is being set.
            val labelledAt = _state.value.recording?.labelledAt
                ?: if (clean != null) System.currentTimeMillis() else null
            recordingDao.setTitle(id, clean, labelledAt)
        }
    }

    /** Protect or unprotect the open recording. */
    fun setProtected(value: Boolean) {
        val id = _state.value.recording?.id ?: return
        appScope.launch { recordingDao.setProtected(id, value) }
    }

    /**
     * Delete the open recording. [onDeleted] runs only once the delete has
     * actually succeeded.
     */
    fun delete(onDeleted: () -> Unit) {
        val id = _state.value.recording?.id ?: return
        appScope.launch {
            // Let go of the file before it is removed.
            engine.release()
            if (deleter.delete(id)) onDeleted()
        }
    }

    /** Set or clear the free-text notes. */
    fun setNotes(text: String?) {
        val id = _state.value.recording?.id ?: return
        appScope.launch { recordingDao.setNotes(id, text?.trim()?.takeIf { it.isNotEmpty() }) }
    }

    /** Set or clear the reference. Blank clears it. */
    fun setReference(text: String?) {
        val id = _state.value.recording?.id ?: return
        appScope.launch { recordingDao.setReference(id, text?.trim()?.takeIf { it.isNotEmpty() }) }
    }

    /**
     * Re-hash the file on the device and compare it with the digest held in the
     * database. [HashVerification] holds the result until the file is closed.
     */
    fun verifyHash() {
        val recording = _state.value.recording ?: return
        // Set synchronously so the screen shows Checking before the hash starts on the io
        // dispatcher.
        _state.value = _state.value.copy(verification = HashVerification.Checking)
        hashJob = appScope.launch {
            val result = withContext(io) {
                runCatching {
                    val file = File(recording.fileUri)
                    if (!file.exists()) return@runCatching HashVerification.Failed("the audio file is missing")
                    val current = Hashing.sha256(file)
                    // Compared without regard to case, so upper- and lower-case hex digests of the
                    // same bytes still match.
                    if (current.equals(recording.sha256, ignoreCase = true)) {
                        HashVerification.Verified(current)
                    } else {
                        HashVerification.Mismatch(recording.sha256, current)
                    }
                }.getOrElse { HashVerification.Failed(it.message ?: it.javaClass.simpleName) }
            }
            _state.value = _state.value.copy(verification = result)
        }
    }

    /**
     * The recording and, when present, its sidecar, ready to hand to another
     * application.
     */
    fun shareIntent(): Intent? {
        val recording = _state.value.recording ?: return null
        val file = File(recording.fileUri)
        if (!file.exists()) return null

        // This must match the FileProvider authority declared for the app, or getUriForFile
        // throws.
        val authority = "${context.packageName}.files"
        val uris = buildList {
            add(FileProvider.getUriForFile(context, authority, file))
            // The sidecar is looked up beside the audio file and is shared only if it exists.
            val sidecar = File(file.parentFile, FileNaming.sidecarFileName(file.name))
            if (sidecar.exists()) add(FileProvider.getUriForFile(context, authority, sidecar))
        }
        return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "application/octet-stream"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // Without this flag the receiving app cannot open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
