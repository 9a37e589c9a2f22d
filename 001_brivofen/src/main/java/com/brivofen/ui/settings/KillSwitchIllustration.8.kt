package com.brivofen.ui.settings

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/** Fades the mock screens with the state's screen alpha. */
private fun Modifier.applyScreenAlpha(state: KillSwitchGuideState): Modifier = graphicsLayer {
    alpha = state.screenAlpha.value.toFloat()
}

/**
 * Enter and push animation of a screen: it fades in with `enter` and out with `push`,
 * rises from slightly below its place while entering, and while pushed slides
 * against `direction` by up to 30% of its width.
 */
private fun Modifier.applyEnterPush(
    state: KillSwitchGuideState,
    direction: Float,
): Modifier = graphicsLayer {
    // The two factors multiply, so enter 1 with push 0.5 gives alpha 0.5.
    alpha = state.enter.value.toFloat() * (1f - state.push.value.toFloat())
    translationY = (1f - state.enter.value.toFloat()) * size.height * 0.04f
    translationX = -direction * state.push.value.toFloat() * size.width * 0.3f
}

/**
 * Shows a screen once `push` has started and slides it in from `direction`
 * across its full width as `push` runs.
 */
private fun Modifier.applyPushOnly(
    state: KillSwitchGuideState,
    direction: Float,
): Modifier = graphicsLayer {
    alpha = if (state.push.value.toFloat() > 0f) 1f else 0f
    // At push 0 the screen sits one full width away toward `direction` and reaches its place at
    // push 1, while the pushed screen moves the opposite way.
    translationX = direction * (1f - state.push.value.toFloat()) * size.width
}

/** Enlarges the mock VPN list content. */
private fun Modifier.applyVpnListScale(): Modifier = graphicsLayer {
    scaleX = 1.4f
    scaleY = 1.4f
}
