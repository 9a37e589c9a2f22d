package com.brivofen.data.realdelay

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The latest real-delay verdicts: server id to whether traffic went through it. */
fun interface RealDelayVerdictSource {
    fun snapshot(): Map<String, Boolean>
}

/**
 * Remembers, per server, whether the last real-delay probe got traffic through it. Connect planning
 * reads the verdicts; a verdict older than [VERDICT_TTL_MILLIS] no longer counts. Failures seen
 * while the network is down are not recorded: they say nothing about the server.
 */
class RealDelayTracker(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    private val isNetworkAvailable: () -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
) : RealDelayVerdictSource {
    private class Verdict(val ok: Boolean, val atMillis: Long)

    private val verdicts = ConcurrentHashMap<String, Verdict>()
    private val version = MutableStateFlow(0L)

    /** Bumped on every change of the verdicts. */
    val verdictVersion: StateFlow<Long> = version.asStateFlow()

    fun record(serverId: String, ok: Boolean) {
        if (!ok && !isNetworkAvailable()) return
        verdicts[serverId] = Verdict(ok, now())
        version.value++
    }

    fun clear() {
        verdicts.clear()
        version.value++
    }

    override fun snapshot(): Map<String, Boolean> {
        val oldest = now() - VERDICT_TTL_MILLIS
        return verdicts.filterValues { it.atMillis >= oldest }.mapValues { it.value.ok }
    }

    private companion object {
        const val VERDICT_TTL_MILLIS = 15 * 60 * 1000L
    }
}
