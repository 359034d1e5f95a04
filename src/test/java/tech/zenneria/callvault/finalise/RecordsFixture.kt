/*
 * Shared setup for the finalise tests: a fresh database per test, the recordings folder, installed
 * phone codecs, and helpers that create audio, rows and sidecars. toneOgg encodes real Ogg Opus
 * audio through OpusOggEncoder in 20 ms frames, under the muxer and extractor shadows named in
 * @Config. openRecords installs the codecs and opens the database before each test, and
 * closeRecords cancels the shared scope and then closes the database. filed and sidecarOf put a
 * sidecar beside each audio file using FileNaming's sidecar name.
 */
package tech.zenneria.callvault.finalise

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config
import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.capture.MicCapture
import tech.zenneria.callvault.capture.OpusOggEncoder
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.stubs.PhoneCodecs
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.util.FileNaming

/** [seconds] of a 440 Hz tone (or digital silence) encoded into a real Ogg Opus file. */
fun toneOgg(context: Context, file: File, seconds: Int, silent: Boolean = false): File {
    // Mono at 16 kHz and 24_000 bit/s. rate / 50 gives 320 samples per frame, so each frame holds
    // 20 ms and a second takes 50 frames.
    val rate = 16_000
    val encoder = OpusOggEncoder(context, file, rate, 1, 24_000)
    encoder.start()
    // 320 samples at 2 bytes each make 640 bytes. The array is reused for every frame and
    // rewrapped each time, so writing always starts at index 0.
    val frame = ByteArray(rate / 50 * 2)
    var n = 0
    repeat(seconds * 50) { index ->
        val pcm = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        repeat(rate / 50) {
            // n keeps counting across frames, so the sine continues without a jump at frame edges.
            // 8_000 out of the 16-bit range of 32_767 leaves the peak well clear of clipping.
            pcm.putShort(if (silent) 0 else (8_000 * sin(2 * PI * 440 * n++ / rate)).toInt().toShort())
        }
        // Frame index times the encoder's frame duration gives each frame's presentation time, so
        // timestamps rise evenly from 0.
        encoder.encodeFrame(frame, index * encoder.frameDurationUs)
    }
    // The end time is the total frame count times the frame duration, for example 100 frames for a
    // two-second file.
    encoder.finish(seconds * 50 * encoder.frameDurationUs)
    return file
}

/** The app's database, its recordings folder and the phone's codecs, fresh for each test. */
// A plain Application: the app's own start (import, retention, orphan recovery) stays out of it.
@Config(application = Application::class, shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
abstract class RecordsFixture {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var db: CallVaultDatabase
    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled
     * after each test.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    protected val storage by lazy { RecordingStorage(context) }
    /**
     * The folder is resolved through RecordingStorage for SD_IF_PRESENT, the same lookup the code
     * under test uses, and only on first use.
     */
    protected val dir: File by lazy { storage.recordingsDirectory(StorageLocation.SD_IF_PRESENT) }

    @Before fun openRecords() {
        PhoneCodecs.install()
        // Each test opens its own database and closes it in closeRecords.
        db = AppModule.database(context)
    }

    @After fun closeRecords() {
        // The scope is cancelled before the database closes, so work launched in it is told to
        // stop before its database goes away.
        scope.cancel()
        db.close()
    }

    /** A row for [file] with a sidecar beside it (the sidecar's content does not matter here). */
    protected fun filed(file: File, startedAt: Long, isProtected: Boolean = false): RecordingEntity {
        // "audio" is 5 bytes, which matches fileSizeBytes = 5. The sha256 of "00" is not the
        // file's real digest.
        file.writeText("audio")
        File(dir, FileNaming.sidecarFileName(file.name)).writeText("{}")
        return RecordingEntity(
            fileUri = file.absolutePath, direction = Direction.INCOMING, startedAt = startedAt,
            durationMs = 5_000, fileSizeBytes = 5, sha256 = "00", captureRoute = CaptureRoute.SHIZUKU_MIXED,
            channelMode = ChannelMode.MIXED, codec = "opus", bitrate = 24_000, isProtected = isProtected,
        )
    }

    /** Idle: neither pre-armed nor recording. */
    protected fun captureController() =
        CaptureController(context, ShizukuManager(context, db.appStateDao(), scope), MicCapture())

    /**
     * The sidecar is looked up beside the file's own parent, not in dir, so a row whose file lies
     * elsewhere gets its sidecar looked up there.
     */
    protected fun sidecarOf(file: File) = File(file.parentFile, FileNaming.sidecarFileName(file.name))
}
