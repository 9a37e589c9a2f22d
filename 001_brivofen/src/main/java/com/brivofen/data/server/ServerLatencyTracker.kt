package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.network.probe.LatencyProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The servers' ping figures: the TCP connect time from this machine to each server that shows its
 * address. A figure is measured again once older than [STALE_AFTER_MILLIS], or on a forced
 * refresh.
 */
class ServerLatencyTracker(
    private val probe: LatencyProbe,
    private val scope: CoroutineScope,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** One measurement; [latencyMs] is `null` when the server did not answer. */
    data class LatencyEntry(override val latencyMs: Int?, val measuredAtMillis: Long) : LatencyFigure

    private val _results = MutableStateFlow<Map<String, LatencyEntry>>(emptyMap())
    val results: StateFlow<Map<String, LatencyEntry>> = _results.asStateFlow()

    private val _inProgress = MutableStateFlow(false)
    val inProgress: StateFlow<Boolean> = _inProgress.asStateFlow()

    private var job: Job? = null
    private val parallel = Semaphore(PARALLEL_PROBES)

    /** Measures the [servers] whose figure is missing or stale (all of them when [forceRefresh]). */
    @Synchronized
    fun refresh(servers: List<VpnServer>, forceRefresh: Boolean = false) {
        val oldest = now() - STALE_AFTER_MILLIS
        val due = servers.filter { server ->
            measurable(server) && (forceRefresh || (_results.value[server.id]?.measuredAtMillis ?: Long.MIN_VALUE) < oldest)
        }
        if (due.isEmpty() || job?.isActive == true && !forceRefresh) return
        job?.cancel()
        job = scope.launch {
            _inProgress.value = true
            try {
                measure(due)
            } finally {
                _inProgress.value = false
            }
        }
    }

    /** Measures [servers] now and returns their figures (server id to milliseconds, answers only). */
    suspend fun measure(servers: List<VpnServer>): Map<String, Int> = servers.filter(::measurable).map { server ->
        scope.async {
            val ms = parallel.withPermit { probe.probe(dialHost(server)!!, PROBE_PORT) }?.toInt()
            _results.update { it + (server.id to LatencyEntry(ms, now())) }
            ms?.let { server.id to it }
        }
    }.awaitAll().filterNotNull().toMap()

    /** The fresh figures of [servers] that answered: what connect planning ranks by. */
    fun warmEffectiveLatency(servers: List<VpnServer>): Map<String, Int> {
        val oldest = now() - STALE_AFTER_MILLIS
        val results = _results.value
        return servers.mapNotNull { server ->
            results[server.id]?.takeIf { it.measuredAtMillis >= oldest }?.latencyMs?.let { server.id to it }
        }.toMap()
    }

    private fun measurable(server: VpnServer) = server.isActive && !server.isSyntheticRow && dialHost(server) != null

    private fun dialHost(server: VpnServer): String? =
        listOf(server.host, server.ipAddress, server.address).firstOrNull { !it.isNullOrBlank() }

    private companion object {
        const val STALE_AFTER_MILLIS = 5 * 60 * 1000L
        const val PARALLEL_PROBES = 8
        const val PROBE_PORT = 443
    }
}
