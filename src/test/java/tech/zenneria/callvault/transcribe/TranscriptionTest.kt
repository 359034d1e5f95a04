/*
 * Runs transcription end to end under Robolectric. setUp builds a database, a WhisperBridge, a
 * capture controller and a WorkManagerImpl whose worker factory makes TranscriptionWorker from
 * this test's own DAOs and bridge. It then installs that WorkManagerImpl as the process-wide
 * delegate, so the TranscriptionController queues its work there. record synthesises speech,
 * encodes it with the app's Opus encoder and inserts a matching row. transcribe queues an id and
 * polls the unique work until it settles. tearDown removes the delegate before closing anything
 * and puts the call state back to IDLE.
 */
package tech.zenneria.callvault.transcribe

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.util.Log
import androidx.hilt.work.WorkerAssistedFactory
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import java.io.File
import javax.inject.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.service.RecordingNotifications
import tech.zenneria.callvault.capture.MicCapture
import tech.zenneria.callvault.capture.OpusOggEncoder
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.TranscriptEntity
import tech.zenneria.callvault.data.db.entity.TranscriptSegmentEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.ExtractionKind
import tech.zenneria.callvault.data.model.TranscriptChannel
import tech.zenneria.callvault.data.model.TranscriptState
import tech.zenneria.callvault.di.AppModule
import tech.zenneria.callvault.shizuku.ShizukuManager
import tech.zenneria.callvault.stubs.PhoneCodecs
import tech.zenneria.callvault.stubs.ShadowOggMediaExtractor
import tech.zenneria.callvault.stubs.ShadowOggMediaMuxer
import tech.zenneria.callvault.telephony.CallState
import tech.zenneria.callvault.telephony.CallStateRepository
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOggMediaMuxer::class, ShadowOggMediaExtractor::class])
class TranscriptionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: CallVaultDatabase
    private lateinit var bridge: WhisperBridge
    private lateinit var controller: TranscriptionController
    private lateinit var workManager: WorkManagerImpl
    /**
     * Lazy, so the directory is made on first use. mkdirs matters because record calls
     * dir.list()!!, which would be null for a missing directory.
     */
    private val dir by lazy { File(context.filesDir, "Recordings").apply { mkdirs() } }

    @Before fun setUp() {
        PhoneCodecs.install()
        db = AppModule.database(context)
        bridge = WhisperBridge(context)
        val scope = CoroutineScope(Dispatchers.IO)
        val capture = CaptureController(context, ShizukuManager(context, db.appStateDao(), scope), MicCapture())
        // The worker is built by HiltWorkerFactory through the given assisted factory, under a
        // Configuration written as CallVaultApp.workManagerConfiguration writes it.
        val workerFactory = TranscriptionWorker_Factory.create(
            { db.recordingDao() }, { db.transcriptDao() }, { bridge }, { capture },
            { DetailExtractor(db.transcriptDao()) },
        )
        val assisted = TranscriptionWorker_AssistedFactory_Impl.create(workerFactory)
        // The map is keyed by the worker's class name, so only TranscriptionWorker requests are
        // built through the assisted factory.
        val hiltFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(
            mapOf(TranscriptionWorker::class.java.name to Provider<WorkerAssistedFactory<out ListenableWorker>> { assisted.get() }),
        )
        workManager = WorkManagerImpl(
            context,
            Configuration.Builder().setWorkerFactory(hiltFactory).setMinimumLoggingLevel(Log.INFO).build(),
        )
        // After this, WorkManager.getInstance(context) returns this instance, both inside the
        // controller and in transcribe's polling.
        WorkManagerImpl.setDelegate(workManager)
        // The controller keeps the bridge built above even if a test later reassigns the bridge
        // property.
        controller = TranscriptionController(context, db.recordingDao(), db.transcriptDao(), bridge)
    }

    @After fun tearDown() {
        // The delegate is cleared before close so nothing reaches an instance that is shutting
        // down.
        WorkManagerImpl.setDelegate(null)
        workManager.close()
        bridge.release()
        db.close()
        // Undoes the OFFHOOK that refusalsSetTheStatesTheWorkerSets leaves set.
        CallStateRepository.update(context, CallState.IDLE)
    }

    /**
     * espeak-ng runs with -m, so the break tag is read as markup: it puts a 1.5 s pause between
     * the two sentences, and the test expects at least two segments.
     */
    @Test fun spokenRecordingIsTranscribedThroughWorkManager() = runBlocking {
        val id = record("Thank you for calling. <break time=\"1500ms\"/> Please call me back tomorrow morning.")
        assertEquals(WorkInfo.State.SUCCEEDED, transcribe(id))
        val recording = db.recordingDao().byId(id)!!
        assertEquals(TranscriptState.DONE, recording.transcriptState)
        // single() requires exactly one transcript, and the recording row's channel mode is MIXED.
        val transcript = db.transcriptDao().forRecording(id).single()
        assertEquals(TranscriptChannel.MIXED to TranscriptState.DONE, transcript.channel to transcript.status)
        val segments = db.transcriptDao().segments(transcript.id)
        assertTrue(segments.size >= 2)
        // Consecutive segments must not overlap, and every segment must be non-empty and lie
        // inside the recording's duration.
        segments.zipWithNext { a, b -> assertTrue(a.endMs <= b.startMs) }
        segments.forEach { assertTrue(it.startMs >= 0 && it.startMs < it.endMs && it.endMs <= recording.durationMs) }
        for (word in listOf("calling", "tomorrow")) {
            // The failure message lists every segment's text, so a missed word shows what was
            // heard.
            assertTrue("$word in ${segments.map { it.text }}", db.transcriptDao().search(word).any { it.recordingId == id })
        }
        val posted = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(RecordingNotifications.TRANSCRIPT_READY_NOTIFICATION_ID)
        // The ready notification carries the recording's number as its text.
        assertEquals("+447700900123", posted.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    @Test fun amountAndDateInTranscriptBecomeExtractions() = runBlocking {
        // x.ogg is never written, so the row's size is 0. The extractor is called directly and
        // reads only the transcript segments.
        val id = db.recordingDao().insert(entity(File(dir, "x.ogg"), "00", 60_000))
        val transcriptId = db.transcriptDao().insert(
            TranscriptEntity(recordingId = id, channel = TranscriptChannel.MIXED, modelVersion = "m", language = "en",
                createdAt = 0, status = TranscriptState.DONE),
        )
        db.transcriptDao().insertSegments(listOf(
            TranscriptSegmentEntity(transcriptId = transcriptId, startMs = 0, endMs = 4_000,
                text = "The balance is £1,250.50, due on 12th of March 2025.", confidence = 0.9f),
        ))

        // extractFor returns how many extractions it stored, here one amount and one date.
        assertEquals(2, DetailExtractor(db.transcriptDao()).extractFor(id))
        val found = db.extractions(id)
        assertEquals(setOf(ExtractionKind.AMOUNT to "£1,250.50", ExtractionKind.DATE to "12th of March 2025"), found)
    }

    /**
     * Three cases run in sequence. Each recording is new, and transcribe watches only work queued
     * after its own call.
     */
    @Test fun refusalsSetTheStatesTheWorkerSets() = runBlocking {
        // The file changed after it was hashed.
        val changed = record("Hello.")
        // One extra byte makes the file's hash differ from the stored sha256. The worker fails and
        // creates no transcript row.
        File(db.recordingDao().byId(changed)!!.fileUri).appendBytes(byteArrayOf(1))
        assertEquals(WorkInfo.State.FAILED, transcribe(changed))
        assertEquals(TranscriptState.FAILED, db.recordingDao().byId(changed)!!.transcriptState)
        assertTrue(db.transcriptDao().forRecording(changed).isEmpty())

        // No model asset to load.
        val noModel = record("Hello.")
        // Workers created from here on get a bridge whose AssetManager has no assets, through the
        // provider lambda in setUp.
        bridge = WhisperBridge(object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = AssetManager()
        })
        assertEquals(WorkInfo.State.FAILED, transcribe(noModel))
        assertEquals(TranscriptState.FAILED, db.recordingDao().byId(noModel)!!.transcriptState)

        // A call in progress defers the run without touching the recording.
        CallStateRepository.update(context, CallState.OFFHOOK)
        // y.ogg is never written. The worker must defer on the call state alone, without reading
        // the file.
        val during = db.recordingDao().insert(entity(File(dir, "y.ogg"), "00", 1_000))
        // finished = false returns once the work has been attempted and is back in ENQUEUED, which
        // is a deferral rather than a failure.
        assertEquals(WorkInfo.State.ENQUEUED, transcribe(during, finished = false))
        assertNull(db.recordingDao().byId(during)!!.transcriptState)
    }

    /**
     * Sets up the rows a killed process would leave: the recording and its transcript both
     * RUNNING, with no work behind them.
     */
    @Test fun reconcileFailsWhatADeadProcessLeftRunning() = runBlocking {
        val id = db.recordingDao().insert(entity(File(dir, "z.ogg"), "00", 1_000))
        db.recordingDao().setTranscriptState(id, TranscriptState.RUNNING, null)
        db.transcriptDao().insert(
            TranscriptEntity(recordingId = id, channel = TranscriptChannel.MIXED, modelVersion = "m", language = "en",
                createdAt = 0, status = TranscriptState.RUNNING),
        )
        controller.reconcileStuckState()
        assertEquals(TranscriptState.FAILED, db.recordingDao().byId(id)!!.transcriptState)
        val transcript = db.transcriptDao().forRecording(id).single()
        assertEquals(TranscriptState.FAILED to "the app stopped unexpectedly", transcript.status to transcript.failureReason)
    }

    @Test fun benchmarkSweepReportsEachModelAndThreadCount() = runBlocking {
        val id = record("Thank you for calling.")
        val reports = TranscriptionBenchmark(context, bridge, db.recordingDao(), Dispatchers.IO).sweep(id)

        // Thread counts are 4, half the cores clamped to 1..8, and all cores, deduplicated and
        // ascending. For example, 8 cores give [4, 8], 2 cores give [1, 2, 4], and 1 core gives
        // [1, 4], because 1/2 = 0 is clamped to 1.
        val cores = Runtime.getRuntime().availableProcessors()
        val threads = listOf(4, (cores / 2).coerceIn(1, 8), cores).distinct().sorted()
        // Reports are expected grouped by model, base before small, with each model running every
        // thread count in ascending order.
        assertEquals(
            listOf(TranscriptionBenchmark.MODEL_BASE_EN, TranscriptionBenchmark.MODEL_SMALL_EN).flatMap { m -> threads.map { m to it } },
            reports.map { it.modelAsset to it.threads },
        )
        reports.forEach {
            assertNull(it.failure)
            assertTrue(it.segments > 0 && it.factorOfCall > 0f && it.line.contains("xCall="))
        }
    }

    /** Speech from espeak-ng, encoded to Ogg Opus by the app's encoder between a second of quiet each side. */
    private suspend fun record(text: String): Long {
        // The text reaches the script as $1 rather than being pasted into it, and the trailing
        // "sh" fills $0. sox turns espeak-ng's WAV into raw 16 kHz mono 16-bit signed
        // little-endian PCM without dither. Both tools must be on the PATH.
        val pcm = ProcessBuilder("sh", "-c",
            "espeak-ng -m -v en-us+f2 -s 165 --stdout \"$1\" | sox -D -t wav - -t raw -r 16000 -c 1 -b 16 -e signed -L -", "sh", text)
            .start().inputStream.readBytes()
        // 16 000 samples × 2 bytes is one second of 16 kHz 16-bit mono silence.
        val quiet = ByteArray(32_000)
        val audio = quiet + pcm + quiet
        // Every record writes an audio file and a sidecar, so the timestamp in the name steps by 2
        // 000 ms per recording and names never collide.
        val file = File(dir, FileNaming.audioFileName(1_700_000_000_000 + dir.list()!!.size * 1_000L, Direction.INCOMING, "+447700900123", null))
        val encoder = OpusOggEncoder(context, file, 16_000, 1, 24_000)
        encoder.start()
        // 640 bytes is 320 samples, which is 20 ms at this format. Trailing bytes short of a frame
        // are dropped. For example, 70 400 bytes gives 110 frames and a 2 200 ms duration.
        val frames = audio.size / 640
        for (i in 0 until frames) encoder.encodeFrame(audio.copyOfRange(i * 640, i * 640 + 640), i * encoder.frameDurationUs)
        encoder.finish(frames * encoder.frameDurationUs)
        // An empty JSON sidecar is written under the name FileNaming gives it.
        File(dir, FileNaming.sidecarFileName(file.name)).writeText("{}")
        // The hash is taken from the finished file, so the worker's check passes unless the file
        // is changed later.
        return db.recordingDao().insert(entity(file, Hashing.sha256(file), frames * 20L))
    }

    private fun entity(file: File, sha256: String, durationMs: Long) = RecordingEntity(
        fileUri = file.absolutePath, numberE164 = "+447700900123", direction = Direction.INCOMING,
        startedAt = 1_700_000_000_000, durationMs = durationMs, fileSizeBytes = file.length(), sha256 = sha256,
        captureRoute = CaptureRoute.MIC_FALLBACK, channelMode = ChannelMode.MIXED, codec = "opus", bitrate = 24,
    )

    /**
     * Takes the first emission only and reduces it to a set of kind and value pairs, so the
     * comparison ignores order.
     */
    private suspend fun CallVaultDatabase.extractions(id: Long) =
        transcriptDao().observeExtractions(id).first().map { it.kind to it.value }.toSet()

    /**
     * Queues [id] through the controller and waits for its work to finish (or, with [finished]
     * false, to be back in the queue after a run).
     */
    private fun transcribe(id: Long, finished: Boolean = true): WorkInfo.State {
        fun infos() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("callvault-transcription").get()
        // Work ids that already exist under the unique name are excluded, so an earlier case's
        // finished work is never mistaken for this one.
        val earlier = infos().map { it.id }.toSet()
        controller.transcribe(id)
        val deadline = System.currentTimeMillis() + 180_000
        while (System.currentTimeMillis() < deadline) {
            // Runs anything posted to the paused Robolectric main looper, such as the
            // notification, before each check.
            shadowOf(Looper.getMainLooper()).idle()
            val work = infos().firstOrNull { it.id !in earlier }
            if (work != null && (work.state.isFinished || (!finished && work.runAttemptCount > 0 && work.state == WorkInfo.State.ENQUEUED))) {
                return work.state
            }
            Thread.sleep(50)
        }
        error("transcription work did not finish")
    }
}
