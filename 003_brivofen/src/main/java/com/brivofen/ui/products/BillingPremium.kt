/*
 * Shows a confirmation card after a purchase, where a one-shot Lottie plays while the title,
 * message and buttons fade and rise into place one after another. A single reveal flag, set once
 * after the first composition, drives the activatedReveal modifier on each element. Each element
 * passes its order, so its tween starts order × 60ms after the flag flips. Continue is always
 * shown, and the invite button appears only when a callback is supplied.
 */
package com.brivofen.ui.products

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.userAdd
import com.brivofen.ui.mascot.MascotLottie
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_activated_message
import com.brivofen.ui.resources.billing_activated_title
import com.brivofen.ui.resources.common_continue
import com.brivofen.ui.resources.referral_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun BillingActivatedCard(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    onInviteFriend: (() -> Unit)? = null,
) {
    // The flag starts false so the first frame draws the content fully transparent.
    // LaunchedEffect(Unit) runs once after that composition and flips the flag, which gives
    // animateFloatAsState a new target to animate from 0 to 1. If the flag started true, the
    // animation would begin at its target and nothing would move.
    val reveal = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { reveal.value = true }

    VpnCard(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Plays one time and is not tied to the reveal flag, so it starts right away while the
            // text is still hidden.
            MascotLottie(
                path = "files/lottie/connect_success.json",
                modifier = Modifier.size(ACTIVATED_LOTTIE_SIZE),
                iterations = 1,
            )
            // With order 1 the delay is 60ms, so the title finishes at 60 + 220 = 280ms.
            Text(
                text = stringResource(Res.string.billing_activated_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = VpnSpacing.sm)
                    .activatedReveal(order = 1, reveal = reveal.value),
            )
            Text(
                text = stringResource(Res.string.billing_activated_message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = VpnSpacing.xs)
                    .activatedReveal(order = 2, reveal = reveal.value),
            )
            // With order 3 the button starts at 180ms. Because tvFocusRing follows the reveal
            // layer in the chain, the ring is drawn inside that layer and fades and rises with the
            // button.
            VpnButton(
                text = stringResource(Res.string.common_continue),
                onClick = onContinue,
                size = VpnButtonSize.Lg,
                fullWidth = true,
                modifier = Modifier
                    .padding(top = VpnSpacing.md)
                    .activatedReveal(order = 3, reveal = reveal.value)
                    .tvFocusRing(shape = LocalVpnButtonShape.current),
            )
            // Only rendered when the caller wired an invite entry point.
            if (onInviteFriend != null) {
                // With order 4 the button finishes at 240 + 220 = 460ms. Without it, the sequence
                // ends when Continue finishes at 400ms.
                VpnButton(
                    text = stringResource(Res.string.referral_title),
                    onClick = onInviteFriend,
                    style = VpnButtonStyle.Secondary,
                    size = VpnButtonSize.Lg,
                    fullWidth = true,
                    leadingIcon = HugeIcons.userAdd,
                    modifier = Modifier
                        .padding(top = VpnSpacing.sm)
                        .activatedReveal(order = 4, reveal = reveal.value)
                        .tvFocusRing(shape = LocalVpnButtonShape.current),
                )
            }
        }
    }
}

private val ACTIVATED_LOTTIE_SIZE: Dp = 140.dp
/**
 * At progress 0 an element sits this far below its resting position.
 */
private val ACTIVATED_REVEAL_RISE: Dp = 8.dp

/**
 * Soft staggered intro for the card content — headline, body and buttons
 * fade up 60ms apart in order, so they arrive as a sequence rather than a
 * single jump cut (the lottie carries its own animation).
 * Reduced motion collapses the stagger to 0 and cancels the rise,
 * leaving the fade as the only movement.
 */
@Composable
private fun Modifier.activatedReveal(order: Int, reveal: Boolean): Modifier {
    // Reduced motion changes only the delay and the translation. Duration, easing and the alpha
    // fade stay the same.
    val reducedMotion = LocalReducedMotion.current
    // The reveal flag only ever goes from false to true, so each element runs exactly one
    // animation from 0 to 1.
    val progress by animateFloatAsState(
        targetValue = if (reveal) 1f else 0f,
        animationSpec = tween(
            durationMillis = ACTIVATED_REVEAL_DURATION_MS,
            delayMillis = if (reducedMotion) 0 else (order * ACTIVATED_STAGGER_MS),
            easing = AnimationConstants.Easings.out,
        ),
        label = "billing_activated_reveal",
    )
    // progress is a delegated state, so it is read inside this block when the layer updates, not
    // when the modifier is built.
    return graphicsLayer {
        alpha = progress
        val rise = ACTIVATED_REVEAL_RISE.toPx()
        // Positive translationY moves content down. For example, at progress 0.5 the element sits
        // 4dp low, and at 1 it reaches its resting spot.
        translationY = if (reducedMotion) 0f else (1f - progress) * rise
    }
}

/**
 * This is the length of each element's own fade. The stagger adds on top of it, so later elements
 * finish later.
 */
private const val ACTIVATED_REVEAL_DURATION_MS: Int = 220
private const val ACTIVATED_STAGGER_MS: Int = 60
