/*
 * Draws a decorative backdrop that is hidden from accessibility: a graphite fill, a violet halo, a
 * wave-masked grid of small dots tinted by a sliding violet-rose-peach gradient, and three faint
 * vertical rules. The dot path and halo are built once per size in drawWithCache, while the
 * gradient reads the arrival animation on each draw, so animating only repeats drawing. The effect
 * replays the sweep whenever animate or reduced motion changes.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnBrandStyle
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

@Composable
fun BrandAtmosphere(
    modifier: Modifier = Modifier,
    animate: Boolean = false,
) {
    val reduced = LocalReducedMotion.current
    // Starting at 1f makes a non-animated backdrop show its final state from the first frame.
    val arrival = remember { Animatable(1f) }
    LaunchedEffect(animate, reduced) {
        if (animate && !reduced) {
            // Snapping to 0 first replays the sweep from the start each time the effect
            // relaunches.
            arrival.snapTo(0f)
            arrival.animateTo(1f, tween(4_800, easing = AnimationConstants.Easings.inOut))
        } else {
            arrival.snapTo(1f)
        }
    }
    Box(
        modifier = modifier
            .clearAndSetSemantics { }
            .drawWithCache {
            val pixelSize = 7.dp.toPx()
            val radius = 0.65.dp.toPx()
            val dots = Path()
            // The inclusive loops below also cover a partial edge cell: width 100px with 20px
            // cells gives 5 columns and dots at x = 0, 20, …, 100.
            val columns = (size.width / pixelSize).toInt()
            val rows = (size.height / pixelSize).toInt()
            for (row in 0..rows) {
                for (col in 0..columns) {
                    // A sine/cosine wave masks out part of the dot grid to form a flowing pattern.
                    val wave = sin(col * 0.14f + cos(row * 0.19f) * 2f)
                    // The sine stays within -1..1, so this cutoff keeps dots over most of the
                    // grid.
                    if (wave > -0.35f) {
                        val center = Offset(col * pixelSize, row * pixelSize)
                        dots.addOval(Rect(center - Offset(radius, radius), center + Offset(radius, radius)))
                    }
                }
            }
            val halo = Brush.radialGradient(
                listOf(VpnBrandStyle.violet.copy(alpha = .13f), Color.Transparent),
                center = Offset(size.width * .80f, size.height * .30f),
                radius = size.width.coerceAtLeast(1f) * .80f,
            )
            onDrawBehind {
                drawRect(VpnBrandStyle.graphite)
                drawRect(halo)
                val progress = arrival.value
                // At progress 0 the gradient spans x from -0.4w to 0.6w, and at 1 from -0.2w to
                // 1.2w, so the colours slide right as it arrives.
                val fieldBrush = Brush.linearGradient(
                    colors = listOf(VpnBrandStyle.violet, VpnBrandStyle.rose, VpnBrandStyle.peach),
                    start = Offset(size.width * (-0.4f + progress * 0.2f), size.height),
                    end = Offset(size.width * (0.6f + progress * 0.6f), 0f),
                )
                drawPath(dots, fieldBrush, alpha = .28f)
                repeat(3) { line ->
                    val x = size.width * (line + 1) / 4f
                    drawLine(Color.White.copy(alpha = .06f), Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                }
            }
        },
    )
}
