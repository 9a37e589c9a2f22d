package com.brivofen.ui.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.brivofen.core.error.AppError
import com.brivofen.core.error.EngineBlockKind
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.core.error.toAppError
import com.brivofen.data.VpnServer
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.realdelay.RealDelayInterlock
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.markRouteTornDown
import com.brivofen.data.server.ChangeServerRotation
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ConnectScoring
import com.brivofen.data.server.ConnectionCandidate
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.FreePoolGate
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.dialableOn
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.protocolLadder
import com.brivofen.data.settings.KillSwitchPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.OfflineConnection
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.ui.platform.tunnel.CoreDeadline
import com.brivofen.ui.platform.tunnel.CoreExitedException
import com.brivofen.ui.platform.tunnel.CoreLaunchException
import com.brivofen.ui.platform.tunnel.CoreStallException
import com.brivofen.ui.platform.tunnel.CoreStartAbortedException
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.TunnelProbeException
import com.brivofen.ui.platform.tunnel.XrayStartException
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.XrayConfig
import com.brivofen.vpn.XrayGeoAssets
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop [VpnController]: drives the [DesktopTunnel] and exposes the shared
 * [VpnController] StateFlows. Every entry point is a no-op (reported through
 * engineUnavailable) when no tunnel is available.
 */
@StabilityInferred(parameters = 0)
class DesktopVpnController(
    /** The desktop tunnel, or `null` when none is available on this host. */
    private val tunnel: DesktopTunnel?,
    servers: ServerRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val vaultDnsPreferences: VaultDnsPreferences,
    private val siteBypassPreferences: SiteBypassPreferences,
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    /** Working-set seam: live Nodes join the pool merge and are offline-tracked. */
    selectionStore: WorkingSetConnectSource,
    /** Speed scoring of the planning pool before a connect. */
    private val connectScoring: ConnectScoring,
    lastGoodStore: LastGoodConnectionStore,
    failureStore: FailureCooldownStore,
    private val countryProvider: CountryProvider,
    /** Working-set seam: plan-gate pool selection (paid-exclusivity). */
    private val subscriptionSource: SubscriptionSource = SubscriptionSource.FreeOnly,
    appScope: CoroutineScope,
    serverKeys: ServerKeyCache? = null,
    /** The persisted Kill Switch setting behind [killSwitch]. */
    killSwitchPreferences: KillSwitchPreferences,
    // The inputs of the connect legs, built into [legs].
    whitelistQuota: WhitelistQuotaRepository,
    realDelayTracker: RealDelayTracker,
    openFlux: OpenFluxRepository?,
    whitelistBypassRows: Boolean,
    xdriveRows: Boolean,
) : VpnController {

    // The graph's argument names, held under the names the connect code uses.
    private val serverRepository = servers
    private val workingSetConnectSource = selectionStore
    private val lastGoodConnectionStore = lastGoodStore
    private val failureCooldownStore = failureStore
    private val scope = appScope
    private val serverKeyCache = serverKeys

    /**
     * The whitelist-bypass, xdrive, MASQUE and WebSocket legs of the walk. The legs resolve
     * through the relay's DNS-over-HTTPS pair (Vault DNS settings apply on top); the carrier probe
     * dials its hosts directly, past any system proxy.
     */
    private val legs = ConnectLegs(
        serverRepository = servers,
        workingSetConnectSource = selectionStore,
        whitelistQuota = whitelistQuota,
        vaultDnsPreferences = vaultDnsPreferences,
        subscriptionSource = subscriptionSource,
        realDelayVerdicts = realDelayTracker,
        openFlux = openFlux,
        carrierProbe = ConnectLegs.CarrierProbe(Dispatchers.IO) { host, port, timeoutMs ->
            Socket(Proxy.NO_PROXY).use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        },
        bypassLegs = whitelistBypassRows,
        xdriveLegs = xdriveRows,
        legDns = { XrayConfig.SOCKS_RELAY_DNS },
        log = UiLog::d,
        warn = UiLog::w,
    )

    /**
     * Starts Disconnected, so hasLiveTunnel() is false until a connect begins.
     */
    internal val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    override val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

    private val _connectedServer = MutableStateFlow<VpnServer?>(null)
    override val connectedServer: StateFlow<VpnServer?> = _connectedServer.asStateFlow()

    /** The multi-hop target of the current connection, or null for a direct route. */
    private val _multiHopTarget = MutableStateFlow<MultiHopTarget?>(null)
    override val multiHopTarget: StateFlow<MultiHopTarget?> = _multiHopTarget.asStateFlow()

    /**
     * No replay and a single drop-oldest slot mean emitting never suspends. A collector that
     * subscribes late misses earlier refusals, and only the newest unread refusal is kept.
     */
    private val _connectRefusals = MutableSharedFlow<AppError.Vpn>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val connectRefusals: SharedFlow<AppError.Vpn> = _connectRefusals.asSharedFlow()

    /**
     * When the catalogue was last re-fetched because a node refused us, so a burst of refusals
     * doesn't fire a sync per refusal — only the first re-syncs. Monotonic; null = never.
     */
    private var lastRefusalCatalogueSync: TimeMark? = null

    private val _rulesetsDegraded = MutableStateFlow(false)
    override val rulesetsDegraded: StateFlow<Boolean> = _rulesetsDegraded.asStateFlow()

    /** The desktop OS Kill Switch, which may hold the system proxy when the core is lost. */
    private val killSwitch = DesktopKillSwitch(killSwitchPreferences)
    override val killSwitchBlocking: StateFlow<Boolean> = killSwitch.blocking

    /** Serializes tunnel start/stop work. */
    private val engineLock = Mutex()

    /**
     * The in-flight connect attempt. @Volatile because it is read on a different thread than the
     * one that writes it.
     */
    @Volatile
    private var connectJob: Job? = null

    /**
     * The multi-hop route the controller last claimed; taken and released exactly once by
     * [releaseActiveMultiHopRoute]. Volatile: written and read on different threads.
     */
    @Volatile
    private var activeRoute: MultiHopRoute? = null

    init {
        // A core that dies on its own goes to the Kill Switch first (see onCoreLost).
        tunnel?.onUnexpectedExit = { exitCode, lastLines -> scope.launch { onCoreLost(exitCode, lastLines) } }
        // This runs through launchConnect as a tracked connect. It re-walks from the
        // currently connected server with nothing avoided. The watcher repeats the loss every tick,
        // so a connect already under way (this re-walk or the user's) is left to finish.
        tunnel?.onSteeringLost = {
            val preferred = _connectedServer.value
            if (_state.value !is VpnConnectionState.Connecting) launchConnect("steering re-walk") {
                // The callback is only registered on a non-null tunnel, so the elvis only narrows
                // the type.
                val liveTunnel = tunnel ?: return@launchConnect
                walkReachability(liveTunnel, preferred, emptyList())
            }
        }
        // The Kill Switch follows its persisted setting; switched off while holding, the hold is
        // lowered (a running walk owns the tunnel, so it does not wait for the engine lock).
        killSwitch.followSwitch(scope) {
            val liveTunnel = tunnel ?: return@followSwitch
            if (isEngineBusy) {
                killSwitch.releaseForSwitchOff(liveTunnel, walkRunning = true)
            } else {
                engineLock.withLock { withContext(Dispatchers.IO) { killSwitch.releaseForSwitchOff(liveTunnel, false) } }
            }
        }
    }

    override fun connectWithReachability(preferred: VpnServer?, avoidServerIds: List<String>) {
        // The local val shadows the nullable property so the lambda captures a non-null tunnel.
        val tunnel = tunnel ?: return engineUnavailable("connectWithReachability(${preferred?.id})")
        launchConnect("connectWithReachability") {
            walkReachability(tunnel, preferred, avoidServerIds)
        }
    }

    override suspend fun toggleConnection(server: VpnServer?) {
        val tunnel = tunnel ?: return engineUnavailable("toggleConnection(${server?.id})")
        // Connecting counts as "on", so toggling during a connect attempt disconnects. Toggles
        // while Disconnecting are dropped.
        when (_state.value) {
            is VpnConnectionState.Connected,
            is VpnConnectionState.Connecting,
            -> disconnect()
            is VpnConnectionState.Disconnected,
            is VpnConnectionState.Error,
            -> {
                // With no server, a Disconnected or Error state stays unchanged and only a warning
                // is logged.
                if (server != null) {
                    launchConnect("connect") { connectToServer(tunnel, server) }
                } else {
                    UiLog.w("DesktopVpnController: no server selected, ignoring connect")
                }
            }
            is VpnConnectionState.Disconnecting ->
                UiLog.d("DesktopVpnController: already disconnecting, ignoring toggle")
        }
    }

    override suspend fun connectMultiHop(entryCountry: String, exitCountry: String) {
        val tunnel = tunnel ?: return engineUnavailable("connectMultiHop($entryCountry -> $exitCountry)")
        launchConnect("multi-hop connect") {
            // This is sampled once, so both refusal checks judge against the same tunnel state
            // even if the first check changes it.
            val hadLiveTunnel = hasLiveTunnel()
            if (refusedByFreePool(hadLiveTunnel = hadLiveTunnel)) return@launchConnect
            if (refusedBySystemProxy(tunnel, hadLiveTunnel = hadLiveTunnel)) return@launchConnect
            startMultiHop(tunnel, entryCountry, exitCountry)
        }
    }

    override suspend fun reconnectMultiHop(entryCountry: String, exitCountry: String) {
        val tunnel = tunnel ?: run {
            engineUnavailable("reconnectMultiHop($entryCountry -> $exitCountry)")
            return
        }
        launchConnect("multi-hop reconnect") {
            startMultiHop(tunnel, entryCountry, exitCountry)
        }
    }

    override fun disconnect() {
        RealDelayInterlock.connectPathEntered("disconnect")
        val tunnel = tunnel ?: run {
            stubbed("disconnect()")
            return
        }
        UiLog.d("DesktopVpnController: disconnect")
        // Cancel the pending connect and abort the tunnel start before releasing server resources.
        connectJob?.cancel()
        connectJob = null
        tunnel.abortStart()
        _connectedServer.value = null
        _multiHopTarget.value = null
        // Clear activeRoute before releasing so the route is released only once; without a route,
        // the single-server config is released instead.
        val route = activeRoute
        activeRoute = null
        if (route != null) releaseMultiHopRoute(route) else serverRepository.releaseServerConfig()
        // An idle controller stays Disconnected rather than passing through Disconnecting.
        if (_state.value !is VpnConnectionState.Disconnected) {
            _state.value = VpnConnectionState.Disconnecting
        }
        scope.launch {
            // Engine stop runs under engineLock on the IO dispatcher, off the caller's thread.
            engineLock.withLock {
                withContext(Dispatchers.IO) {
                    stopEngine(tunnel)
                }
            }
            // Only finish if still Disconnecting, so a connect started after this disconnect does
            // not get its state overwritten with Disconnected.
            if (_state.value is VpnConnectionState.Disconnecting) {
                _state.value = VpnConnectionState.Disconnected
            }
        }
    }

    /**
     * Takes the tunnel down before an update is installed. A standing Kill Switch hold is lowered
     * too, so the update does not leave the system proxy on the dead port.
     */
    fun disconnectForUpdate() {
        killSwitch.markReleased(DesktopKillSwitch.UPDATE)
        disconnect()
    }

    private fun launchConnect(logContext: String, block: suspend () -> Unit) {
        RealDelayInterlock.connectPathEntered(logContext)
        // Capture the previous job before connectJob is replaced.
        val prev = connectJob
        val job = scope.launch {
            runConnect(prev, block, this@DesktopVpnController, logContext)
        }
        connectJob = job
    }

    /** Stops the tunnel and lowers a standing Kill Switch hold with it. Runs under [engineLock]. */
    private fun stopEngine(tunnel: DesktopTunnel) {
        killSwitch.release(tunnel, DesktopKillSwitch.DISCONNECT)
    }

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
        // The carrier probe runs beside scoring; the tails wait on it for the WebSocket leg.
        val legsOpen = legs.legsOpen(paidPools)
        val carrierProbe = legs.startCarrierProbe(scope, legsOpen)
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
        // The whitelist-bypass leg closes the middle, and the other legs go around it within the
        // walk's six attempts.
        val tails = legs.tails(planningServers, legsOpen, carrierProbe, preferred, avoidServerIds)
        val middle = candidates.take(MAX_WALK_CANDIDATES - tails.bypass.size - tails.webSocket.size - tails.xdrive.size)
        // The home country also serves as the walk's country key.
        walk(tunnel, tails.around(middle + tails.bypass), countryKey = home, preferredServerId = preferred?.id)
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
        // is empty. A whitelist row is walked in its legs' order instead.
        val candidates = when {
            server.isWebSocket -> listOf(ConnectionCandidate(server, ConcreteProtocol.WEBSOCKET))
            server.isXdrive || server.isWhitelistBypass -> legs.pickOrder(server)
            else -> dialable.map { intent ->
                com.brivofen.data.server.ConnectionCandidate(server = server, intent = intent)
            }
        }
        val countryKey = countryProvider.isoCountry()
        walk(tunnel, candidates, countryKey, preferredServerId = server.id)
    }

    /**
     * Walks [candidates] until one connects; an empty list or a walk that ends without a
     * connection is reported through [failConnect].
     */
    private suspend fun walk(
        tunnel: DesktopTunnel,
        candidates: List<ConnectionCandidate>,
        countryKey: String,
        preferredServerId: String?,
    ) {
        val failure: Throwable = if (candidates.isEmpty()) {
            AppError.Vpn.ServerUnavailable
        } else {
            // A null result means a candidate connected, so the walk returns without reporting a
            // failure.
            runCandidates(tunnel, candidates, countryKey, preferredServerId) ?: return
        }
        failConnect(tunnel, failure, "VPN connection failed", "walk")
    }

    /**
     * Tries at most six candidates within [WALK_BUDGET]. Returns null once a candidate
     * connected, otherwise the failure the walk ends with.
     */
    private suspend fun runCandidates(
        tunnel: DesktopTunnel,
        candidates: List<ConnectionCandidate>,
        countryKey: String,
        preferredServerId: String?,
    ): Throwable? {
        val startedAt = TimeSource.Monotonic.markNow()
        // One deadline is shared by all attempts, so a slow candidate shortens the time left for
        // the rest.
        val deadline = CoreDeadline.after(WALK_BUDGET.inWholeMilliseconds)
        val ledger = WalkLedger()
        val queue = candidates.take(MAX_WALK_CANDIDATES).iterator()
        // Stays the reported failure when no attempt ends in Failed, for example when the first
        // attempt returns null.
        var lastFailure: Throwable = AppError.Vpn.ConnectionFailed
        var connected = false
        var stopped = false
        // A candidate starts only while at least MIN_CANDIDATE_BUDGET (10 s) of the 2-minute budget
        // remains, so no attempt begins with less than 10 s left.
        while (!stopped && queue.hasNext() &&
            CoreDeadline.remainingMillis(deadline) >= MIN_CANDIDATE_BUDGET.inWholeMilliseconds
        ) {
            // Cancellation is checked before each candidate.
            coroutineContext.ensureActive()
            val candidate = queue.next()
            // Publishes the server under attempt. It is not reset on failure here, so after a
            // failed walk it holds the last candidate tried.
            _connectedServer.value = candidate.server
            UiLog.d("failover: trying ${candidate.server.id}/${candidate.protocol}")
            when (val attempt = attemptCandidate(tunnel, candidate, deadline)) {
                null -> {
                    // The core never started, so the server config is released and the walk ends.
                    serverRepository.releaseServerConfig()
                    UiLog.w(
                        "failover: budget spent before ${candidate.server.id}/${candidate.protocol} could start its core",
                    )
                    stopped = true
                }
                Attempt.Connected -> {
                    publishConnected(candidate.server.displayName, countryKey, candidate)
                    connected = true
                    stopped = true
                }
                is Attempt.Failed -> {
                    recordFailedCandidate(countryKey, candidate, attempt)
                    val machineVerdict = ledger.record(candidate.server.id, attempt.signal)
                    // A non-null ledger verdict both ends the walk and becomes the reported
                    // failure, overriding the attempt's own cause.
                    lastFailure = machineVerdict ?: attempt.cause
                    stopped = machineVerdict != null || endsWalk(attempt.cause, candidate, preferredServerId)
                }
            }
        }
        // Logged only when the deadline ended the walk, not a stop or an exhausted queue.
        if (!stopped && queue.hasNext()) {
            UiLog.w(
                "failover: ${WALK_BUDGET.inWholeSeconds}s budget spent after " +
                    "${startedAt.elapsedNow().inWholeSeconds}s",
            )
        }
        // The ledger may replace lastFailure with its own verdict. A connected walk returns null
        // whatever the ledger recorded.
        return if (connected) null else ledger.verdict(lastFailure)
    }

    private suspend fun recordFailedCandidate(
        countryKey: String,
        candidate: ConnectionCandidate,
        attempt: Attempt.Failed,
    ) {
        UiLog.w(
            "failover: ${candidate.server.id}/${candidate.protocol} failed (${attempt.outcome.wire}): " +
                "${attempt.cause.message}",
        )
        serverRepository.releaseServerConfig()
        // Failing to store the cooldown must not abort the walk, so that error is swallowed.
        runCatching {
            failureCooldownStore.recordFailure(
                countryKey,
                candidate.server.id,
                candidate.protocol.toPinValue(),
                attempt.outcome,
            )
        }
    }

    /** Whether [cause] stops the walk instead of moving on to the next candidate. */
    private fun endsWalk(cause: Throwable, candidate: ConnectionCandidate, preferredServerId: String?): Boolean =
        when (cause) {
            is AppError.Vpn.DeviceLimitExceeded,
            AppError.Vpn.DeviceRevoked,
            AppError.Vpn.UpdateRequired,
            AppError.Vpn.InvalidDeviceId,
            AppError.Vpn.EmptySiteWhitelist,
            AppError.Vpn.LocalPortBusy,
            is AppError.Vpn.SystemProxyUnavailable,
            is AppError.Vpn.EngineBlocked,
            is AppError.Auth,
            -> true
            is AppError.Vpn.PremiumRequired -> candidate.server.id == preferredServerId
            else -> false
        }

    private suspend fun attemptCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? =
        if (candidate.protocol.isWorkingSetOnly) {
            attemptOfflineCandidate(tunnel, candidate, deadline)
        } else if (candidate.protocol in LEG_PROTOCOLS) {
            attemptLegCandidate(tunnel, candidate, deadline)
        } else {
            attemptApiCandidate(tunnel, candidate, deadline)
        }

    /**
     * Dials a candidate of one of the [legs] on the config its leg fetches and renders. A whitelist
     * row is refused before anything is fetched while the held allowance is used up. Returns null
     * when the deadline leaves less than [MIN_CORE_BUDGET] for the core.
     */
    private suspend fun attemptLegCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? {
        val server = candidate.server
        if (server.isWhitelistQuotaLeg) {
            legs.quotaGate(server)?.let { return Attempt.Failed(it, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL) }
        }
        val config = runCatching {
            val siteBypass = siteBypassPreferences.readSiteBypassRoute() ?: throw emptyWhitelistRefusal()
            // The fetches pass a quota refusal (402) on to the quota repository themselves.
            when (candidate.protocol) {
                ConcreteProtocol.XRAY_WHITELIST_BYPASS ->
                    buildConfig(tunnel, legs.bypassFromApi(server.whitelistBypassNodeId ?: server.id).getOrThrow())
                ConcreteProtocol.XRAY_XDRIVE -> legs.xdriveConfig(
                    legs.xdriveParams(server.xdriveNodeId ?: server.id).getOrThrow() ?: throw AppError.Vpn.ConfigInvalid,
                    geoAssets(tunnel), siteBypass,
                )
                // The relay config carries the WebSocket core's spec, which the tunnel starts.
                ConcreteProtocol.WEBSOCKET -> legs.webSocketSpec(server.webSocketNodeId ?: server.id).getOrThrow()
                    .let { spec -> spec.embedIn(legs.webSocketRelayConfig(spec, geoAssets(tunnel), siteBypass)) }
                else -> legs.masqueConfig(
                    legs.masqueParams(server.id).getOrThrow() ?: throw AppError.Vpn.ConfigInvalid,
                    geoAssets(tunnel), siteBypass, UiLog::d,
                )
            }
        }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            return Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        coroutineContext.ensureActive()
        if (CoreDeadline.remainingMillis(deadline) < MIN_CORE_BUDGET.inWholeMilliseconds) return null
        return startCore(tunnel, config, deadline)
    }

    /**
     * Fetches the server config for an API candidate and starts the core with it.
     * Returns null when the deadline leaves less than [MIN_CORE_BUDGET] for the core.
     */
    private suspend fun attemptApiCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? {
        val configResult = serverRepository.getServerConfig(
            candidate.server.id,
            candidate.protocol.toPinValue(),
        )
        // Checked before reading the result, so a fetch interrupted by cancellation propagates
        // instead of being reported as CONFIG_ERROR.
        coroutineContext.ensureActive()
        val configData = configResult.getOrElse {
            return Attempt.Failed(it, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        // The fetch itself uses up part of the deadline, so the remaining time is measured only
        // after it returns. Null leaves the decision about a too-short budget to the caller.
        val outOfTime = CoreDeadline.remainingMillis(deadline) < MIN_CORE_BUDGET.inWholeMilliseconds
        if (outOfTime) {
            return null
        }
        return startFromConfig(tunnel, configData, deadline)
    }

    /**
     * Builds a config from the locally stored working set for an offline candidate and
     * starts the core with it. Returns null when the deadline leaves less than
     * [MIN_CORE_BUDGET] for the core.
     */
    private suspend fun attemptOfflineCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? {
        // runCatching also catches CancellationException, which is why the failure handler below
        // rethrows it.
        val configResult = runCatching {
            // A server or protocol missing from the working set is turned into ConfigInvalid, so
            // it is reported as CONFIG_ERROR like any other build failure.
            val connection = workingSetConnectSource.resolve(candidate.server.id, candidate.protocol)
                ?: throw AppError.Vpn.ConfigInvalid
            buildOfflineConfig(tunnel, connection)
        }
        val config = configResult.getOrElse { failure ->
            // Cancellation must propagate instead of being reported as a config error.
            if (failure is CancellationException) {
                throw failure
            }
            return Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        // Checked again after the config is built, before spending the deadline on starting the
        // core.
        coroutineContext.ensureActive()
        val outOfTime = CoreDeadline.remainingMillis(deadline) < MIN_CORE_BUDGET.inWholeMilliseconds
        if (outOfTime) {
            return null
        }
        return startCore(tunnel, config, deadline)
    }

    /**
     * Builds the core config string for a stored connection, applying the site bypass
     * route and the resolved DNS options.
     */
    private suspend fun buildOfflineConfig(tunnel: DesktopTunnel, connection: OfflineConnection): String {
        // With no site bypass route the connection is refused rather than built without it. Inside
        // runCatching, this surfaces as a CONFIG_ERROR attempt.
        val siteBypass = siteBypassPreferences.readSiteBypassRoute() ?: throw emptyWhitelistRefusal()
        val geoAssets = geoAssets(tunnel)
        // Both branches replace the stored DNS options with the resolved ones on a copy, leaving
        // the stored params as they were.
        return when (connection) {
            is OfflineConnection.XrayConnection -> XrayConfig.buildXrayConfig(
                connection.params.copy(
                    dnsOptions = vaultDnsPreferences.resolveDnsOptions(connection.params.dnsOptions),
                ),
                geoAssets,
                null,
                siteBypass,
            )
            is OfflineConnection.Hysteria2Connection -> XrayConfig.buildHysteria2Config(
                connection.params.copy(
                    dnsOptions = vaultDnsPreferences.resolveDnsOptions(connection.params.dnsOptions),
                ),
                geoAssets,
                null,
                siteBypass,
            )
        }
    }

    /**
     * Строит конфиг и стартует ядро. Ошибка сборки конфига — CONFIG_ERROR с нейтральным
     * сигналом, отмена пробрасывается.
     */
    private suspend fun startFromConfig(
        tunnel: DesktopTunnel,
        configData: ServerConfigData,
        deadline: Long,
    ): Attempt {
        val config = runCatching { buildConfig(tunnel, configData) }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            return Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        return startCore(tunnel, config, deadline)
    }

    private suspend fun buildConfig(tunnel: DesktopTunnel, configData: ServerConfigData): String {
        // A missing connection or a null or blank host fails the build, and startFromConfig
        // reports it as CONFIG_ERROR with a neutral signal.
        val connection = configData.connection?.takeIf { !it.effectiveHost.isNullOrBlank() }
            ?: throw AppError.Vpn.ConfigInvalid
        // Нет маршрута обхода — отказ через [emptyWhitelistRefusal].
        val siteBypass = siteBypassPreferences.readSiteBypassRoute() ?: throw emptyWhitelistRefusal()
        return buildTunnelConfigForProtocol(
            configData,
            connection,
            vaultDnsPreferences.resolveDnsOptions(connection.dnsOptions),
            geoAssets(tunnel),
            siteBypass,
            UiLog::w,
        )
    }

    /**
     * Стартует ядро под [engineLock] в контексте `NonCancellable` + IO.
     *
     * `ensureActive` до и после блокировки: ядро не стартует на отменённой корутине,
     * а отмена, пришедшая во время старта, не теряется.
     */
    private suspend fun startCore(
        tunnel: DesktopTunnel,
        configJson: String,
        deadline: Long,
    ): Attempt {
        coroutineContext.ensureActive()
        // Job вызывающей корутины: передаётся в старт, идущий под NonCancellable.
        val caller = coroutineContext[Job]
        val result =
            engineLock.withLock {
                // NonCancellable keeps the caller's cancellation from interrupting a start already
                // under the lock, so the lock is always released after a complete attempt.
                // Cancellation reaches the start only through the caller Job passed in.
                withContext(NonCancellable + Dispatchers.IO) {
                    startCoreAttempt(tunnel, caller, configJson, deadline)
                }
            }
        // If the caller was cancelled during the start, even a successful start ends here with
        // CancellationException and never returns Connected.
        coroutineContext.ensureActive()
        // A result with no exception means the core started.
        val failure = result.exceptionOrNull() ?: return Attempt.Connected
        return classifyStartFailure(failure)
    }

    /**
     * One core start for [startCore]: starts the tunnel on [configJson], then routes the system
     * through it. Cancelling [caller] aborts the start in flight. A system proxy that could not be
     * installed fails as [AppError.Vpn.SystemProxyUnavailable].
     */
    @OptIn(InternalCoroutinesApi::class)
    private fun startCoreAttempt(
        tunnel: DesktopTunnel,
        caller: Job?,
        configJson: String,
        deadline: Long,
    ): Result<Unit> {
        // Read before the abort hook is set, so a cancel that lands at once still aborts this start.
        val token = tunnel.startToken
        val abortOnCancel = caller?.invokeOnCompletion(onCancelling = true) { tunnel.abortStart() }
        return try {
            runCatching {
                tunnel.start(configJson, deadline, token)
                if (!tunnel.routeSystemTraffic()) throw AppError.Vpn.SystemProxyUnavailable(tunnel.lastSteerRefusal)
            }
        } finally {
            abortOnCancel?.dispose()
        }
    }

    /**
     * Раскидывает исключение старта по [Attempt].
     *
     * CoreStartAbortedException — ПРОПУСК СТАРТА, не ошибка: пробрасываем отмену.
     */
    private fun classifyStartFailure(failure: Throwable): Attempt {
        if (failure is CoreStartAbortedException) {
            throw CancellationException("the core start was aborted")
        }
        // Only launch and stall failures are logged here.
        if (failure is CoreLaunchException || failure is CoreStallException) {
            // Причина отказа ядра попадает в лог.
            UiLog.w("DesktopVpnController: the engine could not be started: ${failure.message}")
        }
        // Any failure not matched below, including unknown exception types, is classified as
        // TIMEOUT.
        return when (failure) {
            is CoreLaunchException -> Attempt.Failed(
                AppError.Vpn.EngineBlocked(failure.kind, failure.osErrorCode),
                ConnectOutcome.CONFIG_ERROR,
            )
            is CoreStallException -> classifyStall(failure)
            is TunnelProbeException -> classifyProbe(failure)
            is XrayStartException -> if (failure.isAddressInUse()) {
                Attempt.Failed(AppError.Vpn.LocalPortBusy, ConnectOutcome.CONFIG_ERROR)
            } else {
                Attempt.Failed(failure, ConnectOutcome.PROTO_ERROR)
            }
            // Системный прокси не выставился — терминальный CONFIG_ERROR.
            is AppError.Vpn.SystemProxyUnavailable ->
                Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR)
            else -> Attempt.Failed(failure, ConnectOutcome.TIMEOUT)
        }
    }

    private fun classifyStall(failure: CoreStallException): Attempt =
        if (failure.clipped) {
            // Хвост ядра обрезан — сигнал нейтральный.
            Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        } else {
            Attempt.Failed(
                AppError.Vpn.EngineStalled,
                ConnectOutcome.CONFIG_ERROR,
                if (failure.stage == CoreStallException.Stage.SPAWN) {
                    FailureSignal.SPAWN_STALL
                } else {
                    FailureSignal.SILENT_STALL
                },
            )
        }

    /**
     * Order matters: suspected interception wins over deadline truncation, and both win over the
     * no-traffic result.
     */
    private fun classifyProbe(failure: TunnelProbeException): Attempt =
        when {
            // Подозрение на перехват трафика.
            failure.interceptionSuspected -> Attempt.Failed(
                failure,
                ConnectOutcome.CONFIG_ERROR,
                FailureSignal.INTERCEPTED,
            )
            // Проба обрезана дедлайном — сигнал нейтральный.
            failure.truncatedByDeadline -> Attempt.Failed(
                failure,
                ConnectOutcome.CONFIG_ERROR,
                FailureSignal.NEUTRAL,
            )
            // Ядро стартовало, но трафик через него не проходит.
            else ->
                Attempt.Failed(
                    failure,
                    ConnectOutcome.TIMEOUT,
                    FailureSignal.NO_TRAFFIC,
                )
        }

    suspend fun startMultiHop(tunnel: DesktopTunnel, entryCountry: String, exitCountry: String) {
        // A multi-hop session has no single server, so any previous server is cleared before
        // Connecting is published.
        _connectedServer.value = null
        _multiHopTarget.value = MultiHopTarget(entryCountry, exitCountry)
        _state.value = VpnConnectionState.Connecting
        // One deadline covers allocation, rendering and dialing: 2 minutes becomes 120000 ms from
        // now.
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
            siteBypassPreferences.readSiteBypassRoute()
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

    /**
     * Stops [tunnel] after a failed connect, clears the connected server and multi-hop target and
     * publishes the failure as an error state.
     */
    private suspend fun failConnect(
        tunnel: DesktopTunnel,
        error: Throwable,
        fallback: String,
        logContext: String,
    ) {
        // Cancellation is rethrown before any cleanup so a cancelled connect is never reported as
        // an error state.
        if (error is CancellationException) throw error
        // Stop the tunnel under the engine lock, non-cancellably, so the cleanup always completes.
        engineLock.withLock {
            withContext(NonCancellable + Dispatchers.IO) { tunnel.stop() }
        }
        // Cleared only after the stop completes, so observers never see a cleared server while the
        // tunnel may still run.
        _connectedServer.value = null
        _multiHopTarget.value = null
        UiLog.e(error, "DesktopVpnController: $logContext failed: ${error.message}")
        _state.value = VpnConnectionState.Error(
            error.message ?: fallback,
            toConnectAppError(error),
        )
    }

    /** Names a thrown failure as a connect error: a typed [AppError] verbatim; a
     *  [TunnelProbeException] as [AppError.Vpn.NoTunnelTraffic]; a core start/stall/exit
     *  as [AppError.Vpn.ConnectionFailed]; anything else through [toAppError]. */
    private fun toConnectAppError(e: Throwable): AppError = when {
        // Order matters: a typed AppError must pass through verbatim before the tunnel-specific
        // types are mapped.
        e is AppError -> e
        e is TunnelProbeException -> AppError.Vpn.NoTunnelTraffic
        e is CoreStallException ||
            e is XrayStartException ||
            e is CoreExitedException -> AppError.Vpn.ConnectionFailed
        else -> e.toAppError()
    }

    /**
     * Handles the core exiting: lets the Kill Switch handle the loss under the engine lock and, if
     * the connection was live, ends it with [AppError.Vpn.ConnectionLost].
     */
    private suspend fun onCoreLost(exitCode: Int, lastLines: String, coreAlive: Boolean = false) {
        val t = tunnel ?: return
        // The Kill Switch decides for the tunnel whatever the published state is; only the error
        // reporting below depends on being connected.
        val loss = CoreLoss(_state.value is VpnConnectionState.Connected, coreAlive, isEngineBusy)
        engineLock.withLock { withContext(Dispatchers.IO) { killSwitch.onCoreLostLocked(t, loss, lastLines) } }
        // Only a connection that was actually live ends with an error; otherwise the current
        // state stands and nothing is surfaced.
        if (_state.value !is VpnConnectionState.Connected) return
        UiLog.w("DesktopVpnController: the core died while connected (exit $exitCode): $lastLines")
        // The held route is released before the reference is dropped, so it is not left claimed
        // after the core dies.
        activeRoute?.let(::releaseMultiHopRoute)
        activeRoute = null
        _connectedServer.value = null
        _multiHopTarget.value = null
        _state.value = VpnConnectionState.Error(
            AppError.Vpn.ConnectionLost.message,
            AppError.Vpn.ConnectionLost,
        )
    }

    /**
     * Asks [FreePoolGate] whether this connect is refused. Never refuses while a tunnel is already
     * live. Emits the refusal when there is one, and refreshes the catalogue after a refusal or
     * when the cached catalogue is missing or older than 30 minutes.
     */
    private suspend fun refusedByFreePool(hadLiveTunnel: Boolean): Boolean {
        // A switch while a tunnel is live is not gated, so an existing connection is never blocked
        // mid-use.
        if (hadLiveTunnel) return false
        val age = serverRepository.catalogueAgeMillis()
        val refusal = FreePoolGate.refusal(
            pool = serverRepository.cachedServers(),
            tier = subscriptionSource.tier.value,
            tierConfirmed = subscriptionSource.tierConfirmed.value,
            catalogueAgeMillis = age,
        ) ?: run {
            // 30 * 60 * 1000 = 1,800,000 ms. A null age means no catalogue is cached, which also
            // triggers a refresh.
            if (age == null || age > 30 * 60 * 1000L) refreshCatalogueAfterRefusal()
            return false
        }
        emitRefusal(refusal)
        refreshCatalogueAfterRefusal()
        return true
    }

    /**
     * Delivers [refusal] to a live collector; falls back to the error state only while nothing is
     * collecting.
     */
    private fun emitRefusal(refusal: AppError.Vpn) {
        // The collector count is read before emitting because with no replay a refusal emitted
        // without subscribers is dropped; the error state then carries it instead.
        val hasCollector = _connectRefusals.subscriptionCount.value > 0
        _connectRefusals.tryEmit(refusal)
        if (!hasCollector) _state.value = VpnConnectionState.Error(refusal.message, refusal)
    }

    /**
     * Refuses the connect when the host will not route system traffic through the tunnel. Never
     * refuses while a tunnel is already live.
     */
    private suspend fun refusedBySystemProxy(tunnel: DesktopTunnel, hadLiveTunnel: Boolean): Boolean {
        if (hadLiveTunnel) return false
        // A null reason means the host will route system traffic, so the connect goes ahead.
        val reason: SystemProxyReason = withContext(Dispatchers.IO) {
            tunnel.preflightSystemTraffic()
        } ?: return false
        UiLog.w("DesktopVpnController: connect refused \u2014 the host will not route system traffic ($reason)")
        emitRefusal(AppError.Vpn.SystemProxyUnavailable(reason))
        return true
    }

    private fun refreshCatalogueAfterRefusal() {
        val last = lastRefusalCatalogueSync
        // A null mark means no refusal has re-synced yet, so the first refusal always goes
        // through; later ones within REFUSAL_SYNC_MIN_INTERVAL of it return here.
        if (last != null && last.elapsedNow() < REFUSAL_SYNC_MIN_INTERVAL) return
        // The mark is taken before the sync starts, so refusals arriving while that sync is still
        // running are throttled too.
        lastRefusalCatalogueSync = TimeSource.Monotonic.markNow()
        // A failed sync is swallowed and leaves the mark in place, so it is not retried until
        // REFUSAL_SYNC_MIN_INTERVAL has passed.
        scope.launch { runCatching { serverRepository.syncServers() } }
    }

    /** Whether a tunnel is held (or being brought up). */
    private fun hasLiveTunnel(): Boolean = _state.value is VpnConnectionState.Connected ||
        _state.value is VpnConnectionState.Connecting

    /** The tunnel's geo assets; flags the rulesets as degraded when the databases are missing. */
    private fun geoAssets(tunnel: DesktopTunnel): XrayGeoAssets {
        val assets = tunnel.geoAssets
        // This is assigned on every call, so the degraded flag also clears once the databases are
        // present again.
        _rulesetsDegraded.value = !assets.available
        if (!assets.available) {
            UiLog.w("geo: databases missing — connecting WITHOUT the RU bypass")
        }
        return assets
    }

    /** The refusal for an empty whitelist shortlist on connect, logged as a warning. */
    private fun emptyWhitelistRefusal(): AppError.Vpn = emptyWhitelistRefusalError("connect") { UiLog.w(it) }

    private fun releaseActiveMultiHopRoute() {
        // Take-and-clear, then release. Taking (not peeking) keeps the release one-shot: a second
        // teardown finds null and no-ops, so a route is never disconnected twice.
        val route = activeRoute ?: return
        activeRoute = null
        releaseMultiHopRoute(route)
    }

    /**
     * Release [route] at the backend best-effort, off-thread. Fire-and-forget on the controller
     * scope so the caller never waits on it; a failure is logged, not fatal. Does NOT touch
     * [activeRoute] — the caller already took it.
     */
    private fun releaseMultiHopRoute(route: com.brivofen.data.multihop.MultiHopRoute) {
        // Mark the pair torn down before the (async) release is sent.
        serverKeyCache?.let { it.markRouteTornDown(route.entryServerId, route.exitServerId) }
        // The route is marked torn down both before and after this launch, so the cache shows it
        // as gone while the release is still in flight.
        scope.launch {
            serverRepository.multiHopDisconnect(route.id)
                .onFailure { UiLog.w("Failed to release multi-hop route: ${it.message}") }
            // Mark it again once the release has finished, whether it succeeded or not.
            serverKeyCache?.let { it.markRouteTornDown(route.entryServerId, route.exitServerId) }
        }
    }

    /** Whether a connect is in flight. Reads @Volatile [connectJob]. */
    internal val isEngineBusy: Boolean get() = connectJob?.isActive == true

    /** The real engine is absent from the app image: a no-op on an unsupported host, otherwise
     *  the call is refused with an [AppError.Vpn.EngineBlocked] refusal. */
    private fun engineUnavailable(call: String) {
        // An unsupported host only gets a debug log and no refusal, so the UI shows no error for a
        // call it could never make.
        if (DesktopOs.current == DesktopOs.OTHER) {
            stubbed(call)
            return
        }
        UiLog.w("DesktopVpnController: $call refused — the VPN engine is missing from the app image")
        emitRefusal(AppError.Vpn.EngineBlocked(EngineBlockKind.MISSING, null))
    }

    private fun stubbed(call: String) {
        UiLog.d("DesktopVpnController: $call is a no-op (no Xray core staged for this host)")
    }

    private sealed interface Attempt {
        data object Connected : Attempt
        data class Failed(
            val cause: Throwable,
            /** WHY this node missed ([ConnectOutcome]). */
            val outcome: ConnectOutcome,
            /** The UI-facing class of the miss. NONE unless the call site sets one. */
            val signal: FailureSignal = FailureSignal.NONE,
        ) : Attempt
    }

    /**
     * WALK_BUDGET spread over at most 6 candidates averages 20 seconds each (2 minutes / 6). That
     * stays above the 10-second MIN_CANDIDATE_BUDGET.
     */
    private companion object {
        const val MAX_WALK_CANDIDATES = 6
        /** The protocols whose configs come from [legs]. */
        val LEG_PROTOCOLS = setOf(
            ConcreteProtocol.XRAY_WHITELIST_BYPASS, ConcreteProtocol.XRAY_XDRIVE,
            ConcreteProtocol.WEBSOCKET, ConcreteProtocol.MASQUE,
        )
        /** One budget caps the entire walk, not each node; a multi-hop connect gets it whole. */
        val WALK_BUDGET: Duration = 2.minutes
        /** A remaining-budget floor below which a candidate is not started. */
        val MIN_CANDIDATE_BUDGET: Duration = 10.seconds
        /** The smallest deadline a core is started against. */
        val MIN_CORE_BUDGET: Duration = 5.seconds
        // Floor between catalogue re-syncs after a node refusal, so one walk's many refusals
        // trigger one fetch.
        val REFUSAL_SYNC_MIN_INTERVAL: Duration = 30.seconds
    }
}

/**
 * Runs one connect [block] of [controller] once the connect it replaces, [prev], has been
 * cancelled and has finished, so two walks never drive the tunnel at once. A failure that escapes
 * [block] ends in the error state; cancellation passes through.
 */
private suspend fun runConnect(
    prev: Job?,
    block: suspend () -> Unit,
    controller: DesktopVpnController,
    logContext: String,
) {
    prev?.cancelAndJoin()
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        UiLog.e(e, "DesktopVpnController: $logContext failed: ${e.message}")
        controller._state.value = VpnConnectionState.Error(e.message ?: "VPN connection failed", e.toAppError())
    }
}

/** What [DesktopKillSwitch.onCoreLostLocked] is told about a lost core. */
class CoreLoss(
    /** The tunnel was connected when the core was lost. */
    val connected: Boolean,
    /** The core process still answers. */
    val coreAlive: Boolean,
    /** A connect walk is running and owns the tunnel. */
    val walkRunning: Boolean,
)
