package tech.zenneria.callvault.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.icons.ClearX
import tech.zenneria.callvault.ui.icons.ShieldCheck
import tech.zenneria.callvault.ui.theme.Cv

/**
 * Two equal-width buttons: a protection toggle, and a delete that needs two taps and is blocked
 * while protected.
 */
@Composable
private fun ProtectAndDelete(
    isProtected: Boolean,
    onSetProtected: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    // Deleting needs a second tap; the first tap only arms the confirmation.
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Toggling protection also disarms a pending delete, so unprotecting never brings back
            // an armed "Tap again" state from before.
            ActionButton(
                label = if (isProtected) "Protected" else "Protect",
                content = { ShieldCheck(size = 17.dp, tint = if (isProtected) Cv.colors.signalGreen else Cv.colors.textPrimary) },
                modifier = Modifier.weight(1f),
                color = if (isProtected) Cv.colors.signalGreen else Cv.colors.textPrimary,
                onClick = { confirm = false; onSetProtected(!isProtected) },
            )
            // While protected, this button takes the border colour and "Protected" label, and its
            // taps are ignored.
            ActionButton(
                label = if (isProtected) "Protected" else if (confirm) "Tap again" else "Delete",
                content = { ClearX(size = 17.dp, tint = if (isProtected) Cv.colors.border else Cv.colors.liveRed) },
                modifier = Modifier.weight(1f),
                color = if (isProtected) Cv.colors.border else Cv.colors.liveRed,
                onClick = {
                    if (!isProtected) {
                        // Only reachable while unprotected. The first tap arms the confirmation
                        // and the second calls onDelete.
                        if (confirm) onDelete() else confirm = true
                    }
                },
            )
        }
        // Explains why the delete button is inert. Shown only while protected, below the button
        // row.
        if (isProtected) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Protected recordings are excluded from retention and cannot be deleted here",
                style = Cv.type.caption,
                color = Cv.colors.textMuted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Centered caption line, spaced 10dp below whatever precedes it.
 */
@Composable
private fun VerificationNote(text: String, color: Color) {
    Text(
        text,
        color = color,
        style = Cv.type.caption,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        textAlign = TextAlign.Center,
    )
}
