package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.realdelay.RealDelayTracker
import com.brivofen.data.settings.ProtocolPreference

/**
 * Orders the attempts of a connect walk.
 *
 * A chosen server ([plan]'s `preferred`) goes first on every rung of its ladder, followed by the
 * other servers of its country. Without one, the servers the account may use are ranked: servers
 * cooling down after a failure from this country go last, then those whose last real-delay probe
 * failed (and, unless [includeUnverified], those never probed); within a rank the last server that
 * worked from this country leads, then the lowest latency, then the lowest load. Servers within
 * [SPREAD_MARGIN_MS] of the best take turns leading ([AutoSpreadStore]) while no last-good server
 * leads. The candidates then go rung by rung, the working set's links first: every ranked server
 * on one rung, then on the next.
 */
class ConnectionCandidatePlanner(
    private val lastGoodStore: LastGoodConnectionStore,
    private val failureStore: FailureCooldownStore,
    private val autoSpreadStore: AutoSpreadStore,
    private val log: (() -> String) -> Unit = {},
    private val realDelayTracker: RealDelayTracker? = null,
    private val includeUnverified: Boolean = true,
    /** Whether MASQUE is offered here; a MASQUE choice falls back to automatic otherwise. */
    val masqueLegAllowed: Boolean = false,
) {
    suspend fun plan(
        sorted: List<VpnServer>,
        preferred: VpnServer?,
        protocolOrder: ProtocolPreference,
        homeCountryCode: String,
        recentProbeResults: Map<String, Int> = emptyMap(),
        avoidServerIds: List<String> = emptyList(),
        offlineNodeIds: Map<String, Set<ConcreteProtocol>> = emptyMap(),
        paidPoolsAllowed: Boolean,
    ): List<ConnectionCandidate> {
        val ladder = protocolLadder(protocolOrder.effective(masqueLegAllowed))
        val avoid = avoidServerIds.toSet()
        val eligible = sorted.filter {
            !it.isSyntheticRow && it.id !in avoid && !isInadmissible(it, paidPoolsAllowed, offlineNodeIds)
        }
        val head = preferred?.takeIf { it.id !in avoid }
        val pool = if (preferred == null) eligible else eligible.filter {
            it.countryCode.equals(preferred.countryCode, ignoreCase = true) && it.id != preferred.id
        }
        val ranked = rank(pool, homeCountryCode, recentProbeResults, spread = preferred == null)

        val candidates = mutableListOf<ConnectionCandidate>()
        head?.let { server -> dialable(ladder, server, offlineNodeIds).mapTo(candidates) { ConnectionCandidate(server, it) } }
        val (stored, api) = ladder.partition { it.desiredProtocol.isWorkingSetOnly }
        for (intent in stored + api) {
            for (server in ranked) {
                if (intent in dialable(ladder, server, offlineNodeIds)) candidates += ConnectionCandidate(server, intent)
            }
        }
        log { "planned ${candidates.size} candidates from ${pool.size} servers (preferred=${preferred?.id})" }
        return candidates
    }

    private fun dialable(ladder: List<ConnectIntent>, server: VpnServer, offline: Map<String, Set<ConcreteProtocol>>) =
        dialableOn(ladder, offline[server.id]).filter {
            it.desiredProtocol != ConcreteProtocol.MASQUE || server.servesMasque
        }

    private suspend fun rank(
        pool: List<VpnServer>,
        countryKey: String,
        latency: Map<String, Int>,
        spread: Boolean,
    ): List<VpnServer> {
        val cooling = failureStore.coolingDown(countryKey)
        val verdicts = realDelayTracker?.snapshot().orEmpty()
        val lastGood = lastGoodStore.get(countryKey)?.serverId
        fun group(server: VpnServer): Int = when {
            server.id in cooling -> 3
            verdicts[server.id] == false -> 2
            verdicts[server.id] == null && !includeUnverified -> 1
            else -> 0
        }
        val ranked = pool.sortedWith(
            compareBy<VpnServer> { group(it) }
                .thenBy { if (it.id == lastGood) 0 else 1 }
                .thenBy(nullsLast()) { latency[it.id] }
                .thenBy { it.load },
        )
        val leader = ranked.firstOrNull() ?: return ranked
        val best = latency[leader.id]
        if (!spread || leader.id == lastGood || best == null) return ranked
        val ties = ranked.takeWhile { group(it) == group(leader) && (latency[it.id] ?: Int.MAX_VALUE) - best <= SPREAD_MARGIN_MS }
        if (ties.size < 2) return ranked
        val turn = autoSpreadStore.nextTurn(countryKey) % ties.size
        return ties.drop(turn) + ties.take(turn) + ranked.drop(ties.size)
    }

    private companion object {
        const val SPREAD_MARGIN_MS = 20
    }
}
