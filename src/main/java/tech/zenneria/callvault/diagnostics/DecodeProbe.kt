package tech.zenneria.callvault.diagnostics

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File

/**
 * Tries to decode a file on this device, bypassing the player entirely,
 * and reports as text what actually happened: container details, the
 * decoders available for its audio format and the result of a decode run.
 */
object DecodeProbe {

    /** Never decode the whole file — the decode attempt stops at this time cap. */
    private const val PROBE_CAP_MS = 15_000L

    private const val TIMEOUT_US = 10_000L

    /**
     * No forward progress for this long => declare it wedged and stop.
     */
    private const val STALL_LIMIT_MS = 10_000L

    /**
     * Each early return below releases the extractor before leaving, so only the report string
     * escapes.
     */
    fun probe(file: File): String = buildString {
        if (!file.exists()) {
            append("  file is missing from disk").appendLine()
            return@buildString
        }
        append("  size          ${file.length()} bytes").appendLine()

        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
        } catch (e: Throwable) {
            append("  extractor     FAILED to open: ${e.javaClass.simpleName}: ${e.message}").appendLine()
            runCatching { extractor.release() }
            return@buildString
        }
        append("  extractor     opened, ${extractor.trackCount} track(s)").appendLine()

        // Takes the first audio track only. A track whose format throws when read is treated as
        // non-audio.
        val track = (0 until extractor.trackCount).firstOrNull { idx ->
            runCatching { extractor.getTrackFormat(idx).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") }
                .getOrNull() == true
        }
        if (track == null) {
            append("  track         no audio track found").appendLine()
            runCatching { extractor.release() }
            return@buildString
        }

        val format = extractor.getTrackFormat(track)
        // With "unknown", no decoder is listed and the decode attempt reports a start failure.
        val mime = format.getString(MediaFormat.KEY_MIME) ?: "unknown"
        append("  mime          $mime").appendLine()
        append("  sample rate   ${format.intOrNull(MediaFormat.KEY_SAMPLE_RATE) ?: "absent"}").appendLine()
        append("  channels      ${format.intOrNull(MediaFormat.KEY_CHANNEL_COUNT) ?: "absent"}").appendLine()
        append("  duration      ${format.longOrNull(MediaFormat.KEY_DURATION) ?: "absent"} us").appendLine()
        append("  codec-specific data  ${csdPresent(format)}").appendLine()

        append("  decoders for this mime on this device:").appendLine()
        val decoders = decodersFor(mime)
        if (decoders.isEmpty()) {
            append("    (none — nothing on this device can decode $mime)").appendLine()
        } else {
            decoders.forEach { append("    $it").appendLine() }
        }

        // decodeAttempt selects the track on this same extractor, so it must be released only
        // after the attempt returns.
        append(decodeAttempt(extractor, track, format, mime)).appendLine()

        runCatching { extractor.release() }
    }

    /**
     * Actually feeds the track through a codec and reports what happened,
     * rather than only checking whether one *would* be asked for.
     */
    private fun decodeAttempt(
        extractor: MediaExtractor,
        track: Int,
        format: MediaFormat,
        mime: String,
    ): String {
        var created: MediaCodec? = null
        val codec = try {
            MediaCodec.createDecoderByType(mime).also { created = it; it.configure(format, null, null, 0); it.start() }
        } catch (e: Throwable) {
            runCatching { created?.release() }
            return "  decode        FAILED to start: ${e.javaClass.simpleName}: ${e.message}"
        }
        extractor.selectTrack(track)

        val info = MediaCodec.BufferInfo()
        var inputEos = false
        var outputEos = false
        var buffers = 0
        var samples = 0L
        var maxPtsUs = 0L
        val startMs = SystemClock.elapsedRealtime()
        // An absent duration becomes 0, and the report then shows only the time reached, with no
        // total.
        val durationUs = runCatching { format.getLong(MediaFormat.KEY_DURATION) }.getOrDefault(0L)
        // Tracks the last moment we either fed input or got output, so that a
        // codec that is slow-but-working (real decode takes real CPU time)
        // is not misread as a codec that is wedged.
        var lastProgressMs = startMs

        try {
            while (!outputEos) {
                val now = SystemClock.elapsedRealtime()
                // Two separate limits apply: 10 s with no progress, or 15 s overall. Otherwise the
                // loop ends only at output end of stream.
                if (now - lastProgressMs > STALL_LIMIT_MS || now - startMs > PROBE_CAP_MS) break

                var madeProgress = false

                // Feed every input buffer the codec will take right now.
                while (!inputEos) {
                    // A timeout of 0 makes this a non-blocking poll. A negative index means no
                    // input buffer is free right now.
                    val idx = codec.dequeueInputBuffer(0)
                    if (idx < 0) break
                    val buf = codec.getInputBuffer(idx)!!
                    val size = extractor.readSampleData(buf, 0)
                    // A negative size means the track has no more samples. An empty buffer flagged
                    // end of stream lets the codec drain and report EOS on output.
                    if (size < 0) {
                        codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEos = true
                    } else {
                        codec.queueInputBuffer(idx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                    madeProgress = true
                }
                if (madeProgress) lastProgressMs = SystemClock.elapsedRealtime()

                // Right after feeding input, poll without waiting. Otherwise block up to 10 ms so
                // the loop does not spin.
                val out = codec.dequeueOutputBuffer(info, if (madeProgress) 0 else TIMEOUT_US)
                // Negative results (try again, format or buffer changes) are ignored and do not
                // count as progress.
                if (out >= 0) {
                    buffers++
                    samples += info.size / 2 // 16-bit PCM
                    if (info.presentationTimeUs > maxPtsUs) maxPtsUs = info.presentationTimeUs
                    codec.releaseOutputBuffer(out, false)
                    lastProgressMs = SystemClock.elapsedRealtime()
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
                }
            }
        } catch (e: Throwable) {
            val elapsed = SystemClock.elapsedRealtime() - startMs
            runCatching { codec.stop() }
            runCatching { codec.release() }
            return "  decode        THREW after ${elapsed}ms: ${e.javaClass.simpleName}: ${e.message}"
        }

        val elapsed = SystemClock.elapsedRealtime() - startMs
        // Measured before codec.stop()/release() below, so time spent in
        // those calls is not counted as a stall.
        val stalledMs = SystemClock.elapsedRealtime() - lastProgressMs
        // If the loop hit the 15 s cap without a 10 s gap, this is false and the result is
        // reported as SLOW.
        val stalled = stalledMs > STALL_LIMIT_MS

        runCatching { codec.stop() }
        runCatching { codec.release() }

        // Media time decoded per wall-clock time. For example, 30_000_000 us reached in 1500 ms
        // gives 20.0x.
        val realtime = if (elapsed > 0) "%.1fx".format(maxPtsUs / 1000.0 / elapsed) else "-"
        // Integer division truncates, so 95_500_000 us shows as 95s.
        val reached = if (durationUs > 0) "${maxPtsUs / 1_000_000}s of ${durationUs / 1_000_000}s" else "${maxPtsUs / 1_000_000}s"

        // Reaching end of stream wins over the stall and cap checks.
        return "  decode        " + when {
            outputEos -> "ok — $buffers buffers, ~$samples samples, ${elapsed}ms, $realtime real time"
            stalled -> "STALLED — no progress for ${STALL_LIMIT_MS}ms after reaching $reached, inputEos=$inputEos, end of stream never reported. The decoder is wedged."
            else -> "SLOW — still decoding at the ${PROBE_CAP_MS}ms cap, reached $reached ($realtime real time), inputEos=$inputEos. Working, not wedged."
        }
    }

    /**
     * Matches case-insensitively across all codecs. If enumeration fails, the error is returned as
     * a single list entry.
     */
    private fun decodersFor(mime: String): List<String> = runCatching {
        MediaCodecList(MediaCodecList.ALL_CODECS)
            .codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
            .map { info ->
                val origin = if (info.isVendorCodec()) "vendor" else "platform"
                "${info.name} ($origin)"
            }
    }.getOrElse { listOf("(could not enumerate: ${it.message})") }

    private fun csdPresent(format: MediaFormat): String {
        // Only csd-0 through csd-2 are checked.
        val present = (0..2).filter { format.containsKey("csd-$it") }
        return if (present.isEmpty()) "none" else present.joinToString(", ") { "csd-$it" }
    }

    /**
     * A value stored under another type yields null instead of throwing.
     */
    private fun MediaFormat.intOrNull(key: String): Int? =
        runCatching { if (containsKey(key)) getInteger(key) else null }.getOrNull()

    private fun MediaFormat.longOrNull(key: String): Long? =
        runCatching { if (containsKey(key)) getLong(key) else null }.getOrNull()

    /** Codec names starting with "c2.android." or "OMX.google." are counted as
     *  platform codecs; anything else is reported as a vendor decoder. */
    private fun MediaCodecInfo.isVendorCodec(): Boolean {
        // Origin is judged only by the name prefix.
        return !name.startsWith("c2.android.") && !name.startsWith("OMX.google.")
    }
}
