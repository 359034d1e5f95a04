/*
 * Holds the theme palette as plain fields, plus translucent variants built from it.
 */
package tech.zenneria.callvault.ui.theme

import androidx.compose.ui.graphics.Color

data class CvColors(
    val canvas: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val border: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val signalGreen: Color,
    val liveRed: Color,
    val attention: Color,
    val channelBlue: Color
) {
    // Translucent variants, computed on access.
    val waveformRemaining: Color get() = border.copy(alpha = 0.3f)
    val scrubberTrack: Color get() = border.copy(alpha = 0.6f)
    /**
     * Unlike the two above, built from a fixed literal rather than a palette field, so it stays
     * the same whatever palette is supplied.
     */
    val scrim: Color get() = Color(0xFF060908).copy(alpha = 0.6f)
}
