/*
 * Draws and wires up parts of the servers-map screen. One is an expand/collapse glyph that turns
 * and cross-fades between two stroked paths as a progress value moves from 0 to 1. Others are a
 * tinted brand logo button, the pop-in transform of a country callout, and the callout's
 * triangular tail. The draw helpers build their paths once per size inside cache scopes, and the
 * small composable wrappers only forward their arguments. Progress, anchor and origin arrive as
 * lambdas so they are read when drawing or placing, not when composing.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import com.brivofen.data.VpnServer
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.map_open_web_profile_cd
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

private fun DrawScope.expandCollapseGlyphDrawBehind(
    progress: () -> Float,
    collapsedPath: Path,
    tint: Color,
    stroke: Stroke,
    expandedPath: Path,
) {
    // Progress is read at draw time. Clamping keeps the rotation within 0 to 90 degrees and both
    // alphas within 0 to 1, even if the animation overshoots.
    val p = progress().coerceIn(0.0f, 1.0f)
    // Quick fade-swap around the morph midpoint so the two shapes don't visibly overlap.
    val swap = ((p - MAP_GLYPH_SWAP_START) / (MAP_GLYPH_SWAP_END - MAP_GLYPH_SWAP_START)).coerceIn(0f, 1f)
    // The turn pivots on the draw area's center. Example: at p = 0.5 the glyph is turned 45
    // degrees and swap is 0.5, so both paths show at half alpha. At or below p = 0.4 only the
    // collapsed path is drawn, and at or above 0.6 only the expanded one.
    rotate(degrees = p * MAP_GLYPH_QUARTER_TURN) {
        if (swap < 1f) drawPath(path = collapsedPath, color = tint, alpha = 1f - swap, style = stroke)
        if (swap > 0f) drawPath(path = expandedPath, color = tint, alpha = swap, style = stroke)
    }
}

private fun CacheDrawScope.expandCollapseGlyphDrawWithCache(
    progress: () -> Float,
    tint: Color,
): DrawResult {
    // Using the smaller dimension keeps the glyph square and inside a box that is not square.
    val strokePx = MapGlyphStroke.toPx()
    val side = size.minDimension
    // Both paths are built once per size and reused; only the draw is redone per frame.
    val collapsedPath = mapGlyphPath(side, strokePx, expanded = false)
    val expandedPath = mapGlyphPath(side, strokePx, expanded = true)
    val stroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The lambda keeps the cached paths and stroke, and it calls progress on every draw.
    return onDrawBehind { expandCollapseGlyphDrawBehind(progress, collapsedPath, tint, stroke, expandedPath) }
}

@Composable
private fun forwardExpandCollapseGlyph(
    progress: () -> Float,
    tint: Color,
) {
    ExpandCollapseGlyph(progress, tint)
}

/** Content of the brand logo button: the tinted brand glyph, clickable over the whole button. */
@Composable
private fun brandLogoButtonContent(
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    glyphTint: Color,
) {
    // The click target covers the whole button area, with the indication taken from the current
    // composition.
    Box(
        modifier = Modifier.fillMaxSize().clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(Res.drawable.brand_glyph),
            contentDescription = stringResource(Res.string.map_open_web_profile_cd),
            // Drawn enlarged so the glyph fills out the button.
            modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The scale works around the layer's default center origin, so the glyph grows
                    // the same amount on every side.
                    scaleX = BRAND_LOGO_GLYPH_SCALE
                    scaleY = BRAND_LOGO_GLYPH_SCALE
                },
            colorFilter = ColorFilter.tint(glyphTint),
        )
    }
}

@Composable
private fun forwardBrandLogoButton(
    onClick: () -> Unit,
    isDarkTheme: Boolean,
    modifier: Modifier,
) {
    BrandLogoButton(onClick, isDarkTheme, modifier)
}

@Composable
private fun forwardCountryCalloutOverlay(
    boxScope: BoxScope,
    anchorPx: () -> Offset,
    originInRoot: () -> Offset,
    server: VpnServer,
    onConnect: () -> Unit,
    onClose: () -> Unit,
): Unit {
    // The call runs on the given BoxScope, so the overlay can use that parent Box's scope.
    boxScope.CountryCalloutOverlay(anchorPx, originInRoot, server, onConnect, onClose)
}

/** Pop-in scale and fade of the callout, growing from its bottom center. */
private fun GraphicsLayerScope.countryCalloutPopIn(
    popScale: State<Float>,
    popAlpha: State<Float>,
): Unit {
    // State values are read inside the layer block, so an animation step only updates the layer.
    // Example: popScale 0.5 shows the callout at half size, and its bottom center stays where it
    // is.
    scaleX = popScale.value
    scaleY = popScale.value
    alpha = popAlpha.value
    transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 1f)
}

/** Downward-pointing triangle for the callout tail, built once per size. */
private fun CacheDrawScope.calloutTailDrawWithCache(
    tailColor: Color,
): DrawResult {
    // The top edge spans the full width and the point sits at the bottom center. For a 20 by 10
    // size the corners are (0,0), (20,0) and (10,10).
    val path = Path()
    path.moveTo(x = 0f, y = 0f)
    path.lineTo(x = size.width, y = 0f)
    path.lineTo(x = size.width / 2f, y = size.height)
    path.close()
    return onDrawBehind {
            drawPath(path, tailColor)
        }
}

