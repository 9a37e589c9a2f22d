/*
 * Returns a map from server id to latency figure for the planner. It takes the tracker's warm
 * figures for usable servers and adds figures from probes of servers that have none, run
 * concurrently.
 */
package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.network.probe.LatencyProbe
import com.brivofen.data.settings.ProtocolPreference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The latency figures a connect is planned with ([ConnectionCandidatePlanner.plan]'s
 * `recentProbeResults`): the tracker's fresh figures, plus a quick probe of up to [PROBE_LIMIT]
 * usable servers that have none yet (the chosen server first).
 */
class ConnectScoring(
    planner: ConnectionCandidatePlanner,
    private val latencyTracker: ServerLatencyTracker,
    private val probe: LatencyProbe,
    private val log: (String) -> Unit = {},
) {
    suspend fun probeAndScore(
        sorted: List<VpnServer>,
        preferred: VpnServer?,
        protocolOrder: ProtocolPreference,
        homeCountryCode: String,
        offlineNodeIds: Map<String, Set<ConcreteProtocol>>,
        avoidServerIds: List<String>,
        paidPoolsAllowed: Boolean,
    ): Map<String, Int> {
        // Synthetic rows, avoided ids and inadmissible servers are dropped here, so neither the
        // warm nor the probed figures name them.
        val usable = sorted.filter {
            !it.isSyntheticRow && it.id !in avoidServerIds && !isInadmissible(it, paidPoolsAllowed, offlineNodeIds)
        }
        val warm = latencyTracker.warmEffectiveLatency(usable)
        // The preferred server goes first so that it is among the probed ones when more than
        // PROBE_LIMIT lack figures; for example, with 20 such servers only the first 12 are
        // probed.
        val pool = listOfNotNull(preferred) + usable.filter { it.id != preferred?.id }
        // A server with a null or blank host is skipped, because the probe needs the host.
        val unscored = pool.filter { it.id !in warm && !it.host.isNullOrBlank() }.take(PROBE_LIMIT)
        if (unscored.isEmpty()) return warm
        val probed = coroutineScope {
            // A probe that returns null is dropped, so that server stays out of the result.
            unscored.map { server ->
                async { probe.probe(server.host!!, PROBE_PORT, PROBE_TIMEOUT_MILLIS)?.let { server.id to it.toInt() } }
            }.awaitAll().filterNotNull().toMap()
        }
        log("ConnectScoring: $protocolOrder from $homeCountryCode, probed ${unscored.size}, answered ${probed.size}")
        // Probed ids were picked only from servers missing in warm, so the two maps never clash.
        return warm + probed
    }

    private companion object {
        const val PROBE_LIMIT = 12
        const val PROBE_PORT = 443
        const val PROBE_TIMEOUT_MILLIS = 1_500
    }
}
