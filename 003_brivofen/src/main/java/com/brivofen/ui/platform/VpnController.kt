/*
 * Declares the tunnel control contract. StateFlows expose the connection state, the active server,
 * the multi-hop target and ruleset health, and connectRefusals is a SharedFlow of refusals.
 * Callers drive the tunnel through the suspending connect and toggle calls and the non-suspending
 * disconnect, which the repairTunnel and disconnectForSessionEnd defaults both rely on.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Drives the tunnel. */
interface VpnController {
    /** The tunnel's connection state. */
    val state: StateFlow<VpnConnectionState>

    /** The server whose tunnel is currently establishing/established, or null when idle. */
    val connectedServer: StateFlow<VpnServer?>

    /** The multi-hop target while connected via multi-hop, otherwise null. */
    val multiHopTarget: StateFlow<MultiHopTarget?>

    /** Why a connect attempt was refused. */
    val connectRefusals: SharedFlow<AppError.Vpn>

    /** Whether the tunnel's rulesets are degraded. */
    val rulesetsDegraded: StateFlow<Boolean>

    /**
     * Whether the platform kill switch is deliberately enforcing a block. Always false unless
     * overridden.
     */
    val killSwitchBlocking: StateFlow<Boolean>
        get() = NotBlocking

    /**
     * Connects to [preferred] with reachability recovery, avoiding the servers in [avoidServerIds].
     */
    fun connectWithReachability(
        preferred: VpnServer?,
        avoidServerIds: List<String> = emptyList(),
    )

    /** Toggles the connection against the given server target. */
    suspend fun toggleConnection(server: VpnServer?)

    /** Reconnects via multi-hop from [entryCountry] to [exitCountry]. */
    suspend fun reconnectMultiHop(entryCountry: String, exitCountry: String)

    /** Connects via multi-hop from [entryCountry] to [exitCountry]. */
    suspend fun connectMultiHop(entryCountry: String, exitCountry: String)

    /**
     * The default repairTunnel calls this unconditionally, while disconnectForSessionEnd calls it
     * only when state is not Disconnected.
     */
    fun disconnect()

    /** Repairs the tunnel; by default this disconnects. */
    fun repairTunnel() = disconnect()

    /** Ends the session: disconnects unless already disconnected. */
    fun disconnectForSessionEnd() {
        // Any state that is not a Disconnected instance, including intermediate ones, triggers
        // disconnect.
        if (state.value !is VpnConnectionState.Disconnected) disconnect()
    }
}

/**
 * One shared read-only flow that stays false, and every implementation that does not override
 * killSwitchBlocking returns this same instance.
 */
private val NotBlocking: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
