package tech.zenneria.callvault.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.nio.ShortBuffer
import kotlin.concurrent.thread
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decodes a call recording and mixes it down with the user's current controls:
 *  - per-channel gain from speaker levelling,
 *  - an optional linear boost,
 *  - "even out voices": a compressor that lifts quiet speech and tames loud,
 *  - a [SoftLimiter] so high boost tapers in instead of clipping.
 *
 * A dedicated thread runs a MediaExtractor -> MediaCodec decode loop pushing mixed frames
 * to an AudioTrack.
 */
class PlaybackEngine {

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    private val _positionUs = MutableStateFlow(0L)
    val positionUs = _positionUs.asStateFlow()

    private val _channelMode = MutableStateFlow(ChannelMode.BOTH)
    val channelMode = _channelMode.asStateFlow()

    private val _speed = MutableStateFlow(1.0f)
    val speed = _speed.asStateFlow()

    private val _boostDb = MutableStateFlow(0)
    val boostDb = _boostDb.asStateFlow()

    private val _evenOut = MutableStateFlow(false)
    val evenOut = _evenOut.asStateFlow()

    // Linear gains from speaker levelling (see applyAnalysis) — applied at mix time, so a
    // change is heard on the next buffer.
    @Volatile private var gainLeft = 1f
    @Volatile private var gainRight = 1f
    @Volatile private var boost = 1f

    @Volatile private var worker: Thread? = null
    @Volatile private var running = false
    @Volatile private var durationUs: Long = 0
    @Volatile private var seekRequestUs: Long? = null
    @Volatile private var file: File? = null
    // The live AudioTrack, published for setSpeed to reach mid-render. @Volatile because
    // setSpeed runs on the caller's thread while the render thread sets and clears it.
    @Volatile private var activeTrack: AudioTrack? = null

    // Per-loop state, recreated whenever a track is started at a known sample rate.
    private var limiter: SoftLimiter? = null
    private var compressor: Compressor? = null

    // Scratch buffers, grown to the largest seen and reused: the decode loop runs per
    // codec buffer, so reallocating these every time would churn the GC for nothing.
    private var pcmBuffer = ShortArray(0)
    private var mixBuffer = FloatArray(0)

    /** Load a recording, resetting to silence at 0. */
    fun prepare(file: File, durationUs: Long) {
        // Stops any current playback first, so the old render thread cannot keep running over the
        // new file.
        stop()
        this.file = file
        this.durationUs = durationUs
        gainLeft = 1f
        gainRight = 1f
        setBoostDb(0)
        setEvenOut(false)
        _positionUs.value = 0L
    }

    /** Feed speaker-levelling results in as live gains — safe to call mid-playback. */
    fun applyAnalysis(analysis: AudioAnalysis) {
        // Duration falls back to the container's own figure when no analysis could read it.
        analysis.durationUs.takeIf { it > 0 }?.let { durationUs = it }
        gainLeft = analysis.gainLeft
        gainRight = analysis.gainRight
    }

    fun setChannelMode(mode: ChannelMode) { _channelMode.value = mode }

    fun setBoostDb(db: Int) {
        _boostDb.value = db.coerceIn(0, MAX_BOOST_DB)
        // 10^(dB/20) turns dB into a linear factor: 6 gives about 2.0, 12 about 3.98, 24 about
        // 15.85 and 36 about 63.1. Zero or a negative request leaves unity gain.
        boost = if (db <= 0) 1f else 10.0.pow(_boostDb.value / 20.0).toFloat()
    }

    fun setEvenOut(enabled: Boolean) {
        _evenOut.value = enabled
        // Release the parked level when it is switched off — otherwise the next enable
        // would ease up from wherever it was left.
        if (!enabled) compressor?.reset()
    }

    fun setSpeed(speed: Float) {
        _speed.value = speed
        applySpeed(activeTrack)
    }

    private fun applySpeed(track: AudioTrack?) {
        val s = _speed.value
        // With no live track the speed is only stored. renderLoop applies it to each track it
        // builds.
        track ?: return
        // Setting playback params can throw; that must not abort the render loop.
        runCatching { track.playbackParams = track.playbackParams.setSpeed(s) }
            .onFailure { t ->
                Log.w(TAG, "could not set playback speed ${s}x: ${t.message}")
            }
    }

    fun togglePlayPause() {
        if (_isPlaying.value) pause() else play()
    }

    fun play() {
        val f = file ?: return
        // Guards against starting a second render thread on the same file.
        if (_isPlaying.value) return
        running = true
        _isPlaying.value = true
        worker = thread(name = "cv-playback", isDaemon = true) { renderLoop(f) }
    }

    fun pause() {
        running = false
        _isPlaying.value = false
        // Waits at most JOIN_MS for the render loop to see running = false.
        worker?.join(JOIN_MS)
        worker = null
    }

    fun stop() {
        pause()
        _positionUs.value = 0L
    }

    fun seekTo(positionUs: Long) {
        // With durationUs still 0 (before the container has been read), every seek clamps to 0.
        val clamped = positionUs.coerceIn(0, durationUs)
        _positionUs.value = clamped
        // While stopped, the position is only stored. renderLoop seeks to it when playback next
        // starts.
        if (_isPlaying.value) seekRequestUs = clamped
    }

    fun skip(deltaUs: Long) = seekTo(_positionUs.value + deltaUs)

    private fun renderLoop(source: File) {
        val extractor = MediaExtractor()
        var audioTrack: AudioTrack? = null
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(source.absolutePath)
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            // The container's duration is used only when none is known yet.
            if (durationUs <= 0) durationUs = format.getLong(MediaFormat.KEY_DURATION)
            // Starting from the stored position is how a resume after pause continues where it
            // stopped. The extractor lands on the nearest sync sample, which may be slightly off
            // that position.
            extractor.seekTo(_positionUs.value, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val info = MediaCodec.BufferInfo()
            var sawInputEos = false

            while (running) {
                // Honour a pending seek request.
                seekRequestUs?.let { target ->
                    seekRequestUs = null
                    extractor.seekTo(target, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    codec.flush()
                    // Drops audio already queued from the old position, so the jump is heard at
                    // once.
                    audioTrack?.pause(); audioTrack?.flush(); audioTrack?.play()
                    // Don't ring a stale peak or a parked gain out the other side of a jump.
                    limiter?.reset()
                    compressor?.reset()
                    // Clears the end-of-input flag so input feeding resumes after seeking back
                    // from the end.
                    sawInputEos = false
                }

                if (!sawInputEos) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buf = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        audioTrack?.release()
                        audioTrack = buildTrack(sampleRate)
                        // Rate-dependent processing is rebuilt for the new track.
                        limiter = SoftLimiter(sampleRate)
                        compressor = Compressor(sampleRate)
                        // Published before applySpeed, so a setSpeed arriving from another thread
                        // also reaches the new track.
                        activeTrack = audioTrack
                        applySpeed(audioTrack)
                        audioTrack.play()
                    }
                    outIndex >= 0 -> {
                        // Some codecs omit the format-changed event; make sure a live
                        // track exists before writing into it.
                        if (audioTrack == null) {
                            audioTrack = buildTrack(sampleRate)
                            limiter = SoftLimiter(sampleRate)
                            compressor = Compressor(sampleRate)
                            activeTrack = audioTrack
                            applySpeed(audioTrack)
                            audioTrack.play()
                        }
                        val outBuf = codec.getOutputBuffer(outIndex)!!.asShortBuffer()
                        // Each 16-bit sample takes 2 bytes, and a frame has one sample per
                        // channel, so 4096 bytes of stereo output give 1024 frames.
                        val frames = info.size / 2 / channels
                        // Both scratch buffers grow together, which keeps pcmBuffer at least as
                        // large as mixBuffer.
                        if (mixBuffer.size < frames) {
                            mixBuffer = FloatArray(frames)
                            pcmBuffer = ShortArray(frames)
                        }
                        // Read the mode once per buffer rather than once per frame.
                        val mode = _channelMode.value
                        mixInto(mixBuffer, outBuf, frames, channels, mode)
                        // Compress before limiting: the limiter is the hard ceiling, the
                        // compressor should keep most of the work off it.
                        if (_evenOut.value) {
                            compressor?.process(mixBuffer, frames)
                        }
                        limiter?.process(mixBuffer, frames)
                        for (i in 0 until frames) {
                            pcmBuffer[i] = SoftLimiter.clampToPcm(mixBuffer[i])
                        }
                        audioTrack?.write(pcmBuffer, 0, frames)
                        // This is the timestamp of the buffer just handed to the track, so it can
                        // run slightly ahead of what is audible.
                        _positionUs.value = info.presentationTimeUs
                        codec.releaseOutputBuffer(outIndex, false)
                    }
                }

                // The last output buffer carries the end-of-stream flag. Once it is seen, the
                // position snaps to the full duration and the loop ends.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    _positionUs.value = durationUs
                    break
                }
            }
        } catch (t: Throwable) {
            // Any decode or track failure ends playback. The finally block still releases
            // everything.
            Log.e(TAG, "playback failed: ${t.message}", t)
        } finally {
            // Report how hard the limiter had to work: a large figure points at a gain
            // problem upstream rather than at the limiter itself.
            limiter?.let {
                Log.i(TAG, "limiter pulled down %.1f dB at its hardest (gains L=%.2f R=%.2f)"
                    .format(it.maxReductionDb(), gainLeft, gainRight))
            }
            limiter = null
            activeTrack = null
            // Each release is wrapped on its own so one failure cannot skip the rest.
            runCatching { audioTrack?.stop() }; runCatching { audioTrack?.release() }
            runCatching { codec?.stop() }; runCatching { codec?.release() }
            runCatching { extractor.release() }
            // The loop clears these itself so that end of file and errors also show as stopped,
            // not only pause().
            running = false
            _isPlaying.value = false
        }
    }

    /**
     * Mix one decoded buffer (interleaved shorts) to mono float, applying channel gains and
     * the boost. Gains apply before the sum.
     */
    private fun mixInto(
        dst: FloatArray, src: ShortBuffer, frames: Int, channels: Int, mode: ChannelMode,
    ) {
        // A mono source feeds the same sample to both sides.
        val stereo = channels > 1
        for (i in 0 until frames) {
            // Samples are interleaved, so frame i starts at i * channels. Any channel after the
            // second is ignored.
            val base = i * channels
            // Samples stay on the 16-bit integer scale and are not normalised to ±1. BOTH can
            // therefore reach about twice full scale before boost, and the limiter has to absorb
            // that.
            val left = src.get(base).toFloat()
            val right = if (stereo) src.get(base + 1).toFloat() else left
            val mixed = when (mode) {
                ChannelMode.YOU -> left * gainLeft
                ChannelMode.THEM -> right * gainRight
                ChannelMode.BOTH -> left * gainLeft + right * gainRight
            }
            dst[i] = mixed * boost
        }
    }

    private fun buildTrack(sampleRate: Int): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(minBuf * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    fun release() {
        stop()
        file = null
    }

    companion object {
        private const val TAG = "CV.Playback"
        private const val TIMEOUT_US = 10_000L
        private const val JOIN_MS = 1500L
        // Selectable boost steps in dB; the last one is the ceiling.
        val BOOST_STEPS = listOf(0, 6, 12, 24, 36)
        val MAX_BOOST_DB = BOOST_STEPS.last()
        /** Standard skip-back/forward interval. */
        const val SKIP_US = 10_000_000L
    }
}
