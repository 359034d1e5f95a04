package tech.zenneria.callvault.ui.icons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private const val GRID = 24f
private val IconSizeSmall = 18.dp
private val IconSizeTab = 22.dp
private val DefaultIconStroke = 1.8f

// Maps a point on the 24-unit design grid to canvas coordinates.
private fun DrawScope.scaled(x: Float, y: Float): Offset =
    Offset(x / GRID * size.width, y / GRID * size.height)

/**
 * The width is in dp and is multiplied by density to get pixels. Round caps and joins soften the
 * path corners.
 */
private fun DrawScope.lineStroke(widthDp: Float, density: Float): Stroke =
    Stroke(width = widthDp * density, cap = StrokeCap.Round, join = StrokeJoin.Round)

@Composable
private fun IconCanvas(
    size: Dp,
    modifier: Modifier = Modifier,
    draw: DrawScope.() -> Unit,
) {
    // The canvas is square, so the grid scales equally on both axes.
    Canvas(modifier.size(size), draw)
}

@Composable
fun ShieldCheck(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val path = Path().apply {
            moveTo(scaled(12f, 2.5f).x, scaled(12f, 2.5f).y)
            lineTo(scaled(20f, 5.5f).x, scaled(20f, 5.5f).y)
            lineTo(scaled(20f, 11f).x, scaled(20f, 11f).y)
            cubicTo(
                scaled(20f, 16f).x, scaled(20f, 16f).y,
                scaled(16.5f, 19.8f).x, scaled(16.5f, 19.8f).y,
                scaled(12f, 21.5f).x, scaled(12f, 21.5f).y,
            )
            // This curve mirrors the previous one about x = 12, meeting it at the bottom tip.
            cubicTo(
                scaled(7.5f, 19.8f).x, scaled(7.5f, 19.8f).y,
                scaled(4f, 16f).x, scaled(4f, 16f).y,
                scaled(4f, 11f).x, scaled(4f, 11f).y,
            )
            lineTo(scaled(4f, 5.5f).x, scaled(4f, 5.5f).y)
            close()
        }
        drawPath(path, color, style = lineStroke(stroke, density))
        // The check path is left open so it draws as a stroke and not a closed triangle.
        val check = Path().apply {
            moveTo(scaled(8.5f, 11.8f).x, scaled(8.5f, 11.8f).y)
            lineTo(scaled(11f, 14.3f).x, scaled(11f, 14.3f).y)
            lineTo(scaled(15.5f, 9.5f).x, scaled(15.5f, 9.5f).y)
        }
        drawPath(check, color, style = lineStroke(stroke, density))
    }
}

@Composable
fun WarningTriangle(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val path = Path().apply {
            moveTo(scaled(12f, 3f).x, scaled(12f, 3f).y)
            lineTo(scaled(22f, 20f).x, scaled(22f, 20f).y)
            lineTo(scaled(2f, 20f).x, scaled(2f, 20f).y)
            close()
        }
        drawPath(path, color, style = lineStroke(stroke, density))
        drawLine(color, scaled(12f, 9f), scaled(12f, 14f), stroke * density, StrokeCap.Round)
        // This 0.2-unit segment with a round cap renders as a dot below the bar.
        drawLine(color, scaled(12f, 17f), scaled(12f, 17.2f), stroke * density, StrokeCap.Round)
    }
}

@Composable
fun CircleTick(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // The Dp parameter `size` is used here, not the canvas size. The radius is insetting by
        // one full stroke width so the centred stroke stays inside the canvas: 22.dp at density 2
        // gives 44px / 2 − 1.8 × 2 = 18.4px.
        val r = size.toPx() / 2 - stroke * density
        drawCircle(color, r, style = lineStroke(stroke, density))
        val tick = Path().apply {
            moveTo(scaled(7.8f, 12.2f).x, scaled(7.8f, 12.2f).y)
            lineTo(scaled(10.8f, 15.2f).x, scaled(10.8f, 15.2f).y)
            lineTo(scaled(16.2f, 9f).x, scaled(16.2f, 9f).y)
        }
        drawPath(tick, color, style = lineStroke(stroke, density))
    }
}
