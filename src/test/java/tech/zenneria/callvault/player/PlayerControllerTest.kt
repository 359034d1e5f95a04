/*
 * Checks PlayerController's hash verification and that a running check cannot leak into another
 * recording's state. The controller is built over an in-memory database with a real deleter and
 * transcription controller. It is opened on a recording, asked to verify, and its state flow is
 * awaited until the verification leaves Checking. The second test shares one thread between the
 * controller's scope and its io dispatcher, so the order in which queued work runs can be
 * controlled.
 */
package tech.zenneria.callvault.player

import android.app.Application
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.zenneria.callvault.finalise.RecordingDeleter
import tech.zenneria.callvault.transcribe.TranscriptionController
import tech.zenneria.callvault.transcribe.WhisperBridge
import tech.zenneria.callvault.ui.memoryDb
import tech.zenneria.callvault.ui.rec
import tech.zenneria.callvault.util.Hashing

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = memoryDb()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The default controller runs io work on Dispatchers.IO in the class scope and is closed in
     * close().
     */
    private val controller = player(Dispatchers.IO, scope)

    private fun player(io: CoroutineDispatcher, scope: CoroutineScope) = PlayerController(
        app, db.recordingDao(), db.directoryDao(), RecordingDeleter(db.recordingDao(), Dispatchers.IO),
        TranscriptionController(app, db.recordingDao(), db.transcriptDao(), WhisperBridge(app)), io, scope,
    )

    @After fun close() { controller.close(); scope.cancel(); db.close() }

    /**
     * verifyHash only starts the check. The result is read from the first state whose verification
     * is no longer Checking, waiting at most 10 s.
     */
    private fun verify(): HashVerification = runBlocking {
        controller.verifyHash()
        withTimeout(10_000) { controller.state.first { it.verification != HashVerification.Checking }.verification }
    }

    @Test fun verifyHashReportsVerifiedMismatchAndMissingFile() = runBlocking {
        val file = File(app.filesDir, "call.ogg").apply { writeText("captured audio") }
        val hash = Hashing.sha256(file)
        // The stored digest is uppercase while Hashing.sha256 produces the other case, so Verified
        // needs a comparison that ignores case.
        val id = db.recordingDao().insert(rec(1L).copy(fileUri = file.path, sha256 = hash.uppercase()))
        controller.open(id)
        withTimeout(10_000) { controller.state.first { it.recording != null } }

        // Digests compare without regard to case.
        assertEquals(HashVerification.Verified(hash), verify())
        file.appendText("!")
        // Mismatch carries the stored digest as saved (uppercase) first, then the digest of the
        // changed file.
        assertEquals(HashVerification.Mismatch(hash.uppercase(), Hashing.sha256(file)), verify())
        file.delete()
        // A missing file gives Failed with this exact message rather than a Mismatch.
        assertEquals(HashVerification.Failed("the audio file is missing"), verify())
    }

    @Test fun aHashCheckStillRunningIsNotShownOnTheNextRecording() = runBlocking {
        // One thread runs the controller's scope and its io work, so a held thread holds the check.
        val thread = Executors.newSingleThreadExecutor()
        val serial = thread.asCoroutineDispatcher()
        val player = player(serial, CoroutineScope(SupervisorJob() + serial))
        val file = File(app.filesDir, "first.ogg").apply { writeText("captured audio") }
        val first = db.recordingDao().insert(rec(1L).copy(fileUri = file.path, sha256 = Hashing.sha256(file)))
        val next = db.recordingDao().insert(rec(2L))
        player.open(first)
        withTimeout(10_000) { player.state.first { it.recording?.id == first } }

        val held = CountDownLatch(1)
        // This occupies the only thread until the latch opens, so the hash check and the switch to
        // the next recording queue up behind it.
        thread.execute { held.await() }
        player.verifyHash()
        player.open(next)
        // Once released, the queued work runs. The first recording's check must not land on the
        // state of the recording opened after it.
        held.countDown()
        val shown = withTimeout(10_000) { player.state.first { it.recording?.id == next } }
        // The next recording starts as NotChecked, so no Verified or Mismatch from the first file
        // is shown on it.
        assertEquals(HashVerification.NotChecked, shown.verification)
        // This controller and its executor are not covered by close(), so they are shut down here.
        player.close()
        thread.shutdown()
    }
}
