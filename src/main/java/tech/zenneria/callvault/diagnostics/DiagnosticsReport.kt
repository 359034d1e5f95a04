/*
 * Builds a plain-text diagnostics report from build and device properties, the Shizuku capture
 * state, stored settings, a sample of recent recordings and a masked tail of the watchdog trace.
 * write is the entry point: it calls build, which reads the settings and capture state once,
 * appends each section in a fixed order and returns the whole text. write then saves that text to
 * disk. The recent-row query, storageDescription and trace catch their own failures, so a read
 * error appears as a line in the report instead of stopping it.
 */
package tech.zenneria.callvault.diagnostics

import android.content.Context
import android.os.Build
import android.os.Environment
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import tech.zenneria.callvault.BuildConfig
import tech.zenneria.callvault.data.db.dao.RecordingDao
import tech.zenneria.callvault.data.db.dao.SettingsDao
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.db.entity.SettingsEntity
import tech.zenneria.callvault.shizuku.ShizukuManager

/**
 * Assembles the exportable diagnostic report.
 *
 * The report leaves out who the user has spoken to:
 *
 *  - Phone numbers in the trace are masked.
 *  - Contact fields and recording file names in the trace are masked.
 *  - Recordings are identified by database id, never by name.
 *
 * For the backup, it only says whether an account is configured, never which one.
 *
 * The report is written to app-specific external storage; the user chooses
 * whether anything leaves the device.
 */
@Singleton
class DiagnosticsReport @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingDao: RecordingDao,
    private val settingsDao: SettingsDao,
    private val shizukuManager: ShizukuManager,
) {

    /**
     * The file name is fixed, so each call replaces the previous report. A focus recording, when
     * given, is examined first and marked in the output.
     */
    suspend fun write(focus: RecordingEntity? = null): File {
        val dir = File(context.getExternalFilesDir(null), DIRECTORY).apply { mkdirs() }
        val file = File(dir, FILE_NAME)
        file.writeText(build(focus))
        return file
    }

    private suspend fun build(focus: RecordingEntity?): String {
        val out = StringBuilder()
        // When no settings row exists, a default SettingsEntity is reported, so the section shows
        // defaults instead of failing.
        val settings = settingsDao.get() ?: SettingsEntity()
        // The state is read once as a snapshot, so any change while the report is being built is
        // not reflected.
        val shizuku = shizukuManager.state.value

        out.appendLine("CallVault diagnostics")
        out.appendLine("Generated ${stamp()}")
        out.appendLine()
        out.appendLine(
            "Nothing here identifies who you have spoken to. Phone numbers, contact" +
                "\nnames and recording filenames are deliberately left out or masked." +
                "\nRead it before you send it.",
        )
        out.appendLine()

        out.appendLine(SEPARATOR)
        out.appendLine("APP")
        out.appendLine("  version       ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        out.appendLine("  package       ${context.packageName}")
        out.appendLine("  build type    ${BuildConfig.BUILD_TYPE}")
        out.appendLine()

        out.appendLine("DEVICE")
        out.appendLine("  model         ${Build.MANUFACTURER} ${Build.MODEL}")
        out.appendLine("  android       ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        out.appendLine("  build         ${Build.DISPLAY}")
        out.appendLine("  abi           ${Build.SUPPORTED_ABIS.joinToString()}")
        out.appendLine()

        out.appendLine("CAPTURE READINESS")
        out.appendLine("  armed         ${shizuku.isArmed}")
        out.appendLine("  shizuku       binder=${shizuku.binderAlive} permission=${shizuku.permission}")
        out.appendLine("  helper        service=${shizuku.userService} uid=${shizuku.serviceUid ?: "none"}")
        // The error line appears only when an error is recorded.
        shizuku.lastError?.let { out.appendLine("  last error    $it") }
        out.appendLine()

        out.appendLine("SETTINGS")
        out.appendLine("  record mode   ${settings.recordCallsMode}")
        out.appendLine("  minimum       ${settings.minimumDurationSeconds}s")
        out.appendLine("  quality       ${settings.audioQuality}")
        out.appendLine("  channels      ${settings.channelMode} (requested)")
        out.appendLine("  storage       ${settings.storageLocation}")
        out.appendLine("  retention     ${settings.retention}")
        out.appendLine("  encrypted     ${settings.encryptAtRest}")
        out.appendLine("  after a call  ${settings.postCallMode}")
        // Whether an account is connected is reported without ever saying which one.
        out.appendLine("  backup        ${if (settings.googleAccount != null) "configured" else "not configured"}")
        out.appendLine("  upload on     ${settings.uploadNetwork}, charging only=${settings.onlyWhenCharging}")
        out.appendLine()

        out.appendLine(SEPARATOR)
        out.appendLine("ARCHIVE")
        // A database failure yields an empty list, so the report is still written and shows 0
        // recent rows.
        val recent = runCatching { recordingDao.mostRecent(ARCHIVE_SAMPLE) }.getOrElse { emptyList() }
        out.appendLine("  recent rows   ${recent.size} (of the most recent $ARCHIVE_SAMPLE)")
        out.appendLine("  directory     ${storageDescription()}")
        out.appendLine()

        // The focus comes first. Recent rows with the focus id are then added so it is not listed
        // twice, and the list is capped at PROBE_COUNT. For example, focus id 7 with recent ids 9,
        // 7, 5, 3 gives 7, 9, 5.
        val candidates = buildList {
            focus?.let { add(it) }
            addAll(recent.filter { !(focus != null && it.id == focus.id) })
        }.take(PROBE_COUNT)

        // The list is empty only when there is no focus and the query returned nothing or failed.
        if (candidates.isEmpty()) {
            out.appendLine("No recordings to examine.")
        } else {
            out.appendLine("RECORDINGS EXAMINED ON THIS DEVICE")
            out.appendLine("Identified by database id, so a specific one can be discussed without")
            out.appendLine("naming who the call was with.")
            out.appendLine()
            candidates.forEachIndexed { index, recording ->
                val isFocus = focus != null && recording.id == focus.id
                out.appendLine(describe(recording, isFocus))
                out.appendLine(DecodeProbe.probe(File(recording.fileUri)))
                // A blank line goes only between recordings, so the separator follows the last one
                // directly.
                if (index != candidates.lastIndex) out.appendLine()
            }
        }

        out.appendLine(SEPARATOR)
        out.appendLine("TRACE ($TRACE_TAIL most recent lines, masked)")
        out.appendLine(trace())
        return out.toString()
    }

    private fun describe(recording: RecordingEntity, isFocus: Boolean): String =
        buildString {
            val marker = if (isFocus) "   <- the one reported" else ""
            appendLine("RECORDING #${recording.id}$marker")
            appendLine("  duration      ${recording.durationMs} ms")
            appendLine("  size          ${recording.fileSizeBytes} bytes")
            appendLine("  capture route ${recording.captureRoute.wire}")
            appendLine("  channel mode  ${recording.channelMode.wire}")
            appendLine("  codec         ${recording.codec} @ ${recording.bitrate}")
            appendLine("  backup        ${recording.backupState}")
            appendLine("  sha-256       ${recording.sha256}")
            // This uses append because the caller's appendLine ends the block. Presence is checked
            // by treating fileUri as a filesystem path.
            append("  on disk       ${if (File(recording.fileUri).exists()) "present" else "MISSING"}")
        }

    private fun storageDescription(): String =
        runCatching {
            // getExternalFilesDirs gives null entries for volumes that are not available; these
            // are dropped, and each remaining volume becomes one comma-separated entry.
            context.getExternalFilesDirs(null).filterNotNull().joinToString(", ") { dir ->
                val freeMb = dir.freeSpace / 1_000_000
                val location = if (Environment.isExternalStorageRemovable(dir)) "removable" else "internal"
                "$location ($freeMb MB free)"
            }
        }.getOrElse { "could not read: ${it.message}" }

    private fun trace(): String =
        runCatching {
            val file = File(context.getExternalFilesDir(null), TRACE_FILE)
            if (!file.exists()) {
                "  (no trace file yet)"
            } else {
                // The whole file is read into memory, then only the last TRACE_TAIL lines are
                // kept, each indented and passed through redact. A shorter file yields fewer lines
                // than the heading states.
                file.readLines().takeLast(TRACE_TAIL).joinToString("\n") { line -> "  ${redact(line)}" }
            }
        }.getOrElse { "  could not read the trace: ${it.message}" }

    /**
     * Masks anything that could identify the other party. Numbers always, and the
     * contact field, because file names and contact labels can carry them.
     */
    private fun redact(line: String): String =
        line
            .replace(RECORDING_NAME, "<recording>")
            .replace(CONTACT_FIELD, "contact=<masked>")
            .replace(LONG_NUMBER, "<number>")

    /**
     * Locale.UK fixes the formatting rules, and z adds the device's time zone.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.UK).format(Date())

    private companion object {
        private const val DIRECTORY = "Diagnostics"
        private const val FILE_NAME = "callvault-diagnostics.txt"
        private const val TRACE_FILE = "watchdog.txt"
        private const val SEPARATOR = "------------------------------------------------------------"

        // The reported recording first, then the most recent others.
        private const val PROBE_COUNT = 3
        // This bounds the database query; PROBE_COUNT then limits how many of those rows are
        // probed.
        private const val ARCHIVE_SAMPLE = 20
        private const val TRACE_TAIL = 120

        // Recording filenames are "yyyy-MM-dd_HHmmss__<number-or-name>".
        private val RECORDING_NAME = Regex("""\d{4}-\d{2}-\d{2}_\d{6}__\S+""")
        // Everything from "contact=" to the end of the line is masked, including any later fields
        // on that line. redact applies this after the recording-name pattern and before the number
        // pattern, so a filename is replaced whole before its digits could be masked separately.
        private val CONTACT_FIELD = Regex("""contact=.*$""")
        // This matches seven or more digits with an optional leading +, so "+441234567" becomes
        // "<number>" while shorter figures stay readable. Any long non-phone value, such as
        // 1234567 ms, is masked as well.
        private val LONG_NUMBER = Regex("""\+?\d{7,}""")
    }
}
