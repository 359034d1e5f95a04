package tech.zenneria.callvault.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp

@Composable
fun ChevronLeft(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) { canvas ->
        val d = canvas.density
        // The path is left open, so the stroke draws two arms, not a triangle.
        val path = Path().apply {
            moveTo(canvas.scaled(14.5f, 5f).x, canvas.scaled(14.5f, 5f).y)
            lineTo(canvas.scaled(8f, 12f).x, canvas.scaled(8f, 12f).y)
            lineTo(canvas.scaled(14.5f, 19f).x, canvas.scaled(14.5f, 19f).y)
        }
        canvas.drawPath(path, color, style = canvas.lineStroke(stroke, d))
    }
}

@Composable
fun PlayGlyph(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) { canvas ->
        val path = Path().apply {
            moveTo(canvas.scaled(7.5f, 4.5f).x, canvas.scaled(7.5f, 4.5f).y)
            lineTo(canvas.scaled(19.5f, 12f).x, canvas.scaled(19.5f, 12f).y)
            lineTo(canvas.scaled(7.5f, 19.5f).x, canvas.scaled(7.5f, 19.5f).y)
            // close() joins the tip back to the start, closing the triangle.
            close()
        }
        canvas.drawPath(path, color)
    }
}

@Composable
fun PauseGlyph(size: Dp, color: Color, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) { canvas ->
        val w = canvas.size.width * 0.14999999f
        // Only the y of scaled(0f, 15f) is used, as the bar height.
        canvas.drawRect(color, topLeft = canvas.scaled(7f, 4.5f), size = Size(w, canvas.scaled(0f, 15f).y))
        // Both bars share one width and height; only the left x differs.
        canvas.drawRect(color, topLeft = canvas.scaled(13.4f, 4.5f), size = Size(w, canvas.scaled(0f, 15f).y))
    }
}

@Composable
fun SkipArc(size: Dp, color: Color, forward: Boolean, stroke: Float = 1.6f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) { canvas ->
        val d = canvas.density
        // The inset is 7/48 of the width, so a 48 px canvas leaves 7 px on each side and a 34 px
        // arc box.
        val inset = canvas.size.width * (7f / 48f)
        val arcRect = Rect(inset, inset, canvas.size.width - inset, canvas.size.height - inset)
        // Forward starts at the upper right and sweeps 260° counter-clockwise;
        // back starts at the upper left and sweeps 260° clockwise.
        val startAngle = if (forward) -50f else 230f
        val sweepAngle = if (forward) -260f else 260f
        canvas.drawArc(
            color,
            startAngle = startAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = Offset(arcRect.left, arcRect.top),
            size = Size(arcRect.right - arcRect.left, arcRect.bottom - arcRect.top),
            style = canvas.lineStroke(stroke, d),
        )
        // Arrowhead near the top, mirrored for the back direction
        val head = Path().apply {
            // The back points mirror the forward ones about x = 12 (14 and 10, 18.5 and 5.5, 14.2
            // and 9.8), so any change must be made to both sets.
            if (forward) {
                moveTo(canvas.scaled(14f, 2.5f).x, canvas.scaled(14f, 2.5f).y)
                lineTo(canvas.scaled(18.5f, 5.5f).x, canvas.scaled(18.5f, 5.5f).y)
                lineTo(canvas.scaled(14.2f, 8.5f).x, canvas.scaled(14.2f, 8.5f).y)
            } else {
                moveTo(canvas.scaled(10f, 2.5f).x, canvas.scaled(10f, 2.5f).y)
                lineTo(canvas.scaled(5.5f, 5.5f).x, canvas.scaled(5.5f, 5.5f).y)
                lineTo(canvas.scaled(9.8f, 8.5f).x, canvas.scaled(9.8f, 8.5f).y)
            }
        }
        canvas.drawPath(head, color, style = canvas.lineStroke(stroke, d))
    }
}

@Composable
fun Copy(size: Dp, color: Color, stroke: Float = 1.8f, modifier: Modifier = Modifier) {
    IconCanvas(size, modifier) { canvas -> drawCopyIcon(color, stroke, canvas) }
}
