package tech.zenneria.callvault.capture

import android.os.ParcelFileDescriptor
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Health's "Test capture": records a few seconds from the microphone through the same path as
 * the fallback ([MicCapture]) and reports whether anything but digital silence arrived.
 */
class MicProbe @Inject constructor(
    private val micCapture: MicCapture,
    private val io: CoroutineDispatcher,
) {
    private companion object {
        const val SAMPLE_RATE = 16_000
    }

    class Result(
        val producedAudio: Boolean,
        val peak: Int,
        /** Samples that were not zero, out of [samples]. */
        val nonZero: Long,
        val samples: Long,
        /** One sentence on what was read, or why not (no final full stop). */
        val note: String,
    )

    suspend fun run(seconds: Int = 5): Result = withContext(io) {
        val fd = micCapture.open(SAMPLE_RATE)
            ?: return@withContext Result(false, 0, 0, 0, "The microphone would not open: ${micCapture.lastError}")
        var peak = 0
        var nonZero = 0L
        var samples = 0L
        val wanted = SAMPLE_RATE.toLong() * seconds
        try {
            ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
                val chunk = ByteArray(4_096)
                var carry = -1
                while (samples < wanted) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    for (i in 0 until read) {
                        val byte = chunk[i].toInt() and 0xFF
                        if (carry < 0) {
                            carry = byte
                            continue
                        }
                        val sample = abs(((byte shl 8) or carry).toShort().toInt())
                        carry = -1
                        samples++
                        if (sample != 0) nonZero++
                        if (sample > peak) peak = sample
                    }
                }
            }
        } finally {
            micCapture.close()
        }
        val note = if (nonZero > 0) {
            "Read ${samples * 1000 / SAMPLE_RATE} ms from the microphone at $SAMPLE_RATE Hz"
        } else {
            "Android may be silencing microphone access for apps in the background"
        }
        Result(nonZero > 0, peak, nonZero, samples, note)
    }
}
