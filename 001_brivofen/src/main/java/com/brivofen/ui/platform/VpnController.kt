package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The VPN state and connect/disconnect controls shared across the UI.
 *
 * Connection state, current server, and multi-hop target are exposed as flows so the
 * connect/disconnect controls observe the same tunnel. Refused connects are published
 * on [connectRefusals].
 */
interface VpnController {
    /**
     * The disconnect-for-session-end check reads this value, so only a Disconnected state skips
     * the teardown.
     */
    val state: StateFlow<VpnConnectionState>
    val connectedServer: StateFlow<VpnServer?>
    val multiHopTarget: StateFlow<MultiHopTarget>
    /**
     * A SharedFlow rather than state, so each refused connect arrives as its own event and none is
     * replayed as a current value.
     */
    val connectRefusals: SharedFlow<AppError.Vpn>

    /**
     * True when the backend serves degraded rulesets.
     */
    val rulesetsDegraded: StateFlow<Boolean>

    /** Toggles the connection: connects to [server] (null = auto-select) or disconnects. */
    suspend fun toggleConnection(server: VpnServer?)

    /**
     * Connect with a reachability walk: try [preferred] first (null = let the app
     * auto-select) and avoid every server listed in [avoidServerIds].
     */
    fun connectWithReachability(preferred: VpnServer?, avoidServerIds: List<String> = emptyList())

    /** Multi-hop reconnect: entry -> exit. */
    suspend fun reconnectMultiHop(entryCountry: String, exitCountry: String)

    /** Multi-hop connect: entry -> exit. */
    suspend fun connectMultiHop(entryCountry: String, exitCountry: String)
    fun disconnect()

    /**
     * The app is ending its session and must not strand the tunnel. Only a live
     * tunnel is torn down — the Disconnected state issues no redundant teardown.
     */
    fun disconnectForSessionEnd() {
        // Any state other than Disconnected, including one still connecting, is torn down.
        if (state.value !is VpnConnectionState.Disconnected) disconnect()
    }
}
