package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Session validation while the window is not on screen.
 *
 * While the lifecycle ([LocalLifecycleOwner]) is below STARTED AND the VPN is
 * not disconnected, this re-validates the session every
 * [SESSION_CHECK_INTERVAL] for as long as that condition holds. The loop
 * restarts only when the condition flips.
 */
@Composable
fun SessionCheckWhileMinimized(authViewModel: SharedAuthViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(authViewModel, lifecycle) {
        // distinctUntilChanged keeps moves between non-Disconnected VPN states from restarting the
        // loop; collectLatest cancels a running loop when the condition becomes false.
        combine(
            lifecycle.currentStateFlow,
            DesktopUiGraph.vpnController.state,
        ) { state, vpn ->
            !state.isAtLeast(Lifecycle.State.STARTED) &&
                vpn !is VpnConnectionState.Disconnected
        }
            .distinctUntilChanged()
            .collectLatest { hiddenWithTunnelUp ->
                if (!hiddenWithTunnelUp) return@collectLatest
                while (true) {
                    // Waiting first means the earliest check comes one full interval after hiding
                    // with the tunnel up.
                    delay(SESSION_CHECK_INTERVAL)
                    authViewModel.checkSession()
                }
            }
    }
}
