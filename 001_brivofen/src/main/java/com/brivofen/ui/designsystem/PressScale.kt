package com.brivofen.ui.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/** Press feedback: scales the element to [scale] while pressed, unless reduced motion is on. */
fun Modifier.pressScale(scale: Float = 0.98f, interactionSource: MutableInteractionSource): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    // Reduced motion only pins the target to 1f; the duration still follows the press, so no
    // shrink happens.
    val reduced = LocalReducedMotion.current
    // Press-in is nearly instant (~100ms) for immediate tactile feedback; press-out eases gently
    // (~160ms).
    val s by animateFloatAsState(
        targetValue = if (pressed && !reduced) scale else 1f,
        animationSpec = tween(
            durationMillis = if (pressed) 100 else 160,
            easing = AnimationConstants.Easings.out,
        ),
        label = "press_scale",
    )
    // Scaling at draw time keeps layout size, so neighbours don't shift: 0.98 on 200dp draws at
    // 196dp.
    graphicsLayer { scaleX = s; scaleY = s }
}
