package tech.zenneria.callvault.capture

import java.io.File
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode

/**
 * A finished capture, handed from [CaptureController] to the finaliser.
 *
 * Times are epoch milliseconds: [audioStartedAt] is where the audio in [file] begins (the
 * connect time back-dated by the [preArmMs] kept from pre-arm), [connectedAt] when the call was
 * answered and [endedAt] when capture stopped. [bitrate] is in bits per second for the whole
 * stream. A peak is null when its stream was not captured.
 */
data class CaptureResult(
    val file: File,
    val audioStartedAt: Long,
    val connectedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val preArmMs: Long,
    val route: CaptureRoute,
    val channelMode: ChannelMode,
    val codec: String,
    val bitrate: Int,
    val sampleRate: Int,
    val uplinkPeak: Int?,
    val downlinkPeak: Int?,
    val mixedPeak: Int?,
    val underrunFrames: Int,
    val outputRoutes: List<String>,
    val notes: List<String>,
) {
    /** Some audio was encoded into a file that is on disk. */
    val hasAudio: Boolean get() = durationMs > 0 && file.length() > 0

    /** Every stream whose peak was measured stayed at digital zero. */
    fun isSilent(): Boolean {
        val peaks = listOfNotNull(uplinkPeak, downlinkPeak, mixedPeak)
        return peaks.isNotEmpty() && peaks.all { it == 0 }
    }
}
