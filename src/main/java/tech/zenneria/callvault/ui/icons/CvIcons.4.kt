package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun DirectionArrow(
    size: Dp,
    color: Color,
    incoming: Boolean,
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    // Plain 24×24 viewport: a rounded stem along the diagonal plus an open
    // corner bracket (M14 17.5 H6.5 V10) rotated for the flow direction.
    IconCanvas(size, modifier) {
        if (incoming) {
            // stroke is in dp; multiplying by density gives pixels, so the default 1.8 draws 3.6
            // px at density 2.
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
            // The outgoing arrow is the incoming one turned 180° about (12, 12): each point (x, y)
            // becomes (24 − x, 24 − y). So (18, 6) maps to (6, 18) and the bracket corner (6.5,
            // 17.5) to (17.5, 6.5). Keep both branches in step when editing.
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
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val cx = 12f
        val cy = 12f
        val centre = scaled(cx, cy)
        // Radii are 24ths of the icon size. At 48 dp that gives a body of 6.8 dp, a ring of 14 dp
        // and tooth tips at 19.4 dp.
        val bodyR = size.toPx() * (3.4f / 24f)
        val toothIn = size.toPx() * (7f / 24f)
        val toothOut = size.toPx() * (9.7f / 24f)
        drawCircle(color, bodyR, centre, style = lineStroke(stroke, density))
        drawCircle(color, toothIn, centre, style = lineStroke(stroke, density))
        // Eight teeth sit 45° apart. Because y grows downward, the angles run clockwise from the
        // right.
        repeat(8) { i ->
            val angle = Math.toRadians((i * 45.0))
            // Teeth start half a stroke inside the ring radius, so their flat ends meet the ring's
            // inner edge instead of its centre line.
            val from = toothIn - stroke * density * 0.5f
            // Butt caps keep tooth tips exactly at toothOut. Round caps would push them out by
            // half the tooth width.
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
    stroke: Float = 1.8f,
    modifier: Modifier = Modifier,
) {
    IconCanvas(size, modifier) {
        val cloud = Path().apply {
            moveTo(scaled(7.5f, 17.5f).x, scaled(7.5f, 17.5f).y)
            cubicTo(scaled(3.5f, 17.5f).x, scaled(3.5f, 17.5f).y, scaled(3.5f, 11f).x, scaled(3.5f, 11f).y, scaled(7.8f, 10.8f).x, scaled(7.8f, 10.8f).y)
            cubicTo(scaled(8.6f, 6.4f).x, scaled(8.6f, 6.4f).y, scaled(15.4f, 6.4f).x, scaled(15.4f, 6.4f).y, scaled(16.2f, 10.8f).x, scaled(16.2f, 10.8f).y)
            cubicTo(scaled(20.5f, 11f).x, scaled(20.5f, 11f).y, scaled(20.5f, 17.5f).x, scaled(20.5f, 17.5f).y, scaled(16.5f, 17.5f).x, scaled(16.5f, 17.5f).y)
            // close() draws the flat base from (16.5, 17.5) back to the start at (7.5, 17.5).
            close()
        }
        drawPath(cloud, color, style = lineStroke(stroke, density))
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
                val head = Path().apply {
                    moveTo(scaled(9.9f, 13.4f).x, scaled(9.9f, 13.4f).y)
                    lineTo(scaled(12f, 11.3f).x, scaled(12f, 11.3f).y)
                    lineTo(scaled(14.1f, 13.4f).x, scaled(14.1f, 13.4f).y)
                }
                drawPath(head, color, style = lineStroke(stroke, density))
            }

            CloudMark.SLASH -> {
                // The slash runs past the cloud outline at both ends, so it crosses the whole
                // shape.
                drawLine(
                    color,
                    start = scaled(6f, 19f), end = scaled(18f, 5.5f),
                    strokeWidth = stroke * density, cap = StrokeCap.Round,
                )
            }
        }
    }
}
