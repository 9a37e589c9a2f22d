package com.brivofen.ui.platform

import com.brivofen.data.VpnServer
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ConnectionCandidate
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.ui.platform.tunnel.CoreDeadline
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class DesktopVpnController(
    private val serverRepository: ServerRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val siteBypassPreferences: SiteBypassPreferences,
    private val lastGoodConnectionStore: LastGoodConnectionStore,
    private val failureCooldownStore: FailureCooldownStore,
    private val _state: MutableStateFlow<VpnConnectionState>,
    private val _connectedServer: MutableStateFlow<VpnServer?>,
    private val _multiHopTarget: MutableStateFlow<MultiHopTarget?>,
) : VpnController {
    /** The route allocated for the in-flight or active multi-hop session, if any. */
    @Volatile private var activeRoute: MultiHopRoute? = null

    suspend fun startMultiHop(tunnel: DesktopTunnel, entryCountry: String, exitCountry: String) {
        // A multi-hop session has no single server, so any previous server is cleared before
        // Connecting is published.
        _connectedServer.value = null
        _multiHopTarget.value = MultiHopTarget(entryCountry, exitCountry)
        _state.value = VpnConnectionState.Connecting
        // One deadline covers allocation, rendering and dialing: 150 seconds becomes 150000 ms
        // from now.
        val deadline = CoreDeadline.after(WALK_BUDGET.inWholeMilliseconds)
        // runCatching would also trap coroutine cancellation, so CancellationException is rethrown
        // and only real failures reach the Failed branch.
        when (val attempt = runCatching { dialMultiHop(tunnel, entryCountry, exitCountry, deadline) }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                // Every other exception, including a repository error from getOrThrow and the
                // empty-whitelist refusal, is reported as CONFIG_ERROR.
                Attempt.Failed(error, ConnectOutcome.CONFIG_ERROR)
            }) {
            is Attempt.Connected -> {
                // routeId comes from the route tracked in dialMultiHop and is null if none was
                // tracked.
                _state.value = VpnConnectionState.Connected(
                    serverName = "Double VPN: $entryCountry → $exitCountry",
                    connectedAt = System.currentTimeMillis(),
                    isMultiHop = true,
                    entryCountry = entryCountry,
                    exitCountry = exitCountry,
                    routeId = activeRoute?.id,
                )
            }

            is Attempt.Failed -> {
                // The dial may have allocated a route before failing; free it.
                releaseActiveMultiHopRoute()
                failConnect(tunnel, attempt.cause, "Multi-hop connection failed", "multi-hop")
            }
        }
    }

    /**
     * Allocates the chained route, re-reads the Site Bypass whitelist, renders the chained profile and dials it. An empty whitelist is refused before the tunnel is touched, and the freshly allocated route is released.
     */
    private suspend fun dialMultiHop(
        tunnel: DesktopTunnel,
        entryCountry: String,
        exitCountry: String,
        deadline: Long,
    ): Attempt {
        // first() takes the protocol as it is now; a later change does not affect this attempt.
        val protocol = protocolPreferences.protocolFlow.first()
        val response = serverRepository.multiHopConnect(entryCountry, exitCountry, protocol.toMultiHopValue()).getOrThrow()
        // Fail closed on an empty whitelist.
        val siteBypassRoute =
            readSiteBypassRoute(siteBypassPreferences)
                ?: run {
                    // The route was just allocated and is now unwanted; free it.
                    releaseMultiHopRoute(MultiHopRoute(response))
                    // This throw is caught in startMultiHop and ends in the Failed branch.
                    throw emptyWhitelistRefusal()
                }
        // A previous multi-hop may still hold a route; free it before overwriting.
        releaseActiveMultiHopRoute()
        // Track before dialing so a failed dial can free it.
        activeRoute = MultiHopRoute(response)
        val profile = buildMultiHopConfigForResponse(response, geoAssets(tunnel), siteBypassRoute)
        return startCore(tunnel, profile.config, deadline)
    }

    private suspend fun publishConnected(
        serverName: String,
        countryKey: String,
        candidate: ConnectionCandidate,
    ) {
        // Publish the server before the state.
        _connectedServer.value = candidate.server
        // Single-server sessions leave the multi-hop fields of Connected unset.
        _state.value = VpnConnectionState.Connected(
            serverName = serverName,
            connectedAt = System.currentTimeMillis(),
        )
        UiLog.d("DesktopVpnController: connected to ${candidate.server.id}/${candidate.protocol}")
        // Remembering the connection is best-effort.
        runCatching {
            // Both writes share one runCatching, so if put throws, clearFailure is skipped for
            // this server.
            lastGoodConnectionStore.put(countryKey, candidate.server.id, candidate.protocol.toPinValue())
            failureCooldownStore.clearFailure(countryKey, candidate.server.id)
        }
    }

    private companion object {
        /**
         * Total budget for the whole multi-hop connect.
         */
        private val WALK_BUDGET = 150.seconds
    }
}
