/*
 * Streams the first audio track of a recording through a platform MediaCodec decoder and turns its
 * 16-bit PCM output into 16 kHz mono floats, passed to a caller callback in half-second chunks.
 * decode runs one loop that alternately feeds compressed samples from MediaExtractor and drains
 * decoded buffers. For each frame it picks one channel, resamples it through a Resampler state
 * object and tracks the peak amplitude. The resampler is rebuilt whenever the decoder reports a
 * new output format, and the codec and extractor are released however decoding ends.
 */
package tech.zenneria.callvault.transcribe

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import kotlin.math.abs

/**
 * Decodes a recording into 16 kHz mono PCM floats.
 *
 * Nothing is written to disk: compressed sample data streams in from MediaExtractor, PCM is sent
 * onward in fixed chunks, and peak level is tracked in passing. Memory is a single small buffer
 * regardless of call length.
 */
object CallAudioDecoder {

    /**
     * Output rate of every chunk and the basis of Outcome.durationMs.
     */
    const val TARGET_RATE = 16_000

    /** Samples per chunk handed to the audio callback (half a second at [TARGET_RATE]). */
    private const val CHUNK_SAMPLES = TARGET_RATE / 2

    private const val TAG = "CV.AudioDecode"
    /**
     * Wait in microseconds for each input and output dequeue, so the loop keeps cycling between
     * feeding and draining instead of blocking on one side.
     */
    private const val TIMEOUT_US = 10_000L

    /** Which channel of a multi-channel source [decode] reads. */
    enum class Channel { UPLINK, DOWNLINK, MONO }

    /**
     * sampleCount counts only 16 kHz samples actually handed to the callback, while sourceRate and
     * sourceChannels are the last format the decoder reported.
     */
    data class Outcome(
        val sampleCount: Long,
        val sourceRate: Int,
        val sourceChannels: Int,
        val peak: Float,
    ) {
        /**
         * Based on the 16 kHz output count, so 32 000 samples gives 2 000 ms.
         */
        val durationMs: Long get() = sampleCount * 1000 / TARGET_RATE
        /**
         * A stream of exact digital silence leaves peak at 0 and reads as having no audio.
         */
        val hasAudio: Boolean get() = peak > 0f
    }

    /**
     * Decodes [file], feeding [onAudio] successive 16 kHz mono chunks. Stops early (without error)
     * as soon as [onAudio] returns false.
     */
    fun decode(
        file: File,
        channel: Channel,
        onAudio: (pcm: FloatArray, count: Int) -> Boolean,
    ): Outcome? {
        // Created before the try so finally can release it; codec stays null until creation
        // succeeds, so cleanup skips it on early failures.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Takes the first track whose MIME type begins with audio/ and ignores every other
            // track.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            if (trackIndex == null) {
                Log.e(TAG, "${file.name} holds no audio track")
                return null
            }
            var format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val decoder = MediaCodec.createDecoderByType(mime)
            codec = decoder
            // Configured with the container's format, no surface and no crypto; the rate and
            // channel count below start from this format and may be replaced once the decoder
            // reports its real output.
            decoder.configure(format, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            val chunk = FloatArray(CHUNK_SAMPLES)
            var fill = 0
            var total = 0L
            var peak = 0f
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Replaced on INFO_OUTPUT_FORMAT_CHANGED, so no averaging or interpolation state
            // carries across a rate change.
            var resampler = Resampler(rate, TARGET_RATE)
            var inputEos = false
            var outputEos = false
            var stopped = false

            // Sends the filled part of chunk to onAudio and reports whether to go on; an empty
            // chunk is skipped and counts as going on. The same array is reused for every chunk,
            // so its contents are overwritten after the callback returns.
            fun flush(): Boolean {
                if (fill == 0) return true
                total += fill
                val keepGoing = onAudio(chunk, fill)
                fill = 0
                return keepGoing
            }

            // Each pass queues at most one input buffer and drains at most one output buffer.
            while (!outputEos && !stopped) {
                if (!inputEos) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inIndex)!!
                        // A negative size means the extractor is out of samples, so an empty
                        // buffer flagged end of stream is queued once and input stops.
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                when (val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = decoder.outputFormat
                        rate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        resampler = Resampler(rate, TARGET_RATE)
                        Log.i(TAG, "${file.name}: decoder output ${rate}Hz ${channels}ch")
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // no output ready; loop again
                    }
                    else -> if (outIndex >= 0) {
                        // Output is read as interleaved 16-bit samples, so info.size bytes hold
                        // size / 2 / channels frames; for example, 4096 bytes of stereo is 1024
                        // frames.
                        val buffer = decoder.getOutputBuffer(outIndex)!!.asShortBuffer()
                        val frames = info.size / 2 / channels
                        // Multi-channel -> take the wanted channel; mono is already there.
                        val pick = if (channels == 1) 0 else when (channel) {
                            // DOWNLINK reads the second channel of each frame; UPLINK and MONO
                            // both read the first.
                            Channel.DOWNLINK -> 1
                            Channel.UPLINK, Channel.MONO -> 0
                        }
                        for (f in 0 until frames) {
                            // Dividing by 32768 maps a 16-bit value onto -1.0 up to just under
                            // 1.0.
                            val sample = buffer[f * channels + pick] / 32768f
                            // The three resampling cases run inline on the Resampler's fields:
                            // pass-through when the rates match, averaging for exact integer
                            // ratios, and linear interpolation otherwise.
                            if (resampler.inputRate == resampler.outputRate) {
                                if (abs(sample) > peak) peak = abs(sample)
                                chunk[fill++] = sample
                                // A full chunk is flushed at once, and a false return stops
                                // decoding and drops the rest of this buffer.
                                if (fill == CHUNK_SAMPLES && !flush()) {
                                    stopped = true
                                    break
                                }
                            } else if (resampler.decimation > 0) {
                                // Integer ratio (48 kHz -> 16 kHz): average each group of samples.
                                resampler.accumulator += sample
                                resampler.accumulated++
                                if (resampler.accumulated == resampler.decimation) {
                                    // With decimation 3, source samples 0.3, 0.6 and 0.0 become
                                    // one output of 0.3; peak is measured after averaging, so it
                                    // reflects the output rather than the source.
                                    val averaged = resampler.accumulator / resampler.decimation
                                    if (abs(averaged) > peak) peak = abs(averaged)
                                    chunk[fill++] = averaged
                                    if (fill == CHUNK_SAMPLES && !flush()) {
                                        stopped = true
                                    }
                                    resampler.accumulator = 0f
                                    resampler.accumulated = 0
                                }
                            } else {
                                // Linear interpolation for other ratios.
                                if (!resampler.havePrevious) {
                                    resampler.previous = sample
                                    resampler.position = 0.0
                                    resampler.havePrevious = true
                                }
                                // Each output advances position by step. At 44 100 Hz, step is
                                // 2.75625. The first sample emits once at offset 0 and leaves
                                // 1.75625. The next sample emits nothing and leaves 0.75625, and
                                // the third emits at 0.75625. With a step below 1 there are
                                // several outputs per input; 8 kHz gives two per sample.
                                while (resampler.position < 1.0) {
                                    val interpolated =
                                        resampler.previous + (sample - resampler.previous) * resampler.position.toFloat()
                                    if (abs(interpolated) > peak) peak = abs(interpolated)
                                    chunk[fill++] = interpolated
                                    if (fill == CHUNK_SAMPLES && !flush()) {
                                        stopped = true
                                    }
                                    resampler.position += resampler.step
                                }
                                // Carries the fractional remainder into the interval after the
                                // current source sample.
                                resampler.position -= 1.0
                                resampler.previous = sample
                            }
                            // Leaves the frame loop once a flush has asked to stop; the output
                            // buffer is still released below.
                            if (stopped) break
                        }
                        // Every dequeued output buffer must go back to the codec; render is false
                        // because there is no surface.
                        decoder.releaseOutputBuffer(outIndex, false)
                    }
                }
                // info keeps the flags of the most recently dequeued output buffer, and the
                // end-of-stream flag ends the loop once that buffer is drained.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
            }
            // Delivers the final partial chunk only when the caller has not already asked for no
            // more audio.
            if (!stopped) flush()
            val outcome = Outcome(total, rate, channels, peak)
            Log.i(
                TAG,
                "${file.name} ${channel.name.lowercase()}: ${outcome.durationMs}ms from ${rate}Hz/${channels}ch " +
                    "peak=${"%.4f".format(peak)}${if (stopped) " (stopped early)" else ""}",
            )
            return outcome
        } catch (t: Throwable) {
            // Any failure from the extractor, the codec or the callback is logged and returns
            // null, just like a file with no audio track.
            Log.e(TAG, "could not decode ${file.name}: ${t.message}", t)
            return null
        } finally {
            // Each step has its own guard, so a failure in stop does not skip the remaining
            // releases.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * Holds the conversion ratios and running state for one source rate; decode reads and updates
     * its fields directly, one source sample at a time.
     */
    private class Resampler(val inputRate: Int, val outputRate: Int) {
        /** Exact integer downsampling ratio, or 0 when the rates don't divide evenly. */
        val decimation: Int = if (inputRate > outputRate && inputRate % outputRate == 0) inputRate / outputRate else 0

        /** Source samples per output sample for the interpolating path. */
        val step: Double = if (outputRate > 0) inputRate.toDouble() / outputRate else 1.0

        /**
         * Running sum and count for the current group of source samples being averaged.
         */
        var accumulator = 0f
        var accumulated = 0

        /**
         * previous is the last source sample; position is the next output's offset from it,
         * measured in source samples.
         */
        var previous = 0f
        var position = 0.0
        var havePrevious = false

        fun push(sample: Float, emit: (Float) -> Unit) {
            if (inputRate == outputRate) {
                emit(sample)
                return
            }
            if (decimation > 0) {
                accumulator += sample
                accumulated++
                if (accumulated == decimation) {
                    emit(accumulator / decimation)
                    accumulator = 0f
                    accumulated = 0
                }
                return
            }
            if (!havePrevious) {
                previous = sample
                havePrevious = true
                position = 0.0
            }
            while (position < 1.0) {
                emit(previous + (sample - previous) * position.toFloat())
                position += step
            }
            position -= 1.0
            previous = sample
        }
    }
}
