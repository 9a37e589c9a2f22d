/*
 * Turns VPN connection changes into haptic cues. A toggle tap picks its cue from the state the tap
 * interrupts. The effect collects three view-model streams inside one LaunchedEffect and plays
 * cues only while the lifecycle is resumed. The implementation comes from a composition local
 * whose default does nothing.
 */
package com.brivofen.ui.haptics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.launch

/**
 * Reading this without a provider gets the inert instance, so no cues play.
 */
val LocalConnectionHaptics = compositionLocalOf { ConnectionHaptics.None }

/** Plays the right connection haptic for a toggle tap given the state it interrupts. */
internal fun ConnectionHaptics.performToggleTap(state: VpnConnectionState) {
    // The when covers every state with no else branch; Error counts as stopped, so a tap there
    // plays CONNECT_TAP.
    when (state) {
        is VpnConnectionState.Disconnected, is VpnConnectionState.Error ->
            perform(ConnectionHaptic.CONNECT_TAP)
        is VpnConnectionState.Connecting, is VpnConnectionState.Connected ->
            perform(ConnectionHaptic.DISCONNECT_TAP)
        // No action during the transient wind-down; the next tap re-evaluates.
        is VpnConnectionState.Disconnecting -> Unit
    }
}

/**
 * Connection haptics tied to tunnel outcomes, played only while the lifecycle is resumed.
 *
 * [criticalConnectEvent] is a [kotlinx.coroutines.flow.StateFlow] and so replays its current value to
 * new collectors. We treat the first emission as a replayed snapshot and only react to later values,
 * so an already-failed connect doesn't buzz as soon as this LaunchedEffect restarts.
 */
@Composable
fun ConnectionOutcomeHapticsEffect(
    mainViewModel: SharedMainViewModel,
    connectionHaptics: ConnectionHaptics,
) {
    // The long-running effect reads the newest haptics instance without restarting when a
    // different one is passed in.
    val haptics by rememberUpdatedState(connectionHaptics)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // A new view model or lifecycle cancels and restarts all three collectors.
    LaunchedEffect(mainViewModel, lifecycle) {
        fun play(haptic: ConnectionHaptic) {
            // The check runs when a cue fires, so cues arriving while paused are dropped, not
            // queued.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                haptics.perform(haptic)
            }
        }

        // Tunnel established.
        launch {
            // Starting at null means the first value is never a transition: Connecting then
            // Connected plays once, Disconnected then Connected plays nothing.
            var previous: VpnConnectionState? = null
            mainViewModel.connectionState.collect { current ->
                if (previous is VpnConnectionState.Connecting && current is VpnConnectionState.Connected) {
                    play(ConnectionHaptic.CONNECTED)
                }
                previous = current
            }
        }
        // Strong cue for "something is at risk". Skip the replayed initial emission so a stale
        // failure doesn't buzz on coroutine restart.
        launch {
            var initialEmissionHandled = false
            mainViewModel.criticalConnectEvent.collect { event ->
                val shouldPlay = initialEmissionHandled && event != null
                initialEmissionHandled = true
                if (shouldPlay) {
                    play(ConnectionHaptic.FAILED)
                }
            }
        }
        // A generic connect failure.
        mainViewModel.connectFailures.collect {
            play(ConnectionHaptic.FAILED)
        }
    }
}
