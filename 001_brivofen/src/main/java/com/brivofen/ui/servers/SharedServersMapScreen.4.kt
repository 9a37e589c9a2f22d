package com.brivofen.ui.servers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.servers.components.CountryConnectCallout

// Country callout overlay: a card and tail that pop in over an anchor point,
// placed by a custom measure policy.
@Composable
private fun BoxScope.CountryCalloutOverlay(
    anchorPx: () -> Offset,
    originInRoot: () -> Offset,
    server: VpnServer,
    onConnect: () -> Unit,
    onClose: () -> Unit
) {
    val reduced = LocalReducedMotion.current
    var shown by remember { mutableStateOf(false) }
    // Flipping to true only after the first frame makes both animations start from their hidden
    // values (scale 0.8, alpha 0) instead of jumping straight to the shown state.
    LaunchedEffect(Unit) { shown = true }

    // Pop in / out anchored to bottom-center.
    val scale by animateFloatAsState(
        targetValue = when {
            // With reduced motion the scale target is always 1, so the callout only fades.
            !shown && !reduced -> 0.8f
            else -> 1f
        },
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 300f),
        label = "calloutScale"
    )
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = fadeSpec(150, reduced),
        label = "calloutAlpha"
    )

    // Anchor the card to the latest country point, kept on-screen:
    // - horizontally centered on the point and clamped inside the bounds,
    // - vertically placed just ABOVE the point, shifted down when there
    //   isn't enough room above, so the card stays fully visible.
    Layout(
        content = {
            Box(
                modifier = Modifier.graphicsLayer {
                    // Scaling around bottom-center makes the card grow out of the tail.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    scaleX = scale
                    scaleY = scale
                    // Uses this.alpha because the local alpha shadows the layer property.
                    this.alpha = alpha
                },
                contentAlignment = Alignment.TopStart
            ) {
                CountryConnectCallout(server = server, onConnect = onConnect, onClose = onClose)
            }
            CalloutTail()
        },
        modifier = Modifier.matchParentSize()
    ) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Measurables follow content order: card first, then tail.
        val card = measurables[0].measure(loose)
        val tail = measurables[1].measure(loose)
        val gapPx = 6.dp.roundToPx() // tiny clearance so the tail tip sits ON the point

        layout(constraints.maxWidth, constraints.maxHeight) {
            // The anchor lambdas are read inside placement, so a moving point re-runs only
            // placement, not recomposition or measure.
            val originR = originInRoot()
            val anchor = anchorPx()
            // Converts root coordinates to local ones, e.g. anchor (300, 500) minus origin (0,
            // 100) gives point (300, 400).
            val pointX = (anchor.x - originR.x).toInt()
            val pointY = (anchor.y - originR.y).toInt()

            // Horizontally center on the point, clamped so the card never spills off-screen.
            val cardX = (pointX - card.width / 2)
                .coerceIn(0, (constraints.maxWidth - card.width).coerceAtLeast(0))
            // Card sits ABOVE the point, with the tail between card and point.
            var tailY = pointY - gapPx - tail.height
            var cardY = tailY - card.height
            // Not enough room above: shift card and tail down together so the card stays visible.
            val topShift = (-cardY).coerceAtLeast(0)
            // E.g. pointY 100, gap 6, tail 10, card 120: tailY 84, cardY -36, so both shift down
            // 36, giving cardY 0 and tailY 120.
            cardY += topShift
            tailY += topShift

            // Tail centered on the point, kept horizontally within the card so they always visually connect.
            val tailX = (pointX - tail.width / 2)
                .coerceIn(cardX, (cardX + card.width - tail.width).coerceAtLeast(cardX))

            // Placing the tail after the card draws it on top of the card.
            card.place(cardX, cardY)
            tail.place(tailX, tailY)
        }
    }
}
