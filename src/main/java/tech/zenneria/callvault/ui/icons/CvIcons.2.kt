package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

/* -------------------------------- people actions -------------------------------- */

@Composable
fun CircleX(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Stroke values are in dp, so they are multiplied by density to get pixel widths.
        val s = density
        // Radius from the requested icon size, inset by the stroke width
        val r = size.toPx() / 2f - stroke * s
        drawCircle(color = color, radius = r, style = lineStroke(stroke, s))
        drawLine(color, scaled(8.7f, 8.7f), scaled(15.3f, 15.3f), strokeWidth = stroke * s, cap = StrokeCap.Round)
        drawLine(color, scaled(15.3f, 8.7f), scaled(8.7f, 15.3f), strokeWidth = stroke * s, cap = StrokeCap.Round)
    }
}

/* -------------------------------- mic -------------------------------- */

@Composable
fun Mic(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        // Body: rounded rect 9..15 (x), 3.8..13.7 (y)
        val body = Path().apply {
            moveTo(scaled(9f, 6f).x, scaled(9f, 6f).y)
            cubicTo(scaled(9f, 3.8f).x, scaled(9f, 3.8f).y,
                    scaled(15f, 3.8f).x, scaled(15f, 3.8f).y,
                    scaled(15f, 6f).x, scaled(15f, 6f).y)
            lineTo(scaled(15f, 11.5f).x, scaled(15f, 11.5f).y)
            cubicTo(scaled(15f, 13.7f).x, scaled(15f, 13.7f).y,
                    scaled(9f, 13.7f).x, scaled(9f, 13.7f).y,
                    scaled(9f, 11.5f).x, scaled(9f, 11.5f).y)
            close()
        }
        drawPath(body, color, style = lineStroke(stroke, s))
        // Cradle arc
        val cradle = Path().apply {
            moveTo(scaled(5.5f, 11f).x, scaled(5.5f, 11f).y)
            // Both control points sit at y 17.5, so the curve's lowest point is at y 11 * 0.25 +
            // 17.5 * 0.75 = 15.875.
            cubicTo(scaled(5.5f, 17.5f).x, scaled(5.5f, 17.5f).y,
                    scaled(18.5f, 17.5f).x, scaled(18.5f, 17.5f).y,
                    scaled(18.5f, 11f).x, scaled(18.5f, 11f).y)
        }
        drawPath(cradle, color, style = lineStroke(stroke, s))
        drawLine(color, scaled(12f, 17.5f), scaled(12f, 20.5f),
                 strokeWidth = stroke * s, cap = StrokeCap.Round)
    }
}

/* -------------------------------- chevron -------------------------------- */

@Composable
fun ChevronRight(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        // The path is left open, so only the two arms are stroked and the left side stays empty.
        val chev = Path().apply {
            moveTo(scaled(9.5f, 5f).x, scaled(9.5f, 5f).y)
            lineTo(scaled(16f, 12f).x, scaled(16f, 12f).y)
            lineTo(scaled(9.5f, 19f).x, scaled(9.5f, 19f).y)
        }
        drawPath(chev, color, style = lineStroke(stroke, s))
    }
}

/* -------------------------------- tab icons -------------------------------- */

@Composable
fun TabCalls(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        val ys = listOf(6f, 12f, 18f)
        ys.forEach { y ->
            drawLine(color, scaled(4f, y), scaled(4.2f, y),
                     strokeWidth = 1.6f * stroke * s, cap = StrokeCap.Round)
            drawLine(color, scaled(8.5f, y), scaled(20f, y),
                     strokeWidth = stroke * s, cap = StrokeCap.Round)
        }
    }
}

/* -------------------------------- status -------------------------------- */

@Composable
fun Circle(filled: Boolean = false, size: Dp, color: Color, sw: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        // The explicit this is needed because the Dp parameter named size shadows the draw scope's
        // size.
        val r = this.size.minDimension / 2f - sw * s
        if (filled) {
            drawCircle(color, radius = r)
        } else {
            drawCircle(color, radius = r, style = lineStroke(sw, s))
        }
    }
}

@Composable
fun Pencil(size: Dp, color: Color, sw: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        drawLine(color, scaled(4f, 20f), scaled(5.5f, 18.5f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawLine(color, scaled(5.5f, 18.5f), scaled(16f, 8f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        // A short crossing stroke near the tip, perpendicular to the shaft.
        drawLine(color, scaled(13.5f, 6.5f), scaled(17.5f, 10.5f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawLine(color, scaled(16f, 8f), scaled(20f, 4f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
    }
}

@Composable
fun Flag(size: Dp, color: Color, sw: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        drawLine(color, scaled(5f, 3.5f), scaled(5f, 20.5f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawPath(path = Path().apply {
            // Closing the path makes the stroke join back to the pole side of the flag.
            moveTo(scaled(8.5f, 4f).x, scaled(8.5f, 4f).y); lineTo(scaled(15.5f, 6.2f).x, scaled(15.5f, 6.2f).y); lineTo(scaled(18.5f, 4.8f).x, scaled(18.5f, 4.8f).y); lineTo(scaled(18.5f, 11f).x, scaled(18.5f, 11f).y); lineTo(scaled(15.5f, 12.5f).x, scaled(15.5f, 12.5f).y); lineTo(scaled(8.5f, 10.3f).x, scaled(8.5f, 10.3f).y); close()
        }, color = color, style = lineStroke(sw, s))
    }
}

@Composable
fun RefreshCw(size: Dp, color: Color, sw: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        drawPath(path = Path().apply {
            // The upper half of the ring is two cubics from the left, over the top, to the right;
            // the lower half mirrors it.
            moveTo(scaled(4.5f, 12f).x, scaled(4.5f, 12f).y); cubicTo(scaled(4.5f, 7.3f).x, scaled(4.5f, 7.3f).y, scaled(7.6f, 4f).x, scaled(7.6f, 4f).y, scaled(12f, 4f).x, scaled(12f, 4f).y); cubicTo(scaled(16.4f, 4f).x, scaled(16.4f, 4f).y, scaled(19.5f, 7.3f).x, scaled(19.5f, 7.3f).y, scaled(19.5f, 12f).x, scaled(19.5f, 12f).y)
        }, color = color, style = lineStroke(sw, s))
        // Arrowhead at the top right, a short vertical stroke followed by a horizontal one meeting
        // at (19.5, 8).
        drawLine(color, scaled(19.5f, 4.5f), scaled(19.5f, 8f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawLine(color, scaled(19.5f, 8f), scaled(16f, 8f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawPath(path = Path().apply {
            moveTo(scaled(19.5f, 12f).x, scaled(19.5f, 12f).y); cubicTo(scaled(19.5f, 16.7f).x, scaled(19.5f, 16.7f).y, scaled(16.4f, 20f).x, scaled(16.4f, 20f).y, scaled(12f, 20f).x, scaled(12f, 20f).y); cubicTo(scaled(7.6f, 20f).x, scaled(7.6f, 20f).y, scaled(4.5f, 16.7f).x, scaled(4.5f, 16.7f).y, scaled(4.5f, 12f).x, scaled(4.5f, 12f).y)
        }, color = color, style = lineStroke(sw, s))
        // Arrowhead at the bottom left, a mirror of the top-right one.
        drawLine(color, scaled(4.5f, 19.5f), scaled(4.5f, 16f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
        drawLine(color, scaled(4.5f, 16f), scaled(8f, 16f),
                 strokeWidth = sw * s, cap = StrokeCap.Round)
    }
}

/* ============ core ============ */

@Composable
fun Loader(size: Dp, color: Color, sw: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val s = density
        // Eight spokes, one every 45 degrees, listed clockwise from the top; each pair runs from
        // the outer end to the inner end.
        val steps = listOf(
            Pair(Offset(12f, 2.5f), Offset(12f, 5.5f)),
            Pair(Offset(18.4f, 5.6f), Offset(16.25f, 7.75f)),
            Pair(Offset(21.5f, 12f), Offset(18.5f, 12f)),
            Pair(Offset(18.4f, 18.4f), Offset(16.25f, 16.25f)),
            Pair(Offset(12f, 21.5f), Offset(12f, 18.5f)),
            Pair(Offset(5.6f, 18.4f), Offset(7.75f, 16.25f)),
            Pair(Offset(2.5f, 12f), Offset(5.5f, 12f)),
            Pair(Offset(5.6f, 5.6f), Offset(7.75f, 7.75f))
        )
        steps.forEachIndexed { i, pr ->
            val op = if (i == 0) 1f else (0.25f + 0.75f * ((steps.size - i).toFloat() / steps.size))
            drawLine(
                color = color,
                start = scaled(pr.first.x, pr.first.y),
                end = scaled(pr.second.x, pr.second.y),
                strokeWidth = sw * s,
                cap = StrokeCap.Round,
                alpha = op
            )
        }
    }
}
