package tech.zenneria.callvault.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import tech.zenneria.callvault.ui.icons.ChevronRight
import tech.zenneria.callvault.ui.theme.Cv

/**
 * Held in an object, so the icon lambda is one shared instance.
 */
internal object ComposableSingletonsSettingsScreenKt {
    // Muted chevron icon shown by the settings screen.
    val lambda1450199546: @Composable () -> Unit = {
        ChevronRight(18.dp, Cv.colors.textMuted)
    }
}
