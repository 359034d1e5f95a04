package tech.zenneria.callvault.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.icons.ChevronLeft
import tech.zenneria.callvault.ui.icons.Pencil
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.minTouchTarget

// Seeks to the given fraction of the duration.
private fun seekToFraction(engine: PlaybackEngine, durationMs: Long, fraction: Float) {
    // The product is computed as a Float before conversion, e.g. 0.5 of 120000 ms seeks to 60000.
    // The fraction is not clamped, so values outside 0..1 pass straight through.
    engine.seekTo((fraction * durationMs).toLong())
}

@Composable
private fun BackHeader(title: String, currentTitle: String?, onBack: () -> Unit, onRename: (String) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    // The draft is keyed on currentTitle, so a new title from outside discards any unsaved typing
    // and reseeds the field. A null title starts the field empty.
    var text by remember(currentTitle) { mutableStateOf(currentTitle ?: "") }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The box, not the 22 dp icon, sets the tap area, so the back target stays at
        // minTouchTarget.
        Box(
            modifier = Modifier.size(minTouchTarget).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            ChevronLeft(size = 22.dp, color = Cv.colors.textPrimary)
        }
        if (editing) {
            BasicTextField(
                text,
                { text = it },
                modifier = Modifier.weight(1f).defaultMinSize(minHeight = minTouchTarget),
                textStyle = Cv.type.screenTitle.copy(color = Cv.colors.textPrimary),
                singleLine = true,
                cursorBrush = SolidColor(Cv.colors.textPrimary),
            )
            Text(
                "Save",
                color = Cv.colors.signalGreen,
                style = Cv.type.pillAction,
                modifier =
                    Modifier.defaultMinSize(minHeight = minTouchTarget)
                        .clickable {
                            // The text goes out exactly as typed, with no trimming, so an empty
                            // string reaches onRename too. Edit mode closes right after.
                            onRename(text)
                            editing = false
                        }
                        .padding(horizontal = 12.dp, vertical = 14.dp),
            )
        } else {
            // The whole row, pencil included, starts editing.
            Row(
                modifier =
                    Modifier.weight(1f)
                        .defaultMinSize(minHeight = minTouchTarget)
                        .clickable { editing = true }
                        .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight lets a long title shrink and ellipsize so the pencil stays visible.
                Text(
                    title,
                    color = Cv.colors.textPrimary,
                    style = Cv.type.screenTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Pencil(size = 16.dp, color = Cv.colors.textMuted)
            }
        }
    }
}
