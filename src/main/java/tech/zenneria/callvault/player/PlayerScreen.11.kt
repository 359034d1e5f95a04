package tech.zenneria.callvault.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import tech.zenneria.callvault.ui.theme.HairlineWidth

@Composable
private fun ActionButton(
    label: String,
    modifier: Modifier = Modifier,
    labelColor: Color = Cv.colors.textPrimary,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Order matters: clip comes before background and clickable, so the fill and press ripple stay
    // inside the rounded corners. The border reuses that shape to trace the same edge. The
    // caller's modifier is applied first, so any padding it adds sits outside the button.
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(CvRadius.input))
            .background(Cv.colors.surface)
            .border(
                HairlineWidth,
                Cv.colors.border,
                RoundedCornerShape(CvRadius.input),
            )
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon and label are centred together as one group.
        icon()
        Spacer(Modifier.width(8.dp))
        Text(label, color = labelColor, style = Cv.type.smallButton)
    }
}
