/*
 * Real delay: the time an HTTP request takes through a server's tunnel, measured by a separate
 * "ping" core. Unlike the TCP handshake it proves the server carries traffic. The tracker keeps the
 * last outcome per server and protocol; connect planning reads the verdicts.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.server.ConcreteProtocol
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** How a real-delay measurement ended. */
sealed interface RealDelayOutcome {
    /** Traffic went through; [warmMs] is the delay of a request on a warm connection. */
    data class Measured(val warmMs: Int, val usedFallback: Boolean = false) : RealDelayOutcome

    data class Failed(val kind: FailureKind) : RealDelayOutcome

    /** An answer came, but not the expected one (a captive portal or a block page). */
    data class NonSuccess(val httpStatus: Int) : RealDelayOutcome

    /** The measurement says nothing about the server. */
    data class Inconclusive(val reason: InconclusiveReason) : RealDelayOutcome

    enum class FailureKind { CONNECT, TIMEOUT, PROTOCOL }

    enum class InconclusiveReason { OFFLINE, ENGINE, FROZEN }
}

/** One recorded outcome. A failure is [confirmedFailure] once it repeats. */
data class RealDelayEntry(
    val outcome: RealDelayOutcome,
    val at: TimeMark,
    val confirmedFailure: Boolean = false,
)

data class RealDelayKey(val serverId: String, val protocol: ConcreteProtocol)

/** The latest real-delay verdicts: server id to whether traffic went through it. */
fun interface RealDelayVerdictSource {
    fun snapshot(): Map<String, Boolean>
}

/**
 * Connects disturb the measurements (the ping core and the tunnel share the network), so a
 * connect freezes the verdicts for [FREEZE]: failures seen meanwhile are not recorded.
 */
object RealDelayInterlock {
    private val FREEZE = 20.seconds

    @Volatile
    private var enteredAt: TimeMark? = null

    fun connectPathEntered(@Suppress("UNUSED_PARAMETER") context: String) {
        enteredAt = TimeSource.Monotonic.markNow()
    }

    fun isFrozen(): Boolean = enteredAt?.let { it.elapsedNow() < FREEZE } == true
}

/**
 * The outcomes per server and protocol. A server counts as verified while a measurement is at most
 * [VERIFIED_FOR] old, and as failed while a confirmed failure is at most [FAILED_FOR] old. Failures
 * while the network is down become inconclusive.
 */
class RealDelayTracker(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    private val isNetworkAvailable: () -> Boolean,
) : RealDelayVerdictSource {
    private val entries = ConcurrentHashMap<RealDelayKey, RealDelayEntry>()
    private val _results = MutableStateFlow<Map<RealDelayKey, RealDelayEntry>>(emptyMap())
    val results: StateFlow<Map<RealDelayKey, RealDelayEntry>> = _results.asStateFlow()

    private val version = MutableStateFlow(0L)

    /** Bumped on every change of the verdicts. */
    val verdictVersion: StateFlow<Long> = version.asStateFlow()

    fun record(serverId: String, protocol: ConcreteProtocol, outcome: RealDelayOutcome) {
        val key = RealDelayKey(serverId, protocol)
        val effective = when {
            outcome !is RealDelayOutcome.Failed -> outcome
            !isNetworkAvailable() -> RealDelayOutcome.Inconclusive(RealDelayOutcome.InconclusiveReason.OFFLINE)
            RealDelayInterlock.isFrozen() -> RealDelayOutcome.Inconclusive(RealDelayOutcome.InconclusiveReason.FROZEN)
            else -> outcome
        }
        val confirmed = effective is RealDelayOutcome.Failed && entries[key]?.outcome is RealDelayOutcome.Failed
        entries[key] = RealDelayEntry(effective, TimeSource.Monotonic.markNow(), confirmed)
        publish()
    }

    /** Forgets everything (after a reset of the node state). */
    fun clear() {
        entries.clear()
        publish()
    }

    override fun snapshot(): Map<String, Boolean> {
        val verdicts = HashMap<String, Boolean>()
        for ((key, entry) in entries) {
            val age = entry.at.elapsedNow()
            when {
                entry.outcome is RealDelayOutcome.Measured && age <= VERIFIED_FOR -> verdicts[key.serverId] = true
                entry.outcome is RealDelayOutcome.Failed && entry.confirmedFailure && age <= FAILED_FOR ->
                    verdicts.putIfAbsent(key.serverId, false)
            }
        }
        return verdicts
    }

    @Synchronized
    private fun publish() {
        _results.value = HashMap(entries)
        version.value++
    }

    private companion object {
        val VERIFIED_FOR = 15.minutes
        val FAILED_FOR = 10.minutes
    }
}
