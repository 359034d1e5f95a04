/*
 * Runs the call-recording service end to end inside the real app, with its graph supplied through
 * the StandIns rule. PhoneProvider serves the call log and contacts from static lists, and
 * FakeAudio feeds a spoken sentence to the microphone shadow. phone() sets the telephony state and
 * sends the matching broadcast, and the tests then poll with until() until the capture controller,
 * notifications or database reach the expected point. The service has to be created through
 * watch() before the phone rings, because capture reads its controller from the created service.
 * Rows are read back through a second connection to the app's database.
 */
package tech.zenneria.callvault.service

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAudioRecord
import tech.zenneria.callvault.app.StandIns
import tech.zenneria.callvault.boot.BootReceiver
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.stubs.FakeAudio
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.util.FileNaming

/** The phone's call log and contacts, as the test fills them. */
class PhoneProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p ?: arrayOf()).apply {
            // Each call map is projected onto the columns asked for, and a column missing from the
            // map becomes null. A call-log query must pass a projection.
            if (uri.authority == CallLog.AUTHORITY) calls.forEach { row -> addRow(p!!.map { row[it] }) }
            else contacts[uri.lastPathSegment]?.let { addRow(arrayOf(it)) }
        }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are ignored: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Both lists live in the companion and are shared across tests. setUp clears calls, while
         * contacts is only overwritten for the test number.
         */
        val calls = mutableListOf<Map<String, Any?>>()
        val contacts = mutableMapOf<String, String>()
    }
}

/** The call watcher as the app runs it: Robolectric hosts CallVaultApp, whose graph injects it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RecordingServiceTest {
    @get:Rule val standIns = StandIns()
    private val app get() = standIns.app
    private val telephony get() = app.getSystemService(TelephonyManager::class.java)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val number = "+447700900123"
    private lateinit var db: CallVaultDatabase
    private lateinit var service: ServiceController<RecordingService>
    /**
     * Valid only after watch() has created the service.
     */
    private val capture get() = service.get().captureController
    /**
     * tearDown destroys the service only if watch() created it.
     */
    private var watching = false

    /**
     * Runs the block on the main thread and waits for it, because service lifecycle calls go
     * through there.
     */
    private fun onMain(block: () -> Unit) = InstrumentationRegistry.getInstrumentation().runOnMainSync(block)
    private fun watch() { onMain { service.create() }; watching = true }

    @Before fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
        )
        // The same provider class is registered under both authorities, so both lookups read the
        // companion lists.
        listOf(CallLog.AUTHORITY, ContactsContract.AUTHORITY).forEach { Robolectric.setupContentProvider(PhoneProvider::class.java, it) }
        PhoneProvider.calls.clear()
        PhoneProvider.contacts[number] = "Ana Silva"
        // A second connection to the app's database, to read what the app wrote.
        db = AppModule.database(app)
        // The microphone gets this speech for the capture to record.
        FakeAudio.feedSpeech("Hello, this is Ana from the bank, calling about your account.")
        // The service gets its members from the app's graph when it is created.
        service = Robolectric.buildService(RecordingService::class.java)
    }

    @After fun tearDown() {
        if (watching) onMain { service.destroy() }
        db.close()
        // Clears the audio source FakeAudio set, so the next test starts without leftover speech.
        ShadowAudioRecord.clearSource()
    }

    /** The phone reports [state] as the system does: the telephony state and its broadcast. */
    private fun phone(state: Int, extra: String, incoming: String? = null) {
        // Both the state TelephonyManager reports and the broadcast are set, so either way of
        // watching calls sees the same change. waitForIdleSync then lets the main looper deliver
        // the broadcast before returning.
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

    /**
     * Polls every 50 ms for up to 30 s. The two-argument check below is the standard library's
     * check, which throws with "timed out waiting for …".
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Up to the ten newest rows from the second database connection, read synchronously.
     */
    private fun rows(): List<RecordingEntity> = runBlocking { db.recordingDao().mostRecent(10) }

    /**
     * The entry is dated now with a 3 s duration and is added just before hang-up, so the
     * finaliser can find a matching call-log row.
     */
    private fun logCall(type: Int) {
        PhoneProvider.calls += mapOf(
            CallLog.Calls.NUMBER to number, CallLog.Calls.TYPE to type, CallLog.Calls.CACHED_NAME to null,
            CallLog.Calls.DATE to System.currentTimeMillis(), CallLog.Calls.DURATION to 3L,
            CallLog.Calls.PHONE_ACCOUNT_ID to null,
        )
    }

    /**
     * The tests treat actions as present while recording and absent once the service is standing
     * by.
     */
    private fun captureNotification() = shadowOf(notifications).getNotification(RecordingNotifications.NOTIFICATION_ID)

    @Test fun answeredCallIsRecordedAndFiled() {
        standIns.shizuku()
        until("Shizuku armed") { app.shizukuManager.state.value.isArmed }
        watch()
        ring()
        // Ringing alone pre-arms the capture, before the call is answered.
        until("pre-arm") { capture.isPreArmed() }
        answer()
        until("the recording notification") { captureNotification().actions != null }
        // About 3 s of recording, which is why a duration of 2_500 to 8_000 ms is accepted.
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
        // After filing, the label prompt is posted, and the recording notification then drops back
        // to standing by without actions.
        until("the label prompt") { shadowOf(notifications).getNotification(RecordingNotifications.LABEL_NOTIFICATION_ID) != null }
        until("standing by") { captureNotification().actions == null }
    }

    /**
     * STOP arrives after about 1.5 s of recording while the call carries on for another 3 s.
     */
    @Test fun stopEndsTheRecordingEarly() {
        watch()
        ring()
        answer()
        until("recording") { capture.isRecording() }
        Thread.sleep(1_500)
        onMain {
            // STOP goes through onStartCommand, as a notification action would deliver it.
            service.withIntent(Intent(app, RecordingService::class.java).setAction("tech.zenneria.callvault.action.STOP"))
                .startCommand(0, 2)
        }
        // The capture is neither recording nor pre-armed after STOP.
        until("stopped") { !capture.isPreArmed() }
        Thread.sleep(3_000)
        logCall(CallLog.Calls.INCOMING_TYPE)
        hangUp()
        until("the row") { rows().isNotEmpty() }
        // The extra half second means single() below also fails if a second row appears shortly
        // after the first.
        Thread.sleep(500)
        // The call lasted over 4.5 s; the recording ends at STOP.
        assertTrue(rows().single().durationMs < 3_000)
    }

    /**
     * A call that rings and ends unanswered must leave no row and no file.
     */
    @Test fun callThatRingsOutLeavesNothing() {
        watch()
        ring()
        until("pre-arm") { capture.isPreArmed() }
        hangUp()
        until("abandoned") { !capture.isPreArmed() }
        assertTrue(rows().isEmpty())
        // The folder checked is the one for the default settings' storage location, which must
        // hold no files at all.
        assertTrue(RecordingStorage(app).recordingsDirectory(SettingsEntity().storageLocation).listFiles()!!.isEmpty())
    }

    /**
     * At boot, the service may start only while RECORD_AUDIO is granted.
     */
    @Test fun bootStartsWatchingOnceAllowed() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        BootReceiver().onReceive(app, boot)
        // With the permission denied, the direct onReceive call starts no service.
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the permission is granted, the boot broadcast goes through the app to the
        // registered receiver, which must start RecordingService.
        app.sendBroadcast(boot)
        InstrumentationRegistry.getInstrumentation().waitForIdleSync()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
