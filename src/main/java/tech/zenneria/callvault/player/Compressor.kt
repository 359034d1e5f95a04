package tech.zenneria.callvault.player

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Peak compressor with make-up gain, applied in place to samples in PCM16 scale.
 */
class Compressor(
    sampleRate: Int,
    thresholdDb: Float = THRESHOLD_DB,
    private val ratio: Float = RATIO,
    attackMs: Float = ATTACK_MS,
    releaseMs: Float = RELEASE_MS,
    makeupDb: Float = MAKEUP_DB,
) {
    /**
     * Converts dB to linear PCM16 scale. The default -45 dB gives 10^(-2.25) × 32767 ≈ 184.
     */
    private val threshold = 10.0.pow(thresholdDb / 20.0).toFloat() * Short.MAX_VALUE
    /**
     * The default 18 dB gives a linear factor of about 7.94.
     */
    private val makeup = 10.0.pow(makeupDb / 20.0).toFloat()
    private val attackCoeff = coefficient(attackMs, sampleRate)
    private val releaseCoeff = coefficient(releaseMs, sampleRate)

    // One-pole smoother on the peak envelope, not on gain directly.
    private var envelope = 0f

    /** Processes the first [count] samples of [buffer] in place. */
    fun process(buffer: FloatArray, count: Int) {
        for (i in 0 until count) {
            val sample = buffer[i]
            val magnitude = abs(sample)

            // Attack coefficient while the level rises, release while it falls.
            val coeff = if (magnitude > envelope) attackCoeff else releaseCoeff
            envelope = coeff * envelope + (1f - coeff) * magnitude

            // Above threshold, the overshoot is divided by ratio. At 12 dB over with ratio 8, 1.5
            // dB remains, so gain is -10.5 dB ≈ 0.30.
            val gain = if (envelope <= threshold) {
                1f
            } else {
                val overDb = 20f * log10(envelope / threshold)
                val reducedDb = overDb / ratio
                (10.0.pow(((reducedDb - overDb) / 20f).toDouble())).toFloat()
            }

            // Make-up applies to every sample, compressed or not, and the product can exceed PCM16
            // scale.
            buffer[i] = sample * gain * makeup
        }
    }

    /**
     * Clears the envelope so a new stream doesn't start with the previous level.
     */
    fun reset() {
        envelope = 0f
    }

    private fun coefficient(milliseconds: Float, sampleRate: Int): Float {
        // A zero or negative time gives 0, so the envelope follows the magnitude instantly.
        if (milliseconds <= 0f) return 0f
        // 20 ms at 8000 Hz gives exp(-1/160) ≈ 0.9938. max(1, …) prevents division by zero when
        // sampleRate is 0.
        return exp(-1.0 / ((milliseconds / MS_PER_SECOND) * max(1, sampleRate))).toFloat()
    }

    companion object {
        private const val ATTACK_MS = 20f
        private const val MAKEUP_DB = 18f
        private const val MS_PER_SECOND = 1_000f
        private const val RATIO = 8f
        private const val RELEASE_MS = 250f
        private const val THRESHOLD_DB = -45f
    }
}
