/*
 * Runs CaptureController end to end on a Robolectric host with phone codecs installed, fake audio
 * fed as input, and shadows that write and read Ogg files. Each recording goes preArm, commit,
 * stop: an uncommitted stop files nothing, while a committed one returns the result with its
 * route, duration, peaks and notes. Capture goes through Shizuku on two separate channels when the
 * fake server is installed, and falls back to the microphone when it is not. decode reads the
 * output back through the platform extractor and decoder to check its length and loudness.
 */
package tech.zenneria.callvault.capture

import android.app.Application
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tech.zenneria.callvault.data.model.AudioQuality
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.stubs.FakeAudio
import tech.zenneria.callvault.stubs.FakeShizukuServer
import tech.zenneria.callvault.stubs.PhoneCodecs
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer

/**
 * In this looper mode the test body runs off the main thread, so its sleeps let the capture keep
 * working in the meantime.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(application = Application::class, shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
class CaptureControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppModule.database(context)
    private val shizuku = ShizukuManager(context, AppModule.appStateDao(db), CoroutineScope(SupervisorJob() + Dispatchers.IO))
    private val controller = CaptureController(context, shizuku, MicCapture())
    private val dir = File(context.filesDir, "recordings")

    @Before
    fun codecs() = PhoneCodecs.install()

    @After
    fun tearDown() {
        // abandon ends whatever capture a failed test left armed or running, before the server is
        // reset and the database closed.
        controller.abandon()
        FakeShizukuServer.reset()
        db.close()
    }

    @Test
    fun shizukuCaptureOfFedSpeechDecodesBackToItsDuration() = runBlocking {
        FakeShizukuServer.install(context)
        FakeAudio.feedSpeech("Hello, this is a recorded call about the invoice for March")

        // With the fake server installed, OPUS_24 arms the dual Shizuku route with separate
        // channels, armed but not yet recording.
        val outcome = controller.preArm(AudioQuality.OPUS_24, dir)
        assertEquals(PreArmOutcome.Armed(CaptureRoute.SHIZUKU_DUAL, ChannelMode.SEPARATE, 16_000), outcome)
        assertTrue(controller.isPreArmed() && !controller.isRecording())
        Thread.sleep(400)
        assertTrue(controller.commit())
        assertTrue(controller.isRecording())
        // About three seconds of committed recording; the 2,800 to 4,000 ms window below allows
        // for thread timing around the sleeps.
        Thread.sleep(3_000)
        val result = controller.stop()!!

        assertFalse(controller.isPreArmed())
        assertTrue(result.file.name.endsWith(CaptureController.TEMP_SUFFIX))
        assertTrue("${result.durationMs}", result.durationMs in 2_800L..4_000L)
        assertTrue(result.uplinkPeak!! > 1_000 && result.downlinkPeak!! > 500)
        assertTrue(result.notes.toString(), result.notes.isEmpty())
        assertEquals(48_000, result.bitrate)
        val (decodedMs, peak) = decode(result.file)
        // The decoded file must agree with the reported duration to within 100 ms, so the stored
        // audio matches what was counted.
        assertTrue("decoded $decodedMs ms of ${result.durationMs}", abs(decodedMs - result.durationMs) <= 100)
        assertTrue(peak > 1_000)
    }

    @Test
    fun withoutShizukuTheMicrophoneRecordsAndPureSilenceIsCalledOut() = runBlocking {
        FakeShizukuServer.reset()
        FakeAudio.feedSpeech("Testing the microphone fallback")
        // A call that rang and was never answered is never committed: stopping it files nothing.
        controller.preArm(AudioQuality.OPUS_16, dir)
        assertNull(controller.stop())
        // Stopping without a commit also clears the pre-arm, so the next preArm starts fresh.
        assertFalse(controller.isPreArmed())
        val outcome = controller.preArm(AudioQuality.OPUS_16, dir)
        // With no Shizuku server the controller records from the microphone in mixed channel mode.
        assertEquals(PreArmOutcome.Armed(CaptureRoute.MIC_FALLBACK, ChannelMode.MIXED, 16_000), outcome)
        controller.commit()
        Thread.sleep(1_500)
        val heard = controller.stop()!!
        assertEquals(CaptureRoute.MIC_FALLBACK, heard.route)
        assertTrue(heard.mixedPeak!! > 1_000 && heard.hasAudio && !heard.isSilent())

        FakeAudio.feedSilence()
        controller.preArm(AudioQuality.OPUS_16, dir)
        controller.commit()
        Thread.sleep(3_600)
        val silent = controller.stop()!!
        assertTrue(silent.isSilent())
        // The silent take must report exactly 3,000 ms even though 3.6 s passed, and carry a note
        // naming the silence.
        assertEquals(3_000L, silent.durationMs)
        assertTrue(silent.notes.toString(), silent.notes.any { it.contains("pure silence for the first 3s") })
    }

    /** Decodes [file] through the platform's extractor and Opus decoder: milliseconds and peak. */
    private fun decode(file: File): Pair<Long, Int> {
        val extractor = MediaExtractor().apply { setDataSource(file.path) }
        val format = extractor.getTrackFormat(0)
        extractor.selectTrack(0)
        val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var frames = 0L
        var peak = 0
        var inputDone = false
        while (true) {
            if (!inputDone) {
                // Waits up to 10 ms for an input buffer; once the extractor runs dry with a
                // negative size, an empty buffer flagged end of stream is queued instead.
                val input = codec.dequeueInputBuffer(10_000)
                if (input >= 0) {
                    val size = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val output = codec.dequeueOutputBuffer(info, 10_000)
            // Negative codes, such as try-again or a format change, are skipped, so rate and
            // channels stay those read from the track format.
            if (output < 0) continue
            val pcm = codec.getOutputBuffer(output)!!.order(ByteOrder.nativeOrder())
            pcm.position(info.offset).limit(info.offset + info.size)
            val samples = pcm.asShortBuffer()
            while (samples.hasRemaining()) peak = maxOf(peak, abs(samples.get().toInt()))
            // Bytes over 2 per 16-bit sample and over the channel count give frames: 640 bytes of
            // mono is 320 frames.
            frames += info.size / 2 / channels
            codec.releaseOutputBuffer(output, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
        codec.release()
        extractor.release()
        // Frames times 1,000 over the rate gives milliseconds: 48,000 frames at 16,000 Hz is 3,000
        // ms.
        return frames * 1_000 / rate to peak
    }
}
