package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tech.zenneria.callvault.ui.icons.Copy
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.CvRadius
import tech.zenneria.callvault.ui.theme.minTouchTarget
import tech.zenneria.callvault.ui.theme.hairlineWidth

@Composable
private fun ReferenceField(
    reference: String?,
    onReferenceChanged: (String?) -> Unit,
    onCopy: (String) -> Unit,
) {
    // Keyed on reference, so a new value from the caller replaces the draft. A null reference
    // shows as an empty field.
    var draft by remember(reference) { mutableStateOf(reference ?: "") }

    // Debounced autosave — 600 ms after the last edit.
    LaunchedEffect(draft) {
        if (draft != (reference ?: "")) {
            delay(600)
            onReferenceChanged(draft)
        }
    }

    Column(
        modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Helper label
        Text(
            text = "Reference",
            color = Cv.colors.textMuted,
            style = Cv.type.secondary,
        )
        Spacer(Modifier.height(7.dp))
        // Reference field
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minTouchTarget)
                .clip(RoundedCornerShape(CvRadius.Input))
                .background(Cv.colors.surface)
                .border(hairlineWidth, Cv.colors.border, RoundedCornerShape(CvRadius.Input))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits in the same Box as the field, which draws over it. It only
                // shows while the draft is empty.
                if (draft.isEmpty()) {
                    Text(
                        "Add a reference",
                        color = Cv.colors.textMuted,
                        style = Cv.type.referenceValue,
                    )
                }
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = Cv.type.referenceValue.copy(color = Cv.colors.textPrimary),
                    cursorBrush = SolidColor(Cv.colors.textPrimary),
                )
            }
            // Copy affordance — only when there's content
            if (draft.isNotEmpty()) {
                // The tap area is the full minimum touch target, even though the icon inside is
                // only 18 dp.
                Box(
                    modifier = Modifier.size(minTouchTarget).clickable { onCopy(draft) },
                    contentAlignment = Alignment.Center,
                ) {
                    Copy(size = 18.dp, tint = Cv.colors.textMuted)
                }
            }
        }
    }
}
