package tech.zenneria.callvault.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Width of every border, divider and rule. */
val hairlineWidth: Dp = 1.dp

/** The smallest tappable height or side. */
val minTouchTarget: Dp = 48.dp

/** Provides the resource colours and the type roles that [Cv] reads. */
@Composable
fun CallVaultTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalCvColors provides tokensFromResources(),
        LocalCvType provides CvType(),
        content = content,
    )
}
