package com.brivofen.ui.main

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Heals a tunnel that still reports connected while session checks reach the gateway only
 * around it: once the bypass answers of one session grow by [DEAD_TUNNEL_ANSWERS], the tunnel
 * is reconnected, at most [MAX_HEALS] times per [HEAL_WINDOW].
 */
class DeadTunnelHealer(
    private val vpnController: VpnController,
    private val authRepository: AuthRepository,
    private val entitlementRefresh: EntitlementRefresh
) {

    /**
     * Start marks of recent heals, oldest first. It is only touched through mayHeal.
     */
    private val heals = ArrayDeque<TimeMark>()

    /** Idempotent: a second start while one is running is a no-op. */
    suspend fun run() {
        // The atomic compare-and-set lets only one of two concurrent starts pass; the loser
        // returns at once without watching.
        if (!healerRunning.compareAndSet(false, true)) return
        try {
            watch()
        } finally {
            // Release the guard so a later start can run a new instance.
            healerRunning.value = false
        }
    }

    private suspend fun watch() = coroutineScope {
        var session: Long? = null
        var baseline = 0
        var healJob: Job? = null

        combine(vpnController.state, authRepository.tunnelBypassAnswers) { state, answers ->
            state to answers
        }.collect { (state, answers) ->
            val connected = state as? VpnConnectionState.Connected
            // Follow the answer count down when it drops, so later deltas compare against
            // the current value.
            if (answers < baseline) baseline = answers
            if (connected == null) {
                session = null
                return@collect
            }
            // connectedAt tells tunnels apart: a reconnect yields a new value and so a new
            // baseline.
            if (session == null || connected.connectedAt != session) {
                // First observation of this tunnel: start a fresh baseline.
                session = connected.connectedAt
                baseline = answers
                return@collect
            }
            // With a baseline of 4, an answer count of 5 waits and a count of 6 reaches the
            // threshold of 2.
            if (answers - baseline < DEAD_TUNNEL_ANSWERS) return@collect
            // While a heal runs, return before the baseline is consumed, so answers seen meanwhile
            // still count afterwards.
            if (healJob?.isActive == true) return@collect
            // Consume this evidence so a further heal needs fresh answers.
            baseline = answers

            // A granted heal is counted as soon as it is granted, even if it later fails. The
            // baseline is already consumed, so a refused heal needs 2 fresh answers before it is
            // tried again.
            if (!mayHeal()) {
                UiLog.w(
                    "DeadTunnelHealer: the tunnel carries nothing, but " +
                        "$MAX_HEALS heals already ran in $HEAL_WINDOW"
                )
                return@collect
            }
            // The heal runs in its own job so collect keeps reading states during the reconnect.
            // Being a child of coroutineScope, it also keeps watch from returning until it ends.
            healJob = launch { healGuarded(connected, answers) }
        }
    }

    /** A failed heal must not kill the watcher: the next dead tunnel still heals. */
    internal suspend fun healGuarded(connected: VpnConnectionState.Connected, answers: Int) {
        try {
            heal(connected, answers)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the enclosing scope can still stop this job.
            if (t is CancellationException) throw t
            UiLog.e(t, "DeadTunnelHealer: the reconnect failed")
        }
    }

    /**
     * Logs the dead tunnel, then reconnects: a multi-hop route re-dials its countries; a
     * single-hop tunnel is stopped, entitlements are re-read, and a new connect avoids the
     * server that carried nothing.
     */
    private suspend fun heal(connected: VpnConnectionState.Connected, answers: Int) {
        // Read before the disconnect below. A multi-hop tunnel leaves this null, so nothing is
        // excluded.
        val server = connected.takeUnless { it.isMultiHop }
            ?.let { vpnController.connectedServer.value }
        UiLog.w(
            "DeadTunnelHealer: $answers session checks reached the gateway only around the " +
                "tunnel — reconnecting"
        )
        DiagnosticLog.log(
            DiagnosticLevel.WARNING,
            DiagnosticCategory.VPN,
            "Tunnel carries nothing",
            linkedMapOf(
                "server" to if (connected.isMultiHop) {
                    "route"
                } else {
                    server?.id?.takeIf { it.isNotEmpty() } ?: "unknown"
                },
                "multihop" to connected.isMultiHop.toString(),
                "bypass_answers" to answers.toString()
            )
        )
        if (connected.isMultiHop) {
            val entry = connected.entryCountry
            val exit = connected.exitCountry
            // Without both countries there is nothing to dial.
            if (!entry.isNullOrBlank() && !exit.isNullOrBlank()) {
                vpnController.reconnectMultiHop(entry, exit)
            }
            return
        }

        vpnController.disconnect()
        // Bounded wait for the tunnel to come to rest.
        withTimeoutOrNull(STOP_WAIT) { vpnController.state.first { it.isAtRest() } }
        // Re-read entitlements before reconnecting, bounded by REREAD_BUDGET; stop early once
        // the working set was walked and nothing is left unanswered.
        withTimeoutOrNull(REREAD_BUDGET) {
            // Each try waits 2 s before reading, so three tries take at least 6 s. The 30 s budget
            // caps slow reads.
            repeat(REREAD_ATTEMPTS) {
                delay(NETWORK_SETTLE)
                val reread = entitlementRefresh.rereadAll()
                val walked = reread.workingSet is WorkingSetRefresh.Updated ||
                    reread.workingSet is WorkingSetRefresh.Unchanged
                if (walked && reread.unanswered.isEmpty()) return@withTimeoutOrNull
                UiLog.w(
                    "DeadTunnelHealer: re-read not answered yet " +
                        "(working set ${reread.workingSet}, ${reread.unanswered})"
                )
            }
        }
        // Only connect from rest, and avoid the server that carried nothing.
        if (!vpnController.state.value.isAtRest()) return
        // With no server id known, the exclusion list is empty.
        vpnController.connectWithReachability(null, listOfNotNull(server?.id))
    }

    /** At most [MAX_HEALS] heals within any [HEAL_WINDOW]. */
    internal fun mayHeal(): Boolean {
        // Drop marks older than the window. With marks at 0, 10 and 20 minutes, a heal at 25 is
        // refused; at 31 the first mark expires and the heal is allowed.
        while (heals.isNotEmpty() && heals.first().elapsedNow() > HEAL_WINDOW) {
            heals.removeFirst()
        }
        if (heals.size >= MAX_HEALS) return false
        heals.addLast(TimeSource.Monotonic.markNow())
        return true
    }

    internal fun VpnConnectionState.isAtRest(): Boolean =
        this is VpnConnectionState.Disconnected || this is VpnConnectionState.Error

    private companion object {
        /** Bypass answers over the session baseline that mark the tunnel as dead. */
        const val DEAD_TUNNEL_ANSWERS = 2

        /** Heals allowed per [HEAL_WINDOW]. */
        const val MAX_HEALS = 3

        /** Re-reads in one heal, bounded by [REREAD_BUDGET]. */
        const val REREAD_ATTEMPTS = 3

        val HEAL_WINDOW = 30.minutes
        val STOP_WAIT = 10.seconds
        val REREAD_BUDGET = 30.seconds

        /** Pause before each re-read. */
        val NETWORK_SETTLE = 2.seconds
    }
}

/**
 * This flag lives at file level, so at most one watcher runs in the process, whichever instance
 * starts it.
 */
private val healerRunning = MutableStateFlow(false)
