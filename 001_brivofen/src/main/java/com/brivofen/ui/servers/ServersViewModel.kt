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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch

/**
 * ViewModel for the Servers screen.
 *
 * Owns the server-list display state (search query, sort order, grouped server list)
 * and drives the UI by combining repository data with latency updates and search/sort
 * transformations.
 */
class ServersViewModel(
    networkMonitor: NetworkMonitor,
    private val serverRepository: ServerRepository,
    private val latencyTracker: ServerLatencyTracker,
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    private val countryProvider: CountryProvider,
    private val workingSetRepository: WorkingSetRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val subscriptionSource: SubscriptionSource,
    private val appScope: CoroutineScope,
    private val realDelay: RealDelayGraph?,
    /** Source of the WebSocket nodes listed as synthetic rows. Null when absent. */
    private val openFlux: OpenFluxRepository?,
    /** Shows the whitelist bypass rows. */
    private val whitelistBypassRowsEnabled: Boolean,
    /** Shows the X-Drive rows. */
    private val xdriveRowsEnabled: Boolean,
) : StatefulViewModel<ServersUiState>(initialServersState(networkMonitor)) {

    private val workingSetConnectSource = WorkingSetConnectSource(workingSetRepository)

    /** The displayed ping mode: the sweeper's mode when the Real Delay graph
     *  exists, TCP otherwise. */
    private val pingMode = realDelay?.sweeper?.mode ?: MutableStateFlow(PingDisplayMode.TCP)

    /** True while a re-ping is running in the displayed ping mode. */
    val isRepinging: StateFlow<Boolean> = if (realDelay != null) {
        // Follows whichever measurement the screen is showing: the sweep in REAL mode, TCP probes
        // otherwise.
        combine(
            realDelay.sweeper.mode,
            realDelay.sweeper.sweepState,
            latencyTracker.inProgress,
        ) { mode, sweep, tcpInProgress -> if (mode == PingDisplayMode.REAL) sweep.running else tcpInProgress }
            .stateInVm(scope = this, initialValue = false) ?: latencyTracker.inProgress
    } else {
        latencyTracker.inProgress
    }

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    private val _sortOrder = MutableStateFlow(
        // A→Z by default; "By ping" stays one tap away.
        SortOrder.A_TO_Z,
    )
    val sortOrder = _sortOrder.asStateFlow()

    /** Cached locally for synchronous access from the rebuild paths. */
    private var allServers: List<VpnServer> = emptyList()

    /** The in-flight working-set refresh, so a re-ping mid-refresh does not
     *  start another pass. */
    private var workingSetRefreshJob: Job? = null

    val uiState: StateFlow<ServersUiState> get() = state

    /** Mirrors [allServers] as a flow for [predictedFastestServer]. */
    private val allServersFlow = MutableStateFlow<List<VpnServer>>(emptyList())

    /**
     * The "Fastest" card winner, picked by the same [ConnectionCandidatePlanner]
     * a connect uses, over the working-set merge. Advisory: never opens a tunnel.
     */
    val predictedFastestServer: StateFlow<VpnServer?> =
        combine(
            allServersFlow,
            latencyTracker.results.sample(300L),
            protocolPreferences.protocolFlow,
            workingSetRepository.state
                .map { it.document }
                .distinctUntilChanged(),
            realDelay?.tracker?.verdictVersion ?: flowOf(0L),
        ) { servers, _, protocolPref, _, _ ->
            predictFastest(servers, protocolPref)
        }
            .distinctUntilChanged { old, new -> old?.id == new?.id }
            .stateInVm(scope = this, initialValue = null)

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

    init {
        // Observe cached servers from the repository.
        serverRepository.observeServers().onEach { servers ->
            allServers = servers
            // Feeds predictedFastestServer, which cannot read the plain field reactively.
            allServersFlow.value = servers
            // A new catalogue starts measuring without force, so servers with fresh readings are
            // not probed again.
            latencyTracker.refresh(servers)
            rebuildUiState()
        }.launchIn(viewModelScope)

        // In REAL mode the cell stream drives updates, so TCP results are ignored there to avoid
        // patching with the wrong source.
        latencyTracker.results.sample(150L)
            .onEach { if (pingMode.value != PingDisplayMode.REAL) applyLatencyUpdate() }
            .launchIn(viewModelScope)

        if (realDelay != null) observeRealDelay(realDelay)

        // drop(1) skips the current node list; rebuilds from the server stream already read it.
        openFlux?.nodes?.drop(1)?.onEach { rebuildUiState() }?.launchIn(viewModelScope)

        resyncCatalogueOnEntitlementChange()

        sync.start()
        refresh(showRefreshingIndicator = false)
    }

    /** The connect planner's first visible candidate, or null when there is nothing to plan. */
    private suspend fun predictFastest(
        servers: List<VpnServer>,
        protocolPref: ProtocolPreference,
    ): VpnServer? {
        // An empty merge means no server and no working-set node, so there is nothing to plan.
        val merged = workingSetConnectSource.mergeForPlanning(servers)
        if (merged.isEmpty()) return null
        val candidates = connectionCandidatePlanner.plan(
            servers = merged,
            selectedServer = null,
            protocolPreference = protocolPref,
            isoCountry = countryProvider.isoCountry(),
            effectiveLatencies = latencyTracker.warmEffectiveLatency(merged),
            offlineServerIds = workingSetConnectSource.offlineNodes(),
            paidPoolsAllowed = paidPoolsAllowed(
                subscriptionSource.tier.value,
                subscriptionSource.tierConfirmed.value,
            ),
        )
        // Hidden candidates are skipped, so the card never names a row the list cannot show.
        return candidates.firstOrNull { candidate -> candidate.server.isVisible }?.server
    }

    /** The pending catalogue re-sync started by an entitlement change. */
    private var entitlementResyncJob: Job? = null

    /**
     * Re-syncs the server catalogue and the WebSocket nodes whenever the
     * subscription tier or the ticket's premium state changes. The first
     * emission is dropped.
     */
    private fun resyncCatalogueOnEntitlementChange() {
        // Pairing lets distinctUntilChanged fire only when the tier or the ticket's presence
        // changes. drop(1) skips the state seen at startup.
        combine(
            subscriptionSource.tier,
            workingSetRepository.ticket.map { it != null },
            ::Pair,
        )
            .distinctUntilChanged()
            .drop(1)
            .onEach { (tier, ticketPremium) ->
                UiLog.d("Servers: entitlement changed → re-syncing catalogue")
                // A second, later sync when the ticket and the tier disagree.
                val followUp = ticketPremium != (tier is Tier.Premium)
                resyncCatalogue(followUp = followUp)
                refreshWebSocketNodes()
            }
            .launchIn(viewModelScope)
    }

    /** Runs on [appScope]; a newer call cancels the pending one. */
    private fun resyncCatalogue(followUp: Boolean) {
        // Cancelling also drops a pending follow-up sync, so only the latest entitlement state is
        // acted on.
        entitlementResyncJob?.cancel()
        // appScope lets the sync finish after this ViewModel is cleared. The 500 ms pause
        // coalesces quick successive changes.
        entitlementResyncJob = appScope.launch {
            delay(500L)
            serverRepository.syncServers()
            if (!followUp) return@launch
            // A second sync 10 s later, only when ticket and tier disagree, picks up a catalogue
            // change that was not yet visible to the first sync.
            delay(10_000L)
            serverRepository.syncServers()
        }
    }

    fun refresh(showRefreshingIndicator: Boolean = true) {
        sync.sync(showRefreshingIndicator)
        refreshWebSocketNodes()
        // Re-measure every cached server.
        if (allServers.isNotEmpty()) {
            latencyTracker.refresh(allServers, forceRefresh = true)
        }
        // The working-set check runs only on a user refresh with the indicator. Background
        // refreshes skip it.
        if (showRefreshingIndicator) refreshWorkingSet()
    }

    /** Refreshes the WebSocket nodes on the app scope. */
    private fun refreshWebSocketNodes() {
        val open = openFlux ?: return
        appScope.launch { open.fetchWebSocketNodes() }
    }

    /** Re-checks the reconnect working set on the app scope, unless a pass is
     *  already running. Failures are ignored. */
    private fun refreshWorkingSet() {
        // One pass at a time. A call during a running pass is dropped, not queued.
        if (workingSetRefreshJob?.isActive == true) return
        workingSetRefreshJob = appScope.launch {
            runCatching { workingSetRepository.refresh(standard = true) }
        }
    }

    fun repingAll() {
        // Re-measure every server: TCP probes and, with the graph, the
        // real-delay sweep; then refresh and re-check the working set.
        if (allServers.isNotEmpty()) {
            latencyTracker.refresh(allServers, forceRefresh = true)
        }
        realDelay?.sweeper?.forceRefresh()
        refresh(showRefreshingIndicator = false)
        // Called explicitly because refresh with the indicator off skips the working-set check.
        refreshWorkingSet()
    }

    /**
     * Forwards to the graph's sweeper. Without the graph, returns a handle
     * that does nothing.
     */
    fun acquireRealDelayDemand(kind: RealDelayDemand): AutoCloseable {
        // Either way the caller gets a handle it can always close, including when acquire returns
        // null.
        val sweeper = realDelay?.sweeper ?: return AutoCloseable { }
        return sweeper.acquire(kind) ?: AutoCloseable { }
    }

    private fun observeRealDelay(realDelay: RealDelayGraph) {
        // Cell updates patch rows in REAL mode; the pause after each patch is
        // longer while a running sweep reorders a ping-sorted list.
        realDelay.sweeper.cells.onEach {
            // onEach suspends during the delay, so the collector applies at most one patch per
            // pause. For example, 150 ms normally, but 1 s while a running sweep reorders a
            // ping-sorted list.
            if (pingMode.value == PingDisplayMode.REAL) {
                applyLatencyUpdate()
                val sorting = realDelay.sweeper.sweepState.value.running &&
                    _sortOrder.value == SortOrder.BY_PING
                delay(if (sorting) 1_000L else 150L)
            }
        }.launchIn(viewModelScope)
        // The mode switch changes which patch applies. drop(1) skips the current mode, whose state
        // the first rebuild already covers.
        realDelay.sweeper.mode.drop(1).onEach { rebuildUiState() }.launchIn(viewModelScope)
        // Rebuild once a sweep stops running.
        realDelay.sweeper.sweepState
            .map { it.running }
            .distinctUntilChanged()
            .drop(1)
            .filter { sweepRunning -> !sweepRunning }
            .onEach { rebuildUiState() }
            .launchIn(viewModelScope)
    }

    /** Tabs (free/premium/whitelist): synthetic rows never enter the free or
     *  premium tabs; whitelist servers are left out of the premium tab. */
    private fun toTierGroups(servers: List<VpnServer>): TierGroups {
        // Every non-FREE tier counts as paid.
        val (paid, free) = servers.filterNot { it.isSyntheticRow }
            .partition { it.tier != ServerTier.FREE }
        return TierGroups(
            free = toCountryGroups(free),
            premium = toCountryGroups(paid.filterNot { it.isWhitelist }),
            whitelist = toCountryGroups(servers.filter { it.isWhitelist }),
        )
    }

    private data class TierGroups(
        val free: List<CountryGroup>,
        val premium: List<CountryGroup>,
        val whitelist: List<CountryGroup>,
    )

    /** TCP-tracker patch: the measured ping, or an estimate for servers whose
     *  address is redacted. */
    private fun latencyPatch(
        pings: Map<String, ServerLatencyTracker.LatencyEntry>,
    ): (VpnServer) -> VpnServer {
        val estimates = UnmeasurableLatencyEstimator.estimate(
            allServers,
            pings,
            RegionalFallbackCoordinates.getCountryCenter(countryProvider.isoCountry()),
        )
        return { server ->
            if (isAddressRedacted(server)) {
                // A missing estimate leaves pingMs null and unmeasurableEstimated false, so the
                // row shows no ping rather than an estimated one.
                val estimate = estimates[server.id]
                server.copy(
                    pingMs = estimate,
                    unmeasurableEstimated = estimate != null,
                    pingMeasuring = false,
                )
            } else {
                server.copy(
                    pingMs = pings[server.id]?.latencyMs,
                    unmeasurableEstimated = false,
                    pingMeasuring = false,
                )
            }
        }
    }

    /** Cell-map patch (graph present; the caller already gated on REAL mode). */
    private fun realDelayPatch(cells: Map<String, RealDelayCell>): (VpnServer) -> VpnServer {
        // Estimates for redacted or excluded servers, from the measured warm values.
        val fallback = UnmeasurableLatencyEstimator.estimate(
            allServers,
            buildMap {
                // Only Value cells feed the estimator; Pending, Excluded and other cells give no
                // reference reading.
                cells.forEach { (id, cell) ->
                    if (cell is RealDelayCell.Value) put(id, cell.warmMs)
                }
            },
            RegionalFallbackCoordinates.getCountryCenter(countryProvider.isoCountry()),
        ) { server ->
            isAddressRedacted(server) || cells[server.id] == RealDelayCell.Excluded
        }
        return { server ->
            val cell = cells[server.id]
            if (isAddressRedacted(server) || cell == RealDelayCell.Excluded) {
                val est = fallback[server.id]
                server.copy(
                    pingMs = est,
                    unmeasurableEstimated = est != null,
                    pingMeasuring = false,
                )
            } else {
                server.copy(
                    pingMs = (cell as? RealDelayCell.Value)?.warmMs,
                    unmeasurableEstimated = false,
                    pingMeasuring = cell == RealDelayCell.Pending ||
                        (cell == null && awaitsFirstSweep(server)),
                )
            }
        }
    }

    /** Servers the sweep will measure read "checking" instead of blank before
     *  their first reading. */
    private fun awaitsFirstSweep(server: VpnServer): Boolean =
        server.isActive && !server.locked && !server.host.isNullOrBlank()

    /** Patch for the CURRENT state (TCP tracker when no graph or not in REAL
     *  mode), or null when there is nothing to show. X-Drive rows take their
     *  own REAL cell only; other synthetic rows pass through untouched. */
    private fun currentLatencyPatch(): ((VpnServer) -> VpnServer)? {
        val cells = realDelay?.sweeper?.cells?.value
        val tcpPings = latencyTracker.results.value
        val base = when {
            // REAL mode with cells uses the cell map even when the TCP tracker has no results;
            // only the TCP path can yield no patch.
            cells != null && pingMode.value == PingDisplayMode.REAL -> realDelayPatch(cells)
            tcpPings.isEmpty() -> return null
            else -> latencyPatch(tcpPings)
        }
        // In TCP mode X-Drive rows get no cells, so xdrivePatch leaves them as they were.
        val xdriveCells = cells?.takeIf { pingMode.value == PingDisplayMode.REAL }
        return { server ->
            when {
                // Checked before the synthetic pass-through, so X-Drive rows never reach the base
                // patch or the untouched branch.
                server.isXdrive -> xdrivePatch(server, xdriveCells)
                server.isSyntheticRow -> server
                else -> base(server)
            }
        }
    }

    /** X-Drive row patch: the row's own reading, if there is one. */
    private fun xdrivePatch(
        server: VpnServer,
        cells: Map<String, RealDelayCell>?,
    ): VpnServer {
        val value = cells?.get(server.id) as? RealDelayCell.Value
        return if (value != null) {
            server.copy(
                pingMs = value.warmMs,
                unmeasurableEstimated = false,
                pingMeasuring = false,
            )
        } else {
            server
        }
    }

    /** Patch-only refresh: while sorted by ping the order must follow the
     *  measurements (full rebuild), otherwise update the shown and catalogue
     *  lists in place and keep every other state field. */
    private fun applyLatencyUpdate() {
        // A patch in place would leave a ping-sorted list in its old order, so a full rebuild
        // re-sorts with the new readings.
        if (_sortOrder.value == SortOrder.BY_PING) {
            rebuildUiState()
            return
        }
        val patch = currentLatencyPatch() ?: return
        val current = currentState
        // Before the first catalogue arrives there is nothing to patch; the next rebuild picks up
        // the readings.
        if (current.catalogueServers.isEmpty()) return
        val servers = current.catalogueServers.map(patch)
        // Identity, not equality: rebuildUiState hands over the same list for both fields when
        // there is no search and no synthetic rows, so one map serves both. Otherwise the shown
        // list is patched on its own, and its synthetic rows go through the same routing.
        val shown = if (current.servers === current.catalogueServers) {
            servers
        } else {
            current.servers.map(patch)
        }
        val tabs = toTierGroups(shown)
        setState(
            current.copy(
                servers = shown,
                catalogueServers = servers,
                freeCountryGroups = tabs.free,
                premiumCountryGroups = tabs.premium,
                whitelistGroups = tabs.whitelist,
                hasWhitelistServers = current.hasWhitelistServers,
                pingMode = pingMode.value,
            ),
        )
    }

    internal fun rebuildUiState() {
        val patch = currentLatencyPatch()
        // Without any readings the catalogue is shown as stored.
        val catalogue = if (patch == null) allServers else allServers.map(patch)
        // Synthetic rows ride the sorted `servers` list only and never enter
        // `catalogueServers`.
        val rawXdrive = currentXdriveRows()
        // Only X-Drive rows are patched. Whitelist bypass and WebSocket rows keep whatever ping
        // their builders gave them.
        val synthetics = currentWhitelistBypassRows() +
            (if (patch == null) rawXdrive else rawXdrive.map(patch)) +
            currentWebSocketRows()
        val shown = buildServerDisplayList(
            catalogue + synthetics,
            _searchQuery.value,
            _sortOrder.value,
            CountryLocalization::displayName,
            CountryLocalization::searchNames,
        )
        // Without a search, the catalogue is the shown list minus synthetic
        // rows; with one, it is rebuilt unfiltered.
        val catalogueShown = if (_searchQuery.value.isBlank()) {
            // Reusing the same reference here is what lets applyLatencyUpdate patch a single list
            // instead of two.
            if (synthetics.isEmpty()) shown
            else shown.filterNot { it.isSyntheticRow }
        } else {
            // With a search, the catalogue is rebuilt in the same sort but unfiltered, so the tabs
            // built on it do not shrink to the matches.
            buildServerDisplayList(
                catalogue,
                "",
                _sortOrder.value,
                CountryLocalization::displayName,
                CountryLocalization::searchNames,
            )
        }
        val hasCachedData = allServers.isNotEmpty()
        val fatal = sync.fatalError
        val offline = sync.isOffline
        val tabs = toTierGroups(shown)
        // Also true when synthetic rows exist.
        val hasWhitelist = allServers.any { it.isWhitelist } || synthetics.isNotEmpty()
        // Initial load: no data, no failure, and either never synced or offline.
        val isInitialLoading = !hasCachedData && fatal == null &&
            (!sync.hasCompletedInitialSync || offline)
        setState(
            ServersUiState(
                servers = shown,
                catalogueServers = catalogueShown,
                freeCountryGroups = tabs.free,
                premiumCountryGroups = tabs.premium,
                whitelistGroups = tabs.whitelist,
                hasWhitelistServers = hasWhitelist,
                isInitialLoading = isInitialLoading,
                isOffline = offline,
                hasCachedData = hasCachedData,
                syncError = fatal,
                pingMode = pingMode.value,
            ),
        )
    }

    /** Whitelist bypass rows via the shared [whitelistBypassRows] builder;
     *  empty when disabled. */
    private fun currentWhitelistBypassRows(): List<VpnServer> =
        if (!whitelistBypassRowsEnabled) {
            emptyList()
        } else {
            whitelistBypassRows(
                allServers,
                paidPoolsAllowed(
                    subscriptionSource.tier.value,
                    subscriptionSource.tierConfirmed.value,
                ),
            )
        }

    /** X-Drive rows via the shared [xdriveRows] builder; empty when disabled. */
    private fun currentXdriveRows(): List<VpnServer> =
        if (!xdriveRowsEnabled) {
            emptyList()
        } else {
            xdriveRows(
                allServers,
                paidPoolsAllowed(
                    subscriptionSource.tier.value,
                    subscriptionSource.tierConfirmed.value,
                ),
            )
        }

    /** WebSocket node rows via the shared [webSocketRows] builder. */
    private fun currentWebSocketRows(): List<VpnServer> =
        openFlux?.nodes?.value.orEmpty().let { nodes ->
            if (nodes.isEmpty()) emptyList() else
                webSocketRows(nodes, allServers, openFlux?.heldServerId())
        }

    fun toggleSortOrder() {
        // Each tap moves one step along A→Z, Z→A, by ping, by load, then back to A→Z.
        val newOrder = when (_sortOrder.value) {
            SortOrder.A_TO_Z -> SortOrder.Z_TO_A
            SortOrder.Z_TO_A -> SortOrder.BY_PING
            SortOrder.BY_PING -> SortOrder.BY_LOAD
            SortOrder.BY_LOAD -> SortOrder.A_TO_Z
        }
        _sortOrder.value = newOrder

        // Update UI with new sort order
        rebuildUiState()
    }

    fun updateSearchQuery(query: String) {
        _searchQuery.value = query
        // The list is rebuilt on every keystroke, synchronously, from the cached servers.
        rebuildUiState()
    }
}
