/*
 * Animates a push scene in three parts: push, then counter and count together. Opening and final
 * states snap all three to their start or end values through one helper, while playOnce runs push,
 * waits 240 ms, then plays counter and count side by side.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import com.brivofen.ui.designsystem.AnimationConstants
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
internal class PushSceneState(finished: Boolean) : IntroSceneState() {
    val push = Animatable(if (finished) 1f else 0f)
    val counter = IntroPop(finished)
    val count = Animatable(if (finished) 1f else 0f)

    override suspend fun snapToOpening() = snapAll(finished = false)

    override suspend fun snapToFinal() = snapAll(finished = true)

    override suspend fun playOnce() {
        push.animateTo(1f, tween(360, easing = AnimationConstants.Easings.out))
        delay(240L)
        // playOnce returns only after both the launched counter play and the count animation
        // finish, so the base loop's pause starts after all motion ends.
        coroutineScope {
            launch {
                counter.play()
            }
            count.animateTo(1f, tween(600, easing = AnimationConstants.Easings.out))
        }
    }

    /**
     * Opening passes false (0f), final passes true (1f).
     */
    private suspend fun snapAll(finished: Boolean) {
        val value = if (finished) 1f else 0f
        push.snapTo(value)
        counter.snapTo(finished)
        count.snapTo(value)
    }
}
