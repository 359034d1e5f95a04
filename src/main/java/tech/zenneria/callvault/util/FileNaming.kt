package tech.zenneria.callvault.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tech.zenneria.callvault.data.model.Direction

/**
 * Names of recording files and their sidecars.
 *
 * Audio: `<yyyy-MM-dd_HHmmss>__<in|out|call>__<number|unknown>[__<contact>].ogg`, the layout that
 * `RecordingImporter.parseName` reads back and the diagnostics trace masks. No part contains
 * whitespace, so the whole name stays one token.
 */
object FileNaming {

    private const val AUDIO_SUFFIX = ".ogg"
    private const val SIDECAR_SUFFIX = ".json"
    private const val SEPARATOR = "__"
    private const val UNKNOWN_NUMBER = "unknown"
    private const val TIMESTAMP_PATTERN = "yyyy-MM-dd_HHmmss"

    /** Longest contact part kept, so a long name cannot push the file name past its limit. */
    private const val MAX_CONTACT_CHARS = 60

    /** Characters that no file system takes in a name, plus control characters. */
    private val UNSAFE = Regex("""[\\/:*?"<>|\p{Cntrl}]""")
    private val WHITESPACE = Regex("""\s+""")

    /**
     * The final name of a recording. The time is written in the device's time zone, which is
     * also the zone the importer reads it back in.
     */
    fun audioFileName(
        capturedAt: Long,
        direction: Direction,
        numberE164: String?,
        contactNameSnapshot: String?,
    ): String {
        val stamp = SimpleDateFormat(TIMESTAMP_PATTERN, Locale.UK).format(Date(capturedAt))
        val way = when (direction) {
            Direction.INCOMING -> "in"
            Direction.OUTGOING -> "out"
            Direction.UNKNOWN -> "call"
        }
        val number = numberE164?.let(::clean)?.takeIf { it.isNotEmpty() } ?: UNKNOWN_NUMBER
        val contact = contactNameSnapshot?.let(::clean)?.take(MAX_CONTACT_CHARS)?.trim('_')
        val stem = listOfNotNull(stamp, way, number, contact?.takeIf { it.isNotEmpty() })
            .joinToString(SEPARATOR)
        return stem + AUDIO_SUFFIX
    }

    /** `x.ogg` → `x.json`; the sidecar sits in the same directory as its audio file. */
    fun sidecarFileName(audioName: String): String = audioName.removeSuffix(AUDIO_SUFFIX) + SIDECAR_SUFFIX

    private fun clean(part: String): String =
        part.trim().replace(UNSAFE, "").replace(WHITESPACE, "_")
}
