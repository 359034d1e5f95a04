package tech.zenneria.callvault.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.data.model.Direction
import tech.zenneria.callvault.ui.CvFormat
import tech.zenneria.callvault.ui.theme.Cv

@Composable
private fun MetaBlock(
    number: String?,
    agentName: String?,
    organisation: String?,
    direction: Direction,
    startedAt: Long,
    durationMs: Long,
    fileSizeBytes: Long,
) = Column(
    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // A null number shows a placeholder in the muted colour.
    Text(
        text = number ?: "Number withheld",
        color = if (number != null) Cv.colors.textPrimary else Cv.colors.textMuted,
        style = Cv.type.metadata,
    )
    Spacer(Modifier.height(4.dp))
    // Null organisation and null or blank agent names are dropped, so the " · " separator never
    // appears doubled or at either end.
    val who = listOfNotNull(
        organisation,
        direction.wire,
        agentName?.takeIf { it.isNotBlank() }?.let { "spoke to $it" },
    ).joinToString(" · ")
    Text(text = who, color = Cv.colors.textMuted, style = Cv.type.metadata)
    Spacer(Modifier.height(4.dp))
    Text(
        text = buildString {
            append(CvFormat.dateWithYear(startedAt)); append(" · ")
            append(CvFormat.clock(startedAt)); append(" · ")
            append(CvFormat.duration(durationMs)); append(" · ")
            append(CvFormat.bytes(fileSizeBytes))
        },
        color = Cv.colors.textMuted,
        style = Cv.type.metadata,
    )
}

@Composable
private fun Waveform(
    bars: FloatArray?,
    analysing: Boolean,
    failed: Boolean,
    progress: Float,
    onSeekFraction: (Float) -> Unit,
) = Box(
    modifier = Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, top = 36.dp, end = 20.dp)
        .height(72.dp)
        // Taps and horizontal drags seek to the touched fraction of the width.
        .pointerInput(bars) {
            // Fraction is touch x over box width, clamped to 0..1, so x = 150 on a 300 px width
            // seeks to 0.5. Keying on bars restarts both detectors whenever the bar data changes.
            detectTapGestures { offset -> onSeekFraction((offset.x / size.width).coerceIn(0f, 1f)) }
        }
        .pointerInput(bars) {
            // Drags can run past either edge, and the clamp keeps the seek at 0 or 1 instead of
            // going out of range.
            detectHorizontalDragGestures { change, _ ->
                onSeekFraction((change.position.x / size.width).coerceIn(0f, 1f))
            }
        },
    contentAlignment = Alignment.Center,
) {
    // With no bars, analysing wins over failed. If neither is set the label is empty.
    if (bars == null) {
        Text(
            text = if (analysing) "Reading waveform…" else if (failed) "Waveform unavailable on this device" else "",
            color = if (failed) Cv.colors.attention else Cv.colors.textMuted,
            style = Cv.type.caption,
        )
    } else {
        val played = Cv.colors.channelBlue; val remaining = Cv.colors.waveformRemaining; val cursor = Cv.colors.textPrimary
        Canvas(Modifier.fillMaxSize()) { drawWaveform(bars, progress, cursor, played, remaining, this) }
    }
}
