/*
 * Gives tappable elements a press feedback: pressScale watches an interaction source and animates
 * a draw-time scale from its pressed state, while pressClickable builds one source and hands it to
 * both pressScale and clickable. This way, the same touch that fires the click also shrinks the
 * element.
 */
package com.brivofen.ui.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * 按压反馈 modifier：按下时轻轻缩放（默认 ×0.98）。
 * Modifier 扩展函数（非 CompositionLocal）可用 Modifier.composed；减弱动效时 scale 保持 1.0。
 */
fun Modifier.pressScale(scale: Float = AnimationConstants.UiAnimation.PRESS_SCALE_SURFACE, interactionSource: MutableInteractionSource): Modifier = composed {
    // This only turns true if the same source is also given to a clickable or other input modifier
    // that emits press interactions.
    val pressed by interactionSource.collectIsPressedAsState()
    val reduced = LocalReducedMotion.current
    // Under reduced motion the target stays at 1, so no visible animation ever runs.
    val target = if (pressed && !reduced) scale else 1f
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(
            durationMillis = if (pressed) AnimationConstants.UiAnimation.PRESS_DOWN_MS else AnimationConstants.UiAnimation.PRESS_RELEASE_MS,
            easing = AnimationConstants.Easings.out,
        ),
        label = "press_scale",
    )
    // Scaling in the graphics layer changes only drawing, so layout size and the touch area stay
    // unchanged.
    graphicsLayer { scaleX = animated; scaleY = animated }
}

/**
 * 可点击 modifier：封装 pressScale / clickable 的固定调用顺序。
 * - pressScale 始终作用于 clickable 之前（缩放包围点击区域）
 * - decoration 插入 clickable 之前（背景/形状/内边距等）
 *
 * @param interactionSource 为 null 时自建
 */
@Composable
fun Modifier.pressClickable(
    onClick: () -> Unit,
    scale: Float = AnimationConstants.UiAnimation.PRESS_SCALE_SURFACE,
    interactionSource: MutableInteractionSource? = null,
    options: ClickOptions = ClickOptions(),
    decoration: Modifier = Modifier,
): Modifier {
    // Remembering keeps one source across recompositions, since a new one each time would drop the
    // ongoing press.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // The chain order puts the scale outside decoration and clickable, so the background and the
    // click ripple shrink together.
    return pressScale(scale, source)
        .then(decoration)
        .clickable(
            interactionSource = source,
            indication = LocalIndication.current,
            enabled = options.enabled,
            onClickLabel = options.onClickLabel,
            role = options.role,
            onClick = onClick,
        )
}
