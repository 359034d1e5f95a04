package tech.zenneria.callvault.player

/**
 * Everything [AudioAnalyser] learns from a single pass over a recording.
 */
data class AudioAnalysis(
    /** Peak-amplitude points normalised to 0..1. */
    val bars: FloatArray,
    val durationUs: Long,
    val sampleRate: Int,
    val channelCount: Int,
    val rmsLeft: Float,
    val rmsRight: Float,
    // In raw PCM16 scale, kept alongside the RMS.
    val peakLeft: Float = 0f,
    val peakRight: Float = 0f,
) {
    val gainLeft: Float get() = gainFor(rmsLeft)
    val gainRight: Float get() = gainFor(rmsRight)

    /**
     * Example: with rmsLeft 1000 and rmsRight 100, gainRight = min(6, 10) = 6 and gainLeft = 1.
     */
    private fun gainFor(rms: Float): Float {
        // An RMS of 1 or less is treated as silence and left at unity, avoiding huge ratios from
        // near-zero levels.
        if (rms <= 1f) return 1f
        // Lifts a side towards the louder of the two, never below unity and
        // never above MAX_GAIN.
        return minOf(MAX_GAIN, maxOf(1f, maxOf(rmsLeft, rmsRight) / rms))
    }

    /**
     * Equality is by identity, so two analyses with equal contents are never equal.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)

    companion object {
        const val BAR_COUNT = 96
        private const val MAX_GAIN = 6f

        // Full-scale PCM16.
        private const val FULL_SCALE = 32_767f
    }
}
