package tech.zenneria.callvault.capture

/**
 * A bounded byte ring between one [PcmStreamReader] (writer) and the encoder (reader).
 *
 * Before [commit] it is the pre-arm window: a full ring overwrites its oldest audio, so it holds
 * the newest [capacity] bytes. After [commit] the oldest unread audio is still what gives way,
 * but the bytes lost are counted in [overrunBytes]. Drops and trims move the read position in
 * whole 4-byte steps, so a 16-bit mono or stereo stream stays sample-aligned.
 */
class PcmRingBuffer(private val capacity: Int) {
    private companion object {
        const val ALIGN = 4
    }

    private val lock = Object()
    private val data = ByteArray(capacity)
    /** Total bytes ever written and ever consumed; their difference is [available]. */
    private var head = 0L
    private var tail = 0L
    private var committed = false
    private var closed = false

    /** Bytes lost after [commit] because the reader fell a full ring behind. */
    @Volatile var overrunBytes: Long = 0
        private set

    val available: Int
        get() = synchronized(lock) { (head - tail).toInt() }

    fun write(bytes: ByteArray, offset: Int, length: Int) {
        synchronized(lock) {
            if (closed) return
            for (i in 0 until length) data[((head + i) % capacity).toInt()] = bytes[offset + i]
            head += length
            if (head - tail > capacity) {
                val newTail = alignUp(head - capacity)
                if (committed) overrunBytes += newTail - tail
                tail = newTail
            }
            lock.notifyAll()
        }
    }

    /** Keeps only the newest [bytes] bytes (rounded to whole samples), dropping older audio. */
    fun trimTo(bytes: Int) {
        synchronized(lock) {
            if (head - tail > bytes) tail = alignUp(head - bytes)
        }
    }

    /** Length of the run of whole all-zero frames at the read position, in bytes. */
    fun leadingSilentBytes(frameBytes: Int): Int {
        synchronized(lock) {
            var silent = 0L
            while (tail + silent + frameBytes <= head) {
                for (i in 0 until frameBytes) {
                    if (data[((tail + silent + i) % capacity).toInt()] != 0.toByte()) return silent.toInt()
                }
                silent += frameBytes
            }
            return silent.toInt()
        }
    }

    /** From now on, audio lost to a full ring is counted in [overrunBytes]. */
    fun commit() {
        synchronized(lock) { committed = true }
    }

    /**
     * Waits up to [timeoutMs] for [length] bytes and copies them into [target]. Returns [length];
     * 0 when they did not arrive in time (nothing is taken, so no audio is cut); once closed, what
     * is left (possibly less than [length]) and then -1.
     */
    fun readFully(target: ByteArray, length: Int, timeoutMs: Long): Int {
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (head - tail < length && !closed) {
                val wait = deadline - System.currentTimeMillis()
                if (wait <= 0) return 0
                lock.wait(wait)
            }
            val count = minOf((head - tail).toInt(), length)
            if (count == 0) return -1
            for (i in 0 until count) target[i] = data[((tail + i) % capacity).toInt()]
            tail += count
            return count
        }
    }

    /** No more audio will come; waiting readers take what is left. */
    fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }

    private fun alignUp(position: Long): Long = (position + ALIGN - 1) / ALIGN * ALIGN
}
