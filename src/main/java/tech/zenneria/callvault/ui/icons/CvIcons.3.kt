package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

/* ---------------- Tab glyphs ---------------- */

@Composable
fun TabSearch(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    // The radius 0.27083334 is 6.5 / 24 and is taken from size directly rather than through
    // scaled; the stroke is in dp, so it is multiplied by density to get pixels.
    IconCanvas(size, modifier) {
        val density = this.density
        drawCircle(
            color = color,
            radius = size.toPx() * 0.27083334f,
            center = scaled(10.5f, 10.5f),
            style = lineStroke(stroke, density),
        )
        // The handle runs along the diagonal from just outside the lens toward the corner; the
        // round cap softens its far end.
        drawLine(
            color = color,
            start = scaled(15.4f, 15.4f),
            end = scaled(20.0f, 20.0f),
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun TabDirectory(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val density = this.density
        val cardPath =
            Path().apply {
                moveTo(scaled(5.5f, 3.0f).x, scaled(5.5f, 3.0f).y)
                lineTo(scaled(14.5f, 3.0f).x, scaled(14.5f, 3.0f).y)
                // The diagonal from (14.5, 3) to (18.5, 7) cuts the top-right corner of the card;
                // close() then joins (5.5, 21) back to (5.5, 3).
                lineTo(scaled(18.5f, 7.0f).x, scaled(18.5f, 7.0f).y)
                lineTo(scaled(18.5f, 21.0f).x, scaled(18.5f, 21.0f).y)
                lineTo(scaled(5.5f, 21.0f).x, scaled(5.5f, 21.0f).y)
                close()
            }
        drawPath(
            path = cardPath,
            color = color,
            style = lineStroke(stroke, density),
        )
        val lineStart1 = scaled(8.5f, 11.0f)
        val lineEnd1 = scaled(15.5f, 11.0f)
        val lineStart2 = scaled(8.5f, 15.0f)
        val lineEnd2 = scaled(15.5f, 15.0f)
        drawLine(
            color = color,
            start = lineStart1,
            end = lineEnd1,
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = lineStart2,
            end = lineEnd2,
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun TabHealth(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val density = this.density
        val p =
            Path().apply {
                // Pulse trace: flat, up, down, back to baseline, flat
                moveTo(scaled(2.5f, 12.0f).x, scaled(2.5f, 12.0f).y)
                lineTo(scaled(7.0f, 12.0f).x, scaled(7.0f, 12.0f).y)
                lineTo(scaled(9.5f, 6.0f).x, scaled(9.5f, 6.0f).y)
                lineTo(scaled(13.0f, 18.0f).x, scaled(13.0f, 18.0f).y)
                lineTo(scaled(15.5f, 12.0f).x, scaled(15.5f, 12.0f).y)
                // The path is never closed, so it strokes as an open trace; close() would add a
                // segment from (21.5, 12) back to (2.5, 12).
                lineTo(scaled(21.5f, 12.0f).x, scaled(21.5f, 12.0f).y)
            }
        drawPath(path = p, color = color, style = lineStroke(stroke, density))
    }
}

/* ---------------- App logo: call waves ---------------- */

/**
 * Call-wave logo: a vertical spine with three bars of different heights.
 */
@Composable
fun AppCallGlyph(
    size: Dp,
    color: Color,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val density = this.density
        val spine =
            Path().apply {
                moveTo(scaled(8.0f, 4.5f).x, scaled(8.0f, 4.5f).y)
                lineTo(scaled(8.0f, 19.5f).x, scaled(8.0f, 19.5f).y)
            }
        drawPath(
            path = spine,
            color = color,
            style = lineStroke(stroke, density),
        )
        // All three bars are centred on y = 12: lengths 10 (7–17), 6 (9–15) and 11 (6.5–17.5). The
        // first bar sits left of the spine at x = 8, the other two to its right.
        val b1s = scaled(5.5f, 7.0f)
        val b1e = scaled(5.5f, 17.0f)
        val b2s = scaled(13.0f, 9.0f)
        val b2e = scaled(13.0f, 15.0f)
        val b3s = scaled(17.0f, 6.5f)
        val b3e = scaled(17.0f, 17.5f)
        drawLine(
            color = color,
            start = b1s,
            end = b1e,
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = b2s,
            end = b2e,
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = b3s,
            end = b3e,
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
    }
}
