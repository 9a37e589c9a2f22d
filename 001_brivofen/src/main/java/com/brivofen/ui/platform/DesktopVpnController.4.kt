package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.server.ConnectionCandidate
import com.brivofen.data.server.FailureCooldownStore
import com.brivofen.data.server.ServerRepository
import com.brivofen.ui.platform.tunnel.CoreDeadline
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

/** Desktop implementation of the shared [VpnController] contract. */
class DesktopVpnController(
    private val serverRepository: ServerRepository,
    private val failureCooldownStore: FailureCooldownStore,
    private val _connectedServer: MutableStateFlow<VpnServer?>,
) : VpnController {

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
        val queue = candidates.take(6).iterator()
        // Stays the reported failure when no attempt ends in Failed, for example when the first
        // attempt returns null.
        var lastFailure: Throwable = AppError.Vpn.ConnectionFailed
        var connected = false
        var stopped = false
        // A candidate starts only while at least MIN_CANDIDATE_BUDGET (5 s) of the 60 s budget
        // remains, so no attempt begins with less than 5 s left.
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
        } else {
            attemptApiCandidate(tunnel, candidate, deadline)
        }

    private companion object {
        val WALK_BUDGET: Duration = 60.seconds
        val MIN_CANDIDATE_BUDGET: Duration = 5.seconds
    }
}
