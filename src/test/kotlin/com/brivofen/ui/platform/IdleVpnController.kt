/*
 * Gives view-model tests a VpnController whose flows hold fixed starting values: state
 * Disconnected, no connected server or multi-hop target, and rulesets not degraded. Every command
 * returns Unit without writing to any flow. Those values change only when a test or subclass
 * writes into the public mutable flows itself.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** A controller that stays disconnected and does nothing, for view models whose tests don't connect. */
open class IdleVpnController : VpnController {
    override val state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    override val connectedServer = MutableStateFlow<VpnServer?>(null)
    override val multiHopTarget = MutableStateFlow<MultiHopTarget?>(null)
    /**
     * A MutableSharedFlow with no replay and no buffer: nothing here emits into it, and an emit
     * made while no one collects is dropped, not kept for a later collector.
     */
    override val connectRefusals = MutableSharedFlow<AppError.Vpn>()
    override val rulesetsDegraded = MutableStateFlow(false)
    override fun connectWithReachability(preferred: VpnServer?, avoidServerIds: List<String>) = Unit
    override suspend fun toggleConnection(server: VpnServer?) = Unit
    override suspend fun reconnectMultiHop(entryCountry: String, exitCountry: String) = Unit
    override suspend fun connectMultiHop(entryCountry: String, exitCountry: String) = Unit
    override fun disconnect() = Unit
}
