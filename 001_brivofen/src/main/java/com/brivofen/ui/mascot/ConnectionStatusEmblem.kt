/*
 * Picks a Lottie animation for the current VPN connection state and crossfades between the
 * animations. The state is first reduced to an EmblemPhase, so Crossfade animates only when the
 * phase changes, not on every state update. Each phase passes the same modifier and optional tint
 * filter to MascotLottie. The idle phase goes through IdleEmblem, which may wrap the modifier in a
 * slow scale pulse.
 */
package com.brivofen.ui.mascot

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.vpn.VpnConnectionState

/**
 * Эмблема статуса подключения. Состояния [VpnConnectionState] сводятся к трём фазам:
 *
 *  - Connecting/Disconnecting → зацикленный connect_orbit.
 *  - Connected → однократный connect_success.
 *  - остальные → idle-эмблема (connect_idle), при необходимости с «дыханием».
 *
 * Смена фаз — Crossfade по фазе, а не по сырому состоянию.
 */
@Composable
fun ConnectionStatusEmblem(
    connectionState: VpnConnectionState,
    modifier: Modifier = Modifier,
    /** Необязательный тинт эмблемы. */
    tint: Color? = null,
    /** false — idle-эмблема без пульсации масштаба. */
    breathing: Boolean = true,
) {
    // Built once per recomposition and shared by every phase; a null tint leaves the animation
    // untinted.
    val tintFilter = tint?.let { ColorFilter.tint(it) }
    val reduced = LocalReducedMotion.current
    val phase = when (connectionState) {
        is VpnConnectionState.Connecting, is VpnConnectionState.Disconnecting -> EmblemPhase.Busy
        is VpnConnectionState.Connected -> EmblemPhase.Connected
        else -> EmblemPhase.Idle
    }
    // Hands the 150 ms fade duration to fadeSpec along with the reduced-motion flag.
    Crossfade(
        targetState = phase,
        animationSpec = fadeSpec(150, reduced),
        label = "connectionEmblem",
    ) { target ->
        when (target) {
            // No iteration count is passed here, so the busy animation's repeat behaviour comes
            // from MascotLottie's default.
            EmblemPhase.Busy -> MascotLottie(
                path = "files/lottie/connect_orbit.json",
                modifier = modifier,
                colorFilter = tintFilter,
            )
            EmblemPhase.Connected -> MascotLottie(
                path = "files/lottie/connect_success.json",
                modifier = modifier,
                iterations = 1,
                colorFilter = tintFilter,
            )
            EmblemPhase.Idle -> IdleEmblem(modifier, breathing, tintFilter)
        }
    }
}

@Composable
private fun IdleEmblem(modifier: Modifier, breathing: Boolean, tintFilter: ColorFilter?) {
    val reduced = LocalReducedMotion.current
    // Лёгкая пульсация масштаба, если анимации не урезаны.
    val m = if (breathing && !reduced) {
        val breath = rememberInfiniteTransition(label = "armedBreath")
        val scale = breath.animateFloat(
            initialValue = 1f,
            targetValue = 1.03f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = EaseInOut),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "armedBreathScale",
        )
        // The scale is read inside the graphicsLayer block, so each frame updates the layer
        // without recomposing.
        modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        }
    } else modifier
    // The idle animation is requested for a single iteration, so any ongoing motion comes from the
    // scale pulse.
    MascotLottie(
        path = "files/lottie/connect_idle.json",
        modifier = m,
        iterations = 1,
        colorFilter = tintFilter,
    )
}
