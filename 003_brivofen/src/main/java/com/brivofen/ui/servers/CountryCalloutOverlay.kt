/*
 * Shows a country's connect callout floating above its pin on the servers map, with a small
 * chevron tail pointing down at the pin. CountryCalloutOverlay fills its parent box and pops the
 * card in once when it enters. Its custom measure policy reads the pin position and the overlay's
 * root origin lazily, inside the placement block. CalloutTail supplies the second child, filled
 * with an accent chosen from the surface brightness.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.servers.components.CountryConnectCallout

@Composable
internal fun BoxScope.CountryCalloutOverlay(
    anchorPx: () -> Offset,
    originInRoot: () -> Offset,
    server: VpnServer,
    onConnect: () -> Unit,
    onClose: () -> Unit,
) {
    // Pop in: scale 0.8→1.0 with spring(0.7, 300) and alpha 0→1. Under reduced motion the
    // scale starts at 1.0 and the fade uses the reduced fadeSpec.
    val reduced = LocalReducedMotion.current
    // Starts false and flips to true only after the first composition, so both animations run once
    // from their start values to their targets.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so recomposition never re-runs it and the pop-in never replays while this
    // overlay stays composed.
    LaunchedEffect(Unit) { shown = true }
    val popScale by animateFloatAsState(
        targetValue = if (shown || reduced) 1f else CALLOUT_POP_START,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 300f),
        label = "calloutScale",
    )
    val popAlpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = fadeSpec(durationMs = CALLOUT_FADE_IN_MS, reduced = reduced),
        label = "calloutAlpha",
    )

    // Keyed on the two lambda instances, so the policy is rebuilt only when the caller passes new
    // lambda objects.
    val measurePolicy = remember(anchorPx, originInRoot) {
        // Anchor at the pin, callout body (card) above it with the downward CalloutTail
        // bridging the gap. anchorPx / originInRoot are read in the placement block so the
        // pin projection / overlay root are re-read on each placement.
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Child order matters: index 0 is the animated card wrapper and index 1 is the tail,
            // matching the order in the Layout content below.
            val card = measurables[0].measure(loose)
            val tail = measurables[1].measure(loose)
            val gap = with(this) { 6.dp.roundToPx() }
            val canvasW = constraints.maxWidth
            val canvasH = constraints.maxHeight
            layout(canvasW, canvasH) {
                // Anchor in LayoutRoot coords; subtract the overlay's window origin so it is
                // relative to this layout's origin (canvasW is the overlay's own width).
                val origin = originInRoot()
                val anchor = anchorPx()
                val ax = (anchor.x - origin.x).toInt()
                val ay = (anchor.y - origin.y).toInt()
                // Centres the card on the pin, then clamps it inside the canvas. For example,
                // ax=100, card 300 wide and canvas 360 gives -50, clamped to 0. The coerceAtLeast
                // keeps the range valid when the card is wider than the canvas.
                val cardX = (ax - card.width / 2).coerceIn(0, (canvasW - card.width).coerceAtLeast(0))

                var tailY = ay - gap - tail.height
                var cardY = tailY - card.height
                // Shift the card + tail down together so the card is never cut off at the top.
                val shift = (-cardY).coerceAtLeast(0)
                cardY += shift
                tailY += shift
                // Tail centred on the anchor x, clamped inside the card's width.
                val tailX = (ax - tail.width / 2)
                    .coerceIn(cardX, (cardX + card.width - tail.width).coerceAtLeast(cardX))
                card.place(cardX, cardY)
                tail.place(tailX, tailY)
            }
        }
    }

    Layout(
        content = {
            // Pop animation on a wrapper around the card: scale + alpha in one graphicsLayer.
            Box(Modifier.graphicsLayer {
                scaleX = popScale; scaleY = popScale; alpha = popAlpha
                transformOrigin = TransformOrigin(0.5f, 1f) // scales up from the bottom (the tail/pin)
            }, contentAlignment = Alignment.TopStart) {
                CountryConnectCallout(server, onConnect, onClose)
            }
            CalloutTail()
        },
        modifier = Modifier.matchParentSize(),
        measurePolicy = measurePolicy,
    )
}

/** The isosceles chevron bridging the callout card edge to the pin. 8dp wide, 6dp tall. */
@Composable
private fun CalloutTail() {
    // The tail takes the callout card's surface colour.
    val fill = vpnColors().surfaceVariant
    Box(
        Modifier.size(8.dp, 6.dp).drawBehind {
            // Path coordinates are local to the 8×6dp box, so the apex lands at the box's bottom
            // centre.
            val path = Path().apply {
                moveTo(0f, 0f)          // top-left (flush under the card body)
                lineTo(size.width, 0f)  // top-right
                lineTo(size.width / 2f, size.height) // bottom point (the pin)
                close()
            }
            drawPath(path, color = fill)
        },
    )
}
