package tech.zenneria.callvault.player

import android.app.Application
import org.robolectric.annotation.Config
import java.io.File
import kotlinx.coroutines.CoroutineScope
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
    private val controller = PlayerController(
        app, db.recordingDao(), db.directoryDao(), RecordingDeleter(db.recordingDao(), Dispatchers.IO),
        TranscriptionController(app, db.recordingDao(), db.transcriptDao(), WhisperBridge(app)), Dispatchers.IO, scope,
    )

    @After fun close() { controller.close(); scope.cancel(); db.close() }

    private fun verify(): HashVerification = runBlocking {
        controller.verifyHash()
        withTimeout(10_000) { controller.state.first { it.verification != HashVerification.Checking }.verification }
    }

    @Test fun verifyHashReportsVerifiedMismatchAndMissingFile() = runBlocking {
        val file = File(app.filesDir, "call.ogg").apply { writeText("captured audio") }
        val hash = Hashing.sha256(file)
        val id = db.recordingDao().insert(rec(1L).copy(fileUri = file.path, sha256 = hash.uppercase()))
        controller.open(id)
        withTimeout(10_000) { controller.state.first { it.recording != null } }

        // Digests compare without regard to case.
        assertEquals(HashVerification.Verified(hash), verify())
        file.appendText("!")
        assertEquals(HashVerification.Mismatch(hash.uppercase(), Hashing.sha256(file)), verify())
        file.delete()
        assertEquals(HashVerification.Failed("the audio file is missing"), verify())
    }
}
