package tech.zenneria.callvault.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import tech.zenneria.callvault.backup.BackupQueue
import tech.zenneria.callvault.backup.DriveAuth
import tech.zenneria.callvault.backup.DriveClient
import tech.zenneria.callvault.boot.BootReceiver
import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.capture.MicCapture
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.finalise.CallLogLookup
import tech.zenneria.callvault.finalise.NameResolver
import tech.zenneria.callvault.finalise.NumberNormaliser
import tech.zenneria.callvault.finalise.RecordingFinaliser
import tech.zenneria.callvault.finalise.RecordingRules
import tech.zenneria.callvault.finalise.RetentionSweeper
import tech.zenneria.callvault.finalise.SidecarWriter
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.stubs.FakeAudio
import tech.zenneria.callvault.stubs.FakeShizukuServer
import tech.zenneria.callvault.stubs.PhoneCodecs
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.telephony.CallStateRepository
import tech.zenneria.callvault.util.FileNaming

/** The phone's call log and contacts, as the test fills them. */
class PhoneProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p ?: arrayOf()).apply {
            if (uri.authority == CallLog.AUTHORITY) calls.forEach { row -> addRow(p!!.map { row[it] }) }
            else contacts[uri.lastPathSegment]?.let { addRow(arrayOf(it)) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        val calls = mutableListOf<Map<String, Any?>>()
        val contacts = mutableMapOf<String, String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RecordingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val telephony = app.getSystemService(TelephonyManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val number = "+447700900123"
    private val scope = AppModule.appScope(Dispatchers.IO)
    private lateinit var db: CallVaultDatabase
    private lateinit var shizuku: ShizukuManager
    private lateinit var capture: CaptureController
    private lateinit var service: ServiceController<RecordingService>
    private var watching = false

    private fun onMain(block: () -> Unit) = InstrumentationRegistry.getInstrumentation().runOnMainSync(block)
    private fun watch() { onMain { service.create() }; watching = true }

    @Before fun setUp() = runBlocking {
        PhoneCodecs.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
        )
        listOf(CallLog.AUTHORITY, ContactsContract.AUTHORITY).forEach { Robolectric.setupContentProvider(PhoneProvider::class.java, it) }
        PhoneProvider.calls.clear()
        PhoneProvider.contacts[number] = "Ana Silva"
        RecordingNotifications.createChannels(app)
        CallStateRepository.seedFrom(app)
        db = AppModule.database(app)
        db.settingsDao().ensureRow()
        FakeShizukuServer.reset()
        FakeAudio.feedSpeech("Hello, this is Ana from the bank, calling about your account.")
        shizuku = ShizukuManager(app, db.appStateDao(), scope)
        capture = CaptureController(app, shizuku, MicCapture())
        val finaliser = RecordingFinaliser(
            app, db.settingsDao(), CallLogLookup(app), NumberNormaliser(app),
            NameResolver(app, db.directoryDao()), db.directoryDao(), SidecarWriter(), db.recordingDao(),
            db.appStateDao(), RecordingRules(), RetentionSweeper(db.recordingDao(), db.settingsDao(), scope),
            BackupQueue(
                app, DriveAuth(app, Dispatchers.IO), DriveClient(Dispatchers.IO), db.recordingDao(),
                db.settingsDao(), db.appStateDao(), scope,
            ),
        )
        // Until the Dagger graph exists, the service gets its members by hand.
        service = Robolectric.buildService(RecordingService::class.java)
        service.get().apply {
            captureController = capture
            this.finaliser = finaliser
            settingsDao = db.settingsDao()
            recordingStorage = RecordingStorage(app)
            appScope = scope
        }
        Unit
    }

    @After fun tearDown() {
        if (watching) onMain { service.destroy() }
        scope.cancel()
        db.close()
        ShadowAudioRecord.clearSource()
        FakeShizukuServer.reset()
    }

    /** The phone reports [state] as the system does: the telephony state and its broadcast. */
    private fun phone(state: Int, extra: String, incoming: String? = null) {
        shadowOf(telephony).setCallState(state, incoming)
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incoming),
        )
        InstrumentationRegistry.getInstrumentation().waitForIdleSync()
    }

    private fun ring() = phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number)
    private fun answer() = phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK)
    private fun hangUp() = phone(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE)

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun rows(): List<RecordingEntity> = runBlocking { db.recordingDao().mostRecent(10) }

    private fun logCall(type: Int) {
        PhoneProvider.calls += mapOf(
            CallLog.Calls.NUMBER to number, CallLog.Calls.TYPE to type, CallLog.Calls.CACHED_NAME to null,
            CallLog.Calls.DATE to System.currentTimeMillis(), CallLog.Calls.DURATION to 3L,
            CallLog.Calls.PHONE_ACCOUNT_ID to null,
        )
    }

    private fun captureNotification() = shadowOf(notifications).getNotification(RecordingNotifications.NOTIFICATION_ID)

    @Test fun answeredCallIsRecordedAndFiled() {
        db.appStateDao().let { runBlocking { it.ensureRow() } }
        FakeShizukuServer.install(app)
        shizuku.start()
        until("Shizuku armed") { shizuku.state.value.isArmed }
        watch()
        ring()
        until("pre-arm") { capture.isPreArmed() }
        answer()
        until("the recording notification") { captureNotification().actions != null }
        Thread.sleep(3_000)
        logCall(CallLog.Calls.INCOMING_TYPE)
        hangUp()
        until("the row") { rows().isNotEmpty() }

        val row = rows().single()
        assertEquals(number, row.numberE164)
        assertEquals(Direction.INCOMING, row.direction)
        assertEquals("Ana Silva", row.contactNameSnapshot)
        assertEquals(CaptureRoute.SHIZUKU_DUAL, row.captureRoute)
        assertTrue(row.durationMs in 2_500..8_000)
        val file = File(row.fileUri)
        assertTrue(file.length() > 0)
        // The row is inserted before the sidecar is written beside the file.
        until("the sidecar") { File(file.parentFile, FileNaming.sidecarFileName(file.name)).exists() }
        // The label prompt's tap opens MainActivity, found by name: it is posted once MainActivity is
        // in the build ([8/8]).
        until("standing by") { captureNotification().actions == null }
    }

    @Test fun stopEndsTheRecordingEarly() {
        watch()
        ring()
        answer()
        until("recording") { capture.isRecording() }
        Thread.sleep(1_500)
        onMain {
            service.withIntent(Intent(app, RecordingService::class.java).setAction("tech.zenneria.callvault.action.STOP"))
                .startCommand(0, 2)
        }
        until("stopped") { !capture.isPreArmed() }
        Thread.sleep(3_000)
        logCall(CallLog.Calls.INCOMING_TYPE)
        hangUp()
        until("the row") { rows().isNotEmpty() }
        Thread.sleep(500)
        // The call lasted over 4.5 s; the recording ends at STOP.
        assertTrue(rows().single().durationMs < 3_000)
    }

    @Test fun callThatRingsOutLeavesNothing() {
        watch()
        ring()
        until("pre-arm") { capture.isPreArmed() }
        hangUp()
        until("abandoned") { !capture.isPreArmed() }
        assertTrue(rows().isEmpty())
        assertTrue(RecordingStorage(app).recordingsDirectory(SettingsEntity().storageLocation).listFiles()!!.isEmpty())
    }

    @Test fun bootStartsWatchingOnceAllowed() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.sendBroadcast(boot)
        InstrumentationRegistry.getInstrumentation().waitForIdleSync()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
