package tech.zenneria.callvault.backup

import android.app.Application
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.stubs.DriveServer
import tech.zenneria.callvault.stubs.GoogleSignInStandIn
import tech.zenneria.callvault.util.FileNaming

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [GoogleSignInStandIn.ShadowGoogleAuthUtil::class])
class BackupQueueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val account = "ana@example.com"
    private lateinit var db: CallVaultDatabase
    private lateinit var server: DriveServer
    private lateinit var auth: DriveAuth
    private lateinit var queue: BackupQueue

    /**
     * The settings and app-state rows exist before the queue reads them; the active network gets
     * the internet capability, and the Drive base URL is set, before DriveAuth, DriveClient and
     * the queue are built.
     */
    @Before fun setUp() = runBlocking {
        db = AppModule.database(context)
        db.settingsDao().ensureRow()
        db.appStateDao().ensureRow()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        GoogleSignInStandIn.reset()
        shadowOf(AccountManager.get(context)).addAccount(Account(account, "com.google"))
        server = DriveServer(GoogleSignInStandIn::isValid)
        System.setProperty(DriveClient.BASE_URL_PROPERTY, server.baseUrl)
        auth = DriveAuth(context, Dispatchers.IO)
        queue = BackupQueue(
            context, auth, DriveClient(Dispatchers.IO), db.recordingDao(), db.settingsDao(), db.appStateDao(),
            CoroutineScope(Dispatchers.IO),
        )
    }

    /**
     * Clears the property so no later test class reaches a closed server.
     */
    @After fun tearDown() {
        server.close()
        db.close()
        System.clearProperty(DriveClient.BASE_URL_PROPERTY)
    }

    /** A recording on disk with its sidecar, and its row. */
    private suspend fun recording(name: String, startedAt: Long): RecordingEntity {
        val dir = File(context.filesDir, "recordings").apply { mkdirs() }
        // Byte i is (i × 7 + startedAt) cut to 8 bits, so recordings with different startedAt hold
        // different bytes; at startedAt 1,000 the first byte is 1,000 mod 256 = 232, read back as
        // -24.
        val audio = File(dir, "$name.ogg").apply { writeBytes(ByteArray(3000) { (it * 7 + startedAt).toByte() }) }
        File(dir, FileNaming.sidecarFileName(audio.name)).writeText("""{"started_at":$startedAt}""")
        val row = RecordingEntity(
            fileUri = audio.path, direction = Direction.INCOMING, startedAt = startedAt, durationMs = 5000,
            fileSizeBytes = audio.length(), sha256 = "00", captureRoute = CaptureRoute.MIC_FALLBACK,
            channelMode = ChannelMode.SEPARATE, codec = "opus", bitrate = 24,
        )
        return row.copy(id = db.recordingDao().insert(row))
    }

    private suspend fun row(r: RecordingEntity) = db.recordingDao().byId(r.id)!!

    private suspend fun signIn(consented: Boolean = true) {
        val picked = GoogleSignInStandIn.chooseAccount(context, auth.accountPickerIntent(), account)!!
        val settings = db.settingsDao().get()!!
        db.settingsDao().update(settings.copy(googleAccount = picked.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)))
        if (consented) GoogleSignInStandIn.consent(account, DriveAuth.SCOPE)
    }

    @Test fun uploadsAudioAndSidecarsIntoOneCallVaultFolder() = runBlocking {
        signIn()
        val older = recording("older", 1_000)
        val newer = recording("newer", 2_000)
        queue.run()
        val third = recording("third", 3_000)
        queue.run()

        // Folders are told apart by this MIME type; exactly one, named CallVault, may exist after
        // both passes.
        val folders = server.files.filter { it.mimeType == "application/vnd.google-apps.folder" }
        assertEquals(listOf("CallVault"), folders.map { it.name })
        val uploads = server.files - folders.toSet()
        // Three recordings, each uploaded as audio plus sidecar, make six files, all inside that
        // one folder.
        assertEquals(6, uploads.size)
        assertTrue(uploads.all { it.parents == listOf(folders[0].id) })
        for (r in listOf(older, newer, third)) {
            val audio = File(r.fileUri)
            val stored = uploads.single { it.name == audio.name }
            assertEquals("audio/ogg", stored.mimeType)
            assertArrayEquals(audio.readBytes(), stored.bytes)
            val sidecar = uploads.single { it.name == FileNaming.sidecarFileName(audio.name) }
            assertEquals("application/json", sidecar.mimeType)
            assertEquals(BackupState.UPLOADED, row(r).backupState)
            assertEquals(stored.id, row(r).driveFileId)
        }
        assertNotNull(db.appStateDao().get()!!.lastBackupAt)
    }

    @Test fun noAccountUploadsNothingAndMissingConsentRaisesNeedsSignIn() = runBlocking {
        val r = recording("call", 1_000)
        // No account is saved yet, so the pass leaves the row pending and the server empty.
        queue.run()
        assertTrue(server.files.isEmpty())
        assertEquals(BackupState.PENDING, row(r).backupState)

        signIn(consented = false)
        queue.run()
        // Missing consent flags needsSignIn and records AUTH_EXPIRED without uploading anything.
        assertTrue(queue.needsSignIn.value)
        assertEquals(BackupFailureCode.AUTH_EXPIRED, row(r).backupFailureCode)
        assertTrue(server.files.isEmpty())

        // Approving the pending consent request and then calling consentHandled clears the flag,
        // so the next pass uploads.
        assertEquals(Activity.RESULT_OK, GoogleSignInStandIn.answerConsent(queue.consentRequired.value!!, true))
        queue.consentHandled()
        queue.run()
        assertFalse(queue.needsSignIn.value)
        assertEquals(BackupState.UPLOADED, row(r).backupState)
    }

    @Test fun rejectedTokenIsClearedAndRecordedAsAuthExpired() = runBlocking {
        signIn()
        val r = recording("call", 1_000)
        val token = (auth.token(account) as DriveAuth.TokenResult.Success).token
        GoogleSignInStandIn.revoke(token)
        queue.run()
        // The queue must clear exactly that rejected token, and only once.
        assertEquals(listOf(token), GoogleSignInStandIn.cleared)
        assertEquals(BackupState.FAILED, row(r).backupState)
        assertEquals(BackupFailureCode.AUTH_EXPIRED, row(r).backupFailureCode)
        assertTrue(server.files.isEmpty())

        // With the stale token cleared, the next pass obtains a valid one and uploads.
        queue.run()
        assertEquals(BackupState.UPLOADED, row(r).backupState)
    }

    @Test fun serverErrorLetsThePassGoOnAndALaterRunUploadsIt() = runBlocking {
        signIn()
        val older = recording("older", 1_000)
        val newer = recording("newer", 2_000)
        // One failure on the next upload request; since the newest recording goes first, it hits
        // the newer one.
        server.failNext(503, "/upload")
        queue.run()
        assertEquals(BackupState.FAILED, row(newer).backupState)
        assertEquals(BackupFailureCode.SERVER_ERROR, row(newer).backupFailureCode)
        assertNull(row(newer).driveFileId)
        // The pass went on to the older recording after the server error.
        assertEquals(BackupState.UPLOADED, row(older).backupState)

        queue.run()
        assertEquals(BackupState.UPLOADED, row(newer).backupState)
        assertNull(row(newer).backupFailureCode)
    }

    @Test fun quotaErrorStopsThePass() = runBlocking {
        signIn()
        val older = recording("older", 1_000)
        val newer = recording("newer", 2_000)
        // A 403 on the newest upload is recorded as a full quota and ends the pass, leaving the
        // older recording pending and absent from the server.
        server.failNext(403, "/upload")
        queue.run()
        assertEquals(BackupFailureCode.QUOTA_EXCEEDED, row(newer).backupFailureCode)
        assertEquals(BackupState.PENDING, row(older).backupState)
        assertTrue(server.files.none { it.name == "older.ogg" })
    }
}
