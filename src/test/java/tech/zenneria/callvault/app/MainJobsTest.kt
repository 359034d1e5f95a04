package tech.zenneria.callvault.app

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import tech.zenneria.callvault.MainActivity
import tech.zenneria.callvault.capture.OpusOggEncoder
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.StorageLocation
import tech.zenneria.callvault.service.RecordingNotifications
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.stubs.FakeAudio
import tech.zenneria.callvault.ui.components.CvTab
import tech.zenneria.callvault.util.FileNaming

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainJobsTest : AppJobs() {
    private fun shown(text: String) = ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A call of [words] spoken by espeak-ng, filed in the recordings folder and indexed by the app's import. */
    private fun call(words: String, number: String, direction: Direction = Direction.INCOMING): RecordingEntity {
        val at = System.currentTimeMillis() - 3_600_000
        val dir = RecordingStorage(app).recordingsDirectory(StorageLocation.SD_IF_PRESENT)
        val file = File(dir, FileNaming.audioFileName(at - at % 1000, direction, number, null))
        val wav = ByteBuffer.wrap(FakeAudio.speechWav(words).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val rate = wav.getInt(24)
        var data = 12
        while (wav.getInt(data) != 0x61746164) data += 8 + wav.getInt(data + 4)
        val speech = ShortArray((wav.limit() - data - 8) / 2) { wav.getShort(data + 8 + it * 2) }
        // Resampled to 16 kHz and encoded 20 ms a frame, as the capture does.
        val encoder = OpusOggEncoder(app, file, 16_000, 1, 24_000)
        encoder.start()
        val frames = speech.size * 16_000L / rate / 320 + 25
        for (index in 0 until frames) {
            val frame = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN)
            repeat(320) { frame.putShort(speech.getOrElse(((index * 320 + it) * rate / 16_000).toInt()) { 0 }) }
            encoder.encodeFrame(frame.array(), index * encoder.frameDurationUs)
        }
        encoder.finish(frames * encoder.frameDurationUs)
        runBlocking { app.recordingImporter.importUnindexed() }
        return runBlocking { db.recordingDao().mostRecent(50) }.single { it.fileUri == file.absolutePath }
    }

    /** J1: the startup chain writes its rows; the main window shows its four tabs and the banner. */
    @Test(timeout = 120_000) fun appStartsItsChainAndShowsTheMainWindow() {
        launch()
        until("the app's rows") { runBlocking { db.settingsDao().get() != null && db.appStateDao().get() != null } }
        CvTab.entries.forEach { ui.onNodeWithText(it.label).assertExists() }
        ui.onNodeWithText("Not armed").assertExists()
    }

    /** J8: imported calls show in Calls; the Type filter narrows them to the outgoing one. */
    @Test(timeout = 120_000) fun aRecordingShowsInCallsAndAFilterNarrowsIt() {
        call("Hello from the bank", "+447700900123")
        call("Calling the plumber back", "+447700900456", Direction.OUTGOING)
        launch()
        until("both calls") { shown("+447700900123") && shown("+447700900456") }
        tap("Type")
        tap("Outgoing")
        until("the outgoing call alone") { !shown("+447700900123") }
        assertTrue(shown("+447700900456"))
    }

    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun openPlayer(number: String) {
        until("the call in Calls") { shown(number) }
        ui.onAllNodes(hasText(number, substring = true) and hasClickAction())[0].performClick()
        until("the player") { shown("Verify hash") }
    }

    /** J9/J10: opening a recording, play then pause; notes typed in the player persist to its row. */
    @Test(timeout = 180_000) fun playerPlaysPausesAndNotesPersist() {
        val id = call("Hello from the bank", "+447700900123").id
        launch()
        openPlayer("+447700900123")
        // Play sits midway between the two 10-second skips.
        val (back, forward) = ui.onAllNodes(hasText("10") and hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot.center }
        val play = Offset((back.x + forward.x) / 2, back.y)
        ui.onRoot().performTouchInput { click(play) }
        until("playing") { activity.playerController.engine.isPlaying.value }
        ui.onRoot().performTouchInput { click(play) }
        until("paused") { !activity.playerController.engine.isPlaying.value }
        // The import left a note about the missing sidecar; the new note replaces it.
        ui.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextReplacement("Refund agreed")
        // The note is saved once the typing has rested 600 ms on the screen's clock.
        ui.mainClock.advanceTimeBy(1_000)
        until("the notes saved") { row(id)?.notes == "Refund agreed" }
    }

    /** J12: the RUN_BENCHMARK intent to MainActivity posts its result notification. */
    @Test(timeout = 300_000) fun benchmarkIntentPostsItsResult() {
        val id = call("One two three four five", "+447700900123").id
        launch(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_RUN_BENCHMARK)
            .putExtra(MainActivity.EXTRA_RECORDING_ID_BENCH, id))
        until("the benchmark result", 240_000) { shade.getNotification(RecordingNotifications.TEST_RESULT_NOTIFICATION_ID) != null }
        val result = shade.getNotification(RecordingNotifications.TEST_RESULT_NOTIFICATION_ID)
        assertEquals("Transcription benchmark", result.extras.getString("android.title"))
        assertTrue(result.extras.getString("android.text")!!.startsWith("Benchmark done"))
    }
}
