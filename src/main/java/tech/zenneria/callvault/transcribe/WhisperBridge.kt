package tech.zenneria.callvault.transcribe

import android.content.Context
import android.content.res.AssetManager
import android.util.Log

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.locks.ReentrantLock

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.concurrent.withLock

/**
 * whisper.cpp reached over JNI.
 *
 * Holds at most one native context. [load] with an already-live context is a no-op.
 */
@Singleton
class WhisperBridge @Inject constructor(@ApplicationContext private val context: Context) {

    /** Outcome of one transcribe call. */
    enum class Outcome { OK, ABORTED, FAILED, NO_MODEL }

    data class Segment(
        val startMs: Long,
        val endMs: Long,
        val text: String,
        /** Confidence reported by the native side for this segment. */
        val confidence: Float,
    )

    data class Result(val outcome: Outcome, val segments: List<Segment>)

    /**
     * Volatile so that abort and clearAbort, which skip the lock, see a value written under it.
     */
    @Volatile
    private var handle: Long = 0L

    /**
     * Guards the context against [release] while it is in use. [abort] does not take it,
     * so it can reach a [transcribe] that still holds this lock; it synchronizes on this bridge
     * instead, which [release] holds while it frees the context.
     */
    private val inference = ReentrantLock()

    /**
     * Read without the lock, so the value can change right after it is checked.
     */
    val isLoaded: Boolean get() = handle != 0L

    /**
     * Load the model asset [modelAsset] through the app's asset manager.
     *
     * No-op if a context is already live. Check [isLoaded] to tell the two cases apart.
     *
     * @return `true` when a context is loaded and ready.
     */
    fun load(modelAsset: String): Boolean = inference.withLock {
        // Returning from inside withLock still releases the lock.
        if (handle != 0L) return true

        val t0 = System.currentTimeMillis()
        // A throwing native init, such as an UnsatisfiedLinkError when the library never loaded,
        // is logged and treated like a 0 handle.
        handle = try {
            nativeInitFromAsset(context.assets, modelAsset)
        } catch (throwable: Throwable) {
            Log.e(TAG, "model load threw: ${throwable.message}", throwable)
            0L
        }
        if (handle == 0L) {
            Log.e(TAG, "could not load $modelAsset")
            return false
        }
        Log.i(TAG, "loaded $modelAsset in ${System.currentTimeMillis() - t0}ms")
        return true
    }

    /** Free the context. Safe to call when nothing is loaded. */
    fun release() {
        inference.withLock {
            if (handle != 0L) {
                // Freed and cleared under this bridge's monitor, so abort never reaches a freed context.
                synchronized(this) { nativeRelease(handle); handle = 0L }
                Log.i(TAG, "released")
            }
        }
    }

    /** Ask an in-flight [transcribe] to stop. Does nothing when no model is loaded. */
    @Synchronized
    fun abort() {
        if (handle != 0L) nativeAbort(handle)
    }

    /** Re-arm before a transcribe that is not meant to observe an earlier [abort]. */
    @Synchronized
    fun clearAbort() {
        // transcribe never calls this, so an earlier abort is only cleared here.
        if (handle != 0L) nativeClearAbort(handle)
    }

    /**
     * Transcribe [samples], mono PCM expressed as floats.
     *
     * Call from a background thread. Holds [inference], so a [release] issued while this
     * is running waits for it - and [abort] does not.
     *
     * @param threads how many whisper worker threads. See [defaultThreads].
     * @param language language code passed to whisper.
     */
    fun transcribe(
        samples: FloatArray,
        threads: Int = defaultThreads(),
        language: String = "en"
    ): Result {
        inference.withLock {
            // Read once so the whole call uses one handle. release cannot clear it while this lock
            // is held.
            val h = handle
            if (h == 0L) return Result(Outcome.NO_MODEL, emptyList())

            val rc = nativeTranscribe(h, samples, threads, language)
            // Only 0, -3 and -1 have their own outcome. Every other code maps to FAILED.
            val outcome = when (rc) {
                0 -> Outcome.OK
                -3 -> Outcome.ABORTED
                -1 -> Outcome.NO_MODEL
                else -> Outcome.FAILED
            }
            // Segments are read before the lock is released, so no other transcribe can replace
            // them on this context first.
            val segments = if (outcome == Outcome.OK) readSegments(h) else emptyList()
            return Result(outcome, segments)
        }
    }

    private fun readSegments(h: Long): List<Segment> {
        val count = nativeSegmentCount(h)
        // A negative count gives an empty list: capacity is clamped and repeat runs zero times.
        val out = ArrayList<Segment>(count.coerceAtLeast(0))
        repeat(count) { i ->
            val raw = nativeSegmentText(h, i).trim()
            out += Segment(
                startMs = nativeSegmentStartMs(h, i),
                endMs = nativeSegmentEndMs(h, i),
                text = raw,
                confidence = nativeSegmentConfidence(h, i)
            )
        }
        // Whisper wraps annotations such as `[MUSIC]`; they were not spoken, so they are
        // dropped along with empty segments.
        return out.filter { it.text.isNotEmpty() && !isNonSpeechMarker(it.text) }
    }

    /** True when the whole segment is wrapped in `[]`, `()` or `**`. */
    private fun isNonSpeechMarker(text: String): Boolean {
        // Only fully wrapped text matches. "(laughs)" is dropped, but "(laughs) okay" is kept.
        val t = text.trim()
        return (t.startsWith("[") && t.endsWith("]")) ||
            (t.startsWith("(") && t.endsWith(")")) ||
            (t.startsWith("*") && t.endsWith("*"))
    }

    /** Native system info, or `"unavailable"` if the call fails. */
    fun systemInfo(): String = try {
        // Catching Throwable also covers an UnsatisfiedLinkError when the library never loaded.
        nativeSystemInfo()
    } catch (throwable: Throwable) {
        "unavailable"
    }

    /** Half the cores, to a floor of 1, to a ceiling of 6. */
    fun defaultThreads(): Int =
        (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 6)

    // --- JNI -----------------------------------------------------------------

    private external fun nativeInitFromAsset(assets: AssetManager, assetPath: String): Long
    private external fun nativeRelease(handle: Long)
    private external fun nativeAbort(handle: Long)
    private external fun nativeClearAbort(handle: Long)
    private external fun nativeTranscribe(handle: Long, audio: FloatArray, threads: Int, language: String): Int
    private external fun nativeSegmentCount(handle: Long): Int
    private external fun nativeSegmentText(handle: Long, i: Int): String
    private external fun nativeSegmentStartMs(handle: Long, i: Int): Long
    private external fun nativeSegmentEndMs(handle: Long, i: Int): Long
    private external fun nativeSegmentConfidence(handle: Long, i: Int): Float
    private external fun nativeSystemInfo(): String

    companion object {
        private const val TAG = "CV.WhisperBridge"

        /** Asset directory that holds the models. */
        const val ASSET_DIR = "models"

        /**
         * Runs once, when the class is initialized. The catch stops a missing library from failing
         * that initialization, so isAvailable can report it.
         */
        private val libraryLoaded: Boolean = try {
            System.loadLibrary("callvault_whisper")
            true
        } catch (throwable: Throwable) {
            Log.e(TAG, "libcallvault_whisper.so did not load: ${throwable.message}", throwable)
            false
        }

        /**
         * Whether the native library loaded at all. Check before assuming [load] can
         * work – calling a `native` method whose library never loaded is an
         * UnsatisfiedLinkError.
         */
        fun isAvailable(): Boolean = libraryLoaded
    }
}
