package tech.zenneria.callvault.shizuku

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import tech.zenneria.callvault.capture.AudioPipe

/**
 * The privileged capture helper: a Shizuku user service. Shizuku starts it in its own process
 * with the shell (or root) uid, which may open the call-audio sources (VOICE_CALL,
 * VOICE_UPLINK/DOWNLINK, VOICE_PERFORMANCE) that the app itself may not. Each opened source
 * streams PCM into a pipe whose read end goes back to [ShizukuManager]'s caller.
 */
class CaptureUserService() : ICaptureService.Stub() {
    /** Shizuku 13 uses this constructor when the class has one. */
    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context) : this()

    private companion object {
        const val TAG = "CV.Helper"
    }

    private val pipes = mutableListOf<AudioPipe>()
    @Volatile private var error: String? = null

    override fun openSource(source: Int, sampleRate: Int, channelCount: Int): ParcelFileDescriptor? =
        synchronized(pipes) {
            runCatching { AudioPipe.open(source, sampleRate, channelCount) }
                .onSuccess { pipes += it; error = null }
                .onFailure { error = it.message ?: it.javaClass.simpleName; Log.w(TAG, "open refused: $error") }
                .getOrNull()?.readEnd
        }

    override fun closeAll() {
        synchronized(pipes) {
            pipes.forEach { runCatching { it.close() } }
            pipes.clear()
        }
    }

    override fun getLastError(): String? = error
}
