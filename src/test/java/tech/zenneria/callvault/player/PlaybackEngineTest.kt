/*
 * Checks the audio analysis and the playback engine on a real two-second stereo Ogg Opus file
 * whose left channel is eight times louder than its right. The analysis must report the channel
 * count, the duration, mostly non-empty waveform bars, and a gain that lifts only the quiet side.
 * The engine is prepared, handed the analysis and a 12 dB boost, and played until it stops by
 * itself at the end. A separate check feeds the SoftLimiter a single over-range sample.
 */
package tech.zenneria.callvault.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.zenneria.callvault.capture.OpusOggEncoder
import tech.zenneria.callvault.stubs.PhoneCodecs
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
class PlaybackEngineTest {
    @Before fun codecs() = PhoneCodecs.install()

    /** Two seconds of stereo Ogg Opus: a loud tone on the left (you), a quiet one on the right (them). */
    private fun twoSidedCall(): File {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.filesDir, "call.ogg")
        val rate = 16_000
        val encoder = OpusOggEncoder(context, file, rate, 2, 48_000)
        encoder.start()
        // 320 sample pairs at 4 bytes each (two 16-bit channels) make 1_280 bytes per frame.
        val frame = ByteArray(rate / 50 * 4)
        var n = 0
        repeat(100) { index ->
            val pcm = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            repeat(rate / 50) {
                val s = sin(2 * PI * 440 * n++ / rate)
                // Left then right for each pair. 12_000 against 1_500 is a ratio of 8, roughly 18
                // dB.
                pcm.putShort((12_000 * s).toInt().toShort()).putShort((1_500 * s).toInt().toShort())
            }
            encoder.encodeFrame(frame, index * encoder.frameDurationUs)
        }
        encoder.finish(100 * encoder.frameDurationUs)
        return file
    }

    @Test fun analysisLevelsTheQuietSideAndPlaybackRunsToTheEnd() = runBlocking {
        val file = twoSidedCall()
        val analysis = AudioAnalyser.analyse(file)!!
        assertEquals(2, analysis.channelCount)
        // 2 s in microseconds, within 50 ms of tolerance for encoder framing.
        assertEquals(2_000_000.0, analysis.durationUs.toDouble(), 50_000.0)
        // More than three quarters of the BAR_COUNT bars must exceed 0.1, as expected from a tone
        // that fills the whole file.
        assertTrue(analysis.bars.count { it > 0.1f } > AudioAnalysis.BAR_COUNT * 3 / 4)
        // The louder left side needs no lift, so its gain stays at exactly 1.
        assertEquals(1f, analysis.gainLeft)
        // The right side is eight times quieter, so its gain must go above 4 to bring it closer to
        // the left.
        assertTrue(analysis.gainRight > 4f)

        val engine = PlaybackEngine()
        engine.prepare(file, 0L)
        engine.applyAnalysis(analysis)
        engine.setBoostDb(12)
        engine.play()
        // isPlaying going false without a pause call means playback reached the end. The 20 s
        // timeout stops the test from hanging if it never does.
        withTimeout(20_000) { engine.isPlaying.first { !it } }
        // At the natural end the reported position equals the analysed duration exactly.
        assertEquals(analysis.durationUs, engine.positionUs.value)
    }

    @Test fun aLonePeakIsStillLimitedWhenItLeavesTheLookAhead() {
        // 400 samples with a single value of 60_000 at the very start, beyond the 16-bit range.
        val audio = FloatArray(400).also { it[0] = 60_000f }
        SoftLimiter(16_000).process(audio, audio.size)
        val peak = audio.maxOf { abs(it) }
        // After processing, the peak must be reduced but not flattened: above 31_000 and at most
        // 31_784. The peak value is included in the failure message.
        assertTrue("$peak", peak > 31_000f && peak <= 31_784f)
    }
}
