/*
 * Draws a small phone mockup scene for illustrations, laid out in fixed virtual dp and shrunk to
 * fit the available width. PhoneSceneCanvas measures the width, picks a scale of at most 1,
 * reserves only the scaled height and lays out the full-size virtual canvas inside a scaling
 * graphicsLayer. Inside it, FadingPhone draws the frame at its PhoneSceneGeometry offset, plus an
 * optional finger, and fades the bottom edge; the result overlay is drawn afterwards, unfaded. The
 * tap indicator and result pill share those virtual coordinates and read their animated values
 * only inside graphicsLayer blocks.
 */
package com.brivofen.ui.components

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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors

/**
 * Shared scene pieces for the phone illustrations: the phone frame, the scaled scene
 * canvas, the tap ripple and the result pill.
 */

private val TAP_SIZE = 30.dp

/** Gap between the result pill and the bottom of the scene. */
private val RESULT_BOTTOM = 12.dp

/** Animate from about 85% size before the pill springs to full scale. */
private const val RESULT_START_SCALE = 0.85f

/** Phone body + notch, sized in virtual dp so the caller can choose how to scale it down. */
@Composable
fun PhoneIllustrationFrame(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    screen: @Composable BoxScope.() -> Unit,
) {
    val colors = vpnColors()
    val shape = RoundedCornerShape(24.dp)
    // Unbounded wrapContentSize followed by requiredSize keeps the frame at exactly width by
    // height and anchored top-start even when the parent is narrower, so it overflows rather than
    // shrinking; the 5dp padding inside the border forms the bezel.
    Box(
        modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize(width, height)
            .shadow(8.dp, shape)
            .background(colors.surfaceVariant, shape)
            .border(1.dp, colors.textSecondary.copy(alpha = 0.25f), shape)
            .padding(5.dp),
    ) {
        // The 19dp corner equals the body's 24dp corner minus the 5dp bezel, so the screen's
        // corners follow the outer outline.
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(19.dp))) {
            screen()
            // The notch comes after screen() so it is drawn on top of the screen content.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp)
                    .size(34.dp, 9.dp)
                    .background(colors.background, CircleShape),
            )
        }
    }
}

/**
 * Lays the phone scene out on a virtual canvas of [PhoneSceneGeometry.viewportWidth],
 * scaled down with a single graphicsLayer when the available width is smaller, and
 * clipped to the scaled viewport height. Nothing is drawn when [screen] is null.
 */
@Composable
fun PhoneSceneCanvas(
    viewport: PhoneSceneViewport,
    screen: (@Composable BoxScope.() -> Unit)?,
    finger: (@Composable BoxScope.() -> Unit)? = null,
    result: (@Composable BoxScope.() -> Unit)? = null,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().clearAndSetSemantics {}) {
        // Dividing Dp by Dp gives a plain ratio; for example, a 300dp width against a 400dp
        // viewport gives 0.75, while a wider parent gives more than 1, which the next line clamps
        // so the scene is never enlarged.
        val rawScale = maxWidth / PhoneSceneGeometry.viewportWidth
        val scale = minOf(1f, rawScale)
        // A graphicsLayer scale does not change layout size, so this box reserves the scaled
        // height itself and clips the unscaled overflow; when screen is null it still takes that
        // height but stays empty.
        Box(Modifier.fillMaxWidth().height(viewport.height * scale).clipToBounds()) {
            if (screen != null) {
                val density = LocalDensity.current
                val sceneDensity =
                    if (viewport.pinFontScale) {
                        Density(density = density.density, fontScale = 1f)
                    } else {
                        density
                    }
                CompositionLocalProvider(LocalDensity provides sceneDensity) {
                    // The child keeps the full virtual size; scaling about the layer's default
                    // centre pivot shrinks it onto the scaled area of the outer box.
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .requiredSize(PhoneSceneGeometry.viewportWidth, viewport.height)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            },
                    ) {
                        FadingPhone(viewport.bottomFade, screen, finger)
                        // The result slot is drawn after FadingPhone and outside its layer, so the
                        // bottom fade never dims it.
                        result?.invoke(this)
                    }
                }
            }
        }
    }
}

/** The phone and the finger, faded out towards the bottom over [bottomFade]. */
@Composable
private fun FadingPhone(
    bottomFade: Dp,
    screen: @Composable BoxScope.() -> Unit,
    finger: (@Composable BoxScope.() -> Unit)?,
) {
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                val fadePx = bottomFade.toPx()
                // DstIn keeps the drawn content multiplied by the gradient's alpha; with a 500px
                // height and a 100px fade, rows above 400px stay opaque and fade linearly to
                // transparent at 500px.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            0f to Color.Black,
                            1f to Color.Transparent,
                            startY = size.height - fadePx,
                            endY = size.height,
                        ),
                    blendMode = BlendMode.DstIn,
                )
            },
    ) {
        PhoneIllustrationFrame(PhoneSceneGeometry.phoneWidth, PhoneSceneGeometry.phoneHeight, Modifier.offset(PhoneSceneGeometry.phoneX, PhoneSceneGeometry.phoneY), screen)
        // The finger is drawn after the frame, so it sits over the screen and fades with it.
        if (finger != null) finger()
    }
}

/**
 * The tap ripple at (x, y) dp on the phone screen — a muted filled circle plus a
 * crisper ring.
 *
 * `alpha` and `scale` are read inside the graphicsLayer block, so animating them does
 * not recompose the caller.
 */
@Composable
fun PhoneSceneTapIndicator(
    x: Dp,
    y: Dp,
    alpha: () -> Float,
    scale: () -> Float,
) {
    val onScreen = vpnColors().textPrimary
    Box(
        Modifier
            .offset(x = PhoneSceneGeometry.screenX + x - TAP_SIZE / 2, y = PhoneSceneGeometry.screenY + y - TAP_SIZE / 2)
            .size(TAP_SIZE)
            .graphicsLayer {
                this.alpha = alpha()
                scaleX = scale()
                scaleY = scale()
            }.background(onScreen.copy(alpha = 0.20f), CircleShape)
            .border(2.dp, onScreen.copy(alpha = 0.75f), CircleShape),
    )
}

/** Result pill at the bottom of the scene; it fades with `alpha` and grows to full size as `popProgress` goes to 1. */
@Composable
fun BoxScope.PhoneSceneResultPill(
    icon: ImageVector,
    alpha: () -> Float,
    popProgress: () -> Float,
    label: @Composable () -> Unit,
) {
    val colors = vpnColors()
    Row(
        modifier =
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = RESULT_BOTTOM)
            .graphicsLayer {
                this.alpha = alpha()
                // This interpolates linearly from RESULT_START_SCALE: popProgress 0 gives 0.85,
                // 0.5 gives 0.925 and 1 gives 1; values above 1, such as spring overshoot, scale
                // the pill past full size.
                val s = RESULT_START_SCALE + (1f - RESULT_START_SCALE) * popProgress()
                scaleX = s
                scaleY = s
            }.background(colors.surface, VpnRadius.pillShape)
            .border(1.dp, colors.statusConnected, VpnRadius.pillShape)
            .padding(horizontal = VpnSpacing.md, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label carries the pill's text.
        Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = colors.statusConnectedInk)
        Spacer(Modifier.width(6.dp))
        label()
    }
}
