/*
 * Watches the VPN connection and, while it is connected to a server marked as a whitelist-quota
 * leg, keeps refreshing that quota and disconnects the tunnel once the repository reports the
 * allowance used up. Two nested collectLatest layers, first on connected status and then on the
 * controller's connected server, make any disconnect or server change cancel the running guard.
 * Inside the guard, a refresh loop runs beside a wait on quota state. The first refusal stops the
 * loop, records the teardown, logs a diagnostic and disconnects on the main dispatcher.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.ui.auth.SESSION_CHECK_INTERVAL
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val FREE_TAIL_POLL_INTERVAL = 15.seconds

/**
 * A plan counts as near its limit below whichever is larger: this floor or a tenth of the limit. A
 * 50_000_000 limit gives 5_000_000, so the floor wins; a 500_000_000 limit gives 50_000_000.
 */
private const val FREE_TAIL_FLOOR_BYTES = 10_000_000L

private const val FREE_TAIL_SHARE_DIVISOR = 10L

fun disconnectTunnelWhenWhitelistQuotaExhausted(
    scope: CoroutineScope,
    connectionState: Flow<VpnConnectionState>,
    quota: () -> WhitelistQuotaRepository,
    controller: () -> VpnController,
    subscription: () -> SubscriptionSource?,
    pollInterval: Duration = SESSION_CHECK_INTERVAL,
) {
    scope.launch {
        // Mapping to a Boolean before distinctUntilChanged means only connected/disconnected
        // transitions restart the inner collection, not every state emission.
        connectionState
            .map { it is VpnConnectionState.Connected }
            .distinctUntilChanged()
            .collectLatest { connected ->
                if (!connected) return@collectLatest
                controller()
                    .connectedServer
                    .collectLatest { server ->
                        if (server != null && server.isWhitelistQuotaLeg) {
                            guardWhitelistLeg(
                                server = server,
                                quota = quota(),
                                subscription = subscription(),
                                controller = controller,
                                pollInterval = pollInterval,
                            )
                        }
                    }
            }
    }
}

private suspend fun guardWhitelistLeg(
    server: VpnServer,
    quota: WhitelistQuotaRepository,
    subscription: SubscriptionSource?,
    controller: () -> VpnController,
    pollInterval: Duration,
) {
    coroutineScope {
        val poll =
            launch {
                while (true) {
                    // The delay is recomputed on each pass from the quota currently held, so
                    // reaching the free tail shortens the next wait.
                    delay(guardPollInterval(server, quota.state.value, pollInterval))
                    quota.refresh()
                }
            }

        val refusal =
            quota.state
                .mapNotNull { quota.exhaustedRefusal(subscription) }
                .first()
        // Without this cancel, coroutineScope would never return because the loop is endless.
        poll.cancel()

        stopForUsedUpAllowance(server, refusal, quota, controller)
    }
}

// Polls faster on an xdrive leg once a free plan is close to its limit.
private fun guardPollInterval(
    server: VpnServer,
    held: WhitelistQuota?,
    pollInterval: Duration,
): Duration {
    if (!server.isXdrive || held == null || !held.isFreeTail()) return pollInterval
    return minOf(pollInterval, FREE_TAIL_POLL_INTERVAL)
}

/**
 * A zero or negative limit never counts as near its limit.
 */
private fun WhitelistQuota.isFreeTail(): Boolean =
    isFreePlan && limitBytes > 0 && remainingBytes < maxOf(FREE_TAIL_FLOOR_BYTES, limitBytes / FREE_TAIL_SHARE_DIVISOR)

private suspend fun stopForUsedUpAllowance(
    server: VpnServer,
    refusal: AppError.Vpn.WhitelistQuotaExceeded,
    quota: WhitelistQuotaRepository,
    controller: () -> VpnController,
) {
    // Recorded before the disconnect attempt, so it still holds if that attempt throws.
    quota.noteTeardown(refusal)
    DiagnosticLog.log(
        level = DiagnosticLevel.WARNING,
        category = DiagnosticCategory.VPN,
        message = "Whitelist allowance used up — tunnel stopped",
        details = mapOf("leg" to whitelistLegName(server)),
    )
    try {
        withContext(Dispatchers.Main) {
            UiLog.d("Whitelist allowance used up — stopping the tunnel")
            controller().disconnect()
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        UiLog.e(e, "Disconnect on a used-up whitelist allowance failed")
    }
}

private fun whitelistLegName(server: VpnServer): String =
    when {
        server.isXdrive -> "xdrive"
        server.isWhitelistBypass -> "bypass"
        server.isWebSocket -> "websocket"
        else -> "other"
    }
