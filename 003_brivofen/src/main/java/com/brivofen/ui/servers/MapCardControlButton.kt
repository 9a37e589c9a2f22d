/*
 * Draws the small round controls that sit over a server map card. MapCardControlButton wraps any
 * icon lambda and hands it a tint that is dimmed when the button is disabled. ExpandCollapseGlyph
 * is one such icon: it cross-fades two bracket paths by a progress value that is read at draw
 * time. mapGlyphPath builds each path from four L-shaped corners drawn by mapGlyphCorner. Shared
 * size constants keep the ring, the touch target and the glyph in proportion.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.map_open_web_profile_cd
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

private val MapControlButtonSize = 40.dp
private val MapControlRingWidth = 2.5.dp
/**
 * The touch target adds one ring width to the button, so it is 40 + 2.5 = 42.5 dp.
 */
private val MapControlTargetSize = MapControlButtonSize + MapControlRingWidth

// Circular translucent control shown over the map card; the touch target is larger than the visible ring.
@Composable
internal fun MapCardControlButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Color) -> Unit,
) {
    val colors = vpnColors()
    // The outer clickable and the inner pressScale share one interaction source, so a press
    // anywhere in the larger target shrinks the visible circle.
    val interactionSource = remember { MutableInteractionSource() }
    // A disabled button keeps its text color but drops to 0.38 alpha, and content receives that
    // dimmed tint.
    val tint = if (enabled) colors.textPrimary else colors.textPrimary.copy(alpha = MAP_CONTROL_DISABLED_ALPHA)
    val accessibilityLabel = contentDescription

    // With indication null, pressScale is the only visual press feedback.
    Box(
        modifier = modifier
            .size(MapControlTargetSize)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics { this.contentDescription = accessibilityLabel },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .size(MapControlButtonSize)
                .pressScale(0.98f, interactionSource),
            shape = CircleShape,
            color = colors.surface.copy(alpha = MAP_CONTROL_SURFACE_ALPHA),
            border = BorderStroke(MapControlRingWidth, colors.controlRing),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                content(tint)
            }
        }
    }
}

// Four corner brackets that morph between pointing outward (collapsed) and inward (expanded).
@Composable
internal fun ExpandCollapseGlyph(
    progress: () -> Float,
    tint: Color,
) {
    Box(
        modifier = Modifier
            .size(MapControlGlyphSize)
            .drawWithCache {
                // Paths and stroke are rebuilt only when the draw size changes, and each frame
                // varies just their alpha.
                val sidePx = size.minDimension
                val strokePx = 1.6.dp.toPx()
                val collapsedPath = mapGlyphPath(sidePx, strokePx, expanded = false)
                val expandedPath = mapGlyphPath(sidePx, strokePx, expanded = true)
                val stroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
                onDrawBehind {
                    // Because progress is read inside the draw lambda, a changing value triggers a
                    // redraw without a recomposition.
                    val fraction = progress()
                    // Both alphas scale the tint's own alpha, so the disabled dimming is kept. At
                    // fraction 0.25 the collapsed path draws at 75% and the expanded path at 25%.
                    drawPath(collapsedPath, tint.copy(alpha = tint.alpha * (1f - fraction)), style = stroke)
                    drawPath(expandedPath, tint.copy(alpha = tint.alpha * fraction), style = stroke)
                }
            },
    )
}

internal fun mapGlyphPath(sidePx: Float, strokePx: Float, expanded: Boolean): Path {
    // Insetting by half the stroke keeps the round caps inside the box.
    val edge = strokePx / 2f
    val far = sidePx - edge
    // With side 100 px and stroke 4 px, edge is 2, far is 98 and arm is 33. Collapsed corners sit
    // at 2 and 98 with tips at 35 and 65. Expanded corners move in to 35 and 65, with tips out at
    // 2 and 98.
    val arm = sidePx * GLYPH_ARM_FRACTION
    val nearCorner = if (expanded) edge + arm else edge
    val farCorner = if (expanded) far - arm else far
    val nearTip = if (expanded) edge else edge + arm
    val farTip = if (expanded) far else far - arm
    return Path().apply {
        // The corners go top-left, top-right, bottom-right, then bottom-left, since y grows
        // downward.
        mapGlyphCorner(nearCorner, nearCorner, nearTip, nearTip)
        mapGlyphCorner(farCorner, nearCorner, farTip, nearTip)
        mapGlyphCorner(farCorner, farCorner, farTip, farTip)
        mapGlyphCorner(nearCorner, farCorner, nearTip, farTip)
    }
}

// One L-shaped bracket: from the horizontal tip to the corner, then to the vertical tip.
private fun Path.mapGlyphCorner(cornerX: Float, cornerY: Float, tipX: Float, tipY: Float) {
    // moveTo opens a new subpath, so the four brackets are never joined to each other.
    moveTo(tipX, cornerY)
    lineTo(cornerX, cornerY)
    lineTo(cornerX, tipY)
}

@Composable
internal fun BrandLogoButton(
    onClick: () -> Unit,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
) {
    // In dark theme the logo takes the inactive nav-bar icon color; otherwise it takes the accent
    // ink.
    val glyphTint = if (isDarkTheme) vpnColors().navBarInactiveIcon else vpnColors().accentInk
    val interactionSource = remember { MutableInteractionSource() }

    Surface(
        modifier = modifier
            .size(28.dp)
            .pressScale(0.98f, interactionSource),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(MapControlRingWidth, vpnColors().controlRing),
    ) {
        // Clicks land on the inner Box while pressScale sits on the Surface, and the shared
        // interaction source links the two.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            BrandLogoGlyph(tint = glyphTint)
        }
    }
}

/** The brand glyph, tinted and drawn enlarged so it fills the button. */
@Composable
private fun BrandLogoGlyph(tint: Color) {
    Image(
        painter = painterResource(Res.drawable.brand_glyph),
        contentDescription = stringResource(Res.string.map_open_web_profile_cd),
        modifier = Modifier.fillMaxSize().graphicsLayer {
            scaleX = BRAND_LOGO_GLYPH_SCALE
            scaleY = BRAND_LOGO_GLYPH_SCALE
        },
        colorFilter = ColorFilter.tint(tint),
    )
}
