package com.brivofen.ui.servers

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAny
import androidx.compose.ui.util.fastForEach
import com.brivofen.ui.map.MapCameraControl
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.map_collapse_cd
import com.brivofen.ui.resources.map_expand_cd
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

/**
 * Pan/zoom detector for the map. Nothing is reported until the accumulated pan or zoom passes
 * the touch slop (3 dp for a mouse); from then on each event's pan and pinch zoom go to
 * [onGesture] and moved changes are consumed. A gesture ends once another handler consumes a
 * change or every pointer is up.
 */
private suspend fun PointerInputScope.detectMapPanZoomGestures(
    onGesture: (pan: Offset, zoom: Double) -> Unit,
) {
    awaitEachGesture {
        val pinch = PinchAccumulator()
        var pastTouchSlop = false
        var slopPan = Offset.Zero
        var slopZoom = 1f
        var canceled = false

        // The gesture starts even when a child has already consumed the down, so pans can begin
        // over markers or buttons.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A mouse gets a fixed 3 dp slop, since the platform touch slop is sized for fingers.
        val touchSlop = if (down.type == PointerType.Mouse) 3.dp.toPx() else viewConfiguration.touchSlop
        do {
            val event = awaitPointerEvent()
            // Once another handler consumes any change, the gesture ends without further reports.
            canceled = event.changes.fastAny { it.isConsumed }
            if (!canceled) {
                val panChange = event.calculatePan()
                val zoomChange = event.calculateZoom()
                val emitPan: Offset
                val emitZoom: Float
                if (pastTouchSlop) {
                    emitPan = panChange
                    emitZoom = zoomChange
                } else {
                    // Until the slop is passed, pan is summed and zoom multiplied across events,
                    // so a slow drag still crosses the threshold.
                    slopPan += panChange
                    slopZoom *= zoomChange
                    // Zoom is turned into pixels by scaling its deviation by the pinch span; e.g.
                    // a 1.1 zoom over a 200 px centroid size counts as 20 px against the slop.
                    pastTouchSlop =
                        abs(1f - slopZoom) * event.calculateCentroidSize(useCurrent = false) > touchSlop ||
                            slopPan.getDistance() > touchSlop
                    // The first report after the slop carries everything accumulated so far.
                    emitPan = slopPan
                    emitZoom = slopZoom
                }
                if (pastTouchSlop) {
                    // Nothing reaches onGesture until the slop is passed; after that, every event
                    // is reported.
                    onGesture(emitPan, pinch.take(emitZoom))
                    event.changes.fastForEach {
                        // Only moved changes are consumed, so a pointer that stays still is left
                        // for other handlers.
                        if (it.positionChanged()) {
                            it.consume()
                        }
                    }
                }
            }
        } while (!canceled && event.changes.fastAny { it.pressed })
    }
}

/**
 * Layout for the map card window: fixed [left], [right] and [top] insets and a live
 * [bottomInset], interpolated by [progress].
 */
private fun Modifier.mapCardWindow(
    left: Dp,
    right: Dp,
    top: Dp,
    bottomInset: () -> Dp,
    progress: () -> Float,
): Modifier = layout { measurable, constraints ->
    mapCardWindowLayout(progress, left, right, top, bottomInset, this, measurable, constraints)
}

/** Linear pixel lerp, with exact endpoints at 0 and 1. */
private fun lerpPx(start: Int, stop: Int, fraction: Float): Int = when {
    // Exact endpoints avoid rounding drift at rest, and fractions outside 0..1 clamp; e.g. 10 to
    // 30 at 0.5 gives 20.
    fraction <= 0f -> start
    fraction >= 1f -> stop
    else -> start + ((stop - start) * fraction).roundToInt()
}

/** Layout that insets the map overlays by [left], [right], [top] and [bottom], interpolated by [progress]. */
private fun Modifier.mapOverlayInsets(
    left: Dp,
    right: Dp,
    top: Dp,
    bottom: Dp,
    progress: () -> Float,
): Modifier = layout { measurable, constraints ->
    mapOverlayInsetsLayout(progress, left, right, top, bottom, this, measurable, constraints)
}

/** Clips the map to the card's corners in the graphics layer, driven by [progress]. */
private fun Modifier.mapCardCornerClip(progress: () -> Float): Modifier =
    graphicsLayer { mapCardCornerClipLayer(progress, this) }

/**
 * Measures the map surface at [fullSizePx] while [oversized] is true, and with the incoming
 * constraints otherwise.
 */
private fun Modifier.mapSurfaceFullWindow(
    oversized: () -> Boolean,
    fullSizePx: () -> IntSize,
): Modifier = layout { measurable, constraints ->
    mapSurfaceFullWindowLayout(oversized, fullSizePx, this, measurable, constraints)
}

/** On-map map controls pinned to opposite corners: morph toggle (TopEnd), zoom +/−
 * (BottomEnd). The zoom pair is only composed while the controls reveal is above zero. */
@Composable
private fun BoxScope.MapCardOverlays(
    morph: MapCardMorph,
    cameraControl: MapCameraControl,
    onToggleExpanded: () -> Unit,
) {
    MapCardControlButton(
        onClick = onToggleExpanded,
        contentDescription = stringResource(
            if (morph.expanded) Res.string.map_collapse_cd else Res.string.map_expand_cd,
        ),
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(MapExpandButtonPadding),
    ) { tint -> ExpandCollapseGlyph(morph::controlsReveal, tint) }

    // derivedStateOf recomposes only when visibility flips, not on every frame of the reveal.
    val controlsVisible by remember(morph) { derivedStateOf { morph.controlsReveal() > 0f } }
    // While the reveal is zero, the zoom pair is not composed, so hidden buttons take no input.
    if (controlsVisible) {
        // graphicsLayer reads the reveal outside composition, so the fade doesn't recompose.
        MapCardZoomControls(
            cameraControl = cameraControl,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(MapZoomControlsPadding)
                .graphicsLayer { alpha = morph.controlsReveal() },
        )
    }
}
