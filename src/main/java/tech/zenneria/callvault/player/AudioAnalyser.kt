package tech.zenneria.callvault.player

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Produces [AudioAnalysis] for a recording: decodes the audio to PCM once,
 * streaming, and reads everything needed in that single pass — the per-channel
 * RMS and peaks, plus the amplitude points that draw the waveform.
 *
 * Runs on-device with [MediaExtractor]/[MediaCodec].
 *
 * The analyser works on raw PCM16 shorts and returns normalised floats.
 *
 * Never throws: a stalled decoder, an exception mid-decode, or a file it can't
 * read yields null rather than crashing the player.
 *
 * [STALL_LIMIT_MS] bounds the "can neither feed nor drain" streak, so a
 * decoder that stops producing output ends the decode instead of spinning
 * forever; the give-up is logged rather than silent.
 */
object AudioAnalyser {

    private const val TAG = "CV.Analyser"

    // Give up when the decoder has made no progress for this long: no input
    // buffer has gone in and no PCM buffer has come out.
    private const val STALL_LIMIT_MS = 10_000L

    // How long to wait for output when no input was fed this pass.
    private const val TIMEOUT_US = 10_000L

    fun analyse(file: File, barCount: Int = AudioAnalysis.BAR_COUNT): AudioAnalysis? {
        val extractor = MediaExtractor()
        // Set once created, so a decode that throws can release the decoder too.
        var decoder: MediaCodec? = null
        // Released in the outer finally, not at each return. MediaExtractor holds
        // the file descriptor open.
        try {
            extractor.setDataSource(file.absolutePath)
            // Takes the first track whose MIME type starts with "audio/"; with none, returns null
            // and the finally still releases the extractor.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return null

            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)

            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime).also { decoder = it }.apply {
                configure(format, null, null, 0)
                start()
            }

            val bars = FloatArray(barCount)
            // Vars because an output format change replaces these track-format values with what
            // the decoder actually emits.
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // The last moment the decoder demonstrably made progress.
            var lastProgressMs = SystemClock.elapsedRealtime()

            // Streaming PCM16 sum of squares / peak - accumulated in double to avoid
            // overflow on long recordings. Per-side RMS is measured after the
            // L/R split.
            var sumLeft = 0.0
            var sumRight = 0.0
            var peakLeft = 0
            var peakRight = 0
            var countLeft = 0L
            var countRight = 0L

            while (!outputDone) {
                // Checked at the top of every pass. The codec is stopped and released here because
                // the catch releases it only when the decode throws.
                if (SystemClock.elapsedRealtime() - lastProgressMs > STALL_LIMIT_MS) {
                    Log.e(TAG, "gave up decoding ${file.name}: no progress for ${STALL_LIMIT_MS}ms (inputEos=$inputDone) — the decoder stopped producing output")
                    codec.stop()
                    codec.release()
                    return null
                }
                // Feed every input buffer the decoder will take right now.
                var fedInput = false
                while (!inputDone) {
                    // A zero timeout never blocks; a negative index means no input buffer is free
                    // right now.
                    val inIndex = codec.dequeueInputBuffer(0)
                    if (inIndex < 0) break
                    val buf = codec.getInputBuffer(inIndex)!!
                    val size = extractor.readSampleData(buf, 0)
                    // A negative size means the extractor is out of samples. An empty buffer
                    // flagged end-of-stream lets the decoder flush and later flag its own last
                    // output.
                    if (size < 0) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // Advance only after queueing, so each sample is read and timestamped
                        // once.
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                    // The end-of-stream buffer counts as fed input too.
                    fedInput = true
                }
                if (fedInput) lastProgressMs = SystemClock.elapsedRealtime()

                // Don't sit in a timed wait while input is still going in.
                val timeoutUs = if (fedInput) 0L else TIMEOUT_US

                // Other negative results, such as "try again later", match no branch and simply
                // start the next pass.
                when (val outIndex = codec.dequeueOutputBuffer(info, timeoutUs)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val actual = codec.outputFormat
                        channelCount = actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        sampleRate = actual.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }
                    else -> if (outIndex >= 0) {
                        val buffer = codec.getOutputBuffer(outIndex)!!
                        val shorts = buffer.asShortBuffer()
                        // Bytes to shorts, then per channel: 4096 bytes of stereo PCM16 give 4096
                        // / 2 / 2 = 1024 frames.
                        val frames = info.size / 2 / channelCount

                        // Clamped to the last bar so a buffer stamped at exactly
                        // durationUs can't write past the array.
                        val progress = if (durationUs > 0) {
                            (info.presentationTimeUs.toDouble() / durationUs).coerceIn(0.0, 0.9999)
                        } else 0.0
                        // With 96 bars, a buffer stamped at half the duration lands in bar 48. The
                        // 0.9999 cap keeps the last bar at 95.
                        val bar = (barCount * progress).toInt().coerceIn(0, barCount - 1)

                        var i = 0
                        // Every frame of one buffer goes into the same bar, chosen by the buffer's
                        // start timestamp.
                        repeat(frames) {
                            val baseIdx = i * channelCount
                            val left = shorts.get(baseIdx)
                            // For mono, right mirrors left only for the waveform amplitude. The
                            // right-side sums stay untouched, so rmsRight and peakRight remain 0.
                            val right = if (channelCount > 1) shorts.get(baseIdx + 1) else left

                            sumLeft += left.toDouble() * left
                            countLeft++
                            if (abs(left.toInt()) > peakLeft) peakLeft = abs(left.toInt())
                            if (channelCount > 1) {
                                sumRight += right.toDouble() * right
                                countRight++
                                if (abs(right.toInt()) > peakRight) peakRight = abs(right.toInt())
                            }

                            // Normalised for the waveform: max of the two channels so
                            // a quiet side still lifts the bar.
                            val amp = max(abs(left.toInt()), abs(right.toInt())) / 32_767f
                            if (amp > bars[bar]) bars[bar] = amp
                            i++
                        }
                        // Returned unrendered; the decoder needs the buffer back to keep producing
                        // output.
                        codec.releaseOutputBuffer(outIndex, false)
                        lastProgressMs = SystemClock.elapsedRealtime()
                        // Only the decoder's own end-of-stream flag ends the loop, not the end of
                        // input.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            }
            codec.stop()
            codec.release()

            // Per-side RMS is measured at the L/R split rather than from the
            // waveform bars above, which hold max(|L|,|R|) per frame.
            return AudioAnalysis(
                bars = bars,
                durationUs = durationUs,
                sampleRate = sampleRate,
                channelCount = channelCount,
                rmsLeft = rms(sumLeft, countLeft),
                rmsRight = rms(sumRight, countRight),
                peakLeft = peakLeft.toFloat(),
                peakRight = peakRight.toFloat(),
            )
        } catch (t: Throwable) {
            // Opening a recording must never crash the player over an analysis.
            Log.e(TAG, "could not analyse ${file.name}: ${t.message}", t)
            runCatching { decoder?.release() }
            return null
        } finally {
            // Wrapped so a failing release can't throw from finally and replace the return value.
            runCatching { extractor.release() }
        }
    }

    /**
     * No samples gives 0 rather than NaN from 0 / 0.
     */
    private fun rms(sumSquares: Double, samples: Long): Float =
        if (samples <= 0L) 0f else sqrt(sumSquares / samples).toFloat()
}
