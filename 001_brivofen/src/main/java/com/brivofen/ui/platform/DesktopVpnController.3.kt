package com.brivofen.ui.platform

import com.brivofen.data.VpnServer
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.server.ChangeServerRotation
import com.brivofen.data.server.ConnectScoring
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.dialableOn
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.protocolLadder
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class DesktopVpnController(
    private val serverRepository: ServerRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    /** Working-set seam: live Nodes join the pool merge and are offline-tracked. */
    private val workingSetConnectSource: WorkingSetConnectSource,
    /** Speed scoring of the planning pool before a connect. */
    private val connectScoring: ConnectScoring,
    private val countryProvider: CountryProvider,
    /** Working-set seam: plan-gate pool selection (paid-exclusivity). */
    private val subscriptionSource: SubscriptionSource = SubscriptionSource.FreeOnly,
) : VpnController {
    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected(null))
    override val state: StateFlow<VpnConnectionState> = _state

    private val _connectedServer = MutableStateFlow<VpnServer?>(null)
    override val connectedServer: StateFlow<VpnServer?> = _connectedServer

    private val _multiHopTarget = MutableStateFlow<com.brivofen.vpn.MultiHopTarget?>(null)
    override val multiHopTarget: StateFlow<com.brivofen.vpn.MultiHopTarget?> = _multiHopTarget

    /**
     * Scores and plans connection candidates for the preferred server (or none),
     * sets the state to Connecting and walks the planned candidates.
     */
    private suspend fun walkReachability(
        tunnel: com.brivofen.ui.platform.tunnel.DesktopTunnel,
        preferred: VpnServer?,
        avoidServerIds: List<String>,
    ) {
        // Read before the state changes to Connecting, so both refusal checks see whether a tunnel
        // was live before this attempt.
        val hadLiveTunnel = hasLiveTunnel()
        if (refusedByFreePool(hadLiveTunnel)) return

        if (refusedBySystemProxy(tunnel, hadLiveTunnel)) return

        // State is only set after both refusal checks, so a refused connect leaves state and
        // server untouched. Preferred may be null, which leaves connectedServer null while
        // Connecting.
        _connectedServer.value = preferred
        _multiHopTarget.value = null
        _state.value = VpnConnectionState.Connecting

        // Tear down any route left active by a prior multi-hop session.
        releaseActiveMultiHopRoute()

        // With an active working set, its nodes are merged into the planning pool.
        val mergeWorkingSet = workingSetConnectSource.isActive()
        val catalog = serverRepository.serversForPlanning()
        val planningServers =
            if (mergeWorkingSet) workingSetConnectSource.mergeForPlanning(catalog) else catalog
        // Stops a cancelled connect after the repository read, before any probing starts.
        currentCoroutineContext().ensureActive()
        val protocol = protocolPreferences.protocolFlow.first()
        val home = countryProvider.isoCountry()
        val paidPools = paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value)
        // Offline state of the working-set nodes, passed to both scoring and planning.
        val offlineNodes = workingSetConnectSource.offlineNodes()
        // Scoring runs first because its results feed the planner as recentProbeResults. Both get
        // the same pool, offline set and avoid list, so scores line up with the candidates.
        val latency = connectScoring.probeAndScore(
            sorted = planningServers,
            preferred = preferred,
            protocolOrder = protocol,
            homeCountryCode = home,
            offlineNodeIds = offlineNodes,
            avoidServerIds = avoidServerIds,
            paidPoolsAllowed = paidPools,
        )
        // Checked again after probing, so a connect cancelled during scoring never plans or walks.
        currentCoroutineContext().ensureActive()
        val candidates = connectionCandidatePlanner.plan(
            sorted = planningServers,
            preferred = preferred,
            protocolOrder = protocol,
            homeCountryCode = home,
            recentProbeResults = latency,
            avoidServerIds = avoidServerIds,
            offlineNodeIds = offlineNodes,
            paidPoolsAllowed = paidPools,
        )
        // Logs entries as "path/protocol" joined by " > ".
        UiLog.d("ConnectScoring: plan order: " +
            candidates.joinToString(" > ") { "${it.intent.path}/${it.intent.desiredProtocol}" } +
            ChangeServerRotation.logSuffix(avoidServerIds))
        // The home country also serves as the walk's country key.
        walk(tunnel, candidates, countryKey = home, preferredServerId = preferred?.id)
    }

    /**
     * Pinned-server path: no scoring or planning. Candidates are protocol variants of this one
     * server only.
     */
    private suspend fun connectToServer(
        tunnel: com.brivofen.ui.platform.tunnel.DesktopTunnel,
        server: VpnServer,
    ) {
        val hadLiveTunnel = hasLiveTunnel()
        if (refusedByFreePool(hadLiveTunnel)) return

        if (refusedBySystemProxy(tunnel, hadLiveTunnel)) return

        _connectedServer.value = server
        _multiHopTarget.value = null
        _state.value = VpnConnectionState.Connecting

        // Tear down any route left active by a prior multi-hop session.
        releaseActiveMultiHopRoute()

        val ladder = protocolLadder(protocolPreferences.protocolFlow.first())
        // Restrict the protocol ladder to what the server's offline-node state allows.
        val dialable = dialableOn(ladder, workingSetConnectSource.offlineNodes()[server.id])
        // One candidate per dialable intent, in ladder order. If no intent is dialable, the list
        // is empty.
        val candidates = dialable.map { intent ->
            com.brivofen.data.server.ConnectionCandidate(server = server, intent = intent)
        }
        val countryKey = countryProvider.isoCountry()
        walk(tunnel, candidates, countryKey, preferredServerId = server.id)
    }

}
