/*
 * Draws an animated status glow around the map whose colours, flow speed and visibility follow the
 * VPN connection state. The composable turns the state into a tone and builds two four-colour
 * palettes from it, one for the glow and one for the rim. Each palette slot, the flow speed and
 * the glow strength animate on their own. A frame loop advances a wrapped phase only while the
 * glow can be seen and the screen is resumed. Drawing happens in drawBehind: the neutral border
 * fades in as strength fades out, and the palettes are loaded into the renderer before
 * drawStatusGlow runs.
 */
package com.brivofen.ui.servers

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.map.awaitNextDecorationTick
import com.brivofen.vpn.VpnConnectionState

/**
 * Converts withFrameNanos timestamps into milliseconds for the phase step.
 */
private const val NANOS_PER_MS = 1_000_000f
/**
 * Strength at or below this counts as invisible, so the frame loop can stop before the fade
 * reaches exactly zero.
 */
internal const val ALPHA_EPSILON = 0.004f
internal const val OPAQUE = 0xFF000000.toInt()
/**
 * At speed 1 the phase takes 60 s to wrap once; speed 2 halves that.
 */
private const val FLOW_LOOP_MS = 60_000f
private const val FLOW_SPEED_REST = 1f
private const val FLOW_SPEED_TRANSITION = 2.6f
private const val FLOW_SPEED_UNPROTECTED = 0.8f
private const val VIVID_SATURATION_SCALE = 1.35f
private const val VIVID_VALUE_FLOOR = 0.82f
/**
 * Reduced motion shortens both the tint crossfade and the glow fade.
 */
private const val STATUS_TINT_MS = 600
private const val STATUS_TINT_REDUCED_MS = 200
private const val GLOW_FADE_MS = 180
private const val GLOW_FADE_REDUCED_MS = 100

internal val RIM_WIDTH = 2.dp
internal const val RIM_ALPHA = 0.95f
internal val AURA_OUT_EXTENT = 12.dp
internal const val AURA_OUT_ALPHA = 0.72f
internal val SHEEN_OUT_EXTENT = 5.dp
internal const val SHEEN_OUT_ALPHA = 0.85f
internal val AURA_IN_EXTENT = 22.dp
internal val AURA_IN_EXTENT_EXPANDED = 40.dp
internal const val AURA_IN_ALPHA = 0.34f
internal const val AURA_IN_ALPHA_EXPANDED = 0.56f
internal val SHEEN_IN_EXTENT = 6.dp
internal val SHEEN_IN_EXTENT_EXPANDED = 16.dp
internal const val SHEEN_IN_ALPHA = 0.45f
internal const val SHEEN_IN_ALPHA_EXPANDED = 0.80f

private val AURA_PROFILE = GlowProfile(
    floatArrayOf(0f, 0.25f, 0.6f, 1f),
    floatArrayOf(1f, 0.58f, 0.20f, 0f),
)
private val SHEEN_PROFILE = GlowProfile(
    floatArrayOf(0f, 0.35f, 1f),
    floatArrayOf(1f, 0.38f, 0f),
)
private val RIM_PROFILE = GlowProfile(
    floatArrayOf(-1f, -1f, 0f, 0f),
    floatArrayOf(0f, 1f, 1f, 0f),
    floatArrayOf(-1f, 0f, 0f, 1f),
)

private val AURA_FIELD = WaveField(
    freqs = intArrayOf(3, 4, 7),
    speeds = intArrayOf(8, -11, 17),
    amps = floatArrayOf(0.50f, 0.32f, 0.18f),
    shifts = floatArrayOf(0f, 1.9f, 4.4f),
)
private val SHEEN_FIELD = WaveField(
    freqs = intArrayOf(5, 8, 11),
    speeds = intArrayOf(-13, 19, -27),
    amps = floatArrayOf(0.46f, 0.34f, 0.20f),
    shifts = floatArrayOf(0.7f, 2.6f, 5.3f),
)
private val RIM_FIELD = WaveField(
    freqs = intArrayOf(7, 10, 15),
    speeds = intArrayOf(21, -17, 31),
    amps = floatArrayOf(0.50f, 0.30f, 0.20f),
    shifts = floatArrayOf(1.2f, 3.8f, 0.4f),
)

internal val AURA_OUT = GlowLayerSpec(AURA_PROFILE, AURA_FIELD, 0.70f, 0.50f, 0f, 3)
internal val AURA_IN = GlowLayerSpec(AURA_PROFILE.inward(), AURA_FIELD, 0.65f, 0.50f, 0f, 3)
internal val SHEEN_OUT = GlowLayerSpec(SHEEN_PROFILE, SHEEN_FIELD, 0.45f, 0.55f, 0.50f, -2)
internal val SHEEN_IN = GlowLayerSpec(SHEEN_PROFILE.inward(), SHEEN_FIELD, 0.45f, 0.55f, 0.50f, -2)
internal val RIM = GlowLayerSpec(RIM_PROFILE, RIM_FIELD, 0f, 0.45f, 0.25f, 4)

@Composable
fun MapStatusGlow(
    connectionState: VpnConnectionState,
    morphProgress: () -> Float,
    coverFraction: () -> Float,
    isCurrentPage: Boolean,
    dockInset: Dp,
    modifier: Modifier = Modifier,
    // When false the glow fades out and the neutral border is shown instead.
    showGlow: Boolean = true,
) {
    val colors = vpnColors()
    // Connected gives Protected, Connecting and Disconnecting give Transition, and every other
    // state gives Unprotected.
    val tone = mapStatusToneOf(connectionState)
    // Crossfade both palettes together so the glow and rim never disagree mid-transition.
    val glowTarget = remember(tone, colors) {
        statusPalette(base = tone.fill(colors), tone = tone, vivid = true)
    }
    val rimTarget = remember(tone, colors) {
        statusPalette(base = tone.ink(colors), tone = tone, vivid = false)
    }
    val reduced = LocalReducedMotion.current
    val tintMs = if (reduced) STATUS_TINT_REDUCED_MS else STATUS_TINT_MS
    val tintSpec = tween<Color>(tintMs, easing = AnimationConstants.Easings.tint)
    // The slot count is fixed at 4, so the animate calls run in the same order on every
    // recomposition, as Compose requires.
    val glow = List(4) { slot ->
        animateColorAsState(glowTarget[slot], tintSpec, label = "mapStatusGlow")
    }
    val rim = List(4) { slot ->
        animateColorAsState(rimTarget[slot], tintSpec, label = "mapStatusRim")
    }
    val speed = animateFloatAsState(
        tone.flowSpeed,
        tween(tintMs, easing = AnimationConstants.Easings.tint),
        label = "mapStatusFlow",
    )
    // Strength runs from 0 to 1 and is shared by the neutral border as 1 - strength, so the two
    // cross-fade.
    val strength = animateFloatAsState(
        if (showGlow) 1f else 0f,
        tween(
            if (reduced) GLOW_FADE_REDUCED_MS else GLOW_FADE_MS,
            easing = AnimationConstants.Easings.out,
        ),
        label = "mapGlowVisibility",
    )
    // Only changes when the glow crosses the visibility threshold.
    val glowVisible by remember {
        derivedStateOf { strength.value > ALPHA_EPSILON }
    }
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // The derived flag below is built once, so it reads the lambdas through these holders to
    // always see the latest ones.
    val currentCover by rememberUpdatedState(coverFraction)
    val currentMorph by rememberUpdatedState(morphProgress)
    // Stop once the interface has covered every border. This derived flag never changes while
    // dragging within the middle range, so recomposition does not occur on every sheet-offset frame.
    val fullyCovered by remember {
        // For example, cover 1 with morph 0 gives 1 and stops the loop, while cover 1 with morph
        // 0.2 gives 0.8 and keeps it running.
        derivedStateOf { currentCover().coerceIn(0f, 1f) * (1f - currentMorph().coerceIn(0f, 1f)) >= 1f }
    }
    val animating = colorMeshSupported && !reduced && isCurrentPage &&
        !fullyCovered && glowVisible && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // When animating turns false the phase keeps its last value, so the glow freezes rather than
    // resetting.
    val phase = rememberFlowPhase(running = animating, speed = speed)
    val renderer = remember { StatusGlowRenderer() }
    Box(
        modifier.graphicsLayer().drawBehind {
            drawNeutralMapBorder(
                color = colors.outline,
                morph = morphProgress(),
                visibility = 1f - strength.value,
            )
            // Palettes are loaded on every draw so the renderer always paints the current animated
            // colours.
            renderer.glowPalette.load(glow)
            renderer.rimPalette.load(rim)
            with(renderer) {
                drawStatusGlow(
                    phase.floatValue,
                    morphProgress().coerceIn(0f, 1f),
                    strength.value,
                )
            }
        },
    )
}

// A thin neutral border just inside the map outline; it fades out as the status glow
// fades in and as the map morphs.
private fun DrawScope.drawNeutralMapBorder(color: Color, morph: Float, visibility: Float) {
    // For example, visibility 1 and morph 0.5 give half alpha, and a fully morphed map hides the
    // border.
    val alpha = visibility * (1f - morph.coerceIn(0f, 1f))
    val width = 1.dp.toPx()
    // Too-small bounds would give a negative stroke size.
    if (alpha <= 0f || size.width <= width || size.height <= width) return
    // The stroke is centred on its path, so inset by half its width and shrink the radius to
    // match, keeping the outer edge on the map outline.
    val radius = (VpnRadius.mapSurface.toPx() * (1f - morph) - width / 2f).coerceAtLeast(0f)
    drawRoundRect(
        color = color,
        topLeft = Offset(width / 2f, width / 2f),
        size = Size(size.width - width, size.height - width),
        cornerRadius = CornerRadius(radius),
        style = Stroke(width),
        alpha = alpha,
    )
}

private fun mapStatusToneOf(state: VpnConnectionState): MapStatusTone = when (state) {
    is VpnConnectionState.Connected -> MapStatusTone.Protected
    is VpnConnectionState.Connecting, is VpnConnectionState.Disconnecting -> MapStatusTone.Transition
    else -> MapStatusTone.Unprotected
}

// Four control points around the ring: the base hue, a warm shift, the base hue again and a cool shift.
private fun statusPalette(base: Color, tone: MapStatusTone, vivid: Boolean): List<Color> {
    // The vivid palette is pushed more saturated and never darker than 0.82 value; the rim palette
    // keeps the base saturation and value.
    val saturation = if (vivid) VIVID_SATURATION_SCALE else 1f
    val valueFloor = if (vivid) VIVID_VALUE_FLOOR else 0f
    // Slots 0 and 2 share this colour, so the ring runs home, warm, home, cool.
    val home = base.shiftHsv(hueShiftDegrees = 0f, saturationScale = saturation, valueFloor = valueFloor)
    return listOf(
        home,
        base.shiftHsv(tone.warmShift, saturation, valueFloor),
        home,
        base.shiftHsv(tone.coolShift, saturation, valueFloor),
    )
}

private fun Color.shiftHsv(hueShiftDegrees: Float, saturationScale: Float, valueFloor: Float): Color {
    // Standard RGB to HSV: hue comes from which channel is largest, saturation is delta / max and
    // value is max.
    val max = maxOf(red, green, blue)
    val min = minOf(red, green, blue)
    val delta = max - min
    val hue = when {
        delta == 0f -> 0f
        // The mod keeps hue non-negative; for (1, 0, 0.5) the ratio is -0.5, mod 6 gives 5.5 and
        // hue 330.
        max == red -> 60f * ((green - blue) / delta).mod(6f)
        max == green -> 60f * (((blue - red) / delta) + 2f)
        else -> 60f * (((red - green) / delta) + 4f)
    }
    // Saturation is capped at 1, so 0.6 becomes 0.81 with the 1.35 scale, while 0.8 would reach
    // 1.08 and is clamped to 1.
    return Color.hsv(
        hue = (hue + hueShiftDegrees).mod(360f),
        saturation = ((if (max == 0f) 0f else delta / max) * saturationScale).coerceAtMost(1f),
        value = max.coerceAtLeast(valueFloor),
        alpha = alpha,
    )
}

// Frame-rate independent flow phase, wrapped to [0, 1).
@Composable
private fun rememberFlowPhase(running: Boolean, speed: State<Float>): MutableFloatState {
    val phase = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(running) {
        // The effect restarts whenever running changes, so the stopped case simply returns and
        // ends the loop.
        if (!running) return@LaunchedEffect
        // The first frame only records a timestamp, so time spent paused never becomes one large
        // jump.
        var lastFrame = -1L
        while (true) {
            withFrameNanos { frameNanos ->
                if (lastFrame >= 0L) {
                    // A 16_666_667 ns gap gives about 16.67 ms, which at speed 1 adds about
                    // 0.00028 to the phase.
                    val deltaMs = (frameNanos - lastFrame) / NANOS_PER_MS
                    val advanced = phase.floatValue + deltaMs * speed.value / FLOW_LOOP_MS
                    // Dropping the integer part wraps the phase, so 1.2 becomes 0.2.
                    phase.floatValue = advanced - advanced.toInt()
                }
                lastFrame = frameNanos
            }
            // Each pass also waits on this tick before asking for another frame, which paces how
            // often the phase updates.
            awaitNextDecorationTick()
        }
    }
    return phase
}

/**
 * t is not clamped; lerp(22.dp, 40.dp, 0.5f) gives 31.dp, and values outside 0 to 1 extrapolate.
 */
internal fun lerp(a: Dp, b: Dp, t: Float): Dp = a + (b - a) * t

/**
 * Same unclamped interpolation for floats; lerp(0.34f, 0.56f, 0.5f) gives 0.45f.
 */
internal fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
