package tech.zenneria.callvault.capture

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Drains a ParcelFileDescriptor of 16-bit PCM into a [PcmRingBuffer].
 *
 * The loop ends on EOF, on an IOException, or when [stop] clears the running
 * flag. On exit the reader closes the ring so a downstream consumer unblocks.
 */
class PcmStreamReader(
    private val label: String,
    private val descriptor: ParcelFileDescriptor,
    private val ring: PcmRingBuffer,
    private val interleavedChannels: Int = 1,
) {
    companion object {
        private const val TAG = "CV.Reader"
        private const val READ_CHUNK_BYTES = 8_192
        private const val STOP_JOIN_MS = 1_000L
    }

    @Volatile var bytesRead: Long = 0
        private set
    @Volatile var peakAmplitude: Int = 0
        private set
    @Volatile var peakLeft: Int = 0
        private set
    @Volatile var peakRight: Int = 0
        private set
    @Volatile var error: String? = null
        private set

    private var worker: Thread? = null
    private var sampleIndex: Long = 0
    @Volatile private var running = false

    fun start() {
        // A second start() while running is ignored, so there is at most one worker per reader
        // until stop().
        if (running) return
        running = true
        // Daemon thread, so a reader that was never stopped does not keep the process alive.
        worker = thread(name = "cv-reader-$label", isDaemon = true) {
            val chunk = ByteArray(READ_CHUNK_BYTES)
            try {
                FileInputStream(descriptor.fileDescriptor).use { input ->
                    // Runs until stop(), EOF (read == -1) or an IOException.
                    while (running) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // A zero-byte read carries no samples; loop again without touching
                        // counters or the ring.
                        if (read == 0) continue
                        bytesRead += read
                        trackPeak(chunk, read)
                        ring.write(chunk, 0, read)
                    }
                }
            } catch (e: IOException) {
                // Closing the ParcelFileDescriptor from another thread (stop())
                // can surface as an IOException here; that is expected teardown,
                // not a failure.
                if (running) {
                    error = "${e.javaClass.simpleName}: ${e.message}"
                    Log.w(TAG, "$label reader stopped: $error")
                }
            } finally {
                // Runs on every exit path (EOF, IOException or stop), so the consumer is never
                // left waiting on an open ring.
                ring.close()
            }
        }
    }

    /**
     * Samples are 16-bit little-endian. Peaks only ever grow: they hold the maximum over the whole
     * stream, not per chunk.
     */
    private fun trackPeak(data: ByteArray, length: Int) {
        // Work on locals and publish once at the end, so each volatile field is written once per
        // chunk.
        var peak = peakAmplitude
        var left = peakLeft
        var right = peakRight
        var i = 0
        while (i + 1 < length) {
            val low = data[i].toInt() and 0xFF
            val high = data[i + 1].toInt()
            // Example: bytes 0x00, 0x80 give -32768, magnitude 32768. That fits because abs runs
            // on Int, not Short.
            val sample = ((high shl 8) or low).toShort().toInt()
            val magnitude = abs(sample)
            if (magnitude > peak) peak = magnitude
            if (interleavedChannels == 2) {
                // Interleaved stereo: even samples are left, odd samples are right.
                if (sampleIndex % 2L == 0L) {
                    if (magnitude > left) left = magnitude
                } else if (magnitude > right) {
                    right = magnitude
                }
            }
            // Kept across calls, so left/right parity follows the stream rather than restarting
            // with each chunk.
            sampleIndex++
            i += 2
        }
        peakAmplitude = peak
        peakLeft = left
        peakRight = right
    }

    fun stop() {
        // Cleared before closing, so the IOException caused by the close is treated as teardown,
        // not recorded as an error.
        running = false
        runCatching { descriptor.close() }
        // Bounded wait; the worker may still be running when this returns.
        worker?.join(STOP_JOIN_MS)
        worker = null
        // The reader may already have closed the ring on exit.
        ring.close()
    }
}
