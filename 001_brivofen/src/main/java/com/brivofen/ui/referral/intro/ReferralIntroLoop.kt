package com.brivofen.ui.referral.intro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.brivofen.ui.designsystem.LocalReducedMotion

private const val TAP_START_SCALE = 1.5f
private const val TAP_PRESSED_SCALE = 0.8f

/**
 * Remember a scene state for the consumer. Collapses to the final
 * frame under reduced motion; when `active` is true, repeats the
 * loop while the lifecycle is at least STARTED.
 */
@Composable
fun <T : IntroSceneState> rememberIntroScene(
    active: Boolean,
    create: (reduced: Boolean) -> T,
): T {
    val reduced = LocalReducedMotion.current
    // Created once; a later change of reduced does not recreate it, it only restarts the effect
    // below.
    val state = remember { create(reduced) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(state, active, reduced, lifecycleOwner) {
        when {
            reduced -> state.showFinal()
            // The loop is cancelled when the lifecycle drops below STARTED and starts over when it
            // returns.
            active -> lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                state.loop()
            }
            else -> state.showOpening()
        }
    }
    return state
}
