package tech.zenneria.callvault.capture

import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import javax.inject.Inject

/**
 * The microphone fallback: an app-side [MediaRecorder.AudioSource.MIC] record whose PCM arrives
 * through a pipe, in the same form as the privileged helper's sources. One source at a time.
 */
class MicCapture @Inject constructor() {
    /** Why the last [open] refused, or null after a successful open. */
    @Volatile var lastError: String? = null
        private set

    private var pipe: AudioPipe? = null

    /** Opens the microphone at [sampleRate] mono; the read end of its PCM pipe, or null. */
    @Synchronized
    fun open(sampleRate: Int): ParcelFileDescriptor? {
        close()
        return runCatching { AudioPipe.open(MediaRecorder.AudioSource.MIC, sampleRate, 1) }
            .onSuccess { pipe = it; lastError = null }
            .onFailure { lastError = it.message ?: it.javaClass.simpleName }
            .getOrNull()?.readEnd
    }

    @Synchronized
    fun close() {
        pipe?.close()
        pipe = null
    }
}
