/*
 * Exercises the PCM ring buffer with exact byte values: capacity overflow before and after
 * `commit`, trimming, leading-silence counting in frames, and timed reads before and after
 * `close`.
 */
package tech.zenneria.callvault.capture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PcmRingBufferTest {
    /**
     * Turns each Int into one byte, so a test can write precise sample values.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun preArmKeepsTheNewestAudioAndOnlyLossAfterCommitCounts() {
        val ring = PcmRingBuffer(8)
        // Twelve bytes go into an 8-byte ring. Only the newest 8 (values 1 to 8) stay, and this
        // pre-commit loss is not counted as overrun.
        ring.write(bytes(0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8), 0, 12)
        assertEquals(8, ring.available)
        assertEquals(0L, ring.overrunBytes)
        ring.trimTo(4)
        // After trimming to 4 and committing, 8 more bytes arrive: 4 kept + 8 new = 12 against a
        // capacity of 8. The 4 oldest are lost and counted, so only 9 to 16 can be read.
        ring.commit()
        ring.write(bytes(9, 10, 11, 12, 13, 14, 15, 16), 0, 8)
        assertEquals(4L, ring.overrunBytes)
        val out = ByteArray(8)
        assertEquals(8, ring.readFully(out, 8, 10))
        assertArrayEquals(bytes(9, 10, 11, 12, 13, 14, 15, 16), out)
    }

    @Test
    fun leadingSilenceIsCountedInWholeFrames() {
        val ring = PcmRingBuffer(16)
        ring.write(bytes(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0), 0, 12)
        // With 4-byte frames, the first frame is all zero but the second has a 1 in its last byte.
        // Only one whole frame (4 bytes) counts as silent.
        assertEquals(4, ring.leadingSilentBytes(4))
    }

    @Test
    fun aShortWaitTakesNothingAndAClosedRingDrainsThenEnds() {
        val ring = PcmRingBuffer(16)
        ring.write(bytes(1, 2), 0, 2)
        val out = ByteArray(4)
        // Only 2 of the 4 requested bytes are present, so the short wait returns 0 and leaves them
        // in place. After `close`, the 2 bytes drain, and then -1 signals the end.
        assertEquals(0, ring.readFully(out, 4, 20))
        ring.close()
        assertEquals(2, ring.readFully(out, 4, 20))
        assertEquals(-1, ring.readFully(out, 4, 20))
    }
}
