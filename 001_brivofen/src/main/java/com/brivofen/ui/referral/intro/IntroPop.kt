/*
 * Drives an intro element's entry with two animated values that start together, both at 1 when
 * created shown and otherwise at 0. Reset with snapTo, then call play. play returns only after
 * both the fade and the spring finish, and cancelling it stops both.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable

import com.brivofen.ui.designsystem.AnimationConstants

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Entry pop: [play] fades [alpha] in while [progress] springs to 1.
 * [snapTo] sets both values at once without animating.
 */
@Stable
class IntroPop(shown: Boolean) {
    val alpha = Animatable(if (shown) 1f else 0f)
    val progress = Animatable(if (shown) 1f else 0f)

    suspend fun snapTo(shown: Boolean) {
        val target = if (shown) 1f else 0f
        alpha.snapTo(target)
        progress.snapTo(target)
    }

    suspend fun play() {
        coroutineScope {
            launch { alpha.animateTo(1f, tween(220, easing = AnimationConstants.Easings.out)) }
            // A damping ratio below 1 lets progress overshoot 1 briefly before settling.
            progress.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 300f))
        }
    }
}
