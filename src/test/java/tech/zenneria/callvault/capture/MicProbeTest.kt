/*
 * Checks that the microphone probe tells real audio apart from silenced input. FakeAudio supplies
 * what each `run` reads. A fed phrase must give samples and a loud peak. Fed silence must give no
 * non-zero samples and a note that names silencing.
 */
package tech.zenneria.callvault.capture

import android.app.Application
import org.robolectric.annotation.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.zenneria.callvault.stubs.FakeAudio

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MicProbeTest {
    private val probe = MicProbe(MicCapture(), Dispatchers.IO)

    @Test
    fun reportsAudioForSpeechAndNoneForSilence() = runBlocking {
        FakeAudio.feedSpeech("testing the microphone one two three")
        val heard = probe.run(1)
        assertTrue(heard.producedAudio)
        // With `run(1)`, exactly 16 000 samples are expected.
        assertEquals(16_000L, heard.samples)
        // The peak goes into the failure message, so a failed check shows the level that was
        // reached.
        assertTrue("peak ${heard.peak}", heard.peak > 1_000)

        FakeAudio.feedSilence()
        val silent = probe.run(1)
        assertFalse(silent.producedAudio)
        assertEquals(0L, silent.nonZero)
        // The note is the assertion message, so a failure prints whatever the probe reported.
        assertTrue(silent.note, silent.note.contains("silencing"))
    }
}
