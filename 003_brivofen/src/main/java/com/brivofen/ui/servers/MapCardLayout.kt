/*
 * Provides the gesture and layout pieces of the expandable map card. A pointer-input detector
 * turns touch or mouse input into pan and zoom reports once the movement passes a slop. Several
 * layout modifiers place the card, its overlays and the map surface, shrinking their gaps
 * according to a progress lambda, and a layer modifier rounds the card's corners. The progress and
 * size lambdas are read inside the layout and graphicsLayer blocks, so each layout or draw pass
 * uses their current values. The overlays composable adds the expand/collapse button and, while
 * revealed, the zoom controls.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.map_collapse_cd
import com.brivofen.ui.resources.map_expand_cd
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Detects pan and pinch-zoom gestures on the map with a touch slop (3.dp for a mouse, the
 * platform touch slop otherwise). Pan and zoom are buffered until the gesture crosses the slop;
 * from then on every move is reported and the moved changes are consumed. The gesture ends
 * when a change was already consumed by someone else or when no pointer is pressed any more.
 */
internal suspend fun PointerInputScope.detectMapPanZoomGestures(
    onGesture: (pan: Offset, zoom: Double) -> Unit,
) {
    awaitEachGesture {
        val zoomPending = PinchAccumulator()
        var panPending = Offset.Zero
        var pendingZoom = 1f
        var panning = false
        // requireUnconsumed = false lets a gesture start even when a child has already consumed
        // the down event.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        val touchSlop = if (firstDown.type == PointerType.Mouse) 3.dp.toPx() else viewConfiguration.touchSlop

        while (true) {
            val event = awaitPointerEvent()
            // Returning here ends this gesture, and awaitEachGesture then waits for every pointer
            // to lift before it starts the next one.
            if (event.changes.fastAny { it.isConsumed }) return@awaitEachGesture

            val panChange = event.calculatePan()
            val zoomChange = event.calculateZoom()
            val pan: Offset
            val zoom: Float
            if (panning) {
                pan = panChange
                zoom = zoomChange
            } else {
                // Until the slop is crossed, pan and zoom are accumulated and emitted together once.
                panPending += panChange
                pendingZoom *= zoomChange
                val deviation = abs(1f - pendingZoom)
                // useCurrent = false measures the spread from the previous positions. With one
                // pointer the spread is 0, so zoom alone can never cross the slop and only the pan
                // distance counts.
                val centroidSize = event.calculateCentroidSize(useCurrent = false)
                // The zoom deviation is turned into pixels by scaling it with the pointer spread.
                // For example, a spread of 100px and a pending zoom of 1.05 give 5px, which is
                // below a slop of 8px, so that pinch would still be buffered.
                val pastSlop = deviation * centroidSize > touchSlop || panPending.getDistance() > touchSlop
                if (pastSlop) {
                    panning = true
                    // The buffered pan and zoom are sent in a single report, so movement made
                    // before the slop is crossed is not lost.
                    pan = panPending
                    zoom = pendingZoom
                } else {
                    pan = Offset.Zero
                    zoom = 1f
                }
            }
            if (panning) {
                // The float zoom is passed through zoomPending.take before it reaches the
                // Double-typed callback.
                onGesture(pan, zoomPending.take(zoom))
                // Only changes that moved are consumed. A pointer that stayed still is left for
                // other handlers.
                event.changes.fastForEach { if (it.positionChanged()) it.consume() }
            }

            // The loop runs until no pointer is pressed, even if the slop was never crossed.
            if (!event.changes.fastAny { it.pressed }) {
                return@awaitEachGesture
            }
        }
    }
}

/**
 * Places the map card inside the window, inset by the given gaps. The left, right and top gaps
 * shrink to zero as [progress] goes to 1; the bottom inset is read from [bottomInset] on every
 * layout pass.
 */
internal fun Modifier.mapCardWindow(
    left: Dp,
    right: Dp,
    top: Dp,
    bottomInset: () -> Dp,
    progress: () -> Float,
): Modifier = layout { measurable, constraints ->
    val screenWidth = constraints.maxWidth
    val progressValue = progress()
    // Each gap is interpolated toward 0. For example, a 48px gap at progress 0.25 gives 48 +
    // round(-48 * 0.25) = 36px.
    val leftPx = lerpPx(left.roundToPx(), 0, progressValue)
    val rightPx = lerpPx(right.roundToPx(), 0, progressValue)
    val topPx = lerpPx(top.roundToPx(), 0, progressValue)
    // For example, a max height of 800px with a top gap of 16px and a bottom inset of 80px gives
    // 704px. The result is clamped at 0 because Constraints.fixed rejects negative sizes.
    val windowHeight = (constraints.maxHeight - topPx - bottomInset().roundToPx()).coerceAtLeast(0)
    val innerWidth = (screenWidth - leftPx - rightPx).coerceAtLeast(0)

    val placeable = measurable.measure(Constraints.fixed(innerWidth, windowHeight))
    // The reported height stops at the card's bottom edge, so the bottom inset lies outside this
    // layout's bounds.
    layout(screenWidth, topPx + windowHeight) { placeable.place(leftPx, topPx) }
}

/**
 * Linear interpolation between two pixel values; also works for decreasing ranges.
 * Fractions at or beyond 0 and 1 return the exact endpoints.
 */
private fun lerpPx(start: Int, end: Int, t: Float): Int = when {
    t <= 0f -> start
    t >= 1f -> end
    else -> start + ((end - start) * t).roundToInt()
}

/** Insets the overlays by the given gaps, which shrink to zero as [progress] goes to 1. */
private fun Modifier.mapOverlayInsets(
    left: Dp,
    right: Dp,
    top: Dp,
    bottom: Dp,
    progress: () -> Float,
): Modifier = layout { measurable, constraints ->
    val t = progress()
    val l = lerpPx(left.roundToPx(), 0, t)
    val r = lerpPx(right.roundToPx(), 0, t)
    val ti = lerpPx(top.roundToPx(), 0, t)
    val b = lerpPx(bottom.roundToPx(), 0, t)
    val placeable = measurable.measure(
        Constraints.fixed(
            (constraints.maxWidth - l - r).coerceAtLeast(0),
            (constraints.maxHeight - ti - b).coerceAtLeast(0),
        ),
    )
    // Unlike the card window, this layout always reports the full incoming size, and the gaps only
    // move and shrink the child inside it.
    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(l, ti) }
}

/** Clips the map card to rounded corners whose radius shrinks as the card expands. */
internal fun Modifier.mapCardCornerClip(progress: () -> Float): Modifier = graphicsLayer {
    // For example, progress 0.5 gives lerp(24.dp, 12.dp, 0.5) = 18.dp. Progress is read inside the
    // layer block, so the draw pass picks up new values.
    shape = RoundedCornerShape(lerp(24.dp, 12.dp, progress()))
    clip = true
}

/**
 * While [oversized] is true, measures the map surface at the full window size from
 * [fullSizePx] instead of the incoming constraints.
 */
internal fun Modifier.mapSurfaceFullWindow(
    oversized: () -> Boolean,
    fullSizePx: () -> IntSize,
): Modifier = layout { measurable, constraints ->
    val placeable = if (oversized()) {
        val full = fullSizePx()
        // The full window size can exceed the incoming constraints.
        measurable.measure(Constraints.fixed(full.width, full.height))
    } else {
        measurable.measure(constraints)
    }
    // The reported size is clamped to the constraints, while the placeable keeps its full size.
    // Placed at (0, 0), any oversize part extends past the right and bottom edges.
    layout(constraints.constrainWidth(placeable.width), constraints.constrainHeight(placeable.height)) {
        placeable.place(0, 0)
    }
}

@Composable
internal fun BoxScope.MapCardOverlays(
    morph: MapCardMorph,
    cameraControl: MapCameraControl,
    onToggleExpanded: () -> Unit,
) {
    // Expand/collapse control: always in composition; its description follows the expanded state.
    MapCardControlButton(
        onClick = onToggleExpanded,
        contentDescription = stringResource(
            if (morph.expanded) Res.string.map_collapse_cd else Res.string.map_expand_cd,
        ),
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(MapExpandButtonPadding),
    ) { tint ->
        // The glyph reads its progress through a function reference, so it is remembered per morph.
        val glyphProgress = remember(morph) { morph::progress }
        ExpandCollapseGlyph(progress = glyphProgress, tint = tint)
    }

    // Zoom +/- controls are composed only while their reveal progress is above zero.
    val controlsVisible by remember(morph) {
        // derivedStateOf recomposes only when the visibility flips, not on every change of the
        // reveal value.
        derivedStateOf { morph.controlsReveal() > 0f }
    }
    if (controlsVisible) {
        val zoomModifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(MapZoomControlsPadding)
        // Remembering the lambda keeps the same block for each morph, and alpha reads the reveal
        // value on every draw.
        val revealLayer: GraphicsLayerScope.() -> Unit = remember(morph) {
            { alpha = morph.controlsReveal() }
        }
        MapCardZoomControls(cameraControl, modifier = zoomModifier.graphicsLayer(revealLayer))
    }
}
