package com.brivofen.ui.notices

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.vpnColors
import kotlin.math.min
import kotlin.math.roundToInt

// Notice geometry, private to the bubble mechanics below. The tail is a
// decorative shape hung under the bubble's anchored edge.
private val NOTICE_TAIL_WIDTH = 14.dp
private val NOTICE_TAIL_HEIGHT = 8.dp
private val NOTICE_TAIL_GAP = 4.dp
private val NOTICE_BORDER_WIDTH = 1.dp
// The anchored edge holds this margin inside the host; the tail tip sits at
// the interactive element's center.
private val NOTICE_ANCHORED_EDGE = VpnSpacing.md

// Scale the bubble grows in from its tail tip, so it reads as emerging from the
// element it explains.
private const val NOTICE_EMERGE_FROM = 0.8f

/**
 * Remembers an anchor registered in the ambient [InAppNoticeCenter] while [active].
 * Returns null when no [InAppNoticeCenter] is provided. The anchor is detached from the
 * center when it leaves the composition or its keys change.
 */
@Composable
fun rememberInAppNoticeAnchor(
    active: Boolean,
    alpha: () -> Float = { 1f },
): InAppNoticeAnchor? {
    val center = LocalInAppNoticeCenter.current ?: return null
    val alphaSource = rememberUpdatedState(alpha)
    // The anchor is kept across recompositions of the same center. Because alpha goes through
    // rememberUpdatedState, it always calls the latest lambda without rebuilding the anchor.
    val anchor = remember(center) { InAppNoticeAnchor(alphaSource) }
    // The effect restarts when active flips, so the old registration is torn down before a new one
    // starts. Detaching also runs on dispose when the anchor was never attached.
    DisposableEffect(center, anchor, active) {
        if (active) {
            center.attachAnchor(anchor)
        }
        onDispose { center.detachAnchor(anchor) }
    }
    return anchor
}

/** Reports this element's size and root position to [anchor]; does nothing when [anchor] is null. */
fun Modifier.inAppNoticeAnchor(anchor: InAppNoticeAnchor?): Modifier =
    if (anchor == null) {
        this
    } else {
        onGloballyPositioned { coordinates ->
            anchor.size = coordinates.size
            anchor.positionInRoot = coordinates.positionInRoot()
        }
    }

/**
 * Renders [content] as a tail bubble hung under the [anchor]ed element, fading in and
 * out with [visibleState]. The bubble is placed from the anchor's live layout-phase
 * coordinates, relative to this host, and is skipped while the anchor is unplaced or
 * fully transparent.
 */
@Composable
fun BoxScope.AnchoredNotice(
    anchor: InAppNoticeAnchor,
    visibleState: MutableTransitionState<Boolean>,
    content: @Composable () -> Unit,
) {
    val reduced = LocalReducedMotion.current
    var hostOriginInRoot by remember { mutableStateOf(Offset.Zero) }
    Layout(
        content = {
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(fadeSpec(220, reduced)),
                exit = fadeOut(fadeSpec(160, reduced)),
            ) {
                // Grow out in place instead of sliding: scale 0.8→1
                // from the tail tip so the bubble emerges from its element.
                val scale by
                    transition.animateFloat(
                        transitionSpec = {
                            // The transition may target an intermediate enter-exit
                            // state before reaching Visible; only a true Visible
                            // target springs.
                            when (targetState) {
                                EnterExitState.Visible -> spring(dampingRatio = 0.7f, stiffness = 300f)
                                else ->
                                    tween(
                                        durationMillis = 160,
                                        easing = AnimationConstants.Easings.out,
                                    )
                            }
                        },
                        label = "noticeEmerge",
                    ) { state ->
                        // Full size once visible; entering and exiting use the
                        // emerge scale unless motion is reduced.
                        if (state == EnterExitState.Visible || reduced) 1f else NOTICE_EMERGE_FROM
                    }
                // Scale is passed as a lambda and read inside graphicsLayer, so each animation
                // frame skips recomposition.
                NoticeBubble(anchor, { scale }, content)
            }
        },
        // Fill the host so the bubble can be placed anywhere within it.
        modifier = Modifier.matchParentSize().onPlaced { hostOriginInRoot = it.positionInRoot() },
        measurePolicy =
            remember(anchor) {
                // The policy is remembered per anchor. It still follows the host's movement
                // because hostOriginInRoot is a state read during placement, and a change re-runs
                // placement.
                MeasurePolicy { measurables, constraints ->
                    val margin = NOTICE_ANCHORED_EDGE.roundToPx()
                    // The width is capped by the host minus both margins. For example, a 300 px
                    // host with 16 px margins allows at most 268 px. It is never negative when the
                    // host is narrower than two margins.
                    val bubbleMaxWidth =
                        min(
                            NOTICE_MAX_WIDTH.roundToPx(),
                            constraints.maxWidth - 2 * margin,
                        ).coerceAtLeast(0)
                    val bubble =
                        measurables.firstOrNull()?.measure(
                            Constraints(maxWidth = bubbleMaxWidth, maxHeight = constraints.maxHeight),
                        )
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        // Returning early leaves the bubble unplaced, so nothing is drawn until it
                        // has content, an anchor position and visible alpha.
                        val bubbleMeasured = bubble ?: return@layout
                        val anchorInRoot = anchor.positionInRoot ?: return@layout
                        val alpha = anchor.alpha()
                        if (alpha <= 0f) return@layout
                        val tailInset = tailTipInset(anchor.size)
                        val origin = hostOriginInRoot
                        // Root coordinates are turned into host coordinates. For example, an
                        // anchor at root x=120 in a host at root x=20, 40 px wide, gives a center
                        // of 120.
                        val anchorCenterX = anchorInRoot.x - origin.x + anchor.size.width / 2f
                        // The tail hangs from the bubble's anchored edge, which
                        // follows the reading direction.
                        val x =
                            if (layoutDirection == LayoutDirection.Ltr) {
                                // With a 20 px tail inset, that center of 120 puts the bubble's
                                // left edge at 100.
                                anchorCenterX - tailInset
                            } else {
                                // In RTL the bubble's right edge lies the inset past the center,
                                // so the tail stays on the anchor.
                                anchorCenterX + tailInset - bubbleMeasured.width
                            }
                        val y =
                            anchorInRoot.y - origin.y +
                                anchor.size.height +
                                NOTICE_TAIL_GAP.toPx()
                        // Alpha is applied on the placement layer, so anchor fades change only the
                        // drawing, not the measurement.
                        bubbleMeasured.placeWithLayer(x.roundToInt(), y.roundToInt()) {
                            this.alpha = alpha
                        }
                    }
                }
            },
    )
}

/** Status-bubble container + tail stacked so the tail tip lands on the anchor center. */
@Composable
private fun NoticeBubble(
    anchor: InAppNoticeAnchor,
    scale: () -> Float,
    content: @Composable () -> Unit,
) {
    // Read here because a CompositionLocal cannot be read inside the graphicsLayer block.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The whole composite scales from the tail tip (bridged into the draw layer)
    // so the bubble reads as emerging from the element it explains.
    Layout(
        content = {
            content()
            NoticeTail(
                fill = noticeSurfaceColor(),
                stroke = vpnColors().divider,
            )
        },
        modifier =
            Modifier.graphicsLayer {
                val s = scale()
                scaleX = s
                scaleY = s
                // Before the first measurement the width is zero, and the division below would
                // give NaN.
                if (size.width > 0f) {
                    // For example, a 20 px inset on a 200 px bubble gives 0.1, or 0.9 in RTL. The
                    // layer is not mirrored the way placeRelative is.
                    val frac = (tailTipInset(anchor.size).toFloat() / size.width).coerceIn(0f, 1f)
                    // The tail tip (and so the growth origin) mirrors in RTL,
                    // tracking the bubble's horizontal flip.
                    transformOrigin = TransformOrigin(if (rtl) 1f - frac else frac, 0f)
                }
            },
    ) { measurables, constraints ->
        val bubble = measurables[0].measure(constraints.copy(minHeight = 0))
        // Unconstrained, so the tail keeps its fixed size.
        val tail = measurables[1].measure(Constraints())
        val tailOverlap = NOTICE_BORDER_WIDTH.roundToPx()
        // The tail overlaps the bubble by one border width. Placed later, its fill covers the
        // bubble's top border under the tail base, joining the outlines.
        layout(bubble.width, bubble.height + tail.height - tailOverlap) {
            bubble.placeRelative(0, tail.height - tailOverlap)
            tail.placeRelative(tailTipInset(anchor.size) - tail.width / 2, 0)
        }
    }
}

/** Triangle tail in the surface fill, outlined along its two visible sides. */
@Composable
private fun NoticeTail(
    fill: Color,
    stroke: Color,
) {
    Box(
        Modifier
            .size(NOTICE_TAIL_WIDTH, NOTICE_TAIL_HEIGHT + NOTICE_BORDER_WIDTH)
            .drawWithCache {
                // This path stays open so the stroke skips the base, which sits on the bubble.
                val leg =
                    Path().apply {
                        moveTo(0f, size.height)
                        lineTo(size.width / 2f, 0f)
                        lineTo(size.width, size.height)
                    }
                // The closed copy is used only for the fill.
                val fillPath =
                    Path().apply {
                        moveTo(0f, size.height)
                        lineTo(size.width / 2f, 0f)
                        lineTo(size.width, size.height)
                        close()
                    }
                val strokeStyle =
                    Stroke(
                        width = NOTICE_BORDER_WIDTH.toPx(),
                        join = StrokeJoin.Round,
                    )
                onDrawBehind {
                    drawPath(fillPath, fill)
                    drawPath(leg, stroke, style = strokeStyle)
                }
            },
    )
}

/** Tail tip X: the anchor's center line, kept at least one tail width in from the edge. */
private fun Density.tailTipInset(anchorSize: IntSize): Int =
    (anchorSize.width / 2).coerceAtLeast(NOTICE_TAIL_WIDTH.roundToPx())
