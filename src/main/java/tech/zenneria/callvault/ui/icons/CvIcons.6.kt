package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

// Outlined line icons. Icon coordinates are mapped to canvas space with scaled(),
// and outlines use the shared lineStroke().

@Composable
fun Copy(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    // The lambda is cached per color and stroke only; density and canvas size come from the
    // DrawScope at each draw, so they need no key.
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            // Back page.
            val front = Path().apply {
                // This outline stays open and stops short of the closed rectangle: it ends at y 6,
                // above the rectangle's top edge at 8, and at x 17.5, right of its side at 16, so
                // the two outlines never cross.
                moveTo(scaled(8f, 6f).x, scaled(8f, 6f).y)
                lineTo(scaled(8f, 3.5f).x, scaled(8f, 3.5f).y)
                lineTo(scaled(20f, 3.5f).x, scaled(20f, 3.5f).y)
                lineTo(scaled(20f, 15.5f).x, scaled(20f, 15.5f).y)
                lineTo(scaled(17.5f, 15.5f).x, scaled(17.5f, 15.5f).y)
            }
            drawPath(
                front,
                color,
                style = lineStroke(stroke, density)
            )

            // Front page.
            val back = Path().apply {
                moveTo(scaled(4f, 8f).x, scaled(4f, 8f).y)
                lineTo(scaled(16f, 8f).x, scaled(16f, 8f).y)
                lineTo(scaled(16f, 20.5f).x, scaled(16f, 20.5f).y)
                lineTo(scaled(4f, 20.5f).x, scaled(4f, 20.5f).y)
                close()
            }
            drawPath(
                back,
                color,
                style = lineStroke(stroke, density)
            )
        }
    }
    IconCanvas(size, modifier, onDraw)
}

@Composable
fun Pencil(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            val body = Path().apply {
                moveTo(scaled(3.5f, 20.5f).x, scaled(3.5f, 20.5f).y)
                lineTo(scaled(4.3f, 16.2f).x, scaled(4.3f, 16.2f).y)
                lineTo(scaled(15.6f, 4.9f).x, scaled(15.6f, 4.9f).y)
                lineTo(scaled(19.1f, 8.4f).x, scaled(19.1f, 8.4f).y)
                lineTo(scaled(7.8f, 19.7f).x, scaled(7.8f, 19.7f).y)
                close()
            }
            drawPath(
                body,
                color,
                style = lineStroke(stroke, density)
            )
            // Both ends lie on the long sides (x + y = 20.5 and 27.5), and the step (3.5, 3.5)
            // matches the end edge from (15.6, 4.9) to (19.1, 8.4), so this band runs parallel to
            // it across the full width.
            drawLine(
                color,
                scaled(13.2f, 7.3f),
                scaled(16.7f, 10.8f),
                strokeWidth = stroke * density,
                cap = StrokeCap.Round
            )
        }
    }
    IconCanvas(size, modifier, onDraw)
}

@Composable
fun Share(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            // drawLine takes its width in pixels, so stroke is multiplied by density: 1.8 at
            // density 2 gives 3.6 px.
            val s = stroke * density
            drawLine(
                color,
                scaled(12f, 3.5f),
                scaled(12f, 14.5f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
            val arrow = Path().apply {
                moveTo(scaled(8f, 7.2f).x, scaled(8f, 7.2f).y)
                lineTo(scaled(12f, 3.2f).x, scaled(12f, 3.2f).y)
                lineTo(scaled(16f, 7.2f).x, scaled(16f, 7.2f).y)
            }
            drawPath(
                arrow,
                color,
                style = lineStroke(stroke, density)
            )
            // The top edge is left open between x 6.5 and 17.5 so the shaft passes through without
            // meeting the box.
            val box = Path().apply {
                moveTo(scaled(6.5f, 10.5f).x, scaled(6.5f, 10.5f).y)
                lineTo(scaled(4f, 10.5f).x, scaled(4f, 10.5f).y)
                lineTo(scaled(4f, 20.5f).x, scaled(4f, 20.5f).y)
                lineTo(scaled(20f, 20.5f).x, scaled(20f, 20.5f).y)
                lineTo(scaled(20f, 10.5f).x, scaled(20f, 10.5f).y)
                lineTo(scaled(17.5f, 10.5f).x, scaled(17.5f, 10.5f).y)
            }
            drawPath(
                box,
                color,
                style = lineStroke(stroke, density)
            )
        }
    }
    IconCanvas(size, modifier, onDraw)
}

@Composable
fun TranscriptLines(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier
) {
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            val s = stroke * density
            // Rows are 4.5 apart, with uneven right ends (20, 17, 20, 13) so they read as lines of
            // text.
            drawLine(
                color,
                scaled(4f, 6.5f),
                scaled(20f, 6.5f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
            drawLine(
                color,
                scaled(4f, 11f),
                scaled(17f, 11f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
            drawLine(
                color,
                scaled(4f, 15.5f),
                scaled(20f, 15.5f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
            drawLine(
                color,
                scaled(4f, 20f),
                scaled(13f, 20f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
        }
    }
    IconCanvas(size, modifier, onDraw)
}
