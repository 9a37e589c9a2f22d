package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.server.ConnectScoring
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Desktop [VpnController]: drives the [DesktopTunnel] and exposes the shared
 * [VpnController] StateFlows. Every entry point is a no-op (reported through
 * engineUnavailable) when no tunnel is available.
 */
class DesktopVpnController(
    private val tunnel: DesktopTunnel?,
    private val serverRepository: ServerRepository,
    private val protocolPreferences: ProtocolPreferences,
    private val vaultDnsPreferences: VaultDnsPreferences,
    private val siteBypassPreferences: SiteBypassPreferences,
    private val connectionCandidatePlanner: ConnectionCandidatePlanner,
    private val workingSetConnectSource: WorkingSetConnectSource,
    private val connectScoring: ConnectScoring,
    private val lastGoodConnectionStore: LastGoodConnectionStore,
    private val failureCooldownStore: FailureCooldownStore,
    private val countryProvider: CountryProvider,
    private val subscriptionSource: SubscriptionSource,
    private val scope: CoroutineScope,
    private val serverKeyCache: ServerKeyCache? = null,
) : VpnController {

    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)
    override val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

    private val _connectedServer = MutableStateFlow<VpnServer?>(null)
    override val connectedServer: StateFlow<VpnServer?> = _connectedServer.asStateFlow()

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
    private var lastRefusalCatalogueSync: TimeMark? = null

    private val _rulesetsDegraded = MutableStateFlow(false)
    override val rulesetsDegraded: StateFlow<Boolean> = _rulesetsDegraded.asStateFlow()

    private val engineLock = Mutex()

    /** The in-flight connect job. */
    @Volatile
    private var connectJob: Job? = null

    @Volatile
    private var activeRoute: MultiHopRoute? = null

    init {
        // Route, server and hop target are cleared before the state flips to Disconnected. That
        // way, observers reacting to Disconnected never see a stale server.
        tunnel?.setOnUnexpectedExit { exitCode, lastLines ->
            UiLog.w("DesktopVpnController: tunnel exited unexpectedly (code $exitCode): $lastLines")
            activeRoute = null
            _connectedServer.value = null
            _multiHopTarget.value = null
            _state.value = VpnConnectionState.Disconnected
        }
        // This runs directly on scope rather than through launchConnect. It re-walks from the
        // currently connected server with nothing avoided.
        tunnel?.setOnSteeringLost {
            scope.launch {
                // The callback is only registered on a non-null tunnel, so the elvis only narrows
                // the type.
                val liveTunnel = tunnel ?: return@launch
                walkReachability(liveTunnel, _connectedServer.value, emptyList())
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

    /**
     * WALK_BUDGET spread over at most 6 candidates averages 20 seconds each (2 minutes / 6). That
     * stays above the 10-second MIN_CANDIDATE_BUDGET.
     */
    private companion object {
        const val MAX_WALK_CANDIDATES = 6
        val WALK_BUDGET: Duration = 2.minutes
        val MIN_CANDIDATE_BUDGET: Duration = 10.seconds
        val MIN_CORE_BUDGET: Duration = 5.seconds
        val REFUSAL_SYNC_MIN_INTERVAL: Duration = 30.seconds
    }
}
