/*
 * Fixed corner radii in density-independent pixels, named by the kind of element they round.
 */
package tech.zenneria.callvault.ui.theme

import androidx.compose.ui.unit.dp

object CvRadius {
    val sheet = 24.dp
    val notification = 16.dp
    val card = 12.dp
    val input = 10.dp
    val segmentInner = 8.dp
    val pill = 20.dp
    val badge = 9.dp
    val progress = 2.dp
    val waveformBar = 1.dp
}
