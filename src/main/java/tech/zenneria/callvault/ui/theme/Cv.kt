/*
 * Gives composables short access to the theme's color and type tokens through composition locals.
 */
package tech.zenneria.callvault.ui.theme

import androidx.compose.runtime.Composable

object Cv {
    val colors: CvColors @Composable get() = LocalCvColors.current
    val type: CvType @Composable get() = LocalCvType.current
}
