/*
 * Runs one background loop that waits for sign-in and network, then sweeps when a forced refresh
 * or an active demand is pending, after waiting out a busy engine or a connect in progress. A
 * sweep takes its targets from the connect planner, marks each cell pending or excluded, fetches
 * keys, builds one ping-core config with a loopback inbound per leg, starts the core, measures
 * each leg through its own port, and stops the core. Outcomes go both to the tracker and to the
 * cells map, while mode, cells and sweep progress are published as state flows. acquire and
 * forceRefresh reach the loop through a conflated channel, and nothing sweeps until start has been
 * called.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.VpnServer
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.server.AutoSpreadStore
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.LastGoodConnectionStore
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.isAddressRedacted
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.server.xdriveRows as catalogueXdriveRows
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.network.NetworkMonitor
import com.brivofen.vpn.LocalInbound
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.buildProbeConfig
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Measures the real delay of the servers a connect would try, through the ping core, while some
 * screen wants the figures ([acquire] with [RealDelayDemand.ACTIVE]) or on [forceRefresh]. A sweep
 * waits while signed out, offline, or while a connect is in progress, and repeats every
 * [SWEEP_INTERVAL_MILLIS]. The mode is [PingDisplayMode.REAL] once a sweep measured a server, and
 * [PingDisplayMode.TCP_FALLBACK] when the ping core could not run or no server answered.
 */
class RealDelaySweeper(private val deps: Deps) {

    /** Everything a sweep reads. */
    class Deps(
        val engine: RealDelayEngine,
        val httpFactory: OkHttpProxiedHttpFactory,
        val measurer: RealDelayMeasurer,
        val tracker: RealDelayTracker,
        val keyCache: ServerKeyCache,
        val keyFetcher: ProbeKeyFetcher,
        val servers: ServerRepository,
        val planner: ConnectionCandidatePlanner,
        val latencyTracker: ServerLatencyTracker,
        val workingSet: WorkingSetConnectSource,
        val protocolPreferences: ProtocolPreferences,
        val countryProvider: CountryProvider,
        val subscriptionSource: SubscriptionSource,
        val autoSpreadStore: AutoSpreadStore,
        val lastGoodStore: LastGoodConnectionStore,
        val networkMonitor: NetworkMonitor,
        val isLoggedIn: StateFlow<Boolean>,
        val vpnState: StateFlow<VpnConnectionState>,
        val connectedServerId: () -> String?,
        val isEngineBusy: () -> Boolean,
        val scope: CoroutineScope,
        val xdriveRows: Boolean = false,
        val automaticLegsClosed: () -> Boolean = { false },
        val log: (String) -> Unit = {},
    )

    /** A sweep's progress: [done] of [total] servers; [forced] by [forceRefresh]. */
    data class SweepState(val running: Boolean = false, val forced: Boolean = false, val done: Int = 0, val total: Int = 0)

    /**
     * Starts as TCP and becomes REAL only after a sweep measured at least one leg; a failed core
     * start or a sweep with no success sets TCP_FALLBACK, and clear resets it to TCP.
     */
    private val _mode = MutableStateFlow(PingDisplayMode.TCP)
    val mode: StateFlow<PingDisplayMode> = _mode.asStateFlow()

    private val _sweepState = MutableStateFlow(SweepState())
    val sweepState: StateFlow<SweepState> = _sweepState.asStateFlow()

    /**
     * Keyed by row id, so an xdrive row keeps its own cell even though its key is fetched by node
     * id; each sweep replaces the whole map, so servers no longer targeted drop out.
     */
    private val _cells = MutableStateFlow<Map<String, RealDelayCell>>(emptyMap())
    val cells: StateFlow<Map<String, RealDelayCell>> = _cells.asStateFlow()

    /**
     * Count of open ACTIVE handles; without a forced wake the loop sweeps only while this is above
     * zero.
     */
    private val activeDemands = AtomicInteger()
    /**
     * Conflated, so several signals sent before the loop selects collapse into the latest one; the
     * Boolean becomes the next pass's forced flag.
     */
    private val wake = Channel<Boolean>(Channel.CONFLATED)
    private var loop: Job? = null

    /** Holds [kind] of demand until the returned handle is closed. */
    fun acquire(kind: RealDelayDemand): AutoCloseable {
        if (kind == RealDelayDemand.PASSIVE) return AutoCloseable {}
        // Only the step from zero to one wakes the loop, and it sends false so the wake is not
        // treated as forced.
        if (activeDemands.incrementAndGet() == 1) wake.trySend(false)
        val closed = java.util.concurrent.atomic.AtomicBoolean(false)
        // The flag makes closing idempotent: with two ACTIVE handles the count is 2, and closing
        // the first one twice leaves 1.
        return AutoCloseable { if (closed.compareAndSet(false, true)) activeDemands.decrementAndGet() }
    }

    /** Sweeps now, whatever the demand. */
    fun forceRefresh() {
        // trySend on a conflated channel does not suspend; true lets the next pass sweep even with
        // no active demand.
        wake.trySend(true)
    }

    /** Forgets the figures: the node state was reset, so they may no longer hold. */
    fun clear() {
        _cells.value = emptyMap()
        _mode.value = PingDisplayMode.TCP
        deps.tracker.clear()
    }

    /** Starts the sweep loop (once). */
    @Synchronized
    fun start() {
        // Together with @Synchronized this check makes a second start a no-op.
        if (loop != null) return
        loop = deps.scope.launch {
            var forced = false
            while (true) {
                deps.isLoggedIn.first { it }
                deps.networkMonitor.isNetworkAvailable.first { it }
                // With no demand and no force, the pass goes straight to waiting for the next
                // wake.
                if (forced || activeDemands.get() > 0) {
                    // Polls once a second, so a sweep never begins while the engine is busy or the
                    // VPN is connecting.
                    while (deps.isEngineBusy() || deps.vpnState.value is VpnConnectionState.Connecting) delay(BUSY_POLL_MILLIS)
                    // A throwing sweep is logged and the loop carries on.
                    runCatching { sweep(forced) }.onFailure { deps.log("sweep failed: ${it.message}") }
                }
                // Waits for a wake or five minutes; a timeout yields false, so timed repeats sweep
                // only while an ACTIVE demand is held.
                forced = select {
                    wake.onReceive { it }
                    onTimeout(SWEEP_INTERVAL_MILLIS) { false }
                }
            }
        }
    }

    private suspend fun sweep(forced: Boolean) {
        val targets = targets()
        // A redacted address that is not xdrive is shown as Excluded and never measured; every
        // other target starts as Pending.
        _cells.value = targets.associate { (server, _) ->
            server.id to if (server.isAddressRedacted && !server.isXdrive) RealDelayCell.Excluded else RealDelayCell.Pending
        }
        val measurable = targets.filterNot { (server, _) -> server.isAddressRedacted && !server.isXdrive }
        // total counts every measurable server, but done only rises for measured legs, so servers
        // left Unavailable for want of a key keep done below total.
        _sweepState.value = SweepState(running = true, forced = forced, total = measurable.size)
        try {
            val legs = measurable.mapNotNull { (server, protocol) ->
                val nodeId = server.xdriveNodeId ?: server.id
                val key = deps.keyFetcher.keyFor(nodeId)
                if (key == null) setCell(server.id, RealDelayCell.Unavailable)
                key?.let { Triple(server, protocol, it) }
            }
            // With no keys nothing is started and the mode stays as it was; the outer finally
            // still clears running.
            if (legs.isEmpty()) return
            val credentials = deps.engine.newCredentials()
            // One port per leg by index: leg i is served on ports[i], which the measuring loop
            // uses again.
            val ports = deps.engine.reserveLoopbackPorts(legs.size)
            val config = buildProbeConfig(legs.mapIndexed { i, (_, _, key) ->
                LocalInbound(ports[i], credentials.user, credentials.password) to key
            })
            when (val started = deps.engine.start(config, deps.engine.protectionRequired())) {
                is EngineStart.Failed -> {
                    deps.log("ping core: ${started.reason}")
                    legs.forEach { (server, protocol, _) ->
                        deps.tracker.record(server.id, protocol, RealDelayOutcome.Inconclusive(RealDelayOutcome.InconclusiveReason.ENGINE))
                        setCell(server.id, RealDelayCell.Failed)
                    }
                    // The tracker gets Inconclusive ENGINE rather than Failed, so a core failure
                    // never confirms a server failure.
                    _mode.value = PingDisplayMode.TCP_FALLBACK
                    return
                }
                EngineStart.Ok -> Unit
            }
            var measured = 0
            try {
                legs.forEachIndexed { i, (server, protocol, _) ->
                    val outcome = deps.measurer.measure(deps.httpFactory.through(ports[i], credentials))
                    deps.tracker.record(server.id, protocol, outcome)
                    if (outcome is RealDelayOutcome.Measured) measured++
                    setCell(server.id, (outcome as? RealDelayOutcome.Measured)?.let { RealDelayCell.Value(it.warmMs) } ?: RealDelayCell.Failed)
                    _sweepState.update { it.copy(done = it.done + 1) }
                }
            } finally {
                // The core is stopped even when a measurement throws.
                deps.engine.stop()
            }
            // For example, ten legs with one measured still give REAL.
            _mode.value = if (measured > 0) PingDisplayMode.REAL else PingDisplayMode.TCP_FALLBACK
        } finally {
            _sweepState.update { it.copy(running = false) }
        }
    }

    /** The servers a connect would try first, plus the xdrive legs while they are open. */
    private suspend fun targets(): List<Pair<VpnServer, ConcreteProtocol>> {
        val pool = deps.workingSet.mergeForPlanning(deps.servers.cachedServers())
        val paid = paidPoolsAllowed(deps.subscriptionSource.tier.value, deps.subscriptionSource.tierConfirmed.value)
        val plan = deps.planner.plan(
            sorted = pool,
            preferred = null,
            protocolOrder = deps.protocolPreferences.protocolFlow.first(),
            homeCountryCode = deps.countryProvider.isoCountry(),
            recentProbeResults = deps.latencyTracker.warmEffectiveLatency(pool),
            offlineNodeIds = deps.workingSet.offlineNodes(),
            paidPoolsAllowed = paid,
        )
        // Keeps only XRAY plan entries, one per server, skips the connected server and caps the
        // list at MAX_SERVERS.
        val planned = plan.filter { it.protocol == ConcreteProtocol.XRAY }.map { it.server }.distinctBy { it.id }
            .filter { it.id != deps.connectedServerId() }.take(MAX_SERVERS)
        // Active, unlocked redacted servers outside the plan are added, so they get a cell too.
        val redacted = pool.filter { it.isAddressRedacted && it.isActive && !it.locked && it !in planned }
        // Xdrive rows appear only when the flag is set and the automatic legs are not closed;
        // locked rows are dropped.
        val xdrive = if (deps.xdriveRows && !deps.automaticLegsClosed()) catalogueXdriveRows(pool, paid).filterNot { it.locked } else emptyList()
        return planned.map { it to ConcreteProtocol.XRAY } + redacted.map { it to ConcreteProtocol.XRAY } +
            xdrive.map { it to ConcreteProtocol.XRAY_XDRIVE }
    }

    private fun setCell(serverId: String, cell: RealDelayCell) {
        // update retries on contention, so cells set concurrently are not lost.
        _cells.update { it + (serverId to cell) }
    }

    private companion object {
        /**
         * Five minutes between timed sweeps.
         */
        const val SWEEP_INTERVAL_MILLIS = 5 * 60 * 1000L
        const val BUSY_POLL_MILLIS = 1_000L
        const val MAX_SERVERS = 24
    }
}
