package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A small plus glyph. [stroke] is in dp. */
@Composable
fun Plus(
    size: Dp,
    color: Color,
    stroke: Float = 2f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        // Density converts the dp stroke into pixels, so stroke 2 at density 3 draws 6px wide.
        val width = density * stroke
        drawLine(color, scaled(12f, 5f), scaled(12f, 19f), width, StrokeCap.Round)
        drawLine(color, scaled(5f, 12f), scaled(19f, 12f), width, StrokeCap.Round)
    }
}

/** The clear glyph: an X. [stroke] is in dp. */
@Composable
fun ClearX(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        // Same dp-to-pixel conversion as Plus, so both glyphs keep equal visual weight per dp.
        val width = stroke * density
        drawLine(color, scaled(6f, 6f), scaled(18f, 18f), width, StrokeCap.Round)
        drawLine(color, scaled(18f, 6f), scaled(6f, 18f), width, StrokeCap.Round)
    }
}

/** The vertical three-dot overflow glyph. */
@Composable
fun Overflow(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Radius is a fixed fraction of the canvas width, so dots grow with the icon: a 24px
        // canvas gives r = 0.8 / 12 * 24 = 1.6px.
        val r = this.size.width * (0.8f / 12f)
        listOf(6f, 12f, 18f).forEach { y -> drawCircle(color, r, scaled(12f, y)) }
    }
}

/** Default icon stroke width. */
val DefaultIconStroke: Dp = 2.dp

/** The nav-tab glyph size. */
val IconSizeTab: Dp = 20.dp

/** The compact glyph size. */
val IconSizeSmall: Dp = 16.dp
