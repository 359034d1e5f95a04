/*
 * Builds one JSON sidecar per recording from the stored row, the capture result and the caller's
 * provenance flags, and writes it next to the audio file. `write` assembles a root object in a
 * fixed key order. Private helpers supply the nested output-route, channel-map, diagnostics, app
 * and device objects. The class keeps no state between calls: each call builds a fresh object and
 * returns the same file it was given.
 */
package tech.zenneria.callvault.finalise

import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject
import tech.zenneria.callvault.BuildConfig
import tech.zenneria.callvault.capture.CaptureResult
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode

/**
 * Writes a sidecar JSON for each recording.
 *
 * It captures channel layout (left/right meaning), codec parameters, and the capture
 * diagnostics (uplink_peak, underrun counts, whether Call Waiting was active).
 */
@Singleton
class SidecarWriter @Inject constructor() {

    /**
     * @return [sidecarFile], after the JSON has been written to it.
     */
    fun write(
        sidecarFile: File,
        recording: RecordingEntity,
        capture: CaptureResult,
        directionSource: String,
        nameSource: String,
        callLogMatched: Boolean,
        callWaiting: Boolean,
    ): File {
        // Nullable fields are put as JSONObject.NULL because org.json's put with a null value
        // removes the key, so those keys always appear, as JSON null, rather than vanishing.
        val root = JSONObject().apply {
            put("sidecar_schema", SCHEMA_VERSION)
            put("id", recording.id)
            put("file", File(recording.fileUri).name)
            put("sha256", recording.sha256)
            put("file_size_bytes", recording.fileSizeBytes)

            // The start time comes from the row but the end time comes from the capture result;
            // each epoch-millisecond value is also written as ISO text.
            put("started_at", recording.startedAt)
            put("started_at_iso", iso(recording.startedAt))
            put("connected_at", capture.connectedAt)
            put("ended_at", capture.endedAt)
            put("ended_at_iso", iso(capture.endedAt))
            put("duration_ms", recording.durationMs)
            put("pre_arm_ms", capture.preArmMs)

            put("direction", recording.direction.wire)
            put("direction_source", directionSource)
            put("call_log_matched", callLogMatched)

            put("number_raw", recording.numberRaw ?: JSONObject.NULL)
            put("number_e164", recording.numberE164 ?: JSONObject.NULL)
            put("contact_name", recording.contactNameSnapshot ?: JSONObject.NULL)
            put("contact_name_source", nameSource)

            put("sim_slot", recording.simSlot ?: JSONObject.NULL)

            put("capture_route", recording.captureRoute.wire)
            put("output_route", outputRoute(capture))
            put("channel_mode", recording.channelMode.wire)

            put("codec", recording.codec)
            put("bitrate", recording.bitrate)
            put("sample_rate", capture.sampleRate)
            put("channel_map", channelMap(recording))

            put("diagnostics", diagnostics(capture, callWaiting))

            put("app", app())
            put("device", device())
        }

        // writeText replaces any earlier content of the file, and I/O failures propagate to the
        // caller; toString(2) pretty-prints with two-space indentation.
        sidecarFile.writeText(root.toString(INDENT_SPACES))
        return sidecarFile
    }

    private fun outputRoute(capture: CaptureResult): JSONObject = JSONObject().apply {
        // With seen routes ["speaker", "earpiece"], at_start is "speaker" and changed is true; an
        // empty list gives a null at_start and false.
        put("at_start", capture.outputRoutes.firstOrNull() ?: JSONObject.NULL)
        put("changed", capture.outputRoutes.size > 1)
        put("seen", JSONArray(capture.outputRoutes))
    }

    /**
     * The channel layout. In MIXED mode the mono channel is **both sides mixed**.
     */
    private fun channelMap(recording: RecordingEntity): JSONObject = JSONObject().apply {
        // SEPARATE mode writes left and right keys, while MIXED mode writes a single mono key.
        when (recording.channelMode) {
            ChannelMode.SEPARATE -> {
                put("left", "uplink · you")
                put("right", "downlink · them")
            }
            ChannelMode.MIXED -> {
                put(
                    "mono",
                    when (recording.captureRoute) {
                        // Only the VOIP_MIXED route gets the voice_performance label; every other
                        // route in MIXED mode is described as voice_call.
                        CaptureRoute.VOIP_MIXED -> "voice_performance · app call, both sides mixed"
                        else -> "voice_call · both sides mixed"
                    },
                )
            }
        }
    }

    /** Capture diagnostics. */
    private fun diagnostics(capture: CaptureResult, callWaiting: Boolean): JSONObject =
        JSONObject().apply {
            // A missing peak is written as JSON null, so readers see all three peak keys whatever
            // the channel mode.
            put("uplink_peak", capture.uplinkPeak ?: JSONObject.NULL)
            put("downlink_peak", capture.downlinkPeak ?: JSONObject.NULL)
            put("mixed_peak", capture.mixedPeak ?: JSONObject.NULL)
            put("underrun_frames", capture.underrunFrames)
            put("call_waiting_during_call", callWaiting)
            // The capture notes are copied into the array in their original order.
            put("notes", JSONArray(capture.notes))
        }

    private fun app(): JSONObject = JSONObject().apply {
        put("package", BuildConfig.APPLICATION_ID)
        put("version_name", BuildConfig.VERSION_NAME)
        put("version_code", BuildConfig.VERSION_CODE)
    }

    private fun device(): JSONObject = JSONObject().apply {
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("android_release", Build.VERSION.RELEASE)
        put("android_sdk", Build.VERSION.SDK_INT)
    }

    /**
     * A new formatter is made per call and uses the default time zone; XXX writes the offset as,
     * for example, +01:00, or Z at UTC.
     */
    private fun iso(epochMillis: Long): String =
        SimpleDateFormat(ISO_PATTERN, Locale.UK).format(Date(epochMillis))

    companion object {
        // Emitted first as sidecar_schema so readers can tell which key layout they are parsing.
        private const val SCHEMA_VERSION = 1
        private const val INDENT_SPACES = 2
        private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    }
}
