package tech.zenneria.callvault.transcribe

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Crop a long call down to its speech, before whisper ever sees a sample.
 *
 * Streaming: the caller pushes audio as it decodes, and memory stays bounded by one
 * region rather than the whole call.
 *
 * The noise floor follows the recording's quietest frames, so speech is judged
 * relative to the recording itself.
 */
class VoiceActivity(
    private val sampleRate: Int = CallAudioDecoder.TARGET_RATE,
    private val onRegion: (startMs: Long, endMs: Long, pcm: FloatArray) -> Boolean,
) {
    /**
     * At the default 16 kHz a frame is 320 samples, and frames are the unit for every decision
     * below.
     */
    private val frameSamples = max(1, sampleRate * FRAME_MS / 1000)
    /**
     * At 16 kHz this is 3200 samples. preRoll below never has zero length, even when this is 0.
     */
    private val padSamples = sampleRate * PAD_MS / 1000
    /**
     * At the defaults, 25 quiet frames in a row close a region.
     */
    private val mergeGapFrames = max(1, MERGE_GAP_MS / FRAME_MS)
    /**
     * At 16 kHz this is 400,000 samples.
     */
    private val maxRegionSamples = sampleRate * MAX_REGION_MS / 1000

    /**
     * Reused for every frame, so appendFrame copies it before keeping it.
     */
    private val frame = FloatArray(frameSamples)
    private val preRoll = FloatArray(max(1, padSamples))
    private var preRollFilled = 0
    private var preRollWrite = 0
    // Quiet frames counted while a region is open; reset by speech.
    private var quietFrames = 0

    private var region = ArrayList<FloatArray>()
    private var regionSamples = 0
    private var open = false
    private var openStartSample = 0L

    private var totalSamples = 0L
    private var frameFill = 0
    private var floor = ABSOLUTE_FLOOR
    private var stopped = false

    /** `false` once [onRegion] has asked to stop; the caller should end decoding. */
    fun push(samples: FloatArray, count: Int): Boolean {
        // count must not exceed samples.size. A partial frame stays in frameFill and is completed
        // by the next push.
        var i = 0
        while (i < count && !stopped) {
            val take = minOf(frameSamples - frameFill, count - i)
            System.arraycopy(samples, i, frame, frameFill, take)
            frameFill += take
            i += take
            if (frameFill == frameSamples) {
                consumeFrame()
                frameFill = 0
            }
        }
        return !stopped
    }

    /** Flush the open region. Returns `false` if [onRegion] asked to stop. */
    fun finish(): Boolean {
        if (stopped) return false
        if (frameFill > 0) {
            // The tail is zero-padded to a full frame, so the last region's endMs can run up to
            // one frame past the real audio.
            frame.fill(0f, frameFill, frameSamples)
            consumeFrame()
            frameFill = 0
        }
        if (open) emitRegion()
        return !stopped
    }

    private fun consumeFrame() {
        val level = rmsOf(frame)
        // Quiet frames pull the floor down; it drifts up only slowly. Floored so digital
        // silence still has something to compare against.
        floor = min(level, floor * FLOOR_RISE)
        // Speech must exceed three times the floor and must exceed ABSOLUTE_FLOOR.
        val isSpeech = level > maxOf(floor * SPEECH_OVER_FLOOR, ABSOLUTE_FLOOR)

        if (isSpeech) {
            if (!open) {
                open = true
                // totalSamples is still the start of this frame, and the pre-roll holds the
                // samples just before it. A full 3200-sample pre-roll at sample 48000 starts the
                // region at 44800.
                openStartSample = max(0L, totalSamples - preRollFilled)
                region = ArrayList()
                regionSamples = 0
                drainPreRoll()
            }
            quietFrames = 0
            appendFrame()
        } else if (open) {
            // Trailing quiet stays in the region. Speech before the count reaches mergeGapFrames
            // resets it, so both stretches become one region.
            quietFrames++
            appendFrame()
            if (quietFrames >= mergeGapFrames) emitRegion()
        } else {
            // Quiet while closed: a short memory so the next word keeps its first breath.
            rememberPreRoll()
        }

        // A long run of speech is split here. The pre-roll is already empty, so the next region
        // starts exactly where this one ended.
        if (open && regionSamples >= maxRegionSamples) emitRegion()
        totalSamples += frameSamples
    }

    private fun appendFrame() {
        region.add(frame.copyOf())
        regionSamples += frameSamples
    }

    private fun rememberPreRoll() {
        // When there is no real pre-roll, quiet frames while closed are discarded.
        if (preRoll.size <= 1) return
        for (s in frame) {
            preRoll[preRollWrite] = s
            preRollWrite = (preRollWrite + 1) % preRoll.size
            if (preRollFilled < preRoll.size) preRollFilled++
        }
    }

    private fun drainPreRoll() {
        if (preRollFilled == 0) return
        val out = FloatArray(preRollFilled)
        // Oldest sample first. Once the ring has wrapped, this equals preRollWrite.
        var read = (preRollWrite - preRollFilled + preRoll.size) % preRoll.size
        for (i in 0 until preRollFilled) {
            out[i] = preRoll[read]
            read = (read + 1) % preRoll.size
        }
        region.add(out)
        regionSamples += preRollFilled
        preRollFilled = 0
        preRollWrite = 0
    }

    private fun emitRegion() {
        val pcm = FloatArray(regionSamples)
        var at = 0
        for (part in region) {
            System.arraycopy(part, 0, pcm, at, part.size)
            at += part.size
        }
        // Integer division truncates. For example, sample 44800 at 16 kHz is 2800 ms.
        val startMs = openStartSample * 1000L / sampleRate
        val endMs = (openStartSample + regionSamples) * 1000L / sampleRate
        open = false
        region = ArrayList()
        regionSamples = 0
        quietFrames = 0
        // After this, push and finish process nothing more.
        if (!onRegion(startMs, endMs, pcm)) stopped = true
    }

    private fun rmsOf(block: FloatArray): Float {
        var sum = 0.0
        for (s in block) sum += s.toDouble() * s
        return sqrt(sum / block.size).toFloat()
    }

    companion object {
        const val FRAME_MS = 20
        /** Speech separated by less quiet than this becomes one region. */
        const val MERGE_GAP_MS = 500
        /** Audio kept ahead of a region so its first phoneme is not clipped. */
        const val PAD_MS = 200
        /** Hard cap on the length of one region. */
        const val MAX_REGION_MS = 25_000

        private const val SPEECH_OVER_FLOOR = 3f
        private const val FLOOR_RISE = 1.00696f
        /** Where "speech" stops meaning "anything non-zero" on a truly silent track. */
        private const val ABSOLUTE_FLOOR = 5e-4f
    }
}
