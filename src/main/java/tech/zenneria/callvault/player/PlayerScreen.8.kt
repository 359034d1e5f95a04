package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.hairlineWidth

// Saves notes on a debounce: each edit restarts the wait before the change is reported.
@Composable
private fun NotesField(notes: String?, onNotesChanged: (String) -> Unit) {
    // Keyed on [notes] so a new value from outside replaces the local draft.
    var draft by remember(notes) { mutableStateOf(notes ?: "") }

    // Keyed on draft, so each edit cancels the pending wait and starts a new one; only text left
    // unchanged for 600 ms is reported. Leaving the screen within that window cancels the wait and
    // drops the edit.
    LaunchedEffect(draft) {
        // Skips a draft that matches the outside value, so the first composition, a saved value
        // coming back, or an edit undone to the original never triggers a report. Null notes count
        // as empty.
        if (draft != (notes ?: "")) {
            delay(600)
            onNotesChanged(draft)
        }
    }

    Column(modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp)) {
        Text("Notes", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(7.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 88.dp)
                .clip(RoundedCornerShape(CvRadius.input))
                .background(Cv.colors.surface)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.input))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The Box stacks children, so this placeholder sits under the text field and shows
            // only while the draft is empty.
            if (draft.isEmpty()) Text("What was agreed?", color = Cv.colors.textMuted, style = Cv.type.settingsLabel)
            BasicTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Cv.type.settingsLabel.copy(color = Cv.colors.textPrimary, lineHeight = 21.sp),
                cursorBrush = SolidColor(Cv.colors.textPrimary),
            )
        }
    }
}
