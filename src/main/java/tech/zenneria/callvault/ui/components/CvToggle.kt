package tech.zenneria.callvault.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.theme.Cv
import tech.zenneria.callvault.ui.theme.minTouchTarget

/** The on/off switch: a green track when on, the border colour when off. */
@Composable
fun CvToggle(checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val thumbOffset by animateDpAsState(if (checked) 18.dp else 0.dp, label = "toggle")
    // The toggleable area is the full touch target; the 44 × 26 dp track is drawn inside it.
    Box(
        modifier
            .size(width = minTouchTarget + 8.dp, height = minTouchTarget)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(width = 44.dp, height = 26.dp)
                .clip(CircleShape)
                .background(if (checked) Cv.colors.signalGreen else Cv.colors.border)
                .padding(3.dp),
        ) {
            Box(
                Modifier
                    .offset(x = thumbOffset)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(if (checked) Cv.colors.canvas else Cv.colors.textMuted),
            )
        }
    }
}
