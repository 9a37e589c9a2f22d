package com.brivofen.ui.servers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brivofen.R
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors

private const val MapControlButtonSizeDp = 28
/**
 * Half the button: 28 dp gives a 14 dp glyph.
 */
internal val MapControlGlyphSize = (MapControlButtonSizeDp / 2f).dp

@Composable
private fun ExpandCollapseGlyph(progress: () -> Float, tint: Color) {
    Box(
        Modifier
            .size(MapControlGlyphSize)
            .drawWithCache {
                // Cross-fades the collapsed and expanded corner brackets with [progress].
                val strokePx = 2.dp.toPx()
                // Paths and stroke are rebuilt only when the draw size changes, not on every
                // animation frame.
                val side = size.minDimension
                val collapsedPath = mapGlyphPath(side, strokePx, expanded = false)
                val expandedPath = mapGlyphPath(side, strokePx, expanded = true)
                val stroke = Stroke(width = strokePx, cap = StrokeCap.Round)
                onDrawBehind {
                    // Progress is read in the draw phase, so the morph redraws the glyph without
                    // recomposing it.
                    val fraction = progress()
                    drawPath(collapsedPath, tint, alpha = 1f - fraction, style = stroke)
                    drawPath(expandedPath, tint, alpha = fraction, style = stroke)
                }
            }
    )
}

private fun mapGlyphPath(
    sidePx: Float,
    strokePx: Float,
    expanded: Boolean,
): Path {
    // Inset by half the stroke so the round caps stay inside the glyph box.
    val inset = strokePx / 2f
    val far = sidePx - inset
    // With side 42 px and stroke 6 px: inset 3, far 39, arm 13.86. Collapsed corners sit at 3 and
    // 39 with tips reaching in to 16.86 and 25.14. Expanded swaps them, so corners sit at 16.86
    // and 25.14 and the tips reach out to 3 and 39.
    val arm = sidePx * 0.33f
    val innerNear = if (expanded) inset + arm else inset
    val innerFar = if (expanded) far - arm else far
    val outerNear = if (expanded) inset else inset + arm
    val outerFar = if (expanded) far else far - arm
    return Path().apply {
        // Top-left:
        mapGlyphCorner(innerNear, innerNear, outerNear, outerNear)
        // Top-right:
        mapGlyphCorner(innerFar, innerNear, outerFar, outerNear)
        // Bottom-right:
        mapGlyphCorner(innerFar, innerFar, outerFar, outerFar)
        // Bottom-left:
        mapGlyphCorner(innerNear, innerFar, outerNear, outerFar)
    }
}

// One L-shaped bracket: from the tip on the corner's row to the corner, then
// along the corner's column to the other tip.
private fun Path.mapGlyphCorner(cornerX: Float, cornerY: Float, tipX: Float, tipY: Float) {
    moveTo(tipX, cornerY)
    lineTo(cornerX, cornerY)
    lineTo(cornerX, tipY)
}

/**
 * Brand logo control for the map's utility column: a 28 dp surface disc with
 * a press-scale effect. Tapping calls [onClick].
 */
@Composable
private fun BrandLogoButton(
    onClick: () -> Unit,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
) {
    // Glyph tone follows the theme.
    val glyphTint = if (isDarkTheme) {
        vpnColors().navBarInactiveIcon
    } else {
        vpnColors().accentInk
    }
    // One source shared by the press scale and the click indication.
    val interactionSource = remember { MutableInteractionSource() }
    Surface(
        modifier = modifier
            .size(MapControlButtonSizeDp.dp)
            .pressScale(0.98f, interactionSource),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        // Clicks sit on the clipped inner box, so the bounded ripple stays within the circle.
        Box(
            modifier = Modifier
                .size(MapControlButtonSizeDp.dp)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = ripple(bounded = true),
                    role = Role.Button,
                    onClickLabel = stringResource(R.string.open_about_about),
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.vpn_logo_mark),
                contentDescription = stringResource(R.string.brand_logo_cd),
                modifier = Modifier.size(MapControlButtonSizeDp.dp),
                tint = glyphTint,
            )
        }
    }
}

/**
 * Remembers the map card's morph state: one eased expand scalar plus derived
 * flags for the oversized and settled phases. Under [reduced] motion the
 * scalar snaps to its target.
 */
@Composable
private fun rememberMapCardMorph(expanded: Boolean, reduced: Boolean): MapCardMorph {
    // Expanding takes 320 ms and collapsing 260 ms.
    val morphProgress = animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = tweenOrSnap(
            if (expanded) 320 else 260,
            reduced,
            AnimationConstants.Easings.inOut,
        ),
        label = "mapCardExpand",
    )
    // The derived states are keyed only on morphProgress, so they read the latest expanded value
    // through this holder.
    val target = rememberUpdatedState(expanded)
    // Settled flags hold only once the morph has fully reached its end.
    val settledExpanded = remember(morphProgress) {
        derivedStateOf { target.value && morphProgress.value >= 1f }
    }
    val settledCollapsed = remember(morphProgress) {
        derivedStateOf { !target.value && morphProgress.value <= 0f }
    }
    // True while expanded or anywhere off the collapsed end of the morph.
    val oversized = remember(morphProgress) {
        // While collapsing, this stays true until progress reaches exactly 0.
        derivedStateOf { target.value || morphProgress.value > 0f }
    }
    // Under reduced motion, progress jumps straight to the target, so the glyph never shows an
    // intermediate frame.
    val progressSource: () -> Float = if (reduced) {
        { if (target.value) 1f else 0f }
    } else {
        { morphProgress.value }
    }
    // Keyed on expanded and reduced so the returned morph carries the current flag and progress
    // source.
    return remember(morphProgress, expanded, reduced) {
        MapCardMorph(
            expanded,
            oversized,
            settledExpanded,
            settledCollapsed,
            progressSource,
        )
    }
}
