package tech.zenneria.callvault.finalise

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import tech.zenneria.callvault.backup.BackupQueue
import tech.zenneria.callvault.capture.CaptureResult
import tech.zenneria.callvault.data.db.dao.AppStateDao
import tech.zenneria.callvault.data.db.dao.DirectoryDao
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.data.model.BackupState
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.data.model.PostCallMode
import tech.zenneria.callvault.telephony.BroadcastWatchdog
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.util.FileNaming
import tech.zenneria.callvault.util.Hashing

/**
 * Turns a finished capture into a filed Recording.
 *
 * Steps:
 *   1. Reject captures that are silent or carry no usable audio.
 *   2. Match the capture to its call-log entry (not for VoIP captures) and resolve direction and name.
 *   3. Apply RecordingRules (keep or discard).
 *   4. Rename the file to its final name and hash it (SHA-256).
 *   5. Insert into the recordings table (backup state PENDING).
 *   6. Write the JSON sidecar alongside the audio file.
 *   7. Update app state, post the labelling prompt, queue the backup and run the retention sweep.
 */
@Singleton
class RecordingFinaliser @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsDao: SettingsDao,
    private val callLogLookup: CallLogLookup,
    private val numberNormaliser: NumberNormaliser,
    private val nameResolver: NameResolver,
    private val directoryDao: DirectoryDao,
    private val sidecarWriter: SidecarWriter,
    private val recordingDao: RecordingDao,
    private val appStateDao: AppStateDao,
    private val rules: RecordingRules,
    private val retentionSweeper: RetentionSweeper,
    private val backupQueue: BackupQueue,
) {
    /**
     * @param inferredDirection the CallStateMachine's guess. The call log's direction is
     *   looked at first; this is used only as a fallback.
     */
    suspend fun finalise(
        capture: CaptureResult,
        inferredDirection: Direction,
        callWaiting: Boolean,
        voipContact: String? = null,
    ): Long? {
        trace("finalising: route=${capture.route.wire} ${capture.durationMs}ms contact=${voipContact ?: "-"}")

        // A capture silent on every channel, or with no usable audio at all, is not filed.
        if (capture.hasAudio && capture.isSilent()) {
            Log.e(TAG, "capture was completely silent on every channel (${capture.route.wire}) — not filing it")
            capture.file.delete()
            trace("NOT FILED: silent on every channel (${capture.route.wire})")
            notifyNotRecorded(capture, voipContact = voipContact)
            return null
        }
        if (!capture.hasAudio) {
            Log.e(
                TAG,
                "capture produced no usable audio (" +
                    "${capture.file.length()} bytes, ${capture.durationMs}ms): ${capture.notes.joinToString("; ")}"
            )
            trace("NOT FILED: no usable audio (${capture.file.length()}b ${capture.durationMs}ms)")
            capture.file.delete()
            return null
        }

        // A VoIP capture has no call-log row to find, so only the other captures are
        // matched against the call log.
        val voip = capture.route == CaptureRoute.VOIP_MIXED
        val entry = if (voip) null else callLogLookup.findEntryFor(
            capture.audioStartedAt, capture.connectedAt,
        )

        // The call log's direction wins over the state machine's inference.
        val direction = when {
            // A VoIP capture is always UNKNOWN, even when the state machine inferred a direction.
            voip -> Direction.UNKNOWN
            entry?.direction != null -> entry.direction!!
            else -> inferredDirection
        }
        // Nothing is logged for VoIP or unmatched captures, because entry is null there.
        if (entry?.direction != null && entry.direction != inferredDirection) {
            Log.w(
                TAG,
                "direction disagreement: state machine said ${inferredDirection.wire}, " +
                    "call log says ${entry.direction?.wire} — trusting the call log",
            )
        }
        val numberRaw = entry?.number
        // A null or unnormalisable number gives null here. The rules then see the number as
        // unknown and no directory entry is looked up.
        val numberE164 = numberNormaliser.toE164(numberRaw)
        val resolvedName = if (voip) {
            // A blank or whitespace-only contact counts as no name.
            val name = voipContact?.trim()?.takeIf { it.isNotEmpty() }
            if (name != null) {
                ResolvedName(name, ResolvedName.Source.VOIP_NOTIFICATION)
            } else {
                ResolvedName(null, ResolvedName.Source.NONE)
            }
        } else {
            nameResolver.resolve(entry?.cachedName, numberE164)
        }
        val sim = callLogLookup.simSlotFor(entry?.phoneAccountId)

        // With no settings row yet, the rules use SettingsEntity defaults.
        val settings = settingsDao.get() ?: SettingsEntity()
        // The same directory entry supplies the rule below and the recording's orgId.
        val directoryEntryForRules = numberE164?.let { directoryDao.entryForNumber(it) }
        val rule = directoryEntryForRules?.recordRule
        // Rules run before the rename, so a discarded capture is deleted under its temporary name
        // and never gets a final name or a row.
        val decision = rules.evaluate(
            settings = settings,
            durationMs = capture.durationMs,
            // A cached call-log name or a contacts match counts as a known name.
            isKnownContact = resolvedName.source == ResolvedName.Source.CALL_LOG_CACHED ||
                resolvedName.source == ResolvedName.Source.CONTACTS_LOOKUP,
            hasNumber = numberE164 != null,
            rule = rule,
        )
        when (decision) {
            is RecordingRules.Decision.Discard -> {
                Log.i(TAG, "discarding capture: ${decision.reason}")
                capture.file.delete()
                trace("NOT FILED: rule — ${decision.reason}")
                return null
            }
            RecordingRules.Decision.Keep -> Unit
        }

        // Move the audio file to its final name. If the name is taken, append a counter.
        val finalName = FileNaming.audioFileName(
            capturedAt = capture.audioStartedAt,
            direction = direction,
            numberE164 = numberE164,
            contactNameSnapshot = resolvedName.name,
        )
        // The file is renamed before hashing and before the insert, so the stored path and SHA-256
        // both describe the file under its final name.
        val finalFile = renameToFinal(capture.file, finalName)
        val sha = Hashing.sha256(finalFile)

        val recording = RecordingEntity(
            fileUri = finalFile.absolutePath,
            numberRaw = numberRaw,
            numberE164 = numberE164,
            direction = direction,
            startedAt = capture.audioStartedAt,
            durationMs = capture.durationMs,
            fileSizeBytes = finalFile.length(),
            organisationId = directoryEntryForRules?.organisationId,
            contactNameSnapshot = resolvedName.name,
            sha256 = sha,
            captureRoute = capture.route,
            channelMode = capture.channelMode,
            codec = capture.codec,
            bitrate = capture.bitrate,
            simSlot = sim,
            backupState = BackupState.PENDING,
        )
        // The entity built above has no id yet. The id returned here is copied into the sidecar
        // record and the label prompt.
        val id = recordingDao.insert(recording)
        // Where the recorded direction came from.
        val directionSource = if (entry?.direction != null) SOURCE_CALL_LOG else if (voip) SOURCE_NONE else SOURCE_STATE_MACHINE

        // The sidecar lives next to the audio file.
        val sidecarFile = File(finalFile.parentFile, FileNaming.sidecarFileName(finalFile.name))
        sidecarWriter.write(
            sidecarFile = sidecarFile,
            recording = recording.copy(id = id),
            capture = capture,
            directionSource = directionSource,
            nameSource = resolvedName.source.wire,
            callLogMatched = entry != null,
            callWaiting = callWaiting,
        )

        // The row is ensured first so the setters that follow write to an existing row.
        appStateDao.ensureRow()
        appStateDao.setLastRecordingAt(capture.audioStartedAt)
        appStateDao.setCurrentCaptureRoute(capture.route)

        // The prompt runs after the insert because it needs the new id.
        promptForLabels(id, recording.copy(id = id))

        // Queue the backup upload with retries.
        backupQueue.runWithRetries()

        // The sweep runs last, once the new recording is already in the table.
        retentionSweeper.sweep()

        Log.i(
            TAG,
            "finalised #$id ${finalFile.name} (${finalFile.length()} bytes, " +
                "${capture.durationMs}ms, route=${capture.route.wire})",
        )
        trace("filed #$id ${finalFile.name}")
        return id
    }

    /** Watchdog trace — guarded, and never allowed to break a recording. */
    private fun trace(line: String) = try { BroadcastWatchdog.trace(context, line) } catch (_: Throwable) { }

    /** Post the post-call labelling notification unless the user has switched it off. */
    private suspend fun promptForLabels(id: Long, recording: RecordingEntity) {
        // The setting is read again here, and a missing row means NOTIFY.
        val mode = settingsDao.get()?.postCallMode ?: PostCallMode.NOTIFY
        if (mode == PostCallMode.OFF) return
        // Name first, then the E.164 number, then a fixed label.
        val who = recording.contactNameSnapshot ?: recording.numberE164 ?: "Unknown number"
        val summary = "$who · ${CvFormat.duration(recording.durationMs)}"
        // The recording is already filed, so a failed prompt is only logged.
        try {
            tech.zenneria.callvault.service.RecordingNotifications
                .postLabelPrompt(context, id, summary)
        } catch (t: Throwable) {
            Log.w(TAG, "could not post the labelling prompt: ${t.message}")
        }
    }

    /**
     * Tells the user that a finished call was not filed because its audio was silent.
     */
    private suspend fun notifyNotRecorded(capture: CaptureResult, voipContact: String? = null) {
        // Label it properly: an app call has no number behind it.
        val voip = capture.route == CaptureRoute.VOIP_MIXED
        // Silent captures return before the main lookup, so the notice repeats the call-log lookup
        // itself to label the call.
        val entry = if (voip) null else callLogLookup.findEntryFor(
            capture.audioStartedAt, capture.connectedAt,
        )
        val what = if (voip) {
            voipContact?.trim()?.takeIf { it.isNotEmpty() } ?: "App call"
        } else {
            // If the number can't be normalised, the raw call-log number is shown instead.
            numberNormaliser.toE164(entry?.number) ?: entry?.number ?: "Unknown number"
        }
        val detail = when (capture.route) {
            CaptureRoute.MIC_FALLBACK ->
                "Shizuku was not running, so CallVault fell back to the microphone — and Android " +
                    "silences microphone access for apps in the background. Re-arm Shizuku to record calls."
            CaptureRoute.VOIP_MIXED ->
                "The app call produced no audio. VoIP capture is best-effort: it depends on a " +
                    "source the platform does not document for this purpose, and it can stop working after a system update."
            else -> "The call audio tap returned silence on every channel. Check the Health screen before the next call that matters."
        }
        try {
            tech.zenneria.callvault.service.RecordingNotifications.postNotRecorded(
                context,
                summary = "$what · ${CvFormat.duration(capture.durationMs)}",
                reason = detail,
            )
        } catch (_: Throwable) {
            // Posting the notice is best-effort.
        }
    }

    private fun renameToFinal(source: File, finalName: String): File {
        // A capture file with no parent throws IllegalStateException out of finalise. At that
        // point the rules have kept the capture but no row exists.
        val parent = source.parentFile
            ?: error("capture file has no parent directory")
        var dest = File(parent, finalName)
        var n = 2
        while (dest.exists()) {
            // On a clash, a counter goes before the extension and counts up from 2, so "x.ogg"
            // becomes "x-2.ogg", then "x-3.ogg". A name without ".ogg" still gets ".ogg" after the
            // counter.
            dest = File(parent, finalName.removeSuffix(SUFFIX_OGG) + "-$n$SUFFIX_OGG")
            n++
        }
        // If renameTo fails, the copy uses overwrite = false, so copyTo throws if dest has
        // appeared since the exists() loop. That exception leaves finalise before the insert.
        if (!source.renameTo(dest)) {
            // Rename can fail, e.g. across filesystems. Fall back to copy + delete.
            Log.w(TAG, "rename failed, copying instead")
            source.copyTo(dest, overwrite = false)
            source.delete()
        }
        return dest
    }

    companion object {
        private const val TAG = "CV.Finalise"
        private const val SUFFIX_OGG = ".ogg"
        /**
         * These strings are written into the sidecar as direction_source.
         */
        private const val SOURCE_CALL_LOG = "call_log"
        private const val SOURCE_STATE_MACHINE = "state_machine"
        private const val SOURCE_NONE = "none"
    }
}
