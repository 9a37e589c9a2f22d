/*
 * Keeps the state of the server list screen. It folds the server repository, the TCP latency
 * tracker, the optional real-delay sweeper, the optional OpenFlux node set and the whitelist quota
 * into one ServersUiState. A new server list is stored in allServers and allServersFlow, then
 * rebuildUiState patches latencies, appends synthetic rows, applies search and sort and splits the
 * result into tier sections. Latency-only changes go through applyLatencyUpdate, which re-maps the
 * current state in place unless the sort is by ping. Catalogue syncs run through a
 * SyncCoordinator, and entitlement changes start delayed re-syncs on appScope.
 */
package com.brivofen.ui.servers

import androidx.lifecycle.viewModelScope
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.core.vm.SyncCoordinator
import com.brivofen.core.vm.stateInVm
import com.brivofen.data.CountryLocalization
import com.brivofen.data.VpnServer
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.openflux.webSocketRows
import com.brivofen.data.realdelay.PingDisplayMode
import com.brivofen.data.realdelay.RealDelayCell
import com.brivofen.data.realdelay.RealDelayDemand
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.ServerTier
import com.brivofen.data.server.SortOrder
import com.brivofen.data.server.UnmeasurableLatencyEstimator
import com.brivofen.data.server.buildServerDisplayList
import com.brivofen.data.server.isAddressRedacted
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.toCountryGroups
import com.brivofen.data.server.whitelistBypassRows
import com.brivofen.data.server.xdriveRows
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.di.RealDelayGraph
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch

/**
 * A null realDelay makes the screen run in plain TCP mode with no real-delay cells, and a null
 * openFlux means no WebSocket rows. The two Boolean flags switch the whitelist-bypass and xdrive
 * synthetic rows on or off.
 */
class ServersViewModel(
    networkMonitor: NetworkMonitor,
    internal val serverRepository: ServerRepository,
    private val latencyTracker: ServerLatencyTracker,
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    private val countryProvider: CountryProvider,
    private val workingSetRepository: WorkingSetRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val subscriptionSource: SubscriptionSource,
    private val appScope: CoroutineScope,
    private val realDelay: RealDelayGraph?,
    private val openFlux: OpenFluxRepository?,
    private val whitelistBypassRowsEnabled: Boolean,
    private val xdriveRowsEnabled: Boolean,
    private val whitelistQuota: WhitelistQuotaRepository,
) : StatefulViewModel<ServersUiState>(initialServersState(networkMonitor)) {

    /**
     * Used only by predictFastest, to merge the working set into the list handed to the planner
     * and to supply the offline node ids.
     */
    private val workingSetConnectSource = WorkingSetConnectSource(workingSetRepository)

    // Plain TCP when there is no real-delay sweeper.
    private val pingMode: StateFlow<PingDisplayMode> = realDelay?.sweeper?.mode
        ?: MutableStateFlow(PingDisplayMode.TCP)

    // True while a re-ping is in flight: the live sweep in real mode, otherwise the
    // tracker's TCP measuring flag.
    val isRepinging: StateFlow<Boolean> = realDelay?.let { rd ->
        combine(
            rd.sweeper.mode,
            rd.sweeper.sweepState,
            latencyTracker.inProgress,
        ) { mode, sweep, tcpInProgress ->
            if (mode == PingDisplayMode.REAL) sweep.running else tcpInProgress
        }.stateInVm(this, false)
    } ?: latencyTracker.inProgress

    /**
     * Read directly by rebuildUiState; updateSearchQuery writes it and then rebuilds at once, so
     * nothing here collects this flow.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Starts at A_TO_Z; toggleSortOrder cycles it and rebuilds, and applyLatencyUpdate checks it
     * for BY_PING.
     */
    private val _sortOrder = MutableStateFlow(SortOrder.A_TO_Z)
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()

    /**
     * The last list from observeServers, read synchronously by the rebuild, the latency patches
     * and the synthetic-row builders; it stays empty until the first emission, which keeps hasData
     * false.
     */
    private var allServers: List<VpnServer> = emptyList()

    /**
     * Guards refreshWorkingSet so that a second refresh is skipped while one is still active.
     */
    private var workingSetRefreshJob: Job? = null
    /**
     * Only one entitlement re-sync runs at a time; resyncCatalogue cancels this job before
     * replacing it.
     */
    private var entitlementResyncJob: Job? = null

    /**
     * Mirrors allServers as a flow so the combine-based watchers (prediction, lock re-sync, moved
     * nodes) rerun when the list changes.
     */
    private val allServersFlow = MutableStateFlow<List<VpnServer>>(emptyList())

    /**
     * Only servers and protocol are used; latency results sampled every 300 ms, the working-set
     * document and the verdict version just retrigger the prediction. Without realDelay,
     * flowOf(0L) emits once so combine can still start. Comparing by id drops re-emissions that
     * are a fresh copy of the same server.
     */
    val predictedFastestServer: StateFlow<VpnServer?> = combine(
        allServersFlow,
        latencyTracker.results.sample(300L),
        protocolPreferences.protocolFlow,
        workingSetRepository.state.map { it.document }.distinctUntilChanged(),
        realDelay?.tracker?.verdictVersion ?: flowOf(0L),
    ) { servers, _, protocol, _, _ ->
        predictFastest(servers, protocol)
    }.distinctUntilChanged { a, b -> a?.id == b?.id }.stateInVm(this, null)

    /**
     * Receives the repository sync, a has-data check on allServers and rebuildUiState as its
     * callback; rebuildUiState then reads its fatalError, isOffline and hasCompletedInitialSync.
     */
    private val sync = SyncCoordinator(
        viewModelScope,
        networkMonitor,
        30_000L,
        "Servers",
        { serverRepository.syncServers() },
        { allServers.isNotEmpty() },
        ::rebuildUiState,
        true,
        true,
    )

    /**
     * Exposes the state held by StatefulViewModel under the screen's name.
     */
    val uiState: StateFlow<ServersUiState>
        get() = state

    /**
     * Every observer is registered before sync.start and the first refresh, so the results of
     * those calls reach running collectors.
     */
    init {
        serverRepository.observeServers()
            .onEach { servers ->
                allServers = servers
                // allServers is set before the flow so that collectors woken by the flow read the
                // same list through allServers.
                allServersFlow.value = servers
                // Starts pinging the new list before the rebuild, which shows whatever results the
                // tracker already holds.
                latencyTracker.refresh(servers)
                rebuildUiState()
            }
            .launchIn(viewModelScope)

        latencyTracker.results
            .sample(150L)
            .onEach {
                // In REAL mode the sweeper's cells drive updates instead; TCP and TCP_FALLBACK
                // both take this path.
                if (pingMode.value != PingDisplayMode.REAL) applyLatencyUpdate()
            }
            .launchIn(viewModelScope)

        // Real-delay observers exist only when a sweeper graph was injected.
        realDelay?.let { observeRealDelay(it) }

        // Rebuild when the WebSocket node set changes, without waiting for the next server sync.
        openFlux?.nodes?.drop(1)?.onEach { rebuildUiState() }?.launchIn(viewModelScope)

        // drop(1) skips the current quota value; later changes rebuild because the quota header
        // and the exhausted flag on synthetic rows come from it.
        whitelistQuota.state.drop(1).onEach { rebuildUiState() }.launchIn(viewModelScope)

        resyncCatalogueOnEntitlementChange()
        resyncLocksTheTierContradicts()
        watchForMovedNodes()

        // refresh(false) starts the first sync without the refreshing indicator and without a
        // working-set refresh.
        sync.start()
        refresh(showRefreshingIndicator = false)
    }

    // Plans a connection and returns its first visible server, or null when there is nothing to plan.
    private suspend fun predictFastest(servers: List<VpnServer>, protocolPref: ProtocolPreference): VpnServer? {
        // An empty merge means nothing can be planned, so the prediction is null.
        val planned = workingSetConnectSource.mergeForPlanning(servers)
        if (planned.isEmpty()) return null
        // preferred is null so no server is pinned, and paid pools are offered only when the tier
        // and its confirmation allow them.
        val plan = connectionCandidatePlanner.plan(
            sorted = planned,
            preferred = null,
            protocolOrder = protocolPref,
            homeCountryCode = countryProvider.isoCountry(),
            recentProbeResults = latencyTracker.warmEffectiveLatency(planned),
            offlineNodeIds = workingSetConnectSource.offlineNodes(),
            paidPoolsAllowed = paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value),
        )
        // Hidden candidates are skipped, so a plan that holds only invisible servers also yields
        // null.
        return plan.firstOrNull { it.server.isVisible }?.server
    }

    // When the subscription tier or the ticket's entitlement changes, re-sync the
    // catalogue, the WebSocket nodes and the whitelist quota. The first combined value
    // is skipped. A delayed second sync follows when the ticket and the tier disagree.
    private fun resyncCatalogueOnEntitlementChange() {
        // The ticket side becomes a Boolean, so a new ticket with the same premium flag does not
        // count as a change.
        combine(
            subscriptionSource.tier,
            workingSetRepository.ticket.map { it?.isPremium == true },
            ::Pair,
        )
            .distinctUntilChanged()
            .drop(1)
            .onEach { (tier, ticketPremium) ->
                UiLog.d("Servers: entitlement changed → re-syncing catalogue")
                // followUp is set when the two sources disagree, for example a Free tier with a
                // premium ticket, which adds a second sync 10 s after the first.
                resyncCatalogue(followUp = ticketPremium != (tier is Tier.Premium))
                refreshWebSocketNodes()
                whitelistQuota.requestRefresh()
            }
            .launchIn(viewModelScope)
    }

    // Re-syncs the server list while it still shows locked servers although the
    // tier allows the paid pools.
    private fun resyncLocksTheTierContradicts() {
        // collectLatest cancels a sync still in progress when the tier, its confirmation or the
        // list changes again.
        viewModelScope.launch {
            combine(
                subscriptionSource.tier,
                subscriptionSource.tierConfirmed,
                allServersFlow,
                ::Triple,
            )
                .distinctUntilChanged()
                .collectLatest { (tier, confirmed, servers) ->
                    if (!paidPoolsAllowed(tier, confirmed) || !servers.any { it.locked }) return@collectLatest
                    serverRepository.syncServers()
                }
        }
    }

    // Lets the working set check for moved nodes whenever the server list or the
    // working-set document changes.
    private fun watchForMovedNodes() {
        // The document is compared by identity, so only a new document object, not an equal copy,
        // re-runs the check.
        combine(
            allServersFlow,
            workingSetRepository.state.map { it.document }.distinctUntilChanged { a, b -> a === b },
        ) { servers, _ -> servers }
            .onEach { workingSetRepository.checkMovedNodes(it) }
            .launchIn(viewModelScope)
    }

    // entitlementResyncJob lives on appScope but is cancelled and replaced here, so
    // back-to-back calls never stack syncs.
    private fun resyncCatalogue(followUp: Boolean) {
        // Cancelling first means a change arriving during the 500 ms wait or the 10 s follow-up
        // restarts the sequence instead of adding to it.
        entitlementResyncJob?.cancel()
        // Launched on appScope, so a pending sync is not cancelled with viewModelScope.
        entitlementResyncJob = appScope.launch {
            delay(500L)
            serverRepository.syncServers()
            if (followUp) {
                delay(10_000L)
                serverRepository.syncServers()
            }
        }
    }

    /**
     * A user refresh shows the indicator and also refreshes the working set; the latency refresh
     * runs only once a list has arrived.
     */
    fun refresh(showRefreshingIndicator: Boolean = true) {
        sync.sync(showRefreshingIndicator)
        refreshWebSocketNodes()
        whitelistQuota.refreshIfStale()
        if (allServers.isNotEmpty()) {
            latencyTracker.refresh(allServers, true)
        }
        if (showRefreshingIndicator) refreshWorkingSet()
    }

    private fun refreshWebSocketNodes() {
        // Without OpenFlux there are no WebSocket nodes to refresh.
        val repository = openFlux ?: return
        appScope.launch { repository.refresh() }
    }

    /**
     * Whitelist-tab open hook: refreshes the quota if it is stale.
     */
    fun onWhitelistTabShown() {
        whitelistQuota.refreshIfStale()
    }

    private fun refreshWorkingSet() {
        // Returns while an earlier refresh is still active, so repeated taps do not start parallel
        // refreshes.
        if (workingSetRefreshJob?.isActive == true) return
        workingSetRefreshJob = appScope.launch {
            // Failures are discarded inside runCatching and never reach appScope.
            runCatching { workingSetRepository.refresh(true) }
        }
    }

    /**
     * Forces both measurers, TCP and the sweeper, then runs a quiet refresh; the working set is
     * refreshed explicitly because refresh(false) skips it.
     */
    fun repingAll() {
        if (allServers.isNotEmpty()) {
            latencyTracker.refresh(allServers, true)
        }
        realDelay?.sweeper?.forceRefresh()
        refresh(showRefreshingIndicator = false)
        refreshWorkingSet()
    }

    /**
     * Holds a demand on the real-delay sweeper; without a sweeper the returned
     * closeable does nothing.
     */
    fun acquireRealDelayDemand(kind: RealDelayDemand): AutoCloseable =
        realDelay?.sweeper?.acquire(kind) ?: AutoCloseable {}

    /**
     * Every sweeper cell update goes through applyLatencyUpdate, whatever the ping mode.
     */
    private fun observeRealDelay(rd: RealDelayGraph) {
        rd.sweeper.cells
            .onEach {
                applyLatencyUpdate()
                // A running sweep under by-ping sort waits longer before the next update.
                val sorting = rd.sweeper.sweepState.value.running &&
                    _sortOrder.value == SortOrder.BY_PING
                // The delay runs inside onEach and holds the collector, so cell states emitted
                // meanwhile are conflated; under a by-ping sort during a sweep this caps updates
                // at about one per second.
                delay(if (sorting) 1_000L else 150L)
            }
            .launchIn(viewModelScope)

        // A mode switch changes which patch applies, so the whole list is rebuilt; drop(1) skips
        // the initial mode.
        rd.sweeper.mode
            .drop(1)
            .onEach { rebuildUiState() }
            .launchIn(viewModelScope)

        // Rebuild once a sweep has finished.
        rd.sweeper.sweepState
            .map { it.running }
            .distinctUntilChanged()
            .drop(1)
            .onEach { running -> if (!running) rebuildUiState() }
            .launchIn(viewModelScope)
    }

    /**
     * The three screen sections built from one list.
     */
    private data class TierGroups(
        val free: List<CountryGroup>,
        val premium: List<CountryGroup>,
        val whitelist: List<CountryGroup>,
    )

    /**
     * Free and premium sections come from real servers only. The whitelist section filters the
     * unfiltered list, so synthetic whitelist rows land there; paid whitelist servers are kept out
     * of premium.
     */
    private fun List<VpnServer>.toTierGroups(): TierGroups {
        val real = filterNot { it.isSyntheticRow }
        val (freeServers, paidServers) = real.partition { it.tier == ServerTier.FREE }
        return TierGroups(
            free = freeServers.toCountryGroups(),
            premium = paidServers.filterNot { it.isWhitelist }.toCountryGroups(),
            // Whitelist servers get their own section, left out of the premium one.
            whitelist = filter { it.isWhitelist }.toCountryGroups(),
        )
    }

    // Real-mode patch: measured cells give the figure; redacted or excluded servers
    // get an estimate from the measured ones.
    private fun realDelayPatch(cells: Map<String, RealDelayCell>): (VpnServer) -> VpnServer {
        // Only Value cells feed the estimator as measured figures; the lambda chooses redacted or
        // excluded servers as the ones to estimate, with the home country's centre as the fallback
        // position.
        val estimated = UnmeasurableLatencyEstimator.estimate(
            allServers,
            buildMap {
                cells.forEach { (id, cell) ->
                    if (cell is RealDelayCell.Value) put(id, cell.warmMs)
                }
            },
            RegionalFallbackCoordinates.getCountryCenter(countryProvider.isoCountry()),
        ) { it.isAddressRedacted || cells[it.id] == RealDelayCell.Excluded }
        return { server ->
            val cell = cells[server.id]
            // Example: an active, unlocked server with a host and no cell yet is shown as pending
            // with a null figure; a Failed or Unavailable cell shows as unresolved.
            if (!server.isAddressRedacted && cell != RealDelayCell.Excluded) {
                val value = cell as? RealDelayCell.Value
                server.copy(
                    latencyMs = value?.warmMs,
                    isLatencyEstimated = false,
                    isLatencyPending =
                        cell == RealDelayCell.Pending || (cell == null && server.awaitsFirstSweep()),
                    latencyUnresolved = cell == RealDelayCell.Failed || cell == RealDelayCell.Unavailable,
                )
            } else {
                // Redacted or excluded servers never show as pending or unresolved, only as an
                // estimate or nothing.
                val estimate = estimated[server.id]
                server.copy(
                    latencyMs = estimate,
                    isLatencyEstimated = estimate != null,
                    isLatencyPending = false,
                    latencyUnresolved = false,
                )
            }
        }
    }

    /**
     * Inactive, locked or hostless servers get no spinner while they wait for the first sweep.
     */
    private fun VpnServer.awaitsFirstSweep(): Boolean = isActive && !locked && !host.isNullOrBlank()

    // TCP-mode patch: measured pings, estimates for redacted servers.
    private fun latencyPatch(pings: Map<String, ServerLatencyTracker.LatencyEntry>): (VpnServer) -> VpnServer {
        // Estimates are derived from the TCP pings; a non-redacted server with no entry shows a
        // null figure.
        val estimated = UnmeasurableLatencyEstimator.estimate(
            allServers,
            pings,
            RegionalFallbackCoordinates.getCountryCenter(countryProvider.isoCountry()),
        )
        return { server ->
            if (server.isAddressRedacted) {
                val estimate = estimated[server.id]
                server.copy(
                    latencyMs = estimate,
                    isLatencyEstimated = estimate != null,
                    isLatencyPending = false,
                    latencyUnresolved = false,
                )
            } else server.copy(
                latencyMs = pings[server.id]?.latencyMs,
                isLatencyEstimated = false,
                isLatencyPending = false,
                latencyUnresolved = false,
            )
        }
    }

    // Xdrive rows show the real-delay figure only in real mode and are marked
    // unresolved when their cell failed.
    private fun xdrivePatch(server: VpnServer, cell: RealDelayCell?, showRealValues: Boolean): VpnServer =
        server.copy(
            latencyMs = (cell as? RealDelayCell.Value)?.let { if (showRealValues) it.warmMs else null },
            isLatencyEstimated = false,
            isLatencyPending = false,
            latencyUnresolved = cell == RealDelayCell.Failed,
        )

    /**
     * A null result means the rows are to stay as they are; callers skip patching.
     */
    private fun currentLatencyPatch(): ((VpnServer) -> VpnServer)? {
        val cells = realDelay?.sweeper?.cells?.value
        val pings = latencyTracker.results.value
        // Real mode uses the sweeper's cells; otherwise the TCP pings. Without pings the
        // rows are left as they are, unless some cell failed.
        val patch: (VpnServer) -> VpnServer = when {
            // The sweeper's cells win only in REAL mode; TCP_FALLBACK falls through to the TCP
            // pings.
            cells != null && pingMode.value == PingDisplayMode.REAL -> realDelayPatch(cells)
            pings.isEmpty() -> {
                // With no pings and a failed cell, an identity patch is returned so the wrapper
                // below still marks failed xdrive and TCP_FALLBACK rows.
                if (cells?.containsValue(RealDelayCell.Failed) != true) return null
                ({ server: VpnServer -> server })
            }
            else -> latencyPatch(pings)
        }
        // Captured once per patch, while the TCP_FALLBACK test below reads pingMode on each call.
        val showRealValues = pingMode.value == PingDisplayMode.REAL
        return { server ->
            when {
                // Xdrive rows always use their cell, even in TCP mode, but show a figure only in
                // REAL mode.
                server.isXdrive -> xdrivePatch(server, cells?.get(server.id), showRealValues)
                // Other synthetic rows keep their latency fields unchanged.
                server.isSyntheticRow -> server
                // In TCP fallback a failed real-delay cell marks the row unresolved.
                pingMode.value == PingDisplayMode.TCP_FALLBACK &&
                    !server.isAddressRedacted &&
                    cells?.get(server.id) == RealDelayCell.Failed ->
                    server.copy(
                        latencyMs = null,
                        isLatencyEstimated = false,
                        isLatencyPending = false,
                        latencyUnresolved = true,
                    )
                else -> patch(server)
            }
        }
    }

    private fun applyLatencyUpdate() {
        // BY_PING sorts the displayed list itself, so a latency change must rebuild
        // (re-sort), not just patch in place.
        if (_sortOrder.value == SortOrder.BY_PING) {
            rebuildUiState()
            return
        }
        // A null patch leaves the state untouched.
        val patch = currentLatencyPatch() ?: return
        val state = currentState
        // Nothing is patched until a rebuild has filled the catalogue.
        if (state.catalogueServers.isEmpty()) return

        // Fast path: re-map the catalogue and the displayed list, then re-group.
        val updatedCatalogue = state.catalogueServers.map(patch)
        // The identity test holds when rebuildUiState made the catalogue the same object as the
        // displayed list (blank search, no synthetic rows); reusing the mapped catalogue keeps
        // them one object and avoids a second map.
        val updatedServers = if (state.servers === state.catalogueServers) {
            updatedCatalogue
        } else {
            state.servers.map(patch)
        }
        // Sections are regrouped from the patched displayed list, so they follow the search.
        val groups = updatedServers.toTierGroups()

        // copy keeps the loading, offline, error and quota fields from the last full rebuild.
        setState(
            state.copy(
                servers = updatedServers,
                catalogueServers = updatedCatalogue,
                freeGroups = groups.free,
                premiumGroups = groups.premium,
                whitelistGroups = groups.whitelist,
                hasWhitelistServers = state.hasWhitelistServers,
                pingMode = pingMode.value,
            ),
        )
    }

    /**
     * Also the SyncCoordinator callback, and called from every trigger that changes more than
     * latency.
     */
    internal fun rebuildUiState() {
        val patch = currentLatencyPatch()
        // allServers itself stays unpatched; patched copies are made on every rebuild.
        val pingedSource = if (patch == null) allServers else allServers.map(patch)
        // Xdrive rows are latency-patched, while whitelist-bypass and WebSocket rows are added as
        // built.
        val xdriveRows = currentXdriveRows().let { rows -> if (patch == null) rows else rows.map(patch) }
        val whitelistRows = currentWhitelistBypassRows()
        val websocketRows = currentWebSocketRows()
        // Every synthetic row is told whether the whitelist quota currently gives an exhausted
        // refusal.
        val syntheticRows = (whitelistRows + xdriveRows + websocketRows).withWhitelistQuota(
            whitelistQuota.exhaustedRefusal() != null,
        )
        val pingedList = pingedSource + syntheticRows

        val filtered = buildServerDisplayList(
            pingedList,
            _searchQuery.value,
            _sortOrder.value,
            CountryLocalization::localized,
            { emptyList() },
        )

        // The catalogue leaves out synthetic rows; while searching it is the full,
        // unfiltered list.
        val catalogueFiltered = if (_searchQuery.value.isBlank()) {
            // With no synthetic rows the catalogue is the very same list object, which enables the
            // fast path in applyLatencyUpdate.
            if (syntheticRows.isEmpty()) filtered else filtered.filterNot { it.isSyntheticRow }
        } else {
            // While searching, the catalogue is rebuilt from real servers with an empty query, so
            // it holds every real server in the current sort order.
            buildServerDisplayList(
                pingedSource,
                "",
                _sortOrder.value,
                CountryLocalization::localized,
                { emptyList() },
            )
        }

        val hasData = allServers.isNotEmpty()
        val error = sync.fatalError
        val offline = sync.isOffline
        // Sections come from the filtered list, so a search narrows every section.
        val groups = filtered.toTierGroups()

        // hasWhitelistServers reflects the full server list, not the filtered one.
        val isLoading = !hasData && error == null && (!sync.hasCompletedInitialSync || offline)

        // Loading shows only with no data and no error while the first sync is pending or the
        // device is offline; after a completed sync online with an empty list the screen stops
        // loading.
        setState(
            ServersUiState(
                servers = filtered,
                catalogueServers = catalogueFiltered,
                freeGroups = groups.free,
                premiumGroups = groups.premium,
                whitelistGroups = groups.whitelist,
                hasWhitelistServers = allServers.any { it.isWhitelist } || syntheticRows.isNotEmpty(),
                isInitialLoading = isLoading,
                isOffline = offline,
                hasCachedData = hasData,
                fatalError = error,
                pingMode = pingMode.value,
                whitelistQuota = whitelistQuotaHeaderOf(
                    whitelistQuota.state.value,
                    syntheticRows.isNotEmpty(),
                ),
            )
        )
    }

    /**
     * Whitelist-bypass rows depend on whether paid pools are allowed; with the flag off there are
     * none.
     */
    private fun currentWhitelistBypassRows(): List<VpnServer> =
        if (whitelistBypassRowsEnabled) {
            whitelistBypassRows(
                allServers,
                paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value),
            )
        } else {
            emptyList()
        }

    /**
     * Xdrive rows follow the same paid-pool rule and flag pattern.
     */
    private fun currentXdriveRows(): List<VpnServer> =
        if (xdriveRowsEnabled) {
            xdriveRows(
                allServers,
                paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value),
            )
        } else {
            emptyList()
        }

    // WebSocket rows built from the live OpenFlux node set; an empty set gives no rows.
    private fun currentWebSocketRows(): List<VpnServer> {
        val nodes = openFlux?.nodes?.value.orEmpty()
        if (nodes.isEmpty()) return emptyList()
        // The OpenFlux held server id is passed along with the nodes and the real servers.
        return webSocketRows(nodes, allServers, openFlux?.heldServerId())
    }

    fun toggleSortOrder() {
        // A four-step cycle: A_TO_Z, Z_TO_A, BY_PING, BY_LOAD, then back to A_TO_Z.
        _sortOrder.value = when (_sortOrder.value) {
            SortOrder.A_TO_Z -> SortOrder.Z_TO_A
            SortOrder.Z_TO_A -> SortOrder.BY_PING
            SortOrder.BY_PING -> SortOrder.BY_LOAD
            SortOrder.BY_LOAD -> SortOrder.A_TO_Z
        }
        // The sort flow is not collected here, so the rebuild must be called directly.
        rebuildUiState()
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        // Each keystroke rebuilds the whole list synchronously with the new query.
        rebuildUiState()
    }
}
