/*
 * Draws the app's glyphs as Compose Canvas composables, each written in coordinates on a 24-unit
 * square design grid. Every public glyph passes a DrawScope lambda to IconCanvas, which fixes the
 * Canvas to the requested Dp size. Inside the lambda, scaled() turns grid points into pixels in
 * proportion to the measured canvas, and lineStroke() builds the round-capped pixel Stroke for
 * outlines. Stroke widths travel as plain Float dp values, and each drawLine call converts them to
 * pixels itself. Four glyphs (Copy, Pencil, Share, TranscriptLines) remember their draw lambda
 * keyed on color and stroke; the rest pass a fresh lambda on each composition.
 */
package tech.zenneria.callvault.ui.icons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * GRID is the side length of the design grid that every coordinate below is written against;
 * scaled() divides by it, so changing it rescales every glyph at once.
 */
private const val GRID = 24f
/**
 * The compact size, used only as DownloadTrayIcon's default size.
 */
private val IconSizeSmall = 18.dp
/**
 * Default stroke width in dp, held as a plain Float rather than a Dp, so every use must multiply
 * it by density itself; for example, 1.8 at density 2.0 gives a 3.6 px line.
 */
private val DefaultIconStroke = 1.8f

/** The tab-bar glyph size. */
val iconSizeTab: Dp = 22.dp

// Maps a point on the 24-unit design grid to canvas coordinates.
private fun DrawScope.scaled(x: Float, y: Float): Offset =
    Offset(x / GRID * size.width, y / GRID * size.height)

/**
 * The width is converted from dp to pixels with the caller-supplied density, for example 1.8 at
 * density 3.0 gives 5.4 px. Round caps and joins make path ends and corners match the round-capped
 * drawLine strokes used alongside.
 */
private fun DrawScope.lineStroke(widthDp: Float, density: Float): Stroke =
    Stroke(width = widthDp * density, cap = StrokeCap.Round, join = StrokeJoin.Round)

/**
 * The single place a glyph gets its layout size: size is chained after the caller's modifier, and
 * the draw lambda runs in the Canvas's DrawScope, so scaled() works against whatever size that
 * Canvas is finally measured at.
 */
@Composable
private fun IconCanvas(
    size: Dp,
    modifier: Modifier = Modifier,
    draw: DrawScope.() -> Unit,
) {
    Canvas(modifier.size(size), draw)
}

@Composable
fun ShieldCheck(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Straight shoulders run from the top point (12,2.5) out to x=20 and x=4, and two cubics
        // meet at the bottom point (12,21.5); close() joins the left shoulder back to the top. On
        // a 48 px canvas the top point lands at (24, 5).
        val path = Path().apply {
            moveTo(scaled(12f, 2.5f).x, scaled(12f, 2.5f).y)
            lineTo(scaled(20f, 5.5f).x, scaled(20f, 5.5f).y)
            lineTo(scaled(20f, 11f).x, scaled(20f, 11f).y)
            cubicTo(
                scaled(20f, 16f).x, scaled(20f, 16f).y,
                scaled(16.5f, 19.8f).x, scaled(16.5f, 19.8f).y,
                scaled(12f, 21.5f).x, scaled(12f, 21.5f).y,
            )
            cubicTo(
                scaled(7.5f, 19.8f).x, scaled(7.5f, 19.8f).y,
                scaled(4f, 16f).x, scaled(4f, 16f).y,
                scaled(4f, 11f).x, scaled(4f, 11f).y,
            )
            lineTo(scaled(4f, 5.5f).x, scaled(4f, 5.5f).y)
            close()
        }
        drawPath(path, color, style = lineStroke(stroke, density))
        // The tick is an open three-point path, so its two free ends show the round caps from
        // lineStroke.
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
        // The exclamation stem runs from y=9 to y=14, leaving a 3-unit gap above the dot.
        drawLine(color, scaled(12f, 9f), scaled(12f, 14f), stroke * density, StrokeCap.Round)
        // A segment only 0.2 units long with round caps renders as a dot about one stroke wide,
        // which forms the point of the exclamation mark.
        drawLine(color, scaled(12f, 17f), scaled(12f, 17.2f), stroke * density, StrokeCap.Round)
    }
}

@Composable
fun CircleTick(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Here size is the Dp parameter, which shadows the DrawScope's size, so the radius comes
        // from the requested size rather than the measured canvas. Subtracting a full stroke
        // leaves half a stroke of margin, because the stroke is centred on the radius. For
        // example, 24 dp at density 2 with stroke 1.8 gives r = 24 − 3.6 = 20.4 px, with the outer
        // edge at 22.2 px.
        val r = size.toPx() / 2 - stroke * density
        // drawCircle without a centre argument uses the canvas centre, so the ring is centred even
        // though its radius ignores the measured canvas size.
        drawCircle(color, r, style = lineStroke(stroke, density))
        val tick = Path().apply {
            moveTo(scaled(7.8f, 12.2f).x, scaled(7.8f, 12.2f).y)
            lineTo(scaled(10.8f, 15.2f).x, scaled(10.8f, 15.2f).y)
            lineTo(scaled(16.2f, 9f).x, scaled(16.2f, 9f).y)
        }
        drawPath(tick, color, style = lineStroke(stroke, density))
    }
}

@Composable
fun CircleX(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Stroke values are in dp, so they are multiplied by density to get pixel widths.
        // Radius from the requested icon size, inset by the stroke width
        val r = size.toPx() / 2f - stroke * density
        drawCircle(color = color, radius = r, style = lineStroke(stroke, density))
        // The ends of the X sit 3.3 units from the centre on each axis, about 4.7 units
        // diagonally, well inside the ring.
        drawLine(color, scaled(8.7f, 8.7f), scaled(15.3f, 15.3f), strokeWidth = stroke * density, cap = StrokeCap.Round)
        drawLine(color, scaled(15.3f, 8.7f), scaled(8.7f, 15.3f), strokeWidth = stroke * density, cap = StrokeCap.Round)
    }
}

/* -------------------------------- mic -------------------------------- */

@Composable
fun Mic(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Body: rounded rect 9..15 (x), 3.8..13.7 (y)
        val body = Path().apply {
            // The body starts on the left side at y=6. Each cubic spans the 6-unit width with both
            // control points on the top or bottom edge, which rounds the ends; the lineTo and
            // close() calls form the straight sides.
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
        drawPath(body, color, style = lineStroke(stroke, density))
        // Cradle arc
        val cradle = Path().apply {
            moveTo(scaled(5.5f, 11f).x, scaled(5.5f, 11f).y)
            // With both control points at y=17.5, the cradle bottoms out at (11 + 3·17.5 + 3·17.5
            // + 11) / 8 = 15.875 grid units. The stand drawn next starts at 17.5, about 1.6 units
            // below the arc, so the two do not touch.
            cubicTo(scaled(5.5f, 17.5f).x, scaled(5.5f, 17.5f).y,
                    scaled(18.5f, 17.5f).x, scaled(18.5f, 17.5f).y,
                    scaled(18.5f, 11f).x, scaled(18.5f, 11f).y)
        }
        drawPath(cradle, color, style = lineStroke(stroke, density))
        drawLine(color, scaled(12f, 17.5f), scaled(12f, 20.5f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
    }
}

/* -------------------------------- chevron -------------------------------- */

@Composable
fun ChevronRight(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    // An open two-segment path pointing right; ChevronLeft mirrors these points about x=12
    // (9.5↔14.5, 16↔8).
    IconCanvas(size, modifier) {
        val chev = Path().apply {
            moveTo(scaled(9.5f, 5f).x, scaled(9.5f, 5f).y)
            lineTo(scaled(16f, 12f).x, scaled(16f, 12f).y)
            lineTo(scaled(9.5f, 19f).x, scaled(9.5f, 19f).y)
        }
        drawPath(chev, color, style = lineStroke(stroke, density))
    }
}

/* -------------------------------- tab icons -------------------------------- */

@Composable
fun TabCalls(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val ys = listOf(6f, 12f, 18f)
        // Each row is a dot followed by a bar. The dot is a 0.2-unit line whose round caps and
        // 1.6× stroke widen it into a round point; a 1.8 dp stroke gives a dot 2.88 dp across. The
        // bar starts at x=8.5, leaving a gap after the dot.
        ys.forEach { y ->
            drawLine(color, scaled(4f, y), scaled(4.2f, y),
                     strokeWidth = 1.6f * stroke * density, cap = StrokeCap.Round)
            drawLine(color, scaled(8.5f, y), scaled(20f, y),
                     strokeWidth = stroke * density, cap = StrokeCap.Round)
        }
    }
}

/* -------------------------------- status -------------------------------- */

@Composable
fun Circle(filled: Boolean = false, size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Unlike CircleTick and CircleX, this radius comes from the measured canvas's smaller
        // side, so the circle stays round and inside a non-square canvas. The stroke inset applies
        // in both modes. For example, a 48 px canvas at density 2 with stroke 1.8 gives r = 20.4
        // px: the outline reaches 22.2 px, while the fill stops at 20.4 px.
        val r = this.size.minDimension / 2f - stroke * density
        // The filled branch passes no style, so drawCircle fills the disc and the stroke only
        // affects the inset.
        if (filled) {
            drawCircle(color, radius = r)
        } else {
            drawCircle(color, radius = r, style = lineStroke(stroke, density))
        }
    }
}

@Composable
fun Flag(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // The pole stands at x=5 from y=3.5 to y=20.5. The pennant is a closed six-point outline
        // starting at x=8.5, so it floats 3.5 units to the right of the pole rather than touching
        // it.
        drawLine(color, scaled(5f, 3.5f), scaled(5f, 20.5f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
        drawPath(path = Path().apply {
            moveTo(scaled(8.5f, 4f).x, scaled(8.5f, 4f).y); lineTo(scaled(15.5f, 6.2f).x, scaled(15.5f, 6.2f).y); lineTo(scaled(18.5f, 4.8f).x, scaled(18.5f, 4.8f).y); lineTo(scaled(18.5f, 11f).x, scaled(18.5f, 11f).y); lineTo(scaled(15.5f, 12.5f).x, scaled(15.5f, 12.5f).y); lineTo(scaled(8.5f, 10.3f).x, scaled(8.5f, 10.3f).y); close()
        }, color = color, style = lineStroke(stroke, density))
    }
}

@Composable
fun RefreshCw(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Upper half: two cubics run from the left edge (4.5,12) over the top (12,4) to the right
        // edge (19.5,12). The lower path returns from (19.5,12) to (4.5,12), so the two paths
        // together trace a closed loop.
        drawPath(path = Path().apply {
            moveTo(scaled(4.5f, 12f).x, scaled(4.5f, 12f).y); cubicTo(scaled(4.5f, 7.3f).x, scaled(4.5f, 7.3f).y, scaled(7.6f, 4f).x, scaled(7.6f, 4f).y, scaled(12f, 4f).x, scaled(12f, 4f).y); cubicTo(scaled(16.4f, 4f).x, scaled(16.4f, 4f).y, scaled(19.5f, 7.3f).x, scaled(19.5f, 7.3f).y, scaled(19.5f, 12f).x, scaled(19.5f, 12f).y)
        }, color = color, style = lineStroke(stroke, density))
        // These two lines meet at (19.5,8) to form an L-shaped arrowhead at the upper right. The
        // pair after the lower path forms the matching head at the lower left, meeting at
        // (4.5,16).
        drawLine(color, scaled(19.5f, 4.5f), scaled(19.5f, 8f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
        drawLine(color, scaled(19.5f, 8f), scaled(16f, 8f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
        drawPath(path = Path().apply {
            moveTo(scaled(19.5f, 12f).x, scaled(19.5f, 12f).y); cubicTo(scaled(19.5f, 16.7f).x, scaled(19.5f, 16.7f).y, scaled(16.4f, 20f).x, scaled(16.4f, 20f).y, scaled(12f, 20f).x, scaled(12f, 20f).y); cubicTo(scaled(7.6f, 20f).x, scaled(7.6f, 20f).y, scaled(4.5f, 16.7f).x, scaled(4.5f, 16.7f).y, scaled(4.5f, 12f).x, scaled(4.5f, 12f).y)
        }, color = color, style = lineStroke(stroke, density))
        drawLine(color, scaled(4.5f, 19.5f), scaled(4.5f, 16f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
        drawLine(color, scaled(4.5f, 16f), scaled(8f, 16f),
                 strokeWidth = stroke * density, cap = StrokeCap.Round)
    }
}

@Composable
fun Loader(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Spoke ends are stored in grid units, not pixels, and are mapped through scaled() at draw
        // time. The list runs clockwise on screen from the top in 45° steps, and each spoke is
        // about 3 units long, pointing inward.
        val spokes = listOf(
            Pair(Offset(12f, 2.5f), Offset(12f, 5.5f)),
            Pair(Offset(18.4f, 5.6f), Offset(16.25f, 7.75f)),
            Pair(Offset(21.5f, 12f), Offset(18.5f, 12f)),
            Pair(Offset(18.4f, 18.4f), Offset(16.25f, 16.25f)),
            Pair(Offset(12f, 21.5f), Offset(12f, 18.5f)),
            Pair(Offset(5.6f, 18.4f), Offset(7.75f, 16.25f)),
            Pair(Offset(2.5f, 12f), Offset(5.5f, 12f)),
            Pair(Offset(5.6f, 5.6f), Offset(7.75f, 7.75f))
        )
        spokes.forEachIndexed { i, pr ->
            val alpha = if (i == 0) 1f else (0.25f + 0.75f * ((spokes.size - i).toFloat() / spokes.size))
            drawLine(
                color = color,
                start = scaled(pr.first.x, pr.first.y),
                end = scaled(pr.second.x, pr.second.y),
                strokeWidth = stroke * density,
                cap = StrokeCap.Round,
                alpha = alpha
            )
        }
    }
}

/* ---------------- Tab glyphs ---------------- */

@Composable
fun TabSearch(
    size: Dp,
    color: Color,
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        // The radius is a fixed fraction of the requested size in pixels, because the Dp parameter
        // shadows the canvas size, while the centre (10.5,10.5) comes from scaled(). The lens
        // therefore stays in proportion only when the canvas is measured at the requested size.
        drawCircle(
            color = color,
            radius = size.toPx() * 0.27083334f,
            center = scaled(10.5f, 10.5f),
            style = lineStroke(stroke, density),
        )
        // The handle continues the lens's diagonal outward, from (15.4,15.4) to (20,20).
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
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val cardPath =
            Path().apply {
                // The diagonal edge from (14.5,3) to (18.5,7) cuts off the upper-right corner like
                // a folded page; close() draws the left edge back up to (5.5,3).
                moveTo(scaled(5.5f, 3.0f).x, scaled(5.5f, 3.0f).y)
                lineTo(scaled(14.5f, 3.0f).x, scaled(14.5f, 3.0f).y)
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
        // Two 7-unit rules at y=11 and y=15 sit inside the card, 3 units from each side.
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
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val p =
            Path().apply {
                // Pulse trace: flat, up, down, back to baseline, flat
                moveTo(scaled(2.5f, 12.0f).x, scaled(2.5f, 12.0f).y)
                // The trace is left open, so its ends at x=2.5 and x=21.5 show the round caps from
                // lineStroke.
                lineTo(scaled(7.0f, 12.0f).x, scaled(7.0f, 12.0f).y)
                lineTo(scaled(9.5f, 6.0f).x, scaled(9.5f, 6.0f).y)
                lineTo(scaled(13.0f, 18.0f).x, scaled(13.0f, 18.0f).y)
                lineTo(scaled(15.5f, 12.0f).x, scaled(15.5f, 12.0f).y)
                lineTo(scaled(21.5f, 12.0f).x, scaled(21.5f, 12.0f).y)
            }
        drawPath(path = p, color = color, style = lineStroke(stroke, density))
    }
}

/* ---------------- App call: call waves ---------------- */

/**
 * Call-wave glyph for app (VoIP) calls: a vertical spine with three bars of different heights.
 */
@Composable
fun AppCallGlyph(
    size: Dp,
    color: Color,
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val spine =
            Path().apply {
                // The spine is drawn as a Path with lineStroke while the bars use drawLine. Both
                // give the same width and round caps.
                moveTo(scaled(8.0f, 4.5f).x, scaled(8.0f, 4.5f).y)
                lineTo(scaled(8.0f, 19.5f).x, scaled(8.0f, 19.5f).y)
            }
        drawPath(
            path = spine,
            color = color,
            style = lineStroke(stroke, density),
        )
        // The bars at x=5.5, 13 and 17 are 10, 6 and 11 units tall; like the 15-unit spine, each
        // is centred on y=12.
        drawLine(
            color = color,
            start = scaled(5.5f, 7.0f),
            end = scaled(5.5f, 17.0f),
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = scaled(13.0f, 9.0f),
            end = scaled(13.0f, 15.0f),
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = scaled(17.0f, 6.5f),
            end = scaled(17.0f, 17.5f),
            strokeWidth = stroke * density,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun DirectionArrow(
    size: Dp,
    color: Color,
    incoming: Boolean,
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    // Plain 24×24 viewport: a rounded stem along the diagonal plus an open
    // corner bracket (M14 17.5 H6.5 V10) rotated for the flow direction.
    IconCanvas(size, modifier) {
        // Incoming: the stem runs from the upper right (18,6) to (6.5,17.5), which is exactly the
        // bracket's corner, so the arrow points down-left. Every point in the outgoing branch is
        // the matching incoming point reflected through the centre (12,12); for example, (18,6)
        // becomes (6,18) and (14,17.5) becomes (10,6.5).
        if (incoming) {
            drawLine(
                color,
                start = scaled(18f, 6f), end = scaled(6.5f, 17.5f),
                strokeWidth = stroke * density, cap = StrokeCap.Round,
            )
            val bracket = Path().apply {
                moveTo(scaled(14f, 17.5f).x, scaled(14f, 17.5f).y)
                lineTo(scaled(6.5f, 17.5f).x, scaled(6.5f, 17.5f).y)
                lineTo(scaled(6.5f, 10f).x, scaled(6.5f, 10f).y)
            }
            drawPath(bracket, color, style = lineStroke(stroke, density))
        } else {
            drawLine(
                color,
                start = scaled(6f, 18f), end = scaled(17.5f, 6.5f),
                strokeWidth = stroke * density, cap = StrokeCap.Round,
            )
            val bracket = Path().apply {
                moveTo(scaled(10f, 6.5f).x, scaled(10f, 6.5f).y)
                lineTo(scaled(17.5f, 6.5f).x, scaled(17.5f, 6.5f).y)
                lineTo(scaled(17.5f, 14f).x, scaled(17.5f, 14f).y)
            }
            drawPath(bracket, color, style = lineStroke(stroke, density))
        }
    }
}

@Composable
fun Gear(
    size: Dp,
    color: Color,
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val cx = 12f
        val cy = 12f
        val centre = scaled(cx, cy)
        // All three radii are fractions of the requested size in pixels, not scaled() points. For
        // 24 dp at density 2 (48 px), bodyR = 6.8 px, toothIn = 14 px and toothOut = 19.4 px.
        val bodyR = size.toPx() * (3.4f / 24f)
        val toothIn = size.toPx() * (7f / 24f)
        val toothOut = size.toPx() * (9.7f / 24f)
        drawCircle(color, bodyR, centre, style = lineStroke(stroke, density))
        drawCircle(color, toothIn, centre, style = lineStroke(stroke, density))
        // Eight teeth at 0°, 45°, … 315°. Angle 0 points right, and because y grows downward, 90°
        // points straight down.
        repeat(8) { i ->
            val angle = Math.toRadians((i * 45.0))
            // The ring's stroke is centred on toothIn, so starting half a stroke inside puts each
            // tooth's Butt-capped end on the ring's inner edge. Starting at toothIn would leave a
            // gap; starting further in would poke into the hole.
            val from = toothIn - stroke * density * 0.5f
            drawLine(
                color,
                start = Offset(
                    centre.x + (from * cos(angle)).toFloat(),
                    centre.y + (from * sin(angle)).toFloat(),
                ),
                end = Offset(
                    centre.x + (toothOut * cos(angle)).toFloat(),
                    centre.y + (toothOut * sin(angle)).toFloat(),
                ),
                strokeWidth = 1.55f * stroke * density,
                cap = StrokeCap.Butt,
            )
        }
    }
}

/**
 * Cloud outline on a 24×24 grid with a status mark inside it: a tick,
 * an up-arrow or a slash.
 */
@Composable
fun CloudStatus(
    size: Dp,
    color: Color,
    mark: CloudMark,
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val cloud = Path().apply {
            // The three cubics form the left lobe, the top dome and the right lobe; close() draws
            // the flat base from (16.5,17.5) back to (7.5,17.5).
            moveTo(scaled(7.5f, 17.5f).x, scaled(7.5f, 17.5f).y)
            cubicTo(scaled(3.5f, 17.5f).x, scaled(3.5f, 17.5f).y, scaled(3.5f, 11f).x, scaled(3.5f, 11f).y, scaled(7.8f, 10.8f).x, scaled(7.8f, 10.8f).y)
            cubicTo(scaled(8.6f, 6.4f).x, scaled(8.6f, 6.4f).y, scaled(15.4f, 6.4f).x, scaled(15.4f, 6.4f).y, scaled(16.2f, 10.8f).x, scaled(16.2f, 10.8f).y)
            cubicTo(scaled(20.5f, 11f).x, scaled(20.5f, 11f).y, scaled(20.5f, 17.5f).x, scaled(20.5f, 17.5f).y, scaled(16.5f, 17.5f).x, scaled(16.5f, 17.5f).y)
            close()
        }
        drawPath(cloud, color, style = lineStroke(stroke, density))
        // Each mark is drawn over the finished outline. The tick and the arrow sit inside the
        // cloud, while the slash runs from (6,19) to (18,5.5), past the base at 17.5 and the dome
        // top near 7.5.
        when (mark) {
            CloudMark.TICK -> {
                val tick = Path().apply {
                    moveTo(scaled(9.5f, 14f).x, scaled(9.5f, 14f).y)
                    lineTo(scaled(11.3f, 15.8f).x, scaled(11.3f, 15.8f).y)
                    lineTo(scaled(14.8f, 11.8f).x, scaled(14.8f, 11.8f).y)
                }
                drawPath(tick, color, style = lineStroke(stroke, density))
            }

            CloudMark.UP_ARROW -> {
                drawLine(
                    color,
                    start = scaled(12f, 16f), end = scaled(12f, 11.5f),
                    strokeWidth = stroke * density, cap = StrokeCap.Round,
                )
                // The arrowhead's apex at y=11.3 sits 0.2 units above the shaft's end at 11.5, so
                // the round caps overlap and the joint shows no notch.
                val head = Path().apply {
                    moveTo(scaled(9.9f, 13.4f).x, scaled(9.9f, 13.4f).y)
                    lineTo(scaled(12f, 11.3f).x, scaled(12f, 11.3f).y)
                    lineTo(scaled(14.1f, 13.4f).x, scaled(14.1f, 13.4f).y)
                }
                drawPath(head, color, style = lineStroke(stroke, density))
            }

            CloudMark.SLASH -> {
                drawLine(
                    color,
                    start = scaled(6f, 19f), end = scaled(18f, 5.5f),
                    strokeWidth = stroke * density, cap = StrokeCap.Round,
                )
            }
        }
    }
}

@Composable
fun ChevronLeft(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val path = Path().apply {
            moveTo(scaled(14.5f, 5f).x, scaled(14.5f, 5f).y)
            lineTo(scaled(8f, 12f).x, scaled(8f, 12f).y)
            lineTo(scaled(14.5f, 19f).x, scaled(14.5f, 19f).y)
        }
        drawPath(path, color, style = lineStroke(stroke, density))
    }
}

/**
 * This glyph takes no stroke parameter: drawPath with no style fills the closed triangle.
 */
@Composable
fun PlayGlyph(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        val path = Path().apply {
            moveTo(scaled(7.5f, 4.5f).x, scaled(7.5f, 4.5f).y)
            lineTo(scaled(19.5f, 12f).x, scaled(19.5f, 12f).y)
            lineTo(scaled(7.5f, 19.5f).x, scaled(7.5f, 19.5f).y)
            close()
        }
        drawPath(path, color)
    }
}

@Composable
fun PauseGlyph(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // Both bars share the width w, a fixed fraction of the canvas width. Their height,
        // scaled(0,15).y, is 15/24 of the canvas height, so each bar runs from y=4.5 to y=19.5.
        val w = this.size.width * 0.14999999f
        drawRect(color, topLeft = scaled(7f, 4.5f), size = Size(w, scaled(0f, 15f).y))
        drawRect(color, topLeft = scaled(13.4f, 4.5f), size = Size(w, scaled(0f, 15f).y))
    }
}

/**
 * Unlike most glyphs here, the stroke defaults to 1.6 dp.
 */
@Composable
fun SkipArc(size: Dp, color: Color, forward: Boolean, stroke: Float = 1.6f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // 7/48 of the width equals 3.5 grid units; on a 48 px canvas the arc's box spans 7..41 px.
        // The width is used for both axes, so the inset is only uniform on a square canvas.
        val inset = this.size.width * (7f / 48f)
        val arcRect = Rect(inset, inset, this.size.width - inset, this.size.height - inset)
        // Forward starts at the upper right and sweeps 260° counter-clockwise;
        // back starts at the upper left and sweeps 260° clockwise.
        val startAngle = if (forward) -50f else 230f
        val sweepAngle = if (forward) -260f else 260f
        // The forward arc ends at −310°, which is 50° below the right horizontal. The back arc
        // ends at 490°, which equals 130°. Each leaves a 100° opening, on the right for forward
        // and on the left for back, and the arrowhead sits at the arc's start.
        drawArc(
            color,
            startAngle = startAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = Offset(arcRect.left, arcRect.top),
            size = Size(arcRect.right - arcRect.left, arcRect.bottom - arcRect.top),
            style = lineStroke(stroke, density),
        )
        // Arrowhead near the top, mirrored for the back direction
        val head = Path().apply {
            if (forward) {
                moveTo(scaled(14f, 2.5f).x, scaled(14f, 2.5f).y)
                lineTo(scaled(18.5f, 5.5f).x, scaled(18.5f, 5.5f).y)
                lineTo(scaled(14.2f, 8.5f).x, scaled(14.2f, 8.5f).y)
            } else {
                moveTo(scaled(10f, 2.5f).x, scaled(10f, 2.5f).y)
                lineTo(scaled(5.5f, 5.5f).x, scaled(5.5f, 5.5f).y)
                lineTo(scaled(9.8f, 8.5f).x, scaled(9.8f, 8.5f).y)
            }
        }
        drawPath(head, color, style = lineStroke(stroke, density))
    }
}

// Outlined line icons. Icon coordinates are mapped to canvas space with scaled(),
// and outlines use the shared lineStroke().

@Composable
fun Copy(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    // remember is keyed on color and stroke, the only parameter values the lambda reads. Canvas
    // size and density come from the DrawScope at draw time, so the same lambda is reused across
    // recompositions until one of those two keys changes.
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            // Back page.
            val back = Path().apply {
                // The back page is an open path. It starts at (8,6), 2 units above the front
                // page's top edge at y=8, and ends at (17.5,15.5), 1.5 units right of the front's
                // right edge at x=16, so the hidden corner is never drawn.
                moveTo(scaled(8f, 6f).x, scaled(8f, 6f).y)
                lineTo(scaled(8f, 3.5f).x, scaled(8f, 3.5f).y)
                lineTo(scaled(20f, 3.5f).x, scaled(20f, 3.5f).y)
                lineTo(scaled(20f, 15.5f).x, scaled(20f, 15.5f).y)
                lineTo(scaled(17.5f, 15.5f).x, scaled(17.5f, 15.5f).y)
            }
            drawPath(
                back,
                color,
                style = lineStroke(stroke, density)
            )

            // Front page.
            val front = Path().apply {
                // The front page is a closed rectangle spanning 4..16 by 8..20.5.
                moveTo(scaled(4f, 8f).x, scaled(4f, 8f).y)
                lineTo(scaled(16f, 8f).x, scaled(16f, 8f).y)
                lineTo(scaled(16f, 20.5f).x, scaled(16f, 20.5f).y)
                lineTo(scaled(4f, 20.5f).x, scaled(4f, 20.5f).y)
                close()
            }
            drawPath(
                front,
                color,
                style = lineStroke(stroke, density)
            )
        }
    }
    IconCanvas(size, modifier, onDraw)
}

@Composable
fun Pencil(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    // Keyed like Copy: the lambda reads only color and stroke from the parameters.
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            val body = Path().apply {
                // A closed five-point body running from the tip at the lower left (3.5,20.5) to
                // the square end at the upper right.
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
            // This line is parallel to the body's end edge from (15.6,4.9) to (19.1,8.4), since
            // both move (3.5, 3.5), and it sits 2.4 units back along the body from that edge.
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
fun Share(size: Dp, color: Color, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            // s is used only by the stem; the two paths get the same pixel width through
            // lineStroke.
            val s = stroke * density
            drawLine(
                color,
                scaled(12f, 3.5f),
                scaled(12f, 14.5f),
                strokeWidth = s,
                cap = StrokeCap.Round
            )
            // The arrow's apex at y=3.2 sits just above the stem's top at 3.5, so their round caps
            // merge at the tip.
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
            // The box is open on top between x=6.5 and x=17.5, leaving room for the stem to rise
            // out of it.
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
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier
) {
    // Keyed on color and stroke like the other remembered glyphs. The four rules are spaced 4.5
    // units apart, with lengths of 16, 13, 16 and 9 units.
    val onDraw: DrawScope.() -> Unit = remember(color, stroke) {
        {
            val s = stroke * density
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

/** A small plus glyph. [stroke] is in dp. */
@Composable
fun Plus(
    size: Dp,
    color: Color,
    stroke: Float = 2f,
    modifier: Modifier = Modifier,
) {
    // The default stroke of 2 dp is heavier than DefaultIconStroke. Both arms span 5..19 and cross
    // at the centre (12,12).
    IconCanvas(size, modifier) {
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
    stroke: Float = DefaultIconStroke,
    modifier: Modifier = Modifier,
) {
    // The two diagonals span 6..18 on each axis and cross at the centre.
    IconCanvas(size, modifier) {
        val width = stroke * density
        drawLine(color, scaled(6f, 6f), scaled(18f, 18f), width, StrokeCap.Round)
        drawLine(color, scaled(18f, 6f), scaled(6f, 18f), width, StrokeCap.Round)
    }
}

/** The vertical three-dot overflow glyph. */
@Composable
fun Overflow(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) {
        // The dot radius is 0.8/12 of the canvas width, which equals 1.6 grid units; on a 24 px
        // canvas r = 1.6 px. The dots are filled, so no stroke applies.
        val r = this.size.width * (0.8f / 12f)
        listOf(6f, 12f, 18f).forEach { y -> drawCircle(color, r, scaled(12f, y)) }
    }
}

/** A down arrow into an open tray: the export/download glyph, at the compact size. */
@Composable
fun DownloadTrayIcon(color: Color, size: Dp = IconSizeSmall, stroke: Float = DefaultIconStroke, modifier: Modifier = Modifier) {
    // This is the only glyph here with color first and a default size (IconSizeSmall, 18 dp). The
    // stem ends at (12,14.5), the same point as the arrowhead's apex.
    IconCanvas(size, modifier) {
        drawLine(color, scaled(12f, 3.5f), scaled(12f, 14.5f), stroke * density, StrokeCap.Round)
        val head = Path().apply {
            moveTo(scaled(8f, 10.5f).x, scaled(8f, 10.5f).y)
            lineTo(scaled(12f, 14.5f).x, scaled(12f, 14.5f).y)
            lineTo(scaled(16f, 10.5f).x, scaled(16f, 10.5f).y)
        }
        drawPath(head, color, style = lineStroke(stroke, density))
        // The tray is open on top. Its sides rise only to y=15, just below the stem tip at 14.5,
        // so the arrow appears to drop into it.
        val tray = Path().apply {
            moveTo(scaled(4f, 15f).x, scaled(4f, 15f).y)
            lineTo(scaled(4f, 20.5f).x, scaled(4f, 20.5f).y)
            lineTo(scaled(20f, 20.5f).x, scaled(20f, 20.5f).y)
            lineTo(scaled(20f, 15f).x, scaled(20f, 15f).y)
        }
        drawPath(tray, color, style = lineStroke(stroke, density))
    }
}
