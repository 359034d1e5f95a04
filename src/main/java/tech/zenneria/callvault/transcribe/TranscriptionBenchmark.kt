/*
 * Measures how fast on-device whisper transcription runs on a stored call recording. run picks a
 * recording, loads a model through WhisperBridge, and decodes each channel with CallAudioDecoder
 * while a VoiceActivity gate collects voiced windows. It then times transcription of every window
 * and returns a Report. sweep repeats run over two models and several thread counts, releasing the
 * model in between. Only a successful Report is logged and traced; an early failure returns a
 * zeroed Report that carries just a failure message.
 */
package tech.zenneria.callvault.transcribe

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.telephony.BroadcastWatchdog

/**
 * Counters are locals of run, so the only state carried between calls is whatever the bridge keeps
 * loaded.
 */
@Singleton
class TranscriptionBenchmark @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bridge: WhisperBridge,
    private val recordingDao: RecordingDao,
    private val io: CoroutineDispatcher,
) {

    /**
     * Every failure path copies one zeroed template, so when failure is set the numeric fields are
     * 0 and recordingName is "-" or the audio file name.
     */
    data class Report(
        val modelAsset: String,
        val threads: Int,
        val recordingName: String,
        val audioMs: Long,
        /** Speech-activity ms summed across channels, i.e. what whisper is fed. */
        val voicedMs: Long,
        val decodeMs: Long,
        val inferenceMs: Long,
        val channelsTranscribed: Int,
        val segments: Int,
        /** Start of the first recognised segment, at most 120 characters. */
        val sampleText: String,
        val failure: String? = null,
    ) {
        /** whisper time per millisecond of call. */
        val factorOfCall: Float get() = if (audioMs > 0) inferenceMs.toFloat() / audioMs else 0f

        /** whisper time per millisecond of speech. */
        val factorOfSpeech: Float get() = if (voicedMs > 0) inferenceMs.toFloat() / voicedMs else 0f

        /** What fraction of each channel is speech. */
        val voicedSharePerChannel: Float
            get() = if (audioMs > 0 && channelsTranscribed > 0) {
                // voicedMs is summed over channels, so it is divided by the total channel time;
                // for example 30000 voiced ms over a 60000 ms call on 2 channels gives 30000 /
                // 120000 = 0.25.
                voicedMs.toFloat() / (audioMs * channelsTranscribed)
            } else {
                0f
            }

        /**
         * A failure line omits all timings; modelAsset is cut after its last slash, so
         * "models/ggml-base.en-q5_1.bin" prints as "ggml-base.en-q5_1.bin".
         */
        val line: String
            get() = if (failure != null) {
                "bench FAILED model=${modelAsset.substringAfterLast('/')} threads=$threads: $failure"
            } else {
                "bench model=${modelAsset.substringAfterLast('/')} threads=$threads " +
                    "call=${audioMs}ms voicedTotal=${voicedMs}ms (${pct(voicedSharePerChannel)} per channel) " +
                    "channels=$channelsTranscribed decode=${decodeMs}ms infer=${inferenceMs}ms " +
                    "xCall=${"%.2f".format(factorOfCall)} xSpeech=${"%.2f".format(factorOfSpeech)} " +
                    "segments=$segments"
            }

        /**
         * Truncates rather than rounds: 0.257 becomes "25%".
         */
        private fun pct(value: Float): String = "${(value * 100).toInt()}%"
    }

    /**
     * Transcribes one recording (the given one, or else the longest of the most recent ones)
     * with the given model and thread count, and reports how long decoding and inference took.
     */
    suspend fun run(modelAsset: String, threads: Int = bridge.defaultThreads(), recordingId: Long? = null): Report =
        withContext(io) {
            // The template used by every early return: recordingName "-", all counts 0, empty
            // sample.
            val empty = Report(modelAsset, threads, "-", 0, 0, 0, 0, 0, 0, "")
            if (!WhisperBridge.isAvailable()) {
                return@withContext empty.copy(failure = "native library not loaded (wrong ABI?)")
            }

            // An explicit id wins; if byId yields null, the longest of the RECENT_TO_CONSIDER most
            // recent recordings is used instead, and only when both are empty does the run fail.
            val recording = recordingId?.let { recordingDao.byId(it) }
                ?: recordingDao.mostRecent(RECENT_TO_CONSIDER).maxByOrNull { it.durationMs }
                ?: return@withContext empty.copy(failure = "no recordings to benchmark against")

            val audio = File(recording.fileUri)
            if (!audio.exists()) {
                return@withContext empty.copy(failure = "audio missing: ${audio.name}")
            }
            // From here on, failures keep the audio file name so the report shows which recording
            // was used.
            if (!bridge.load(modelAsset)) {
                return@withContext empty.copy(
                    recordingName = audio.name,
                    failure = "could not load $modelAsset — has tools/fetch-model.ps1 been run?",
                )
            }

            Log.i(TAG, "ggml reports: ${bridge.systemInfo()}")

            // SEPARATE recordings are decoded twice, once per direction; any other mode is decoded
            // once as mono.
            val channels = if (recording.channelMode == ChannelMode.SEPARATE) {
                listOf(CallAudioDecoder.Channel.UPLINK, CallAudioDecoder.Channel.DOWNLINK)
            } else {
                listOf(CallAudioDecoder.Channel.MONO)
            }

            // Whisper only sees the voiced windows of each channel: gate every channel
            // and count the speech that survives.
            var voicedMs = 0L
            var decodeMs = 0L
            var inferenceMs = 0L
            var segments = 0
            var sampleText = ""
            var channelsTranscribed = 0
            // Resets the bridge's abort state before any window is transcribed.
            bridge.clearAbort()

            for (channel in channels) {
                val windows = ArrayList<FloatArray>()
                var channelVoiced = 0L
                // Every window the gate emits is kept for later inference, and its span is added
                // to this channel's voiced total.
                val gate = VoiceActivity { startMs, endMs, window ->
                    windows += window
                    channelVoiced += endMs - startMs
                    true
                }

                // Decode time includes gating, because the gate runs inside the decode callback
                // and in finish.
                val decodeStart = System.currentTimeMillis()
                val decoded = CallAudioDecoder.decode(audio, channel) { pcm, length ->
                    gate.push(pcm, length)
                }
                // Flushes any window still open at the end of the audio, so its speech is counted
                // before the totals are read.
                gate.finish()
                decodeMs += System.currentTimeMillis() - decodeStart

                // A failed decode ends the whole run, discarding counts from a channel already
                // transcribed.
                if (decoded == null) {
                    return@withContext empty.copy(
                        recordingName = audio.name,
                        failure = "decode failed on ${channel.name.lowercase()}",
                    )
                }

                // A silent channel is not counted in channelsTranscribed, so it does not dilute
                // voicedSharePerChannel.
                if (!decoded.hasAudio || windows.isEmpty()) {
                    Log.i(TAG, "${channel.name.lowercase()}: silent, skipped")
                    continue
                }

                channelsTranscribed++
                voicedMs += channelVoiced

                for (window in windows) {
                    // inferenceMs covers only the transcribe calls, summed over all windows of all
                    // channels.
                    val inferenceStart = System.currentTimeMillis()
                    val result = bridge.transcribe(window, threads)
                    inferenceMs += System.currentTimeMillis() - inferenceStart

                    // Any non-OK outcome discards all results gathered so far.
                    if (result.outcome != WhisperBridge.Outcome.OK) {
                        return@withContext empty.copy(
                            recordingName = audio.name,
                            failure = "transcribe returned ${result.outcome}",
                        )
                    }
                    segments += result.segments.size
                    // Taken from the first window that yields a segment; a window with no segments
                    // leaves it empty for a later one.
                    if (sampleText.isEmpty()) {
                        sampleText = result.segments.firstOrNull()?.text?.take(120).orEmpty()
                    }
                }
            }

            Report(
                modelAsset = modelAsset,
                threads = threads,
                recordingName = audio.name,
                audioMs = recording.durationMs,
                voicedMs = voicedMs,
                decodeMs = decodeMs,
                inferenceMs = inferenceMs,
                channelsTranscribed = channelsTranscribed,
                segments = segments,
                sampleText = sampleText,
            ).also { report(it) }
        }

    /**
     * Runs every candidate model at each thread count, releasing the loaded model
     * before each run and once more at the end.
     */
    suspend fun sweep(recordingId: Long? = null): List<Report> {
        val results = mutableListOf<Report>()
        val cores = Runtime.getRuntime().availableProcessors()
        // 4 is always tried, even on fewer cores: 8 cores give [4, 4, 8], reduced to [4, 8]; 2
        // cores give [4, 1, 2], sorted to [1, 2, 4].
        val threadCounts = listOf(4, (cores / 2).coerceIn(1, 8), cores).distinct().sorted()

        for (model in listOf(MODEL_BASE_EN, MODEL_SMALL_EN)) {
            for (threads in threadCounts) {
                // Each run then loads its model from a released bridge; failed runs are still
                // added to the results.
                bridge.release()
                results += run(model, threads, recordingId)
            }
        }
        bridge.release()
        return results
    }

    private fun report(result: Report) {
        Log.i(TAG, result.line)
        if (result.sampleText.isNotEmpty()) {
            Log.i(TAG, "  first segment: \"${result.sampleText}\"")
        }
        // The same summary line is also handed to BroadcastWatchdog.trace with the application
        // context.
        BroadcastWatchdog.trace(context, result.line)
    }

    companion object {
        const val MODEL_BASE_EN = "models/ggml-base.en-q5_1.bin"
        const val MODEL_SMALL_EN = "models/ggml-small.en-q5_1.bin"
        private const val RECENT_TO_CONSIDER = 20
        private const val TAG = "CV.Bench"
    }
}
