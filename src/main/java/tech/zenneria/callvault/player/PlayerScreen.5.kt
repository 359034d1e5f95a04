package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth

// Draws a row of selectable labels; the selected one is highlighted only while enabled.
@Composable
private fun SegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    enabled: Boolean = true,
    mono: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A selectedIndex outside the label range, such as -1, highlights no label. An empty list
        // draws only the framed row.
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex && enabled
            // Equal weights split the width evenly; while disabled, taps never reach onSelect.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(CvRadius.segmentInner))
                    .background(if (selected) Cv.colors.channelBlue else Color.Transparent)
                    .clickable(enabled = enabled) { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = when {
                        // This is checked first so every label of a disabled control takes the
                        // border color; selected is already false when disabled.
                        !enabled -> Cv.colors.border
                        selected -> Cv.colors.textPrimary
                        else -> Cv.colors.textMuted
                    },
                    style = when {
                        // Mono style takes precedence over selection, so in mono mode selected and
                        // unselected labels differ only by color and background.
                        mono -> Cv.type.rowMetadata
                        selected -> Cv.type.segmentSelected
                        else -> Cv.type.segmentUnselected
                    },
                )
            }
        }
    }
}
