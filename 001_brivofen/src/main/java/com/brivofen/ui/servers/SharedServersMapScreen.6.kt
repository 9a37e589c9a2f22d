/*
 * Lays out and draws a map card that morphs between an inset card (progress 0) and the full frame
 * (progress 1). mapCardWindow moves and resizes the card, mapCardCornerClip flattens its corners,
 * mapOverlayInsets pads overlay content in step with the same progress, and mapSurfaceFullWindow
 * can measure the map larger than the visible window and centre it. MapCardOverlays stacks zoom
 * controls above a toggle button whose glyph rotates and cross-fades with the controls' reveal
 * value. Progress is passed as lambdas and read inside layout, graphicsLayer and draw blocks, so a
 * state-backed value reruns only those phases, not composition.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.map.MapCameraControl
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * This is the radius at progress 0; mapCardCornerClip multiplies it by (1 - progress), so it
 * reaches zero when the card is fully expanded.
 */
private val MapCardCornerRadius = VpnRadius.mapSurface

/**
 * Window of the map card: at progress 0 it sits inside the given insets, at progress 1 it
 * fills the whole frame. The layout itself always reports the full frame size.
 */
private fun Modifier.mapCardWindow(
    progress: () -> Float,
    left: Dp,
    right: Dp,
    top: Dp,
    bottomInset: () -> Dp,
): Modifier = layout { measurable, constraints ->
    val fullW = constraints.maxWidth
    // The maximum constraints are taken as the full frame, and the layout reports this size
    // whatever size the card has.
    val fullH = constraints.maxHeight
    // Values outside 0..1 are clamped, so the window never moves past the frame or past the inset
    // position.
    val p = progress().coerceIn(0f, 1f)

    val leftPx = left.roundToPx()
    val rightPx = right.roundToPx()
    // The top inset is capped at fullH - 1 so that at least one pixel row stays free; when fullH
    // is 0 the range collapses to 0..0.
    val topPx = top.roundToPx().coerceIn(0, (fullH - 1).coerceAtLeast(0))
    // The bottom inset is capped so top plus bottom still leave one pixel, e.g. fullH 2000 with
    // top 1990 and a 50 px inset gives bottom 9 and a card height of 1.
    val bottomPx = bottomInset().roundToPx()
        .coerceIn(0, (fullH - topPx - 1).coerceAtLeast(0))

    // For example, fullW 1080 with 16 px on each side gives a 1048 px card width; this floors at 0
    // when the side insets exceed the frame.
    val cardWidth = (fullW - leftPx - rightPx).coerceAtLeast(0)
    val cardHeight = (fullH - topPx - bottomPx).coerceAtLeast(1)

    val x = lerpPx(leftPx, 0, p)
    val y = lerpPx(topPx, 0, p)
    // The floor at 1 keeps the fixed constraints non-zero even when the inset width came out as 0.
    val w = lerpPx(cardWidth, fullW, p).coerceAtLeast(1)
    val h = lerpPx(cardHeight, fullH, p).coerceAtLeast(1)

    // Fixed constraints force the child to exactly the window size, whatever size it would prefer.
    val placeable = measurable.measure(Constraints.fixed(w, h))
    // Reporting the full frame keeps the size the parent sees stable during the morph; only the
    // child's size and offset change.
    layout(fullW, fullH) {
        placeable.place(x, y)
    }
}

/** Insets the content by the given paddings scaled with [progress]. */
private fun Modifier.mapOverlayInsets(
    progress: () -> Float,
    left: Dp,
    right: Dp,
    top: Dp,
    bottom: Dp,
): Modifier = layout { measurable, constraints ->
    val p = progress().coerceIn(0f, 1f)
    // Insets grow linearly with progress: a 24.dp left inset at density 2 with p 0.5 gives 24 px,
    // and at p 0 the content fills all the space.
    val l = (left.toPx() * p).roundToInt()
    val r = (right.toPx() * p).roundToInt()
    val t = (top.toPx() * p).roundToInt()
    val b = (bottom.toPx() * p).roundToInt()
    // Flooring at 0 keeps large insets from producing negative constraints.
    val w = (constraints.maxWidth - l - r).coerceAtLeast(0)
    val h = (constraints.maxHeight - t - b).coerceAtLeast(0)
    val placeable = measurable.measure(Constraints.fixed(w, h))
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(l, t)
    }
}

/** Rounds the card corners, shrinking the radius to zero as [progress] reaches 1. */
private fun Modifier.mapCardCornerClip(progress: () -> Float): Modifier = graphicsLayer {
    // Clipping must be on for the shape to cut off the layer's content.
    clip = true
    // With a 16.dp radius at density 3 and progress 0.25, this gives 48 × 0.75 = 36 px.
    shape = RoundedCornerShape(MapCardCornerRadius.toPx() * (1f - progress().coerceIn(0f, 1f)))
}

/**
 * Measures the map surface at least at the visible size, or at [fullSizePx] while [oversized],
 * and centres it in the visible area.
 */
private fun Modifier.mapSurfaceFullWindow(
    oversized: () -> Boolean,
    fullSizePx: () -> IntSize,
): Modifier = layout { measurable, constraints ->
    val visibleW = constraints.maxWidth
    val visibleH = constraints.maxHeight
    // When not oversized, full is zero, so max() falls back to the visible size and the surface
    // matches the visible area exactly.
    val full = if (oversized()) fullSizePx() else IntSize.Zero
    val w = max(full.width, visibleW)
    val h = max(full.height, visibleH)
    val placeable = measurable.measure(Constraints.fixed(w, h))
    layout(visibleW, visibleH) {
        // A larger surface gets a negative offset: a 1400 px surface in a 1000 px window is placed
        // at -200, so it overflows equally on both sides.
        placeable.place((visibleW - w) / 2, (visibleH - h) / 2)
    }
}

@Composable
private fun BoxScope.MapCardOverlays(
    morph: MapCardMorph,
    cameraControl: MapCameraControl,
    onToggleExpanded: () -> Unit,
) {
    // The zoom controls sit above the toggle button, and both are anchored to the bottom-end
    // corner of the enclosing Box.
    Column(
        modifier = Modifier.align(Alignment.BottomEnd),
        horizontalAlignment = Alignment.End,
    ) {
        MapCardZoomControls(
            cameraControl = cameraControl,
            // Zoom controls fade and grow in from the bottom-end corner.
            modifier = Modifier.graphicsLayer {
                // At reveal 0 the controls are invisible at 0.85 scale; at reveal 0.5 they are at
                // half alpha and 0.925 scale.
                val reveal = morph.controlsReveal()
                alpha = reveal
                scaleX = 0.85f + (1f - 0.85f) * reveal
                scaleY = scaleX
                transformOrigin = TransformOrigin(1f, 1f)
            },
        )
        // The toggle glyph follows the same controlsReveal value, so its rotation stays in step
        // with the zoom controls fading in.
        MapCardControlButton(
            onClick = onToggleExpanded,
            contentDescription = "Toggle map size",
        ) { tint ->
            ExpandCollapseGlyph(
                progress = { morph.controlsReveal() },
                tint = tint,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
private fun MapCardControlButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (Color) -> Unit,
) {
    // One remembered source is shared: clickable gets no indication of its own, and the inner Box
    // draws it from this same source.
    val interactionSource = remember { MutableInteractionSource() }
    // A disabled button dims its tint to 38% alpha.
    val tint = LocalContentColor.current.copy(alpha = if (enabled) 1f else 0.38f)
    // The local copy lets the semantics block set the receiver's contentDescription without
    // clashing with the parameter's name.
    val accessibilityLabel = contentDescription
    Surface(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics { this.contentDescription = accessibilityLabel },
        shape = CircleShape,
    ) {
        // The indication is drawn inside the clipped surface.
        Box(
            modifier = Modifier
                .minimumInteractiveComponentSize()
                .indication(interactionSource, LocalIndication.current),
            contentAlignment = Alignment.Center,
        ) {
            // The tint is handed to the content so the glyph shows the enabled or disabled colour.
            content(tint)
        }
    }
}

/** Rotates by up to 90° and cross-fades the collapsed glyph into the expanded one. */
@Composable
private fun ExpandCollapseGlyph(
    progress: () -> Float,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Spacer(
        modifier = modifier.drawWithCache {
            // The paths are built in the cache block, which reruns when the size changes;
            // onDrawBehind reruns for each new progress value.
            val strokePx = MapGlyphStroke.toPx()
            // Using the shorter side keeps the glyph square within non-square bounds.
            val side = size.minDimension
            val collapsedPath = mapGlyphPath(side, strokePx, false)
            val expandedPath = mapGlyphPath(side, strokePx, true)
            val stroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            onDrawBehind {
                val p = progress().coerceIn(0f, 1f)
                // This maps p from 0.4..0.6 onto 0..1: at p 0.3 only the collapsed path shows, at
                // p 0.5 both show at half alpha, and at p 0.7 only the expanded path shows.
                val swap = ((p - 0.4f) / (0.6f - 0.4f)).coerceIn(0f, 1f)
                // rotate pivots on the centre by default, so p 0.5 turns the glyph 45° about its
                // middle.
                rotate(degrees = p * 90f) {
                    // Each path is drawn only while its alpha is above zero, which skips fully
                    // transparent draws.
                    if (swap < 1f) {
                        drawPath(collapsedPath, tint, alpha = 1f - swap, style = stroke)
                    }
                    if (swap > 0f) {
                        drawPath(expandedPath, tint, alpha = swap, style = stroke)
                    }
                }
            }
        },
    )
}
