package tech.zenneria.callvault.finalise

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log

import java.io.File
import java.io.FileFilter

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.capture.CaptureResult
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.storage.RecordingStorage

/**
 * Recovers captures that were interrupted mid-write and left behind as
 * `capture-<ts>.ogg.part` files in the recordings directory.
 *
 * Any leftover `.part` is probed for duration/channels, then handed to the same
 * [RecordingFinaliser] the normal path uses, which gives each file its final name, so a later
 * run does not find it again. The route is unknown, so it is inferred from the channel
 * count and flagged in the diagnostics.
 */
@Singleton
class OrphanRecovery @Inject constructor(
    private val storage: RecordingStorage,
    private val settingsDao: SettingsDao,
    private val recordingDao: RecordingDao,
    private val finaliser: RecordingFinaliser,
    private val captureController: CaptureController,
    private val appScope: CoroutineScope,
) {

    /** Asynchronous — runs on the app scope, so it never blocks the caller. */
    fun recoverAsync() {
        // Two housekeeping passes, run one after the other:
        //  - salvage capture-*.ogg.part files the finaliser hasn't run on yet,
        //  - prune records whose file has since disappeared.
        appScope.launch {
            // Both passes run in one coroutine, so pruning starts only after recovery has
            // finished.
            recover()
            pruneMissing()
        }
    }

    /**
     * Removes records whose file no longer exists on disk *but whose parent directory
     * does* — i.e. the file was deleted out from under us.
     *
     * The "parent directory exists" guard keeps records whose whole storage root is gone
     * (for example a folder that is no longer reachable) instead of wiping them.
     */
    private suspend fun pruneMissing() {
        // Int.MAX_VALUE lifts the limit so every record is checked, not just the newest page.
        val candidates = recordingDao.mostRecent(Int.MAX_VALUE)
        val missing = candidates.filter { entity ->
            val file = File(entity.fileUri)
            // A path with no parent gives null here, which counts as false, so such a record is
            // kept.
            file.parentFile?.exists() == true && !file.exists()
        }
        if (missing.isEmpty()) return
        missing.forEach { entity ->
            Log.i(TAG, "pruning #${entity.id}: ${File(entity.fileUri).name} is no longer on disk")
            recordingDao.delete(entity.id)
        }
    }

    private suspend fun recover() {
        // Never finalise a file under an active writer: a pre-armed standby or a live capture
        // owns its `.part`.
        if (captureController.isPreArmed() || captureController.isRecording()) return

        // With no stored settings, the default entity picks the storage location.
        val settings = settingsDao.get() ?: SettingsEntity()
        val dir = storage.recordingsDirectory(settings.storageLocation)
        // listFiles gives null when the directory is missing or unreadable. orEmpty turns that
        // into an empty array, so the pass ends quietly.
        val orphans = dir.listFiles(FileFilter { it.isFile && it.name.endsWith(CaptureController.TEMP_SUFFIX) }).orEmpty()
        if (orphans.isEmpty()) return

        Log.i(TAG, "found ${orphans.size} interrupted capture(s) to recover")
        for (orphan in orphans) {
            // A `.part` modified within the quiet period may still be in use, so it is
            // skipped and left for a later run rather than guessed at here.
            if (System.currentTimeMillis() - orphan.lastModified() < QUIET_PERIOD_MS) {
                Log.i(TAG, "${orphan.name} is too recent to be sure it is abandoned; leaving it")
                continue
            }
            recoverOne(orphan)
        }
    }

    private suspend fun recoverOne(orphan: File) {
        val probe = probe(orphan)
        // A missing duration probes as 0, so a stream without one is deleted along with unreadable
        // files.
        if (probe == null || probe.durationMs <= 0L) {
            Log.w(TAG, "${orphan.name} holds no usable audio; removing")
            orphan.delete()
            return
        }

        // The name carries the start time (capture-<epochMillis>.ogg.part) — recover it so the
        // record reads when the call actually started, not when the app noticed it died.
        val startedAt = startedAtFromName(orphan.name)
            ?: (orphan.lastModified() - probe.durationMs)
        // For capture-1700000000000.ogg.part holding 45_000 ms, this ends at 1700000045000.
        // Without a parsable name, the start is the last write minus the duration, so the end
        // lands on the last write.
        val endedAt = startedAt + probe.durationMs
        // Two or more channels are read as the dual route with separate channels. One channel is
        // read as mixed.
        val stereo = probe.channelCount >= 2

        val capture = CaptureResult(
            file = orphan, // still .part here; the finaliser renames it before the record is made
            audioStartedAt = startedAt,
            connectedAt = startedAt,
            endedAt = endedAt,
            durationMs = probe.durationMs,
            preArmMs = 0L,
            route = if (stereo) CaptureRoute.SHIZUKU_DUAL else CaptureRoute.SHIZUKU_MIXED,
            channelMode = if (stereo) ChannelMode.SEPARATE else ChannelMode.MIXED,
            codec = "opus",
            bitrate = probe.bitrate,
            sampleRate = probe.sampleRate,
            uplinkPeak = null,
            downlinkPeak = null,
            mixedPeak = null,
            underrunFrames = 0,
            outputRoutes = emptyList(),
            notes = listOf(
                "recovered from an interrupted capture — the recording ended abnormally, " +
                    "so its final seconds may be missing and its capture route is inferred",
            ),
        )

        // Every recovered capture is filed as incoming with call waiting off.
        val id = finaliser.finalise(capture, Direction.INCOMING, callWaiting = false)
        Log.i(TAG, "recovered ${orphan.name} as #$id (${probe.durationMs}ms)")
    }

    private data class Probe(
        val durationMs: Long,
        val channelCount: Int,
        val sampleRate: Int,
        val bitrate: Int,
    )

    private fun probe(file: File): Probe? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            // Only the first audio track is used. With none, null is returned and the finally
            // block still releases the extractor.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            // getInteger throws when channel count or sample rate is absent. The catch turns that
            // into null, so the file is removed as unusable.
            Probe(
                // durationUs can be absent on a truncated stream — probe what we have rather than throw.
                durationMs = when {
                    // The duration is in microseconds. For example, 45_000_000 / 1000 gives 45_000
                    // ms.
                    format.containsKey(MediaFormat.KEY_DURATION) ->
                        format.getLong(MediaFormat.KEY_DURATION) / 1000
                    else -> 0L
                },
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                bitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    format.getInteger(MediaFormat.KEY_BIT_RATE)
                } else {
                    // An absent bitrate is recorded as 0 rather than failing the probe.
                    0
                },
            )
        } catch (t: Throwable) {
            Log.w(TAG, "could not read ${file.name}: ${t.message}")
            null
        } finally {
            // runCatching keeps a failing release from replacing the probe result or the caught
            // error.
            runCatching { extractor.release() }
        }
    }

    /** `capture-1700000000000.ogg.part` → 1700000000000. Null if the name no longer parses. */
    private fun startedAtFromName(name: String): Long? =
        name.removePrefix("capture-").removeSuffix(CaptureController.TEMP_SUFFIX).toLongOrNull()

    companion object {
        private const val TAG = "CV.Recovery"

        /** Older than this, a `.part` is treated as abandoned rather than a capture in flight. */
        private const val QUIET_PERIOD_MS = 60_000L
    }
}
