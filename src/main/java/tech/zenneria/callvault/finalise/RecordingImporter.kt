package tech.zenneria.callvault.finalise

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject
import tech.zenneria.callvault.capture.CaptureController
import tech.zenneria.callvault.capture.CaptureResult
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.storage.RecordingStorage
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

/**
 * Recovers recordings that are on disk but unknown to the database.
 *
 * The metadata of each such file is reconstructed from its sidecar where one
 * exists, and otherwise from the filename and the audio stream. A file that
 * arrived without a sidecar gets one written after its row is inserted.
 */
@Singleton
class RecordingImporter @Inject constructor(
    private val storage: RecordingStorage,
    private val settingsDao: SettingsDao,
    private val recordingDao: RecordingDao,
    private val sidecarWriter: SidecarWriter,
    private val captureController: CaptureController,
    private val directoryDao: DirectoryDao,
) {

    data class Outcome(
        val imported: Int,
        /** Already known to the database, so left alone. */
        val skipped: Int,
        /** Found, but could not be imported. */
        val failed: Int,
    ) {
        /**
         * Counts every file listed on disk, whichever way it ended.
         */
        val total: Int get() = imported + skipped + failed
    }

    /**
     * Index every recording file on disk that has no database row.
     *
     * Best-effort per file, and idempotent: a file that is already indexed is
     * skipped, so running it twice imports nothing the second time.
     *
     * A recording in progress has its `.ogg.part` excluded by name, and the
     * import refuses to run at all while capture is pre-armed or recording.
     */
    suspend fun importUnindexed(): Outcome {
        // Refusing here keeps a file that is still being written from being hashed and indexed
        // half-finished.
        if (captureController.isPreArmed() || captureController.isRecording()) {
            Log.i(TAG, "capture in progress — not importing now")
            return Outcome(0, 0, 0)
        }

        // With no settings row yet, the defaults choose the directory.
        val settings = settingsDao.get() ?: SettingsEntity()
        val recordingsDir = storage.recordingsDirectory(settings.storageLocation)

        val onDisk = recordingsDir.listFiles { file ->
            file.isFile &&
                file.name.endsWith(AUDIO_SUFFIX) &&
                !file.name.endsWith(CaptureController.TEMP_SUFFIX)
        }?.sortedBy { it.name }.orEmpty()
        // Both a missing directory (listFiles gives null) and an empty one end here.
        if (onDisk.isEmpty()) return Outcome(0, 0, 0)

        // Membership is by absolute path, matching the fileUri stored on insert. The same audio
        // under a different directory counts as unindexed.
        val known = recordingDao.allFileUris().toHashSet()
        val unindexed = onDisk.filterNot { it.absolutePath in known }
        if (unindexed.isEmpty()) return Outcome(0, onDisk.size, 0)

        Log.i(TAG, "${unindexed.size} un-indexed recording(s) in ${recordingsDir.name}")

        var imported = 0
        var failed = 0
        for (file in unindexed) {
            // A throwing file is logged and counted as failed, and the loop goes on to the rest;
            // a cancelled import stops.
            val id = runCatching { importOne(file) }
                .onFailure { if (it is CancellationException) throw it; Log.e(TAG, "could not import ${file.name}: ${it.message}") }
                .getOrNull()
            if (id != null) imported++ else failed++
        }
        // Skipped files are those on disk already having a row.
        return Outcome(imported, onDisk.size - unindexed.size, failed)
    }

    /**
     * @return the new recording id, or null if the file is not a usable recording.
     */
    private suspend fun importOne(audio: File): Long? {
        val recordingsDir = audio.parentFile
        val sidecarFile = File(recordingsDir, FileNaming.sidecarFileName(audio.name))

        // A sidecar that exists but does not parse is treated as absent.
        val sidecar = sidecarFile.takeIf { it.isFile }?.let {
            // An unreadable or malformed sidecar yields null here, the same as no sidecar.
            runCatching { JSONObject(it.readText()) }.getOrNull()
        }

        val sha256 = Hashing.sha256(audio)
        val name = parseName(audio.name)
        val probed = probe(audio)

        // Without a sidecar, only a readable audio stream can supply any metadata. When neither is
        // present the file is counted as failed.
        if (sidecar == null && probed == null) {
            Log.w(TAG, "${audio.name}: no sidecar and no readable audio stream — skipping")
            return null
        }

        // The row always keeps the file's real hash; a sidecar hash that
        // differs from it is logged and recorded in the integrity note.
        val claimedHash = sidecar?.optStringOrNull("sha256")
        // Hex case is ignored so that an uppercase claimed hash still matches.
        val hashMismatch = claimedHash != null && !claimedHash.equals(sha256, ignoreCase = true)
        if (hashMismatch) {
            Log.e(
                TAG,
                "${audio.name}: sidecar claims $claimedHash, file hashes to $sha256 — " +
                    "importing with the real hash and flagging it",
            )
        }

        // Field by field, sidecar first, and only then filename / container.
        val durationMs = sidecar?.optLong("duration_ms", 0L)?.takeIf { it > 0 }
            ?: probed?.durationMs
            ?: 0L
        // The last fallback treats the file's mtime as the moment recording stopped. For example,
        // an mtime of 1,000,000 ms with a 60,000 ms duration gives a start of 940,000. With no
        // duration known, the mtime itself becomes the start.
        val startedAt = sidecar?.optLong("started_at", 0L)?.takeIf { it > 0 }
            ?: name?.startedAt
            // Last resort: the file's own mtime minus the duration.
            ?: (audio.lastModified() - durationMs)
        val channelMode = sidecar?.optString("channel_mode")?.let(ChannelMode::fromWire)
            ?: if ((probed?.channelCount ?: 1) >= 2) ChannelMode.SEPARATE else ChannelMode.MIXED
        val captureRoute = sidecar?.optString("capture_route")?.let(CaptureRoute::fromWire)
            ?: if (channelMode == ChannelMode.SEPARATE) {
                // Without a sidecar the route is inferred from the channel mode.
                CaptureRoute.SHIZUKU_DUAL
            } else {
                CaptureRoute.SHIZUKU_MIXED
            }
        val direction = sidecar?.optString("direction")?.let(Direction::fromWire)
            ?: name?.direction
            ?: Direction.INCOMING
        // Without a sidecar, the raw filename number fills both fields unchanged.
        val numberE164 = sidecar?.optStringOrNull("number_e164") ?: name?.number
        val numberRaw = sidecar?.optStringOrNull("number_raw") ?: name?.number

        // The organisation is looked up only by the E.164 number. With none, it stays null.
        val organisationId = numberE164?.let { directoryDao.entryForNumber(it)?.organisationId }

        val entity = RecordingEntity(
            fileUri = audio.absolutePath,
            numberRaw = numberRaw,
            numberE164 = numberE164,
            direction = direction,
            startedAt = startedAt,
            durationMs = durationMs,
            fileSizeBytes = audio.length(),
            organisationId = organisationId,
            contactNameSnapshot = sidecar?.optStringOrNull("contact_name") ?: name?.contactName,
            notes = importNote(
                hadSidecar = sidecar != null,
                hashMismatch = hashMismatch,
                claimedHash = claimedHash,
            ),
            sha256 = sha256,
            captureRoute = captureRoute,
            channelMode = channelMode,
            codec = sidecar?.optStringOrNull("codec") ?: "opus",
            bitrate = sidecar?.optInt("bitrate", 0)?.takeIf { it > 0 }
                ?: probed?.bitrate
                ?: 0,
            simSlot = sidecar?.optIntOrNull("sim_slot"),
            backupState = BackupState.PENDING,
        )

        // The row is inserted before the sidecar is written so that the sidecar can carry the new
        // id. A failed sidecar write leaves the row in place, and later runs skip this file as
        // indexed, so they never retry the sidecar.
        val id = recordingDao.insert(entity)

        // A file that arrived without a sidecar gets one reconstructed for it.
        if (sidecar == null) {
            // A sidecar write failure is logged only; the import still returns the id.
            runCatching {
                sidecarWriter.write(
                    sidecarFile = sidecarFile,
                    recording = entity.copy(id = id),
                    capture = reconstructedCapture(
                        audio = audio,
                        startedAt = startedAt,
                        durationMs = durationMs,
                        route = captureRoute,
                        channelMode = channelMode,
                        probed = probed,
                    ),
                    directionSource = if (name?.direction != null) SOURCE_FILENAME else SOURCE_ASSUMED,
                    nameSource = if (name?.contactName != null) SOURCE_FILENAME else SOURCE_ASSUMED,
                    callLogMatched = false,
                    callWaiting = false,
                )
            }.onFailure {
                Log.w(TAG, "imported #$id but could not write a sidecar: ${it.message}")
            }
        }

        Log.i(
            TAG,
            "imported #$id ${audio.name} (${audio.length()} bytes, ${durationMs}ms, " +
                "route=${captureRoute.wire}, sidecar=${sidecar != null})",
        )
        return id
    }

    private fun importNote(hadSidecar: Boolean, hashMismatch: Boolean, claimedHash: String?): String =
        when {
            hashMismatch ->
                "Imported into this install. The audio does NOT match the SHA-256 recorded " +
                    "in its sidecar ($claimedHash) — the file has changed since it was " +
                    "recorded. Treat its integrity as unproven."
            hadSidecar ->
                "Imported into this install from its sidecar; hash verified against the file on disk."
            else ->
                "Imported into this install. No sidecar was present, so its details were " +
                    "reconstructed from the filename and the audio stream and may be incomplete."
        }

    /**
     * A [CaptureResult] is needed only to satisfy [SidecarWriter]. It carries
     * the values observed or parsed for this file, and its
     * [CaptureResult.notes] say that it was reconstructed at import.
     */
    private fun reconstructedCapture(
        audio: File,
        startedAt: Long,
        durationMs: Long,
        route: CaptureRoute,
        channelMode: ChannelMode,
        probed: Probe?,
    ): CaptureResult = CaptureResult(
        file = audio,
        audioStartedAt = startedAt,
        connectedAt = startedAt,
        endedAt = startedAt + durationMs,
        durationMs = durationMs,
        preArmMs = 0L,
        route = route,
        channelMode = channelMode,
        codec = "opus",
        bitrate = probed?.bitrate ?: 0,
        sampleRate = probed?.sampleRate ?: 0,
        uplinkPeak = null,
        downlinkPeak = null,
        mixedPeak = null,
        underrunFrames = 0,
        outputRoutes = emptyList(),
        notes = listOf(
            "sidecar reconstructed at import — this file arrived without one, so its " +
                "capture diagnostics are unknown and its metadata comes from the filename",
        ),
    )

    // --- filename ----------------------------------------------------------

    /**
     * Parses `<yyyy-MM-dd_HHmmss>__<in|out|call>__<number>__<contact>.ogg`.
     *
     * The name is split into at most four parts on `__`, so a contact name
     * that itself contains `__` stays whole in the last part. Returns null
     * when fewer than three parts are present.
     */
    private fun parseName(fileName: String): ParsedName? {
        val stem = fileName.removeSuffix(AUDIO_SUFFIX)
        // For example, `<ts>__in__<number>__A__B` yields the contact `A__B`.
        val parts = stem.split("__", limit = 4)
        if (parts.size < 3) return null

        // A fresh formatter is made per call, with a fixed locale. The result is read in the
        // device's current time zone. A first part that does not parse leaves startedAt null
        // instead of failing the name.
        val startedAt = runCatching {
            SimpleDateFormat(TIMESTAMP_PATTERN, Locale.UK).parse(parts[0])?.time
        }.getOrNull()

        val direction = when (parts[1]) {
            "in" -> Direction.INCOMING
            "out" -> Direction.OUTGOING
            "call" -> Direction.UNKNOWN
            else -> null
        }
        // The placeholder segment and a blank segment both become a null number.
        val number = parts[2].takeIf { it.isNotBlank() && it != UNKNOWN_NUMBER }
        val contact = parts.getOrNull(3)?.takeIf { it.isNotBlank() }

        return ParsedName(startedAt, direction, number, contact)
    }

    // --- container ---------------------------------------------------------

    private data class Probe(
        val durationMs: Long,
        val channelCount: Int,
        val sampleRate: Int,
        val bitrate: Int,
    )

    private data class ParsedName(
        val startedAt: Long?,
        val direction: Direction?,
        val number: String?,
        val contactName: String?,
    )

    private fun probe(file: File): Probe? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            // Only the first track with an audio MIME type is probed. With none, the probe is
            // null.
            val audioIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return null

            val format = extractor.getTrackFormat(audioIndex)
            Probe(
                durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // KEY_DURATION is in microseconds, so 61,500,000 becomes 61,500 ms.
                    format.getLong(MediaFormat.KEY_DURATION) / 1000
                } else {
                    0L
                },
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                bitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    format.getInteger(MediaFormat.KEY_BIT_RATE)
                } else {
                    0
                },
            )
        } catch (t: Throwable) {
            Log.w(TAG, "could not read ${file.name}: ${t.message}")
            null
        } finally {
            // Release runs on every path, including the early return when no audio track is found.
            // Its own failure is swallowed so it cannot replace the result or the original
            // exception.
            runCatching { extractor.release() }
        }
    }

    // --- json --------------------------------------------------------------

    /** `optString` turns a JSON-null field into the string "null". */
    private fun JSONObject.optStringOrNull(key: String): String? {
        // isNull is true both for an absent key and for a JSON null.
        if (isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * A present but non-numeric value falls back to optInt's 0.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (isNull(key)) null else optInt(key)

    companion object {
        private const val TAG = "CV.Import"

        /** Where a reconstructed sidecar's direction and contact came from. */
        private const val SOURCE_FILENAME = "filename"
        private const val SOURCE_ASSUMED = "assumed"

        /** Filename number segment that stands for no known number. */
        private const val UNKNOWN_NUMBER = "unknown"
        private const val AUDIO_SUFFIX = ".ogg"
        private const val TIMESTAMP_PATTERN = "yyyy-MM-dd_HHmmss"
    }
}
