package tech.zenneria.callvault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.util.Locale

import tech.zenneria.callvault.ui.components.CvTab
import tech.zenneria.callvault.ui.theme.Cv

/** Formats elapsed milliseconds as mm:ss, never below zero. */
internal fun formatLiveTimer(elapsedMs: Long): String {
    // Integer division drops the remainder first, so 1999 ms shows 00:01; negative input shows
    // 00:00.
    val totalSeconds = (elapsedMs / 1000).coerceAtLeast(0)
    // A fixed locale keeps the output independent of the device default. Minutes never roll into
    // hours, so 3,725,000 ms gives 62:05.
    return "%02d:%02d".format(Locale.UK, totalSeconds / 60, totalSeconds % 60)
}

/**
 * Placeholder shown for tabs that are not built yet.
 */
@Composable
private fun NotBuiltYet(tab: CvTab) {
    // Fills the whole tab area so the centred text sits mid-screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cv.colors.canvas)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "${tab.label} is not built yet",
            style = Cv.type.rowTitle,
            color = Cv.colors.textMuted,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Milestone 2, in progress",
            style = Cv.type.caption,
            color = Cv.colors.textMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
