package tech.zenneria.callvault.capture

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import tech.zenneria.callvault.telephony.BroadcastWatchdog

/**
 * Encodes 16-bit PCM frames to Opus with the platform's encoder and writes them into an Ogg
 * file with the platform's muxer, so the file reads back through MediaExtractor.
 *
 * Used from one thread: [start], then [encodeFrame] for every [frameDurationUs] of
 * interleaved PCM, then [finish]. Pages reach the file as the muxer fills them, so a capture cut
 * off before [finish] still leaves a readable file behind.
 */
class OpusOggEncoder(
    private val context: Context,
    private val file: File,
    private val sampleRate: Int,
    private val channels: Int,
    private val bitrate: Int,
) {
    /** Length of the frames [encodeFrame] takes: 20 ms. */
    val frameDurationUs: Long = FRAME_DURATION_US

    /** Compressed bytes handed to the muxer so far. */
    var encodedBytes = 0L
        private set

    /** Frames dropped because the encoder had no free input buffer in time. */
    var framesDropped = 0
        private set

    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var muxerStarted = false
    private val info = MediaCodec.BufferInfo()

    /** Creates the Ogg file and starts the encoder; throws if either cannot be set up. */
    fun start() {
        val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate / 1000 * 20 * 2 * channels)
        }
        try {
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
            // Held before configure, so an encoder that fails to configure or start is released.
            MediaCodec.createEncoderByType(MIME).also { codec = it }.apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (t: Throwable) {
            release()
            throw t
        }
    }

    /** Queues one frame of interleaved 16-bit PCM stamped [presentationTimeUs], then drains. */
    fun encodeFrame(pcm: ByteArray, presentationTimeUs: Long) {
        val encoder = codec ?: return
        val index = encoder.dequeueInputBuffer(FRAME_DURATION_US)
        if (index < 0) {
            framesDropped++
        } else {
            val buffer = encoder.getInputBuffer(index)!!
            buffer.clear()
            val size = minOf(pcm.size, buffer.remaining())
            buffer.put(pcm, 0, size)
            encoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0)
        }
        drain(endOfStream = false)
    }

    /** Signals the end of the stream at [presentationTimeUs], writes what is left and closes. */
    fun finish(presentationTimeUs: Long) {
        val encoder = codec ?: return
        try {
            val index = encoder.dequeueInputBuffer(END_TIMEOUT_US)
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
            drain(endOfStream = index >= 0)
        } catch (t: Throwable) {
            Log.e(TAG, "finishing ${file.name} failed", t)
            runCatching { BroadcastWatchdog.trace(context, "encoder: finish failed: ${t.message}") }
        } finally {
            release()
        }
    }

    /**
     * Moves encoded packets to the muxer. Without [endOfStream] it takes what is ready now;
     * with it, it waits for the end-of-stream buffer.
     */
    private fun drain(endOfStream: Boolean) {
        val encoder = codec ?: return
        var waits = 0
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, if (endOfStream) DRAIN_TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream || ++waits > MAX_DRAIN_WAITS) return
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The output format carries the Opus header (csd-0) the muxer writes first.
                    val out = muxer ?: return
                    if (!muxerStarted) {
                        track = out.addTrack(encoder.outputFormat)
                        out.start()
                        muxerStarted = true
                    }
                }
                index >= 0 -> {
                    val buffer = encoder.getOutputBuffer(index)
                    // Codec-config buffers repeat what the output format already gave the muxer.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (buffer != null && info.size > 0 && !isConfig && muxerStarted) {
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer?.writeSampleData(track, buffer, info)
                        encodedBytes += info.size
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun release() {
        codec?.let { encoder ->
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
        }
        codec = null
        muxer?.let { out ->
            if (muxerStarted) runCatching { out.stop() }
            runCatching { out.release() }
        }
        muxer = null
        muxerStarted = false
    }

    private companion object {
        const val TAG = "CV.Encoder"
        const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
        const val FRAME_DURATION_US = 20_000L
        const val END_TIMEOUT_US = 100_000L
        const val DRAIN_TIMEOUT_US = 10_000L
        const val MAX_DRAIN_WAITS = 200
    }
}
