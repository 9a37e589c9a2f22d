package com.brivofen.ui.multihop.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.util.countryCodeToFlag

private val PairInset = 2.dp
private const val NOTCH_GAP_RATIO = 0.09090909f

@Composable
fun MultiHopFlagsPair(
    entryCountry: String,
    exitCountry: String,
    modifier: Modifier = Modifier,
    flagSize: Dp = 22.dp,
    overlap: Dp = 10.dp,
    convergence: Float = 1f,
    alpha: Float = 1f,
) {
    // Convergence is clamped to 0..1. At 1 the spread is zero and the flags overlap by `overlap`;
    // at 0 each flag moves a full flagSize outward, partly outside the Box.
    val spread = flagSize * (1f - convergence.coerceIn(0f, 1f))
    // The hole adds gap to this radius, so its outline stays an even distance from the front
    // flag's rounded corners.
    val cornerRadius = flagSize * 0.25f
    // With the default 22dp flag this gap is about 2dp.
    val gap = flagSize * NOTCH_GAP_RATIO
    val frontX = PairInset - spread
    // With the defaults at full convergence, frontX = 2dp and backX = 2 + 22 - 10 = 14dp.
    val backX = PairInset + flagSize - overlap + spread

    // Width is 22 * 2 - 10 + 2 * 2 = 38dp with the defaults; spread is not included, so separated
    // flags draw past these bounds.
    Box(
        modifier = modifier
            .height(flagSize + PairInset * 2)
            .width(flagSize * 2 - overlap + PairInset * 2)
    ) {
        // Exit Flag (Behind)
        CircularFlag(
            countryCodeToFlag(exitCountry),
            Modifier
                .offset(x = backX, y = PairInset)
                .notchedBy(
                    cornerRadius = cornerRadius + gap,
                    alpha = alpha,
                    hole = remember<DrawScope.() -> Rect>(frontX, backX, gap, flagSize) {
                        {
                            // Position of the front flag relative to this one, mirrored for RTL
                            val dx = if (layoutDirection == LayoutDirection.Ltr) frontX - backX else backX - frontX
                            // With the defaults dx = -12dp, so the hole spans -14dp to 12dp across
                            // and -2dp to 24dp down in the back flag's own coordinates. That is
                            // the front flag grown by gap on every side.
                            val left = (dx - gap).toPx()
                            Rect(
                                left = left,
                                top = -gap.toPx(),
                                right = left + (flagSize + gap * 2).toPx(),
                                bottom = (flagSize + gap).toPx()
                            )
                        }
                    }
                ),
            size = flagSize,
            shape = RoundedCornerShape(cornerRadius)
        )

        // Entry Flag (In Front)
        CircularFlag(
            countryCodeToFlag(entryCountry),
            Modifier
                .offset(x = frontX, y = PairInset)
                .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(alpha) { { this.alpha = alpha } }),
            size = flagSize,
            shape = RoundedCornerShape(cornerRadius)
        )
    }
}

/**
 * Applies the same ratio MultiHopFlagsPair uses for its notch gap.
 */
fun notchGapFor(size: Dp): Dp = size * NOTCH_GAP_RATIO

// Punches a rounded-rect hole (given by [hole]) out of the content using an offscreen layer.
fun Modifier.notchedBy(
    cornerRadius: Dp,
    alpha: Float = 1f,
    hole: DrawScope.() -> Rect
): Modifier = this
    .graphicsLayer {
        // Offscreen compositing makes DstOut erase only this layer's pixels, not whatever was
        // drawn beneath it.
        compositingStrategy = CompositingStrategy.Offscreen
        // Alpha is applied to the layer after the hole is cut, so the notched result fades as one.
        this.alpha = alpha
    }
    .drawWithContent {
        // Content must be drawn first, because DstOut clears already drawn pixels where the rect
        // covers them.
        drawContent()
        // The hole is computed on each draw, so it reads the current layout direction and density.
        val rect = hole()
        drawRoundRect(
            color = Color.Black,
            topLeft = rect.topLeft,
            size = rect.size,
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            blendMode = BlendMode.DstOut
        )
    }
