/*
 * Drives a looping, three-phase animated guide through a set of Compose Animatable progress values
 * plus a tap indicator's position, alpha and scale. play steps through phases 0, 1 and 2 forever,
 * resetting values with snapToStart before each phase so every loop starts from a known frame. The
 * tap helper animates the indicator onto a target and fires the press effect. showStill snaps
 * everything to a static frame for a given phase instead of animating.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.brivofen.ui.designsystem.AnimationConstants

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Stable
internal class KillSwitchGuideState(initialStep: Int) {
    /**
     * enter through done are 0-to-1 progress values for successive parts of the guide, and they
     * are only ever snapped or animated between 0 and 1.
     */
    val enter = Animatable(0f)
    val push = Animatable(0f)
    val alwaysOn = Animatable(0f)
    val block = Animatable(0f)
    val done = Animatable(0f)
    /**
     * screenAlpha fades the whole mock screen out at the end of phase 2, and snapToStart restores
     * it to 1 before the next phase.
     */
    val screenAlpha = Animatable(1f)
    val tapAlpha = Animatable(0f)
    val tapScale = Animatable(1f)
    /**
     * step is the observable phase index, always 0, 1 or 2 when set by play.
     */
    var step by mutableIntStateOf(initialStep)
    var tapTarget by mutableStateOf(TapTarget.Gear)

    // Loops through the three guide phases until cancelled.
    suspend fun play(from: Int) {
        var current = from
        while (true) {
            step = current
            snapToStart(current)
            when (current) {
                0 -> {
                    enter.animateTo(1f, tween(360, easing = AnimationConstants.Easings.out))
                    delay(700)
                }
                1 -> {
                    tap(TapTarget.Gear) {
                        push.animateTo(1f, tween(400, easing = AnimationConstants.Easings.inOut))
                    }
                }
                else -> {
                    tap(TapTarget.AlwaysOn) {
                        alwaysOn.animateTo(1f, tween(240, easing = AnimationConstants.Easings.out))
                    }
                    delay(220)
                    tap(TapTarget.Block) {
                        block.animateTo(1f, tween(240, easing = AnimationConstants.Easings.out))
                    }
                    done.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 300f))
                    delay(1800)
                    screenAlpha.animateTo(0f, tween(260, easing = AnimationConstants.Easings.out))
                }
            }
            // The counter wraps after phase 2, so from 2 it goes to (2 + 1) % 3 = 0.
            current = (current + 1) % 3
        }
    }

    suspend fun showStill(phase: Int) {
        step = phase
        // Phase 2 shows every part completed, while phases 0 and 1 show only the entered screen.
        val filled = if (phase == 2) 1f else 0f
        enter.snapTo(1f)
        screenAlpha.snapTo(1f)
        push.snapTo(filled)
        alwaysOn.snapTo(filled)
        block.snapTo(filled)
        done.snapTo(filled)
        tapTarget = TapTarget.Gear
        tapScale.snapTo(1f)
        tapAlpha.snapTo(if (phase == 1) 1f else 0f)
    }

    private suspend fun snapToStart(phase: Int) {
        tapAlpha.snapTo(0f)
        screenAlpha.snapTo(1f)
        // Only phase 0 animates enter, so later phases start fully entered.
        enter.snapTo(if (phase == 0) 0f else 1f)
        // Phase 2 begins with push complete, matching how phase 1 ended.
        push.snapTo(if (phase == 2) 1f else 0f)
        alwaysOn.snapTo(0f)
        block.snapTo(0f)
        done.snapTo(0f)
    }

    private suspend fun tap(
        target: TapTarget,
        onPress: suspend () -> Unit
    ): AnimationResult<Float, AnimationVector1D> = coroutineScope {
        tapTarget = target
        tapScale.snapTo(1.5f)
        launch { tapAlpha.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out)) }
        tapScale.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out))
        tapScale.animateTo(0.8f, tween(110, easing = AnimationConstants.Easings.out))
        // The press effect starts at the 0.8 squeeze and runs alongside the rebound and the
        // fade-out.
        launch { onPress() }
        launch { tapScale.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out)) }
        tapAlpha.animateTo(0f, tween(260, easing = AnimationConstants.Easings.out))
    }
}
