package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// The rim is a constant 0.5 dp wide (rounded to at least 1 px when drawn).
private val RimWidth = 0.5.dp

// Distance over which each rim band fades to transparent.
private val RimFade = 30.dp

// The fade never covers more than this fraction of the tile height.
private const val RIM_FADE_MAX_HEIGHT_FRACTION = 0.5f

/**
 * Draws a rim over the content: a highlight band along the top and a shade band along
 * the bottom, each fading to transparent over [RimFade] toward the middle.
 *
 * It is an *inset* stroke — the outline is shrunk by the stroke width and shifted by
 * half of it, so the whole stroke stays inside the bounds and is not clipped away.
 *
 * [shape] is the outline the rim follows. With [shade] set to false only the top
 * highlight is drawn.
 */
@Composable
fun Modifier.tileRim(
    shape: Shape = VpnRadius.unifiedShape,
    shade: Boolean = true,
): Modifier {
    val c = vpnColors()
    val highlight = c.tileHighlight
    val shadeColor = if (shade) c.tileShade else Color.Transparent
    return this.drawWithCache {
        // The stroke is snapped to whole pixels and never drops below 1. 0.5 dp is 1 px at density
        // 2, and 1.5 px at density 3 rounds to 2.
        val sw = maxOf(1f, RimWidth.toPx().roundToInt().toFloat())
        // A tile no wider or taller than the stroke would get a zero or negative outline size, so
        // only the content is drawn.
        if (size.minDimension <= sw) return@drawWithCache onDrawWithContent { drawContent() }

        // Clamp the fade to half the tile height so the top and bottom bands never overlap.
        val fadePx = minOf(RimFade.toPx(), size.height * RIM_FADE_MAX_HEIGHT_FRACTION)
        // The outline is shrunk by sw so that, after the half-stroke shift, the outer edge of the
        // stroke lands on the bounds.
        val outline = shape.createOutline(
            Size(size.width - sw, size.height - sw),
            layoutDirection,
            this,
        )
        val stroke = Stroke(width = sw)

        // The highlight is opaque at y = 0 and fully transparent at fadePx. On a 40 px tall tile,
        // fadePx is at most 20.
        val topBrush = Brush.verticalGradient(
            0f to highlight,
            1f to highlight.copy(alpha = 0f),
            startY = 0f,
            endY = fadePx,
        )
        val bottomBrush = Brush.verticalGradient(
            0f to shadeColor.copy(alpha = 0f),
            1f to shadeColor,
            startY = size.height - fadePx,
            endY = size.height,
        )
        onDrawWithContent {
            drawContent()
            // Half the stroke is drawn outside the outline; inset by sw/2 so the visible
            // rim hugs the shape's real edge (and stays inside any ancestor clip).
            val half = sw / 2f
            drawContext.transform.translate(left = half, top = half)
            try {
                // A colour with zero alpha skips its draw pass, so with shade set to false the
                // bottom band is never drawn.
                if (highlight.alpha > 0f) drawOutline(outline, topBrush, style = stroke)
                if (shadeColor.alpha > 0f) drawOutline(outline, bottomBrush, style = stroke)
            } finally {
                // Restore the canvas matrix so later draws are not shifted by the half-stroke.
                drawContext.transform.translate(left = -half, top = -half)
            }
        }
    }
}
