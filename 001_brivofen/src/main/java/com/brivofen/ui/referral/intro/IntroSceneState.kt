package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import com.brivofen.ui.designsystem.AnimationConstants
import kotlinx.coroutines.delay

/**
 * Animatable state for a single intro scene. Each scene supplies its own opening, final and
 * one-shot animations; this base class handles the overall content fade and the looping.
 */
@Stable
sealed class IntroSceneState {
    val contentAlpha = Animatable(1f)

    protected abstract suspend fun snapToOpening()
    protected abstract suspend fun snapToFinal()
    protected abstract suspend fun playOnce()

    /**
     * The scene snaps before alpha returns to 1, so the faded-out final frame never reappears
     * fully visible.
     */
    suspend fun showOpening() {
        snapToOpening()
        contentAlpha.snapTo(1f)
    }

    suspend fun showFinal() {
        snapToFinal()
        contentAlpha.snapTo(1f)
    }

    /**
     * Only cancellation ends this loop. Each cycle runs a 400 ms pause, then playOnce, then an
     * 1800 ms hold, then a 260 ms fade out.
     */
    suspend fun loop() {
        while (true) {
            showOpening()
            delay(400L)
            playOnce()
            delay(1800L)
            contentAlpha.animateTo(0f, tween(260, easing = AnimationConstants.Easings.out))
        }
    }
}
