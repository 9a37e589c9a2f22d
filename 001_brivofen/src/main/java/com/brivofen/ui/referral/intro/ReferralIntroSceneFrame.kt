package com.brivofen.ui.referral.intro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.components.PhoneIllustrationFrame
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors

/**
 * Canvas + phone frame + tap dot + result pill for the autoplay demos.
 *
 * The canvas is 320×228 dp. When the screen is narrower it is scaled down as a
 * whole (see [IntroSceneCanvas]) — all sizes are dp, so the whole scene shrinks
 * proportionally instead of reflowing.
 */

private val VIEWPORT_WIDTH = 320.dp
private val VIEWPORT_HEIGHT = 228.dp

// Soft fade at the canvas bottom.
private val BOTTOM_FADE = 40.dp

// Phone frame geometry, top-anchored in the viewport so the bottom falls under
// the fade. Screen = phone inset by the bezel.
private val PHONE_WIDTH = 232.dp
private val PHONE_HEIGHT = 440.dp
private val PHONE_X = (VIEWPORT_WIDTH - PHONE_WIDTH) / 2
private val PHONE_Y = 10.dp
private val BEZEL = 5.dp

/** Usable width of the phone screen (viewport space). */
val SCENE_SCREEN_WIDTH: Dp = PHONE_WIDTH - BEZEL * 2

/** Diameter of the tap dot. */
private val TAP_SIZE = 30.dp

// The result pill sits near the canvas bottom.
private val RESULT_BOTTOM = 12.dp

// The pill springs in from a small scale.
private const val RESULT_START_SCALE = 0.85f

/**
 * The shared canvas: phone frame + finger + result pill. The scene supplies
 * the differing pieces — [screen] (the content inside the phone screen; nothing
 * is drawn without it), [finger] (drawn over the phone) and [result] (drawn
 * over the whole canvas).
 */
@Composable
fun IntroSceneCanvas(
    screen: (@Composable BoxScope.() -> Unit)?,
    finger: (@Composable BoxScope.() -> Unit)? = null,
    result: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Hide the demo from accessibility services: it is purely visual.
    BoxWithConstraints(Modifier.fillMaxWidth().clearAndSetSemantics {}) {
        // Shrink-to-fit: the whole scene is dp-based, so scaling it down by one
        // factor shrinks phone, dot, hand and pill together. The column height
        // tracks the scaled size through the outer Box.
        val scale = minOf(1f, maxWidth / VIEWPORT_WIDTH)
        // graphicsLayer scaling changes only drawing, not layout, so this height reserves the
        // scaled size explicitly. At a 288 dp width the scale is 0.9, giving 205.2 dp. The scale
        // never exceeds 1, so wide screens do not enlarge the scene.
        Box(
            Modifier
                .fillMaxWidth()
                .height(VIEWPORT_HEIGHT * scale)
                .clipToBounds(),
        ) {
            // A null screen still reserves the canvas height, but neither finger nor result is
            // drawn.
            if (screen != null) {
                // The canvas is scaled down from its top when the screen is
                // narrower than the viewport. Font scale is pinned to 1 so text
                // keeps a constant size relative to the phone.
                CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, 1f)) {
                    // requiredSize keeps the full 320×228 dp even when the parent is narrower, so
                    // the scene never reflows; only the layer scale shrinks it.
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .requiredSize(VIEWPORT_WIDTH, VIEWPORT_HEIGHT)
                            .graphicsLayer { scaleX = scale; scaleY = scale },
                    ) {
                        FadingPhone(screen, finger)
                        // The result is drawn after and outside the fading layer, so it sits above
                        // the phone and is never faded.
                        result?.invoke(this)
                    }
                }
            }
        }
    }
}

/**
 * The phone frame, faded out at its bottom edge via an offscreen layer +
 * DstIn gradient so it dissolves into the background.
 */
@Composable
private fun FadingPhone(
    screen: @Composable BoxScope.() -> Unit,
    finger: (@Composable BoxScope.() -> Unit)?,
) {
    Box(
        Modifier.fillMaxSize().graphicsLayer {
            // The offscreen layer makes the DstIn gradient below mask only the phone and finger
            // drawn into this layer, not whatever lies behind the canvas.
            compositingStrategy = CompositingStrategy.Offscreen
        }.drawWithContent {
            drawContent()
            // The size is the 228 dp viewport box, so the fade spans local y 188 dp to 228 dp.
            val fade = BOTTOM_FADE.toPx()
            // With DstIn, the opaque top of the gradient keeps the content and the transparent end
            // erases it. Above startY the gradient clamps to black, so everything above the fade
            // stays intact.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    1f to Color.Transparent,
                    startY = size.height - fade,
                    endY = size.height,
                ),
                blendMode = BlendMode.DstIn,
            )
        },
    ) {
        // The phone spans y 10 dp to 450 dp, far past the 228 dp viewport, so its lower part is
        // cut off below the fade.
        PhoneIllustrationFrame(PHONE_WIDTH, PHONE_HEIGHT, Modifier.offset(PHONE_X, PHONE_Y), screen)
        // The shared hand draws over the phone.
        finger?.invoke(this)
    }
}

// ─── Autoplay pieces used by scene content ────────────────────────────────

/**
 * The tap dot marking where autoplay "presses": a circle centered at [x]/[y]
 * in phone-screen coordinates, faded by [alpha] and scaled by [scale].
 */
@Composable
fun IntroTapIndicator(x: Dp, y: Dp, alpha: () -> Float, scale: () -> Float) {
    val accent = vpnColors().textPrimary
    Box(
        Modifier
            .offset(PHONE_X + BEZEL + x - TAP_SIZE / 2, PHONE_Y + BEZEL + y - TAP_SIZE / 2)
            .size(TAP_SIZE)
            .graphicsLayer { this.alpha = alpha(); scaleX = scale(); scaleY = scale() }
            .background(accent.copy(alpha = 0.2f), CircleShape)
            .border(2.dp, accent.copy(alpha = 0.75f), CircleShape),
    )
}

/**
 * The result pill at the canvas bottom: pops in with [pop], and its alpha is
 * further multiplied by [contentAlpha].
 */
@Composable
fun BoxScope.IntroResultPill(
    icon: ImageVector,
    pop: IntroPop,
    contentAlpha: () -> Float,
    label: @Composable () -> Unit,
) {
    val cs = vpnColors()
    Row(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = RESULT_BOTTOM)
            .graphicsLayer {
                // Either factor at 0 hides the pill.
                alpha = pop.alpha.value * contentAlpha()
                // The scale runs from 0.85 at progress 0 through 0.925 at 0.5 to 1 at 1.
                val s = RESULT_START_SCALE + (1f - RESULT_START_SCALE) * pop.progress.value
                scaleX = s; scaleY = s
            }
            // Solid surface fill.
            .background(cs.surface, VpnRadius.pillShape)
            .border(1.dp, cs.statusConnected, VpnRadius.pillShape)
            .padding(horizontal = VpnSpacing.md, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = cs.statusConnectedInk)
        Spacer(Modifier.width(6.dp))
        label()
    }
}

/**
 * The pill's label, sized to the wider of [text] and [reserve] (drawn
 * invisibly) so the pill keeps a fixed width; the visible text is anchored at
 * [AbsoluteAlignment.CenterRight].
 */
@Composable
fun IntroPillLabel(text: String, reserve: String? = null) {
    // Pin the labels LTR.
    val style = MaterialTheme.typography.labelMedium.copy(textDirection = androidx.compose.ui.text.style.TextDirection.Ltr)
    val label = vpnColors().textPrimary
    // AbsoluteAlignment keeps the text on the right even in RTL layouts, matching the pinned LTR
    // text direction.
    Box(contentAlignment = AbsoluteAlignment.CenterRight) {
        if (reserve != null) {
            // The transparent reserve is still measured, and the Box sizes to its widest child.
            // Without a reserve, the pill's width follows the text.
            Text(reserve, color = Color.Transparent, fontWeight = FontWeight.SemiBold, maxLines = 1, style = style)
        }
        Text(text, color = label, fontWeight = FontWeight.SemiBold, maxLines = 1, style = style)
    }
}
