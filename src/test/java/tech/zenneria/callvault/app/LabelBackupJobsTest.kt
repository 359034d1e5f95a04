/*
 * Four end-to-end jobs run the real app under Robolectric through the AppJobs helpers. Each seeds
 * a recording or settings, launches MainActivity, drives the UI by visible text, and uses until to
 * wait for the database row, the files, the fake Drive or the UI to reach the expected state
 * before asserting.
 */
package tech.zenneria.callvault.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.telephony.TelephonyManager
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import tech.zenneria.callvault.service.RecordingService
import tech.zenneria.callvault.stubs.FakeAudio
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.zenneria.callvault.MainActivity
import tech.zenneria.callvault.data.model.BackupFailureCode
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.stubs.GoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LabelBackupJobsTest : AppJobs() {
    /** J13: the label prompt's intent opens the post-call sheet; Save labels the recording. */
    @Test fun labelIntentOpensTheSheetAndSaveLabels() {
        val rec = recording("Unlabelled call")
        // The label action carries the recording's id as the recording_id extra; the sheet is
        // found by its "Call ended" text.
        launch(Intent(app, MainActivity::class.java).setAction("tech.zenneria.callvault.action.LABEL_RECORDING")
            .putExtra("recording_id", rec.id))
        until("the sheet") { ui.onAllNodes(hasText("Call ended")).fetchSemanticsNodes().isNotEmpty() }
        // The first node that accepts text input is taken as the agent field; the test then
        // expects that text in agentName.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Jo at Acme")
        tap("Save")
        // labelledAt is awaited first because the save lands asynchronously; agentName is read
        // only after it is set.
        until("labelled") { row(rec.id)!!.labelledAt != null }
        assertEquals("Jo at Acme", row(rec.id)!!.agentName)
        until("the sheet gone") { ui.onAllNodes(hasText("Call ended")).fetchSemanticsNodes().isEmpty() }
    }

    /** J19: a failed backup shows its strip; retry asks for Drive consent, and once given the audio uploads. */
    @Test fun retryStripAsksConsentThenUploads() {
        val account = "ana@example.com"
        // Setup for the upload: a Google account on the device, an active network with internet
        // capability, and settings naming that same account.
        shadowOf(AccountManager.get(app)).addAccount(Account(account, "com.google"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        runBlocking { db.settingsDao().update(settings().copy(googleAccount = account)) }
        // The recording starts as FAILED with AUTH_EXPIRED, the failure that produces the sign-in
        // renewal strip.
        val rec = recording("Failed call") {
            it.copy(agentName = "Jo", reference = "R1", backupState = BackupState.FAILED,
                backupFailureCode = BackupFailureCode.AUTH_EXPIRED)
        }
        launch()
        until("the strip") { ui.onAllNodes(hasText("Google sign-in needs renewing")).fetchSemanticsNodes().isNotEmpty() }
        tap("Sign in and retry")
        // Retry starts the consent screen as an activity for result; the test waits until the
        // shadow records it.
        until("the consent screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, GoogleSignInStandIn.answerConsent(consent.intent, true), null)
        until("uploaded") { row(rec.id)!!.backupState == BackupState.UPLOADED }
        val audio = File(rec.fileUri)
        // single requires exactly one Drive file with the audio's name, and its bytes must equal
        // the local file's bytes.
        assertTrue(standIns.drive.files.single { it.name == audio.name }.bytes.contentEquals(audio.readBytes()))
        until("the strip gone") { ui.onAllNodes(hasText("Google sign-in needs renewing")).fetchSemanticsNodes().isEmpty() }
    }

    /** J7: two calls selected in Calls and deleted; the protected one stays with its file. */
    @Test fun bulkDeleteKeepsTheProtectedCall() {
        val kept = recording("Kept call") { it.copy(isProtected = true, agentName = "A", reference = "1") }
        val gone = recording("Gone call") { it.copy(agentName = "B", reference = "2") }
        launch()
        until("the rows") { ui.onAllNodes(hasText("Gone call")).fetchSemanticsNodes().isNotEmpty() }
        // A long press starts selection with Gone call, and a tap adds Kept call. With one of the
        // two protected, the action reads "Delete 1" and the note says it will be kept.
        ui.onNodeWithText("Gone call").performTouchInput { longClick() }
        ui.onNodeWithText("Kept call").performClick()
        ui.onNodeWithText("1 protected · will be kept").assertExists()
        tap("Delete 1")
        // The second tap confirms the deletion.
        tap("Delete")
        until("deleted") { row(gone.id) == null }
        // Deletion removes the file as well as the row; the protected call keeps both.
        assertFalse(File(gone.fileUri).exists())
        assertTrue(File(kept.fileUri).exists())
        assertNotNull(row(kept.id))
    }

    /** J3: during a recorded call the banner's Stop pill sends STOP, and the recording ends while the call goes on. */
    @Test fun bannerStopPillEndsTheRecording() {
        // Queues speech for the fake audio source, so the capture has something to record.
        FakeAudio.feedSpeech("Hello, this is Ana from the bank.")
        launch()
        // The service is built directly by Robolectric, not started by the app, so the test must
        // hand it any intents itself.
        val service = Robolectric.buildService(RecordingService::class.java).create()
        val telephony = app.getSystemService(TelephonyManager::class.java)!!
        // Sets the shadow call state and broadcasts the matching phone-state change, the same
        // number in both, so the app sees the call as ringing and then off-hook.
        fun phone(state: Int, extra: String) {
            shadowOf(telephony).setCallState(state, "+447700900123")
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+447700900123"))
        }
        try {
            phone(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING)
            phone(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK)
            until("recording") { service.get().captureController.isRecording() }
            until("the Stop pill") { ui.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isNotEmpty() }
            tap("Stop")
            // The system hands the service what the activity started.
            val stop = generateSequence { shadowOf(app).nextStartedService }.last { it.action == "tech.zenneria.callvault.action.STOP" }
            // Delivers that intent with flags 0 and start id 2.
            service.withIntent(stop).startCommand(0, 2)
            until("stopped") { !service.get().captureController.isPreArmed() }
            until("the pill gone") { ui.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isEmpty() }
            // The call must still be off-hook: stopping ends only the recording, not the call.
            assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, telephony.callState)
        } finally {
            // Runs even on failure, so the service is destroyed and the shadow audio source is
            // cleared before the next test.
            service.destroy()
            ShadowAudioRecord.clearSource()
        }
    }
}
