package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.core.error.EngineBlockKind
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.realdelay.markRouteTornDown
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ServerRepository
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.XrayGeoAssets
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DesktopVpnController(
    private val serverRepository: ServerRepository,
    private val scope: CoroutineScope,
    private val serverKeyCache: ServerKeyCache? = null,
) : VpnController {

    /**
     * Starts Disconnected, so hasLiveTunnel() is false until a connect begins.
     */
    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)

    private val _rulesetsDegraded = MutableStateFlow(false)

    /**
     * The in-flight connect attempt. @Volatile because it is read on a different thread than the
     * one that writes it.
     */
    @Volatile private var connectJob: Job? = null

    /**
     * The multi-hop route the controller last claimed; taken and released exactly once by
     * [releaseActiveMultiHopRoute]. Volatile: written and read on different threads.
     */
    @Volatile private var activeRoute: com.brivofen.data.multihop.MultiHopRoute? = null

    /**
     * When the catalogue was last re-fetched because a node refused us, so a burst of refusals
     * doesn't fire a sync per refusal — only the first re-syncs. Monotonic; null = never.
     */
    private var lastRefusalCatalogueSync: TimeMark? = null

    private fun refreshCatalogueAfterRefusal() {
        val last = lastRefusalCatalogueSync
        // A null mark means no refusal has re-synced yet, so the first refusal always goes
        // through; later ones within REFUSAL_SYNC_MIN_INTERVAL of it return here.
        if (last != null && last.elapsedNow() < REFUSAL_SYNC_MIN_INTERVAL) return
        // The mark is taken before the sync starts, so refusals arriving while that sync is still
        // running are throttled too.
        lastRefusalCatalogueSync = TimeSource.Monotonic.markNow()
        // A failed sync is swallowed and leaves the mark in place, so it is not retried until a
        // minute has passed.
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
        serverKeyCache?.let { markRouteTornDown(it, route.entryServerId, route.exitServerId) }
        // The route is marked torn down both before and after this launch, so the cache shows it
        // as gone while the release is still in flight.
        scope.launch {
            serverRepository.multiHopDisconnect(route.id)
                .onFailure { UiLog.w("Failed to release multi-hop route: ${it.message}") }
            // Mark it again once the release has finished, whether it succeeded or not.
            serverKeyCache?.let { markRouteTornDown(it, route.entryServerId, route.exitServerId) }
        }
    }

    /** Whether a connect is in flight. Reads @Volatile [connectJob]. */
    internal fun isEngineBusy(): Boolean = connectJob?.isActive == true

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
     * MIN_CORE_BUDGET is the connect budget with fraction and random both 0.0, plus one more
     * second.
     */
    private companion object {
        /** One budget caps the entire walk, not each node. */
        val WALK_BUDGET = DesktopTunnel.SUPPRESSED_COMBINATION_FAILURE
        /** A remaining-budget floor below which a candidate is not started. */
        val MIN_CANDIDATE_BUDGET = 3.seconds
        /** The smallest deadline a core is started against. */
        val MIN_CORE_BUDGET = DesktopTunnel.connectBudget(fraction = 0.0, random = 0.0) + 1.seconds
        // Floor between catalogue re-syncs after a node refusal, so one walk's many refusals
        // trigger one fetch.
        val REFUSAL_SYNC_MIN_INTERVAL = 1.minutes
    }
}
