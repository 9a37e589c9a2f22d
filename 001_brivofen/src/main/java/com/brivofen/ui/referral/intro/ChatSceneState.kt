/*
 * Animates a chat intro scene in three parts: a question pop, a reply fade and ticks. playOnce
 * runs them in sequence with fixed pauses. The snap functions jump all three to either the start
 * or the end, and finished=true starts everything at the end.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable

import com.brivofen.ui.designsystem.AnimationConstants

import kotlinx.coroutines.delay

@Stable
internal class ChatSceneState(
    finished: Boolean,
) : IntroSceneState() {
    val question = IntroPop(finished)
    val reply: Animatable<Float, AnimationVector1D> = Animatable(if (finished) 1f else 0f)
    val ticks: Animatable<Float, AnimationVector1D> = Animatable(if (finished) 1f else 0f)

    override suspend fun snapToOpening() = snapAll(false)
    override suspend fun snapToFinal() = snapAll(true)

    /**
     * Each step is awaited in turn: the question, then 700 ms, a 380 ms reply, 240 ms, and 200 ms
     * ticks.
     */
    override suspend fun playOnce() {
        question.play()
        delay(700)
        reply.animateTo(1f, tween(380, easing = AnimationConstants.Easings.out))
        delay(240)
        ticks.animateTo(1f, tween(200, easing = AnimationConstants.Easings.out))
    }

    private suspend fun snapAll(shown: Boolean) {
        // 1f means fully shown and 0f hidden, for both animatables.
        val v = if (shown) 1f else 0f
        question.snapTo(shown)
        reply.snapTo(v)
        ticks.snapTo(v)
    }
}
