package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.icons.PauseGlyph
import tech.zenneria.callvault.ui.icons.PlayGlyph
import tech.zenneria.callvault.ui.icons.SkipArc
import tech.zenneria.callvault.ui.theme.Cv

// Draws the amplitude bars, tinted by playback progress, and the playhead line over them.
private fun DrawScope.drawWaveform(
    amplitudes: FloatArray,
    progress: Float,
    playheadColor: Color,
    playedColor: Color,
    unplayedColor: Color,
) {
    val count = amplitudes.size
    val gap = 2.dp.toPx()
    // Bars share the width minus the gaps between them. For example, 300px wide with 50 bars and
    // 4px gaps gives (300 - 196) / 50 = 2.08px each. The 1px floor can push many bars past the
    // right edge.
    val barWidth = ((size.width - gap * (count - 1)) / count).coerceAtLeast(1f)
    val minH = 8.dp.toPx()
    val maxH = 64.dp.toPx()
    // Bar i counts as played while i < played, so a partly reached bar is already tinted. For
    // example, 40 bars at progress 0.26 give 10.4, which tints bars 0 to 10.
    val played = progress.coerceIn(0f, 1f) * count

    amplitudes.forEachIndexed { i, amp ->
        val x = i * (barWidth + gap)
        // Amplitudes are read as 0 to 1 on top of an 8dp minimum. Values outside that range clamp
        // to 8dp or 64dp.
        val h = (minH + amp * (maxH - minH)).coerceIn(minH, maxH)
        val top = (size.height - h) / 2f
        val color = if (i < played) playedColor else unplayedColor
        drawRoundRect(
            color = color,
            topLeft = Offset(x, top),
            size = Size(barWidth, h),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
    }

    // The clamp keeps the 2dp playhead inside the right edge when progress reaches 1.
    val headX = (progress.coerceIn(0f, 1f) * size.width).coerceIn(0f, size.width - 2.dp.toPx())
    drawRect(
        color = playheadColor,
        topLeft = Offset(headX, (size.height - maxH) / 2f - 4.dp.toPx()),
        size = Size(2.dp.toPx(), maxH + 8.dp.toPx()),
    )
}

@Composable
private fun Transport(
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onBack10: () -> Unit,
    onForward10: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkipButton(
            forward = false,
            onClick = onBack10,
        )
        Spacer(modifier = Modifier.width(36.dp))

        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(Cv.colors.textPrimary)
                .clickable { onPlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph shows the action a tap will take, so pause is shown while playing.
            if (isPlaying) {
                PauseGlyph(size = 26.dp, color = Cv.colors.canvas)
            } else {
                PlayGlyph(size = 26.dp, color = Cv.colors.canvas)
            }
        }

        Spacer(modifier = Modifier.width(36.dp))
        SkipButton(
            forward = true,
            onClick = onForward10,
        )
    }
}

@Composable
private fun SkipButton(
    forward: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .size(56.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SkipArc(size = 26.dp, color = Cv.colors.textPrimary, forward = forward)
        Text(
            text = "10",
            color = Cv.colors.textMuted,
            style = Cv.type.rowMetadata,
        )
    }
}
