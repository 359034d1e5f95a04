package tech.zenneria.callvault.capture

import android.content.Context
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.shizuku.ICaptureService
import tech.zenneria.callvault.shizuku.ShizukuManager

/**
 * Owns the capture lifecycle through a strict timeline:
 *
 *   idle  --preArm-->  pre-armed  --commit-->  recording  --stop-->  idle
 *           (read threads running,                     (encoder running,            (file finalised,
 *            nothing persisted yet)                     audio written to disk)       CaptureResult out)
 *
 * The encoder only starts in [commit], so a session that is abandoned before that leaves no
 * recording behind.
 */
@Singleton
class CaptureController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val shizukuManager: ShizukuManager,
    private val micCapture: MicCapture,
) {
    companion object {
        private const val TAG = "CV.Capture"

        /** Suffix of a capture file that has not been finalised yet. */
        const val TEMP_SUFFIX = ".ogg.part"

        private const val LABEL_UPLINK = "uplink"
        private const val LABEL_DOWNLINK = "downlink"
        private const val LABEL_MIXED = "mixed"
        private const val LABEL_STEREO = "stereo"

        /** Try VOICE_CALL as a single stereo stream before the mixed and dual taps. */
        private const val TRY_STEREO_VOICE_CALL = true

        /** Open the downlink before the uplink when trying the dual mono taps. */
        private const val OPEN_DOWNLINK_FIRST = false

        /** Sample rates to attempt, in preference order; a refusal falls through to the next. */
        private val SAMPLE_RATES = intArrayOf(16000, 8000)

        /** Seconds of audio each ring buffer can hold before commit. */
        private const val PRE_ARM_SECONDS = 6

        /** How long stopping waits for the encoder; past this the temp file is left for recovery. */
        private const val ENCODER_JOIN_MS = 45_000L

        /** Read timeout once the session has stopped and the rings are being drained. */
        private const val READ_TIMEOUT_MS = 40L

        /** Frames (20 ms each) after which a silent microphone fallback is reported and stopped. */
        private const val SILENCE_VERDICT_FRAMES = 150L

        /** Read timeout while recording. */
        private const val LATE_AUDIO_WAIT_MS = 500L

        /** If the helper stops delivering audio for this long during a recording, it is a stall,
         *  not a pause — the drain loop stops and notes it. */
        private const val STALL_LIMIT_MS = 5_000
    }

    /** Number shown with the live capture; taken into [LiveCapture] on commit. */
    @Volatile
    var liveNumberHint: String? = null

    /**
     * Non-null from arm until stop, abandon or handover. The encoder thread works on its own
     * Session reference, not on this field.
     */
    @Volatile
    private var session: Session? = null

    private val _live = MutableStateFlow<LiveCapture?>(null)
    val live = _live.asStateFlow()

    /**
     * True both while pre-armed and while recording; isRecording becomes true only after commit.
     */
    fun isPreArmed(): Boolean = session != null
    fun isRecording(): Boolean = session?.running == true

    /** Record the current audio output route on the active session, if there is one. */
    fun sampleOutputRoute() {
        // A null current route adds nothing, and without a session the call does nothing.
        session?.outputRoutes?.add(AudioRouteMonitor.current(context) ?: return)
    }

    /**
     * A capture taken over by [releaseTapForHandover]. Its encoder keeps draining the buffered
     * audio until [completeHandover] collects the result.
     */
    class Handover(
        internal val session: Session,
        internal val endedAt: Long,
    )

    /**
     * Stops the readers and releases the privileged tap while leaving the encoder to finish what
     * was already buffered. Returns null if nothing is recording.
     */
    internal fun releaseTapForHandover(): Handover? {
        val active = session ?: return null
        if (!active.running) return null
        // Clear the live state and the session so nothing else keeps reading this tap.
        _live.value = null
        /**
         * Order matters. The session and live state are cleared first, then running is set false
         * so the encoder switches to the short drain timeout, then the readers and the tap are
         * closed. The encoder is not joined here; completeHandover does that.
         */
        session = null
        active.running = false
        for (channel in active.channels) channel.reader.stop()
        closeService()
        Log.i(TAG, "handed off ${active.route.wire} capture; tap released for a cellular call")
        return Handover(active, System.currentTimeMillis())
    }

    internal fun completeHandover(handover: Handover): CaptureResult? {
        val active = handover.session
        // Waits at most ENCODER_JOIN_MS. If the encoder is still running, the temp file stays in
        // place and no result is produced.
        active.encoderThread?.join(ENCODER_JOIN_MS)
        if (active.encoderThread?.isAlive == true) {
            Log.e(TAG, "handed-off encoder still running after ${ENCODER_JOIN_MS}ms — leaving " +
                "${active.tempFile.name} for recovery rather than filing it as empty")
            return null
        }
        return buildResult(active, handover.endedAt)
    }

    /**
     * Opens the best available capture source and starts buffering without encoding anything.
     * Every failed attempt is kept and attached to the outcome, so a fallback does not hide why
     * the privileged taps were not used.
     */
    suspend fun preArm(quality: AudioQuality, outputDirectory: File): PreArmOutcome {
        // Any earlier session is abandoned first, releasing its readers and the helper's sources
        // before new ones are opened.
        abandon()
        val attempts = mutableListOf<String>()
        val service = shizukuManager.capture()
        if (service == null) {
            val shizukuError = shizukuManager.state.value.lastError
            attempts += "shizuku: ${shizukuError ?: "not bound"}"
            return openMicFallback(quality, outputDirectory, attempts)
        }

        // Stereo VOICE_CALL: both directions on separate channels of one stream.
        if (TRY_STEREO_VOICE_CALL) {
            // Order of preference: stereo VOICE_CALL at each rate, then mixed at each rate, then
            // the dual taps. Each tries 16000 Hz before 8000 Hz.
            for (rate in SAMPLE_RATES) {
                val channels = openStereoVoiceCall(service, rate, attempts) ?: continue
                // The stereo tap is filed under the dual route with separate channels, since its
                // left and right sides carry the two directions.
                return arm(
                    channels = channels,
                    route = CaptureRoute.SHIZUKU_DUAL,
                    channelMode = ChannelMode.SEPARATE,
                    sampleRate = rate,
                    quality = quality,
                    outputDirectory = outputDirectory,
                    outputChannels = 2,
                )
            }
        }

        // Mixed VOICE_CALL: both directions in one mono stream.
        for (rate in SAMPLE_RATES) {
            val channels = openMixed(service, rate, attempts) ?: continue
            return arm(
                channels = channels,
                route = CaptureRoute.SHIZUKU_MIXED,
                channelMode = ChannelMode.MIXED,
                sampleRate = rate,
                quality = quality,
                outputDirectory = outputDirectory,
                outputChannels = 1,
            )
        }

        // Dual mono VOICE_UPLINK/VOICE_DOWNLINK.
        for (rate in SAMPLE_RATES) {
            val channels = openDual(service, rate, attempts) ?: continue
            return arm(
                channels = channels,
                route = CaptureRoute.SHIZUKU_DUAL,
                channelMode = ChannelMode.SEPARATE,
                sampleRate = rate,
                quality = quality,
                outputDirectory = outputDirectory,
                outputChannels = 2,
            )
        }

        // No privileged source opened: release the helper and fall back to the microphone.
        runCatching { service.closeAll() }
        return openMicFallback(quality, outputDirectory, attempts)
    }

    private fun openMicFallback(
        quality: AudioQuality,
        outputDirectory: File,
        attempts: MutableList<String>,
    ): PreArmOutcome {
        for (rate in SAMPLE_RATES) {
            val fd = micCapture.open(rate)
            if (fd != null) {
                attempts += "mic @ ${rate}Hz: opened"
                Log.w(TAG, "FALLING BACK TO THE MICROPHONE — this recording will be degraded")
                return arm(
                    channels = listOf(channel(LABEL_MIXED, fd, rate)),
                    route = CaptureRoute.MIC_FALLBACK,
                    channelMode = ChannelMode.MIXED,
                    sampleRate = rate,
                    quality = quality,
                    outputDirectory = outputDirectory,
                    outputChannels = 1,
                )
            }
            // Records why each rate was refused; the last entry becomes the failure message.
            attempts += "mic @ ${rate}Hz: ${micCapture.lastError ?: "refused"}"
        }
        return PreArmOutcome.Failed(
            "no audio source would open, privileged or otherwise — " +
                (attempts.lastOrNull() ?: "no detail reported"),
            attempts,
        )
    }

    /**
     * Open VOICE_CALL in stereo as one two-channel stream; the left channel is taken as the
     * uplink and the right as the downlink.
     */
    private fun openStereoVoiceCall(
        service: ICaptureService,
        sampleRate: Int,
        attempts: MutableList<String>,
    ): List<Channel>? {
        val fd = openSourceOrNull(
            service,
            MediaRecorder.AudioSource.VOICE_CALL,
            sampleRate,
            attempts,
            channelCount = 2,
        ) ?: return null
        attempts += "stereo voice-call @ ${sampleRate}Hz: opened"
        return listOf(channel(LABEL_STEREO, fd, sampleRate, channelCount = 2))
    }

    private fun openDual(
        service: ICaptureService,
        sampleRate: Int,
        attempts: MutableList<String>,
    ): List<Channel>? {
        val sources = if (OPEN_DOWNLINK_FIRST) {
            listOf(
                LABEL_DOWNLINK to MediaRecorder.AudioSource.VOICE_DOWNLINK,
                LABEL_UPLINK to MediaRecorder.AudioSource.VOICE_UPLINK,
            )
        } else {
            listOf(
                LABEL_UPLINK to MediaRecorder.AudioSource.VOICE_UPLINK,
                LABEL_DOWNLINK to MediaRecorder.AudioSource.VOICE_DOWNLINK,
            )
        }
        val opened = mutableListOf<Channel>()
        for ((label, source) in sources) {
            val fd = openSourceOrNull(service, source, sampleRate, attempts)
            // If a later source fails, all of the helper's sources are closed and any channel
            // opened so far has its reader stopped, so no half-open pair is returned.
            if (fd == null) {
                runCatching { service.closeAll() }
                opened.forEach { channel -> runCatching { channel.reader.stop() } }
                return null
            }
            opened += channel(label, fd, sampleRate)
        }
        attempts +=
            "dual @ ${sampleRate}Hz: opened (${sources.joinToString(", ") { (label, _) -> label }} order)"
        // Expose a canonical uplink-then-downlink channel list whatever order they were opened in.
        return listOf(
            opened.first { it.label == LABEL_UPLINK },
            opened.first { it.label == LABEL_DOWNLINK },
        )
    }

    /**
     * Arms a VOICE_PERFORMANCE capture for a VoIP call and commits it straight away. There is no
     * microphone fallback: this fails when Shizuku is not bound or the source will not open.
     */
    suspend fun armVoip(quality: AudioQuality, outputDirectory: File): PreArmOutcome {
        abandon()
        val attempts = mutableListOf<String>()
        val service = shizukuManager.capture()
        if (service == null) {
            val shizukuError = shizukuManager.state.value.lastError
            attempts += "shizuku: ${shizukuError ?: "not bound"}"
            return PreArmOutcome.Failed("Shizuku is not bound", attempts)
        }
        for (rate in SAMPLE_RATES) {
            val fd = openSourceOrNull(service, MediaRecorder.AudioSource.VOICE_PERFORMANCE, rate, attempts)
                ?: continue
            attempts += "voice-performance @ ${rate}Hz: opened"
            val outcome = arm(
                channels = listOf(channel(LABEL_MIXED, fd, rate)),
                route = CaptureRoute.VOIP_MIXED,
                channelMode = ChannelMode.MIXED,
                sampleRate = rate,
                quality = quality,
                outputDirectory = outputDirectory,
                outputChannels = 1,
            )
            // The VoIP capture is committed as soon as it arms, so recording starts here.
            if (outcome is PreArmOutcome.Armed) commit()
            return outcome
        }
        return PreArmOutcome.Failed("VOICE_PERFORMANCE would not open", attempts)
    }

    private fun openMixed(
        service: ICaptureService,
        sampleRate: Int,
        attempts: MutableList<String>,
    ): List<Channel>? {
        val fd = openSourceOrNull(service, MediaRecorder.AudioSource.VOICE_CALL, sampleRate, attempts) ?: return null
        attempts += "mixed @ ${sampleRate}Hz: opened"
        return listOf(channel(LABEL_MIXED, fd, sampleRate))
    }

    private fun openSourceOrNull(
        service: ICaptureService,
        source: Int,
        sampleRate: Int,
        attempts: MutableList<String>,
        channelCount: Int = 1,
    ): ParcelFileDescriptor? {
        val result = runCatching {
            service.openSource(source, sampleRate, channelCount)
        }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            // A thrown call and a null result are recorded differently. A throw records the
            // exception's type and message; a null result records the helper's own lastError.
            attempts += "source $source @ ${sampleRate}Hz/${channelCount}ch: " +
                "${failure.javaClass.simpleName}: ${failure.message}"
            return null
        }
        val fd = result.getOrNull()
        if (fd == null) {
            // Reading lastError can itself fail, which falls back to "no detail reported".
            val error = runCatching { service.lastError }.getOrNull()
            attempts += "source $source @ ${sampleRate}Hz/${channelCount}ch: ${error ?: "no detail reported"}"
        }
        return fd
    }

    private fun channel(
        label: String,
        fd: ParcelFileDescriptor,
        sampleRate: Int,
        channelCount: Int = 1,
    ): Channel {
        // Six seconds of 16-bit PCM per stream. At 16 kHz mono that is 32,000 × 1 × 6 = 192,000
        // bytes, doubled for the stereo tap.
        val ringCapacity = bytesPerSecond(sampleRate) * channelCount * PRE_ARM_SECONDS
        val ring = PcmRingBuffer(ringCapacity)
        val reader = PcmStreamReader(label, fd, ring, channelCount)
        return Channel(label, ring, reader, channelCount)
    }

    private fun arm(
        channels: List<Channel>,
        route: CaptureRoute,
        channelMode: ChannelMode,
        sampleRate: Int,
        quality: AudioQuality,
        outputDirectory: File,
        outputChannels: Int,
    ): PreArmOutcome {
        outputDirectory.mkdirs()
        val active = Session(
            route = route,
            channelMode = channelMode,
            sampleRate = sampleRate,
            quality = quality,
            channels = channels,
            outputChannels = outputChannels,
            tempFile = File(outputDirectory, "capture-${System.currentTimeMillis()}$TEMP_SUFFIX"),
            openedAt = System.currentTimeMillis(),
        )
        // The readers start filling the rings now; nothing reaches disk until commit starts the
        // encoder.
        channels.forEach { it.reader.start() }
        session = active
        Log.i(TAG, "pre-armed: route=${route.wire} rate=${sampleRate}Hz streams=${channels.size} outputChannels=$outputChannels")
        return PreArmOutcome.Armed(route, channelMode, sampleRate)
    }

    /**
     * Start recording: trims the pre-arm buffers to a common frame boundary, drops leading
     * silence, then starts the encoder thread, which drains the buffered audio first.
     */
    fun commit(): Boolean {
        val active = session ?: return false
        // Calling commit again while recording does nothing and reports success.
        if (active.running) return true

        // The width is taken from the first channel, and every channel a session is built with has
        // that same width.
        val width = active.channels.first().interleavedChannels
        val frameBytesAll = bytesPerFrame(active.sampleRate) * width
        // Usable pre-arm is minimum complete-frame availability. Excess from every stream is trimmed
        // to that point so stereo/dual interleaving remains frame-aligned from the first packet.
        var usable = active.channels.first().ring.available
        for (channel in active.channels.drop(1)) {
            val available = channel.ring.available
            if (usable > available) usable = available
        }
        // Round down to whole frames across all streams. At 16 kHz stereo a frame is 1280 bytes,
        // so 100,000 available bytes become 99,840 (78 frames).
        usable -= usable % frameBytesAll
        for (channel in active.channels) channel.ring.trimTo(usable)
        // Silence is dropped only as far as every stream is silent. Taking the minimum keeps all
        // streams starting on the same frame.
        var silence = active.channels.first().ring.leadingSilentBytes(frameBytesAll)
        for (channel in active.channels.drop(1)) {
            val leading = channel.ring.leadingSilentBytes(frameBytesAll)
            if (silence > leading) silence = leading
        }
        val keepBytes = usable - silence
        if (silence > 0) {
            for (channel in active.channels) {
                channel.ring.trimTo(keepBytes)
            }
            Log.i(
                TAG,
                "discarded ${silence / frameBytesAll * 20}ms of pre-answer silence, " +
                    "kept ${keepBytes / frameBytesAll} frames",
            )
        }
        active.channels.forEach { it.ring.commit() }

        // Kept bytes divided by the bytes per second of the interleaved stream. For example,
        // 64,000 bytes at 16 kHz mono is 64,000 × 1000 / 32,000 = 2000 ms.
        active.preArmMs = keepBytes * 1000L / (bytesPerSecond(active.sampleRate) * width)
        active.connectedAt = System.currentTimeMillis()
        active.running = true
        active.encoderThread = thread(name = "cv-encoder", isDaemon = false) { encodeLoop(active) }
        _live.value = LiveCapture(active.connectedAt, liveNumberHint, active.route)
        Log.i(TAG, "committed with ${active.preArmMs}ms of pre-arm audio")
        return true
    }

    private fun encodeLoop(active: Session) {
        val channels = active.channels
        val width = channels.first().interleavedChannels
        val frameBytes = bytesPerFrame(active.sampleRate) * width
        // The bitrate is per output channel, so a two-channel recording gets twice
        // quality.bitrate.
        val encoder = OpusOggEncoder(
            context,
            active.tempFile,
            active.sampleRate,
            active.outputChannels,
            active.quality.bitrate * active.outputChannels,
        )
        // If the encoder cannot start, running is cleared and the loop never runs. finish is not
        // called, and the result carries the note.
        runCatching { encoder.start() }.onFailure { failure ->
            active.notes += "encoder failed to start: ${failure.message}"
            Log.e(TAG, "encoder failed to start", failure)
            active.running = false
            return
        }

        val frames = Array(channels.size) { ByteArray(frameBytes) }
        // Sized for the encoder's channel count. For the stereo tap it equals frameBytes (one
        // 1280-byte interleaved read at 16 kHz). For the dual taps it is twice the 640-byte mono
        // read and is filled by interleaveStereo.
        val encoderFrame = ByteArray(bytesPerFrame(active.sampleRate) * active.outputChannels)
        var encodedFrames = 0L
        var idleSinceNanos = System.nanoTime()
        while (true) {
            // While recording we accept an underrun and substitute silence to keep the encoder's
            // timeline honest; once the stream has ended we drain whatever remains and stop.
            val timeout = if (active.running) LATE_AUDIO_WAIT_MS else READ_TIMEOUT_MS
            var received = false
            for (index in channels.indices) {
                val read = channels[index].ring.readFully(frames[index], frameBytes, timeout)
                if (read > 0) received = true
                if (read < frameBytes) {
                    // A short read is padded with zeros so every encoded frame is full length;
                    // read may be negative, hence the clamp. Underruns are counted only while
                    // recording, not during the final drain.
                    frames[index].fill(0, maxOf(read, 0), frameBytes)
                    if (active.running) active.underrunFrames++
                }
            }
            if (!received) {
                // After stop, a round in which no stream delivered anything means the rings are
                // drained.
                if (!active.running) break
                val idleMs = (System.nanoTime() - idleSinceNanos) / 1_000_000L
                // While recording, a round with no data still encodes a zero frame. The loop gives
                // up only once no stream has delivered anything for STALL_LIMIT_MS. Each round can
                // wait up to LATE_AUDIO_WAIT_MS per stream before this is checked.
                if (idleMs >= STALL_LIMIT_MS) {
                    active.notes += "capture stalled after ${encodedFrames * 20}ms — the privileged " +
                        "helper stopped delivering audio"
                    Log.e(TAG, active.notes.last())
                    break
                }
            } else {
                idleSinceNanos = System.nanoTime()
            }
            // Dual taps arrive as two mono streams and are interleaved uplink-left,
            // downlink-right. A single stream (mixed, or the already interleaved stereo tap) is
            // copied as is.
            if (channels.size == 2) interleaveStereo(frames[0], frames[1], encoderFrame, frameBytes)
            else frames[0].copyInto(encoderFrame)
            // Timestamps come from the frame count, not the clock, so substituted silence keeps
            // the encoded timeline continuous.
            encoder.encodeFrame(encoderFrame, encodedFrames * encoder.frameDurationUs)
            encodedFrames++
            active.durationMs = encodedFrames * 20
            // A microphone fallback that stays pure silence for the first 3s is noted and the
            // recording stops.
            if (active.route == CaptureRoute.MIC_FALLBACK && encodedFrames == SILENCE_VERDICT_FRAMES) {
                // Checked once, when encodedFrames reaches 150 (150 × 20 ms = 3 s). A peak of zero
                // on every stream counts as no audio at all.
                val observedAudio = channels.any { it.reader.peakAmplitude != 0 }
                if (!observedAudio) {
                    active.notes += "the microphone delivered pure silence for the first 3s " +
                        "— Android is silencing background microphone access"
                    Log.e(TAG, active.notes.last())
                    break
                }
            }
        }
        encoder.finish(encodedFrames * encoder.frameDurationUs)
        active.durationMs = encodedFrames * 20
        // An encoder that wrote nothing is noted here, so the empty file can be told apart in the
        // result.
        if (encoder.encodedBytes == 0L) active.notes += "encoder produced no output"
        if (encoder.framesDropped > 0) active.notes +=
            "encoder: ${encoder.framesDropped} frames dropped waiting for an input buffer"
    }

    /** Interleave two 16-bit mono blocks into one stereo block, left sample first. */
    private fun interleaveStereo(
        left: ByteArray,
        right: ByteArray,
        output: ByteArray,
        frameBytes: Int,
    ) {
        var outputIndex = 0
        var byteIndex = 0
        while (byteIndex < frameBytes) {
            output[outputIndex++] = left[byteIndex]
            output[outputIndex++] = left[byteIndex + 1]
            output[outputIndex++] = right[byteIndex]
            output[outputIndex++] = right[byteIndex + 1]
            byteIndex += 2
        }
    }

    /** Stop the active capture and return the finished artifact, or null if nothing was recording. */
    fun stop(): CaptureResult? {
        // The live state is cleared even when there is no session.
        _live.value = null
        val active = session ?: return null
        // A session that was pre-armed but never committed has written nothing: it is abandoned.
        if (active.encoderThread == null) { abandon(); return null }
        session = null
        // running is cleared before the readers stop, so the encoder drains with READ_TIMEOUT_MS
        // instead of padding silence.
        active.running = false
        for (channel in active.channels) channel.reader.stop()
        closeService()
        active.encoderThread?.join(ENCODER_JOIN_MS)
        if (active.encoderThread?.isAlive == true) {
            Log.e(TAG, "encoder still running after ${ENCODER_JOIN_MS}ms — leaving " +
                "${active.tempFile.name} for recovery rather than filing it as empty")
            return null
        }
        return buildResult(active, System.currentTimeMillis())
    }

    private fun buildResult(active: Session, endedAt: Long): CaptureResult {
        val uplink = active.channels.firstOrNull { it.label == LABEL_UPLINK }
        val downlink = active.channels.firstOrNull { it.label == LABEL_DOWNLINK }
        val mixed = active.channels.firstOrNull { it.label == LABEL_MIXED }
        val stereo = active.channels.firstOrNull { it.label == LABEL_STEREO }
        // A stereo tap with identical non-zero peaks on both sides suggests the two directions
        // were not actually separated.
        var uplinkPeak: Int? = uplink?.reader?.peakAmplitude ?: stereo?.reader?.peakLeft
        var downlinkPeak: Int? = downlink?.reader?.peakAmplitude ?: stereo?.reader?.peakRight
        // Only the stereo tap is checked, since the dual taps come from separate sources.
        if (stereo != null && uplinkPeak == downlinkPeak && (uplinkPeak ?: 0) > 0) {
            active.notes += "stereo tap returned identical peaks on both channels — " +
                "the two directions are probably not actually separated"
        }
        for (channel in active.channels) {
            channel.reader.error?.let { active.notes += "${channel.label}: $it" }
            if (channel.ring.overrunBytes > 0) {
                active.notes += "${channel.label}: ${channel.ring.overrunBytes} bytes dropped after commit"
            }
            if (channel.reader.peakAmplitude == 0) {
                active.notes += "${channel.label}: recorded digital silence"
            }
        }
        // The start time is back-dated by the pre-arm audio kept at commit. outputRoutes is copied
        // while holding its lock, because iterating a synchronized set requires it.
        return CaptureResult(
            active.tempFile,
            active.connectedAt - active.preArmMs,
            active.connectedAt,
            endedAt,
            active.durationMs,
            active.preArmMs,
            active.route,
            active.channelMode,
            active.quality.codec,
            active.quality.bitrate * active.outputChannels,
            active.sampleRate,
            uplinkPeak,
            downlinkPeak,
            mixed?.reader?.peakAmplitude,
            active.underrunFrames,
            synchronized(active.outputRoutes) { active.outputRoutes.toList() },
            active.notes.toList(),
        ).also {
            Log.i(
                TAG,
                "stopped: ${it.durationMs}ms route=${it.route.wire} peaks up=${it.uplinkPeak} " +
                    "down=${it.downlinkPeak} mixed=${it.mixedPeak} underruns=${it.underrunFrames} " +
                    "out=${it.outputRoutes.joinToString("→").ifEmpty { "unknown" }}",
            )
        }
    }

    /** Discard the current session without producing a result and delete its temp file. */
    fun abandon() {
        _live.value = null
        val active = session ?: return
        session = null
        active.running = false
        for (channel in active.channels) channel.reader.stop()
        closeService()
        active.encoderThread?.join(ENCODER_JOIN_MS)
        if (active.tempFile.exists()) active.tempFile.delete()
        Log.i(TAG, "abandoned pre-armed capture; no file written")
    }

    private fun closeService() {
        // Each release is wrapped separately, so a failure closing the helper still lets the
        // microphone close. captureIfBound is used so that releasing does not bind the helper.
        runCatching {
            shizukuManager.captureIfBound()?.closeAll()
        }
        // Also releases the microphone fallback, if it was used.
        runCatching { micCapture.close() }
    }

    /**
     * 16-bit mono uses two bytes per sample, so 16000 Hz is 32,000 bytes per second.
     */
    private fun bytesPerSecond(sampleRate: Int): Int = sampleRate * 2
    /**
     * Bytes in one 20 ms block of 16-bit mono PCM. 16000 Hz gives 16 × 40 = 640 bytes (320
     * samples), and 8000 Hz gives 320 bytes. The integer division assumes the rate is a multiple
     * of 1000.
     */
    private fun bytesPerFrame(sampleRate: Int): Int = sampleRate / 1000 * 40

    /** Live state of a committed capture; published on commit and cleared on stop. */
    data class LiveCapture(
        val connectedAt: Long,
        val number: String?,
        val route: CaptureRoute,
    )

    class Channel(
        val label: String,
        val ring: PcmRingBuffer,
        val reader: PcmStreamReader,
        /** 1 for a mixed/mono tap, 2 for the stereo up/down tap. */
        val interleavedChannels: Int = 1,
    )

    class Session(
        val route: CaptureRoute,
        val channelMode: ChannelMode,
        val sampleRate: Int,
        val quality: AudioQuality,
        val channels: List<Channel>,
        val outputChannels: Int,
        val tempFile: File,
        val openedAt: Long,
    ) {
        @Volatile var running = false
        @Volatile var connectedAt = 0L
        @Volatile var preArmMs = 0L
        @Volatile var durationMs = 0L
        @Volatile var underrunFrames = 0
        /**
         * Set by commit on the caller's thread, and read by stop, abandon and completeHandover.
         */
        var encoderThread: Thread? = null
        val notes = mutableListOf<String>()
        /**
         * Synchronized because routes are sampled while the session is live; any iteration must
         * hold its lock.
         */
        val outputRoutes: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    }

}
