package com.brivofen.ui.platform

import com.brivofen.core.error.AppError

/**
 * One connect attempt's failure counters, reduced from per-attempt failure signals.
 *
 * Intercept verdicts on two distinct servers settle the question as
 * [AppError.Vpn.TrafficIntercepted]. Repeated silent stalls, or a spawn stall,
 * are a transport failure ([AppError.Vpn.EngineStalled]), not an interceptor.
 *
 * No-traffic counts as a probe failure yet never settles a verdict by itself.
 */
internal class WalkLedger {
    private val interceptedServers = HashSet<String>()
    private var silentStalls = 0
    private var otherFailures = 0
    private var probeFailures = 0

    /**
     * Reduce one failed attempt's signal. Returns the accrued verdict (a second
     * distinct intercepted server, a spawn stall, or repeated silent stalls), or
     * null while the evidence does not settle anything yet.
     */
    fun record(serverId: String, signal: FailureSignal): AppError.Vpn? {
        when (signal) {
            FailureSignal.INTERCEPTED -> {
                // A set, so repeated intercepts on one server count once: A, A stays below quorum;
                // A then B reaches it.
                interceptedServers += serverId
                probeFailures++
            }
            FailureSignal.NO_TRAFFIC -> probeFailures++
            FailureSignal.SILENT_STALL -> {
                silentStalls++
                otherFailures++
            }
            FailureSignal.SPAWN_STALL -> otherFailures++
            FailureSignal.NEUTRAL -> Unit
            // Unclassified failures count as other failures, so the walk cannot end as
            // NoTunnelTraffic.
            FailureSignal.NONE -> otherFailures++
        }
        return when {
            // Interception is checked first, so it wins over a spawn stall reported in the same
            // call.
            interceptedServers.size >= INTERCEPTION_QUORUM -> AppError.Vpn.TrafficIntercepted
            signal == FailureSignal.SPAWN_STALL || silentStalls >= SILENT_STALL_LIMIT ->
                AppError.Vpn.EngineStalled
            else -> null
        }
    }

    /**
     * Pick the verdict to surface for an exhausted walk: interception when enough
     * distinct servers were intercepted, no-traffic when every failure was a probe
     * miss, else the last per-entry failure.
     */
    fun verdict(lastFailure: Throwable): Throwable = when {
        interceptedServers.size >= INTERCEPTION_QUORUM -> AppError.Vpn.TrafficIntercepted
        // Example: three no-traffic attempts plus one intercept on a single server give
        // NoTunnelTraffic; any silent stall, spawn stall or NONE falls back to lastFailure.
        otherFailures == 0 && probeFailures > 0 -> AppError.Vpn.NoTunnelTraffic
        else -> lastFailure
    }

    private companion object {
        /** Distinct intercepted servers that settle the walk into a verdict. */
        const val INTERCEPTION_QUORUM = 2

        /** Silent stalls after which the failure counts as a transport failure. */
        const val SILENT_STALL_LIMIT = 2
    }
}
