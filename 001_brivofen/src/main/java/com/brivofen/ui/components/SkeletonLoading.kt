package com.brivofen.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.vpnColors

/** Duration of one shimmer sweep, in ms. */
private const val SHIMMER_SWEEP_MS = 1_200

/** How far the shimmer highlight travels, in px. */
private const val SHIMMER_TRAVEL_PX = 1_000f

/** Width of the shimmer gradient band, in px. */
private const val SHIMMER_BAND_PX = 200f

/** Number of menu tile placeholders in [WebCabinetSkeleton]. */
private const val WEB_CABINET_SKELETON_MENU_ROWS = 4

/**
 * Shimmer shared by skeleton blocks: the gradient [colors] and the current
 * horizontal offset [translate] of the highlight band.
 */
class ShimmerState(
    internal val colors: List<Color>,
    internal val translate: State<Float>,
)

@Composable
fun rememberShimmer(animate: Boolean = true): ShimmerState {
    val colors = vpnColors()
    /**
     * Divider sits at both ends and background in the middle. The band's centre is the highlight,
     * and both edges blend into the plain fill without a seam.
     */
    val shimmerColors = remember(colors.divider, colors.background) {
        listOf(
            colors.divider,
            colors.background,
            colors.divider,
        )
    }
    // With reduced motion (or animate = false) the translate is held at 0
    // instead of running the loop.
    val reduceMotion = LocalReducedMotion.current
    /**
     * Switching between these branches drops the other branch's state, so turning animation back
     * on starts a fresh transition from 0.
     */
    val translate: State<Float> = if (!animate || reduceMotion) {
        remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    } else {
        val infinite = rememberInfiniteTransition(label = "shimmer")
        // Linear easing with Restart: translate goes from 0 to 1000 px over 1200 ms, then jumps
        // back to 0. The band sweeps left to right at a constant speed of about 0.83 px per ms.
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = SHIMMER_TRAVEL_PX,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = SHIMMER_SWEEP_MS,
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "shimmer_translate",
        )
    }
    /**
     * Keyed on the translate State object, so callers get a new ShimmerState when the branch above
     * swaps it.
     */
    return remember(shimmerColors, translate) {
        ShimmerState(colors = shimmerColors, translate = translate)
    }
}

/**
 * Clips to [shape] and paints the shimmer gradient behind the content. The
 * brush is built once per cache; each frame only shifts it by the current
 * translate while the rect itself stays in place.
 */
private fun Modifier.shimmer(state: ShimmerState, shape: Shape): Modifier =
    clip(shape).drawWithCache {
        // The gradient runs from x = -SHIMMER_BAND_PX to 0, so with no shift the band sits just
        // left of the block. With the default clamp tile mode, everything outside the band takes
        // the end colour, divider. That is why a translate held at 0 paints a flat divider block.
        val brush = Brush.linearGradient(
            colors = state.colors,
            start = Offset(-SHIMMER_BAND_PX, 0f),
            end = Offset.Zero,
        )
        // The brush is built in the cache step, which reruns only when the size or a state read
        // there changes. The translate is read inside the draw lambda, so each animation frame
        // invalidates drawing only, not composition or layout.
        onDrawBehind {
            val dx = state.translate.value
            // Shifting the canvas by dx and drawing the rect at -dx cancel out for the rect, but
            // the brush moves with the canvas, so the band covers x from dx - 200 to dx. Example:
            // dx = 600 puts the highlight between x = 400 and 600 of this block. Coordinates are
            // local, so every block sharing one state shows the band at the same offset from its
            // own left edge.
            translate(left = dx) {
                drawRect(
                    brush = brush,
                    topLeft = Offset(-dx, 0f),
                    size = size,
                )
            }
        }
    }

/**
 * Writes into [inWindow] whether this element is attached and has non-empty
 * bounds in the window. Pair with [rememberShimmer]`(animate = inWindow.value)`
 * so the shimmer animation only runs while the element is on screen.
 */
fun Modifier.trackInWindow(inWindow: MutableState<Boolean>): Modifier = onGloballyPositioned { coordinates ->
    val visible = coordinates.isAttached && !coordinates.boundsInWindow().isEmpty
    // Writes only on a change. This callback runs on every layout pass, and each write would
    // invalidate readers and recompose.
    if (inWindow.value != visible) inWindow.value = visible
}

/**
 * Plain rounded-rect skeleton block. Fills the available width when [width]
 * is null.
 */
@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    width: Dp? = null,
    height: Dp = 16.dp,
    shape: Shape = RoundedCornerShape(8.dp),
    shimmer: ShimmerState? = null,
) {
    // Without a shared state, each block builds its own non-animated shimmer, so a standalone
    // block is static.
    val resolved = shimmer ?: rememberShimmer(animate = false)
    val widthDp = width
    Box(
        modifier = modifier
            .then(if (widthDp != null) Modifier.width(widthDp) else Modifier.fillMaxWidth())
            .height(height)
            .shimmer(resolved, shape),
    )
}

@Composable
fun SkeletonCircle(
    size: Dp = 32.dp,
    modifier: Modifier = Modifier,
    shimmer: ShimmerState? = null,
) {
    val resolved = shimmer ?: rememberShimmer(animate = false)
    Box(
        modifier = modifier.size(size).shimmer(resolved, CircleShape),
    )
}

/** Geometry of one skeleton list row — the only knobs the per-screen skeletons
 *  ([ServerRowSkeleton], [FastestServerSkeleton]) vary; everything else is shared. */
private data class SkeletonRowSpec(
    val leadingSize: Dp,
    val titleWidth: Dp,
    val subtitleWidth: Dp,
    val showPing: Boolean,
)

/**
 * A generic list-row skeleton: leading circle, title/subtitle column
 * (weight 1f), optional ping pill, and a trailing box.
 */
@Composable
private fun SkeletonRow(spec: SkeletonRowSpec, modifier: Modifier = Modifier, shimmer: ShimmerState? = null) {
    /**
     * Resolved once here and passed to every child, so the row's blocks share one state.
     */
    val resolved = shimmer ?: rememberShimmer(animate = false)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonCircle(size = spec.leadingSize, shimmer = resolved)
            Spacer(Modifier.width(10.dp))
            // Weight 1f takes the leftover width, pushing the ping pill and trailing box to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                SkeletonBox(width = spec.titleWidth, height = 12.dp, shimmer = resolved)
                Spacer(Modifier.height(4.dp))
                SkeletonBox(width = spec.subtitleWidth, height = 8.dp, shimmer = resolved)
            }
            if (spec.showPing) {
                SkeletonBox(width = 36.dp, height = 10.dp, shimmer = resolved)
                Spacer(Modifier.width(10.dp))
            }
            // Trailing box.
            SkeletonBox(width = 18.dp, height = 18.dp, shape = RoundedCornerShape(4.dp), shimmer = resolved)
        }
    }
}

/** Server row placeholder: leading circle, two text lines, ping pill and a
 *  trailing box. */
@Composable
fun ServerRowSkeleton(
    modifier: Modifier = Modifier,
    shimmer: ShimmerState? = null,
) = SkeletonRow(
    spec = SkeletonRowSpec(leadingSize = 20.dp, titleWidth = 80.dp, subtitleWidth = 50.dp, showPing = true),
    modifier = modifier,
    shimmer = shimmer,
)

/** Fastest-server placeholder: larger leading circle, two text lines, no ping pill. */
@Composable
fun FastestServerSkeleton(
    modifier: Modifier = Modifier,
    shimmer: ShimmerState? = null,
) = SkeletonRow(
    spec = SkeletonRowSpec(leadingSize = 26.dp, titleWidth = 70.dp, subtitleWidth = 120.dp, showPing = false),
    modifier = modifier,
    shimmer = shimmer,
)

/** Section header placeholder — a single short label bar. */
@Composable
fun SectionHeaderSkeleton(
    modifier: Modifier = Modifier,
    shimmer: ShimmerState? = null,
) {
    val resolved = shimmer ?: rememberShimmer(animate = false)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SkeletonBox(width = 120.dp, height = 10.dp, shimmer = resolved)
    }
}

/** Promo banner placeholder — surface container with rounded square icon, two
 *  text lines, and a trailing box. */
@Composable
fun PromoBannerSkeleton(
    modifier: Modifier = Modifier,
    shimmer: ShimmerState? = null,
) {
    val resolved = shimmer ?: rememberShimmer(animate = false)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonBox(width = 32.dp, height = 32.dp, shape = RoundedCornerShape(8.dp), shimmer = resolved)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                SkeletonBox(width = 160.dp, height = 10.dp, shimmer = resolved)
                Spacer(Modifier.height(4.dp))
                SkeletonBox(width = 80.dp, height = 8.dp, shimmer = resolved)
            }
            SkeletonBox(width = 18.dp, height = 18.dp, shape = RoundedCornerShape(4.dp), shimmer = resolved)
        }
    }
}

/**
 * Placeholder for the Servers screen body.
 */
@Composable
fun ServersListSkeleton(modifier: Modifier = Modifier) {
    // One shimmer for the whole body, animated only while it's on screen.
    val inWindow = remember { mutableStateOf(false) }
    // inWindow starts false, so the first composition is static. The first layout report flips it,
    // and that recomposition starts the loop. One state shared by all blocks keeps their sweeps in
    // step and runs a single transition.
    val shimmer = rememberShimmer(animate = inWindow.value)
    val pad = VpnScreenPadding.horizontal()
    Column(
        modifier = modifier.trackInWindow(inWindow),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        SectionHeaderSkeleton(shimmer = shimmer)
        FastestServerSkeleton(
            modifier = Modifier.padding(horizontal = pad, vertical = 4.dp),
            shimmer = shimmer,
        )
        repeat(5) {
            ServerRowSkeleton(
                modifier = Modifier.padding(horizontal = pad, vertical = 2.dp),
                shimmer = shimmer,
            )
        }
        Spacer(Modifier.height(16.dp))
        // A 0.5 dp hairline across the padded width, between the server rows and the promo
        // section.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pad)
                .height(0.5.dp)
                .background(vpnColors().divider),
        )
        Spacer(Modifier.height(8.dp))
        // Promo section
        SectionHeaderSkeleton(shimmer = shimmer)
        PromoBannerSkeleton(
            modifier = Modifier.padding(horizontal = pad, vertical = 8.dp),
            shimmer = shimmer,
        )
        // Trailing server rows.
        repeat(3) {
            ServerRowSkeleton(
                modifier = Modifier.padding(horizontal = pad, vertical = 2.dp),
                shimmer = shimmer,
            )
        }
    }
}

/**
 * Web cabinet placeholder: header row, a large card, a title bar, then menu
 * tiles.
 */
@Composable
fun WebCabinetSkeleton(modifier: Modifier = Modifier) {
    val vpnColors = vpnColors()
    // Animate the shimmer only while the placeholder is on screen.
    val inWindow = remember { mutableStateOf(false) }
    // Static on the first composition until trackInWindow reports the surface on screen. All
    // blocks share this state and sweep together.
    val shimmer = rememberShimmer(animate = inWindow.value)
    Surface(
        modifier = modifier.trackInWindow(inWindow).fillMaxSize(),
        color = vpnColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Header row
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkeletonCircle(size = 48.dp, shimmer = shimmer)
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SkeletonBox(width = 140.dp, height = 16.dp, shimmer = shimmer)
                    SkeletonBox(width = 100.dp, height = 12.dp, shimmer = shimmer)
                }
            }

            // Large card
            SkeletonBox(height = 120.dp, shape = RoundedCornerShape(16.dp), shimmer = shimmer)

            // Section title
            SkeletonBox(width = 120.dp, height = 14.dp, shimmer = shimmer)

            // Menu tiles
            repeat(WEB_CABINET_SKELETON_MENU_ROWS) {
                SkeletonBox(height = 56.dp, shape = RoundedCornerShape(12.dp), shimmer = shimmer)
            }
        }
    }
}
