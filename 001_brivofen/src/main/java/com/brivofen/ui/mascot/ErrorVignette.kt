package com.brivofen.ui.mascot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.brivofen.core.error.AppError
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.alertCircle

/**
 * Small Lottie vignette for [AppError].
 * No connection / timeout → `error_offline`, other network errors → `error_server`,
 * auth → `error_auth`. For the server case, a subtle horizontal shake plays for
 * ~300ms when motion is allowed.
 * Unmapped errors fall back to a static [HugeIcons.alertCircle] glyph.
 */
@Composable
fun ErrorVignette(
    error: AppError,
    modifier: Modifier = Modifier,
) {
    val lottiePath = error.errorVignettePath()
    if (lottiePath != null) {
        val reduced = LocalReducedMotion.current
        val shakeSubtle = lottiePath == SERVER_VIGNETTE_PATH && !reduced
        val density = LocalDensity.current
        // translationX is in pixels; at density 2.0, 4.dp gives 8px.
        val shakePx = with(density) { ShakeAmplitude.toPx() }
        val shakeOffset = remember { Animatable(0f) }
        // Keyed on the asset and the motion flag, so the shake replays only when the vignette
        // changes or reduced motion is toggled, not on every recomposition.
        LaunchedEffect(lottiePath, shakeSubtle) {
            if (shakeSubtle) {
                // The Animatable is remembered without keys and outlives asset changes, so a
                // restarted shake begins from rest rather than mid-swing.
                shakeOffset.snapTo(0f)
                // ~300ms: two quick lateral oscillations that settle to zero.
                shakeOffset.animateTo(
                    targetValue = 0f,
                    animationSpec = keyframes {
                        durationMillis = 300
                        (-shakePx) at 60
                        // At 8px amplitude the swings peak at ±8px, then ±4.8px.
                        shakePx at 130
                        (-shakePx * 0.6f) at 200
                        (shakePx * 0.6f) at 260
                        0f at 300
                    },
                )
            } else {
                // Clears any offset left if reduced motion turns on mid-shake.
                shakeOffset.snapTo(0f)
            }
        }
        MascotLottie(
            path = lottiePath,
            modifier = modifier
                .size(VignetteSize)
                .graphicsLayer { translationX = shakeOffset.value },
            iterations = 1,
        )
    } else {
        Icon(
            imageVector = HugeIcons.alertCircle,
            contentDescription = null,
            modifier = modifier.size(FallbackIconSize),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/** Maps an [AppError] to its vignette Lottie asset, or null if unmapped. */
private fun AppError.errorVignettePath(): String? = when (this) {
    is AppError.Network.NoConnection,
    is AppError.Network.Timeout,
    -> "files/lottie/error_offline.json"
    is AppError.Network -> SERVER_VIGNETTE_PATH
    is AppError.Auth -> "files/lottie/error_auth.json"
    else -> null
}

private val VignetteSize = 56.dp
private val FallbackIconSize = 28.dp
private val ShakeAmplitude = 4.dp

/**
 * Shared by the mapping and the shake check, so changing it moves both.
 */
private const val SERVER_VIGNETTE_PATH = "files/lottie/error_server.json"
