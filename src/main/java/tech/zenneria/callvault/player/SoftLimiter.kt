package tech.zenneria.callvault.player

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10

/**
 * A look-ahead peak limiter for the boosted render: no output sample exceeds [CEILING].
 *
 * Look-ahead rather than a hard clamp: the signal is delayed by the look-ahead window, so the gain
 * drops to meet an upcoming peak before it arrives and recovers after it passes, instead of
 * chopping the waveform.
 */
class SoftLimiter(
    sampleRate: Int,
    private val ceiling: Float = CEILING,
    releaseMs: Float = RELEASE_MS,
    lookaheadMs: Float = LOOKAHEAD_MS,
) {
    /**
     * At least one sample, so the buffers are never empty. For example, 48000 Hz × 5 ms / 1000
     * gives a 240-sample delay and latency.
     */
    private val window = (sampleRate * lookaheadMs / MS_PER_SECOND).toInt().coerceAtLeast(1)
    private val delay = FloatArray(window)
    /**
     * Starts at 1 so the silent, zero-filled delay line asks for no reduction. The first window of
     * output is therefore silence.
     */
    private val requiredGains = FloatArray(window) { 1f }
    private var writeIndex = 0
    private var minIndex = 0

    private val releaseCoefficient = coefficient(releaseMs, sampleRate)
    private var gain = 1f

    /** The smallest gain applied since construction or the last [reset]. */
    var minimumGain: Float = 1f
        private set

    fun process(buffer: FloatArray, count: Int) {
        for (i in 0 until count) {
            val magnitude = abs(buffer[i])
            // Gain that brings this sample down to the ceiling. For example, a magnitude twice the
            // ceiling needs 0.5.
            val required = if (magnitude > ceiling) ceiling / magnitude else 1f

            // Delay the signal by the look-ahead window so the gain can anticipate it. The delayed
            // sample's own required gain is kept, since its slot is overwritten below.
            val delayed = delay[writeIndex]
            val delayedRequired = requiredGains[writeIndex]
            delay[writeIndex] = buffer[i]
            requiredGains[writeIndex] = required

            // Running minimum of the required gain over the window; the whole window is only
            // rescanned when the current minimum has just been overwritten.
            if (minIndex == writeIndex) {
                // The full O(window) scan runs only when the minimum's slot is overwritten.
                minIndex = requiredGains.indices.minBy { requiredGains[it] }
            } else if (required < requiredGains[minIndex]) {
                minIndex = writeIndex
            }
            writeIndex = if (writeIndex + 1 == window) 0 else writeIndex + 1

            // Attack is immediate so the ceiling holds on every sample; release recovers
            // smoothly over [releaseMs].
            val target = minOf(requiredGains[minIndex], delayedRequired)
            // One-pole smoothing toward the target; a coefficient of 0 jumps straight to it.
            gain = if (target < gain) target else gain * releaseCoefficient + target * (1f - releaseCoefficient)

            if (gain < minimumGain) minimumGain = gain
            buffer[i] = delayed * gain
        }
    }

    fun reset() {
        delay.fill(0f)
        requiredGains.fill(1f)
        writeIndex = 0
        minIndex = 0
        gain = 1f
        minimumGain = 1f
    }

    /** dB the limiter had to pull off — 0 when no reduction was needed. */
    fun maxReductionDb(): Float =
        if (minimumGain >= 1f) 0f else (20.0 * log10(minimumGain.toDouble())).toFloat()

    private fun coefficient(milliseconds: Float, sampleRate: Int): Float {
        // A non-positive release gives coefficient 0, meaning instant recovery.
        if (milliseconds <= 0f) return 0f
        // For example, 150 ms at 48000 Hz is 7200 samples, giving exp(-1/7200) ≈ 0.99986.
        val samples = milliseconds / MS_PER_SECOND * sampleRate
        return exp(-1.0 / samples).toFloat()
    }

    companion object {
        /** A little below full scale, leaving headroom for inter-sample peaks. */
        private const val CEILING: Float = 31783.99f

        private const val LOOKAHEAD_MS = 5f
        private const val RELEASE_MS = 150f
        private const val MS_PER_SECOND = 1000f
        const val FULL_SCALE = Short.MAX_VALUE.toFloat()

        /**
         * Clamp before toInt so out-of-range values saturate instead of wrapping on toShort.
         */
        fun clampToPcm(value: Float): Short =
            value.coerceIn(Short.MIN_VALUE.toFloat(), FULL_SCALE).toInt().toShort()
    }
}
