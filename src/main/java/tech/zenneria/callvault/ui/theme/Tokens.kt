/*
 * Builds the palette from Android color resources and exposes it through a composition local that
 * has no fallback.
 */
package tech.zenneria.callvault.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.colorResource

import tech.zenneria.callvault.R

/**
 * No default palette: reading this where no provider is present throws an IllegalStateException.
 */
val LocalCvColors = staticCompositionLocalOf<CvColors> {
    error("CvColors requested outside CallVaultTheme")
}

/**
 * Resolves each color through the current configuration, so qualified resource folders can supply
 * other values.
 */
@Composable
internal fun tokensFromResources(): CvColors = CvColors(
    canvas        = colorResource(R.color.canvas),
    surface       = colorResource(R.color.surface),
    surfaceHigh   = colorResource(R.color.surface_high),
    border        = colorResource(R.color.border),
    textPrimary   = colorResource(R.color.text_primary),
    textMuted     = colorResource(R.color.text_muted),
    signalGreen   = colorResource(R.color.signal_green),
    liveRed       = colorResource(R.color.live_red),
    attention     = colorResource(R.color.attention),
    channelBlue   = colorResource(R.color.channel_blue)
)
