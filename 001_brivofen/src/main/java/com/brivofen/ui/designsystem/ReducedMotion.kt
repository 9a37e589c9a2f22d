package com.brivofen.ui.designsystem

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** macOS "Reduce Motion" / Windows "Animation effects off" — when on, animations complete instantly. */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
/** The same local as [LocalReducedMotion], under the spelling some callers use. */
@get:JvmName("localReducedMotion")
val localReducedMotion: ProvidableCompositionLocal<Boolean> = LocalReducedMotion

/** A duration that collapses to INSTANT (0ms) when the user has reduced motion set. */
fun <T> tweenOrSnap(durationMs: Int, reduced: Boolean, easing: androidx.compose.animation.core.Easing = AnimationConstants.Easings.out): FiniteAnimationSpec<T> =
    if (reduced) snap() else tween(durationMillis = durationMs, easing = easing)

/** A fade spec that shortens to 100ms when the user has reduced motion set. */
fun <T> fadeSpec(durationMs: Int, reduced: Boolean, easing: androidx.compose.animation.core.Easing = AnimationConstants.Easings.out): FiniteAnimationSpec<T> =
    tween(durationMillis = if (reduced) AnimationConstants.UiAnimation.REDUCED_FADE_MS else durationMs, easing = easing)
