/*
 * Builds the referral intro Guide's scenes on the shared phone-scene components, always at one
 * fixed viewport height and bottom padding. IntroResultPill turns an IntroPop's alpha and progress
 * into read-on-demand lambdas, so the values are read only when the pill calls them.
 * IntroPillLabel supplies right-aligned pill text that can keep a minimum width.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.brivofen.ui.components.PhoneSceneCanvas
import com.brivofen.ui.components.PhoneSceneResultPill
import com.brivofen.ui.components.PhoneSceneViewport
import com.brivofen.ui.designsystem.vpnColors

/**
 * The Guide's phone viewport shared by every intro scene.
 */
private val INTRO_VIEWPORT = PhoneSceneViewport(screenHeight = 228.dp, bottomPad = 40.dp)

/**
 * One Guide scene: the shared [PhoneSceneCanvas] drawn at [INTRO_VIEWPORT], with optional
 * [finger] and [result] slots.
 */
@Composable
fun IntroSceneCanvas(
    screen: (@Composable BoxScope.() -> Unit)?,
    finger: (@Composable BoxScope.() -> Unit)? = null,
    result: (@Composable BoxScope.() -> Unit)? = null,
) = PhoneSceneCanvas(INTRO_VIEWPORT, screen, finger, result)

/**
 * A scene's result pill: [icon] plus [label], faded by [pop]'s alpha times [contentAlpha]
 * and grown by [pop]'s progress.
 */
@Composable
fun BoxScope.IntroResultPill(
    icon: ImageVector,
    pop: IntroPop,
    /** Fades the pill with the parent content. */
    contentAlpha: () -> Float,
    label: @Composable () -> Unit,
) = PhoneSceneResultPill(
    scope = this,
    icon = icon,
    alpha = remember(pop, contentAlpha) { { pop.alpha.value * contentAlpha() } },
    progress = remember(pop) { { pop.progress.value } },
    label = label,
)

/**
 * A result pill's label: [text] on one line, laid out left-to-right and aligned to the
 * right; [reserve], when given, is laid out invisibly with the same style so the label
 * keeps at least its width. Uses `labelMedium`.
 */
@Composable
internal fun IntroPillLabel(
    text: String,
    reserve: String? = null,
) {
    // Both texts share this style, with text direction forced left-to-right, so the invisible
    // reserve measures exactly as the visible label would.
    val style = MaterialTheme.typography.labelMedium.copy(textDirection = TextDirection.Ltr)
    val ink = vpnColors().textPrimary
    // The Box takes the width of its wider child. AbsoluteAlignment.CenterRight pins the right
    // edge even in right-to-left layouts, so if the reserve is wider, the label sits at the right
    // and the spare width stays on its left.
    Box(contentAlignment = AbsoluteAlignment.CenterRight) {
        if (reserve != null) { // invisible: only reserves its width
            // Same weight, style and single-line limit as the visible text, so both measure alike.
            Text(
                text = reserve,
                color = Color.Transparent,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = style,
            )
        }
        // Composed after the reserve, so it is drawn on top of it.
        Text(
            text = text,
            color = ink,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = style,
        )
    }
}
