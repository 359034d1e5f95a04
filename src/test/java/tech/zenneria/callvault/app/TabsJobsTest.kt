package tech.zenneria.callvault.app

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowStatFs
import tech.zenneria.callvault.MainActivity
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.dao.SettingsDao_Impl
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.RecordCallsMode
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.finalise.toneOgg
import tech.zenneria.callvault.stubs.GoogleSignInStandIn
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.stubs.ShadowPipeParcelFileDescriptor

/** The app as the host starts it, with MainActivity on screen, driven through its Compose content. */
@Config(
    qualifiers = "w411dp-h891dp-xhdpi",
    shadows = [
        ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class, ShadowPipeParcelFileDescriptor::class,
        GoogleSignInStandIn.ShadowGoogleAuthUtil::class,
    ],
)
/**
 * Subclasses inherit the rules, screen qualifiers and shadows, but each still carries its own
 * runner and lazy-application annotations.
 */
abstract class AppJobs {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    val app get() = standIns.app
    lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The app's own database instance (the one its graph holds), so its flows see every write. */
    val db: CallVaultDatabase by lazy {
        // Reads the private __db field out of app.settingsDao by reflection; the first access
        // creates the application if nothing has done so yet.
        SettingsDao_Impl::class.java.getDeclaredField("__db").run { isAccessible = true; get(app.settingsDao) } as CallVaultDatabase
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // Granted before the start, so the activity holds these permissions from its very first
        // check.
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS,
        )
        // onActivity runs its block on the activity before returning the scenario, so activity and
        // scenario are both set by the time launch goes on.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        ui.waitForIdle()
    }

    @After fun closeActivity() { scenario?.close() }

    /**
     * Polls on the wall clock rather than the Compose clock, so it can wait on database writes and
     * coroutines as well as on nodes.
     */
    fun until(what: String, ms: Long = 15_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            // This two-argument check is the standard library precondition, not the check
            // parameter: past the deadline it throws IllegalStateException naming what was
            // awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round lets Compose settle and the main looper run, then sleeps 50 ms for
            // background work, so the default 15 s allows at most about 300 rounds.
            ui.waitForIdle()
            Thread.sleep(50)
        }
    }

    /** Taps the control showing [text], scrolled into view first where it sits in a scrolling column. */
    fun tap(text: String) = ui.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /** A recording filed by the app: [seconds] of a tone in a real Ogg Opus file, and its row. */
    fun recording(title: String, seconds: Int = 3, edit: (RecordingEntity) -> RecordingEntity = { it }): RecordingEntity {
        val file = toneOgg(app, File(app.filesDir, "jobs/$title.ogg").apply { parentFile!!.mkdirs() }, seconds)
        // edit receives the default row before the insert, so a test can change any field while
        // the rest keep these values.
        val row = edit(RecordingEntity(
            fileUri = file.absolutePath, title = title, numberE164 = "+447700900123", direction = Direction.INCOMING,
            startedAt = System.currentTimeMillis(), durationMs = seconds * 1000L, fileSizeBytes = file.length(),
            sha256 = "00", captureRoute = CaptureRoute.SHIZUKU_MIXED, channelMode = ChannelMode.MIXED, codec = "opus",
            bitrate = 24,
        ))
        return runBlocking { row.copy(id = db.recordingDao().insert(row)) }
    }

    fun row(id: Long) = runBlocking { db.recordingDao().byId(id) }
    /** The settings row, once CallVaultApp.onCreate has made it on its own scope. */
    fun settings(): SettingsEntity {
        // Polls first because the row may not exist yet; the second read can use !! since the row
        // was already seen.
        until("the settings row") { runBlocking { db.settingsDao().get() } != null }
        return runBlocking { db.settingsDao().get()!! }
    }

    /** The gear beside the wordmark opens Settings. */
    fun openSettings() = ui.onAllNodes(hasClickAction() and hasAnySibling(hasText("CALLVAULT")))[0].performClick()
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TabsJobsTest : AppJobs() {
    /** J14: a transcript word finds the recording; opening the hit opens the player at that moment. */
    @Test fun searchOpensTheHitInThePlayerAtItsPosition() {
        val rec = recording("Loan call")
        runBlocking {
            // One finished transcript on the mixed channel with a single segment from 1,500 to
            // 2,500 ms that holds the searched word.
            val t = db.transcriptDao().insert(TranscriptEntity(recordingId = rec.id, channel = TranscriptChannel.MIXED,
                modelVersion = "base", language = "en", createdAt = 1, status = TranscriptState.DONE))
            db.transcriptDao().insertSegments(listOf(TranscriptSegmentEntity(transcriptId = t, startMs = 1_500,
                endMs = 2_500, text = "the mortgage offer stands", confidence = 0.9f)))
        }
        launch()
        tap("Search")
        ui.onNode(hasSetTextAction()).performTextInput("mortgage")
        until("the hit") { ui.onAllNodes(hasText("the mortgage offer stands")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("the mortgage offer stands").performClick()
        // The segment's 1,500 ms start is 1,500,000 µs on the engine's clock; the exact match
        // requires playback positioned at the hit's start, not merely near it.
        until("the player at 1.5 s") { activity.playerController.engine.positionUs.value == 1_500_000L }
        assertEquals(rec.id, activity.playerController.state.value.recording?.id)
    }

    /** J15: a number is added to the directory, then its label edited. */
    @Test fun directoryEntryIsAddedThenEdited() {
        launch()
        tap("Directory")
        tap("Add a number")
        // In the add form the number is the first text field and the label the second.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("+447700900555")
        ui.onAllNodes(hasSetTextAction())[1].performTextInput("Branch")
        tap("Save")
        fun entry() = runBlocking { db.directoryDao().entryForNumber("+447700900555") }
        until("the entry") { entry()?.label == "Branch" }
        until("the row") { ui.onAllNodes(hasText("Branch")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Branch").performClick()
        ui.onNodeWithText("Edit number").assertExists()
        // Editing shows the number as text: the label is the first field.
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement("Head office")
        tap("Save")
        until("the edit") { entry()?.label == "Head office" }
        ui.onNodeWithText("Head office").assertExists()
    }

    /** J16: Shizuku runs without permission; Reconnect asks, the server grants, the app arms. */
    @Test fun healthReconnectArmsShizuku() {
        launch()
        // Started after launch with the permission withheld, so Health sees the server running but
        // not granted and offers Reconnect.
        standIns.shizuku(permissionGranted = false)
        tap("Health")
        until("Reconnect offered") { ui.onAllNodes(hasText("Reconnect") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Reconnect")
        until("armed") { app.shizukuManager.state.value.isArmed }
        until("shown armed") { ui.onAllNodes(hasText("All calls recording")).fetchSemanticsNodes().isNotEmpty() }
        // A volume with no free bytes left fails the storage check.
        ShadowStatFs.registerStats("/", 1_000, 0, 0)
        // first() takes the monitor's current value, which must report storage unhealthy once the
        // zero-free-bytes stats are registered.
        assertFalse(runBlocking { activity.healthMonitor.state.first() }.storageHealthy)
    }

    /** J17: a setting persists; an account chosen in the picker is saved; signing out clears it. */
    @Test fun settingsPersistAndAccountIsChosenThenSignedOut() {
        // Added before launch so the account picker that the Settings screen starts can offer it.
        shadowOf(AccountManager.get(app)).addAccount(Account("ana@example.com", "com.google"))
        launch()
        settings() // the row that the screen changes
        openSettings()
        tap("Record calls")
        tap("Block list")
        until("the setting saved") { settings().recordCallsMode == RecordCallsMode.BLOCK_LIST }

        tap("Google account")
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = GoogleSignInStandIn.chooseAccount(app, picker.intent, "ana@example.com")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        until("the account saved") { settings().googleAccount == "ana@example.com" }
        until("the account shown") { ui.onAllNodes(hasText("ana@example.com")).fetchSemanticsNodes().isNotEmpty() }

        tap("Google account")
        until("signed out") { settings().googleAccount == null }
        // Signing out clears only the account; the earlier block-list setting survives in the same
        // row.
        assertEquals(RecordCallsMode.BLOCK_LIST, settings().recordCallsMode)
    }

    /** J18: Export diagnostics writes the report and offers it through a share chooser. */
    @Test fun diagnosticsExportStartsAShareChooser() {
        launch()
        openSettings()
        ui.onNodeWithText("Export diagnostics").performScrollTo().performClick()
        until("the chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT, which must be a SEND carrying
        // a stream Uri.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        // listFiles returns null when the Diagnostics folder is missing, so the !! then fails the
        // test at this point.
        assertTrue(File(app.getExternalFilesDir(null), "Diagnostics").listFiles()!!.isNotEmpty())
    }
}
