package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.ui.auth.SESSION_CHECK_INTERVAL
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlin.time.Duration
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

/**
 * Stops a connected tunnel the moment the whitelist allowance runs out.
 *
 * While a single-hop tunnel is connected, this watcher polls the quota for the lifetime of a
 * whitelist leg, and the instant it reads out-of-quota it tears the tunnel down. Multi-hop
 * connections are not watched.
 *
 * A watcher is launched only when the tunnel comes up ([VpnConnectionState.Connected] flips
 * false -> true) and is cancelled when it drops, so an idle app does no background polling.
 * Disconnecting is delegated to [VpnController.disconnect], so the guard never duplicates the
 * teardown logic.
 */
fun disconnectTunnelWhenWhitelistQuotaExhausted(
    scope: CoroutineScope,
    connectionState: Flow<VpnConnectionState>,
    quota: () -> WhitelistQuotaRepository,
    controller: () -> VpnController,
    pollInterval: Duration = SESSION_CHECK_INTERVAL,
) {
    scope.launch {
        // distinctUntilChanged stops repeated Connected emissions from restarting the watcher;
        // only a change between watched and unwatched does.
        connectionState
            .map { it is VpnConnectionState.Connected && !it.isMultiHop }
            .distinctUntilChanged()
            .collectLatest { connected ->
                if (!connected) return@collectLatest
                // Each watcher is keyed to the currently connected server, so a change of server
                // cancels the previous watcher and starts a fresh one.
                controller().connectedServer.collectLatest { server ->
                    if (server?.isWhitelistQuotaLeg == true) {
                        guardWhitelistLeg(server, quota(), controller, pollInterval)
                    }
                }
            }
    }
}

/**
 * Polls the quota for one connected whitelist leg and stops it the instant the allowance is used
 * up. Returns (ending this watcher) as soon as exhaustion is seen; polling is launched in a
 * *structured* child so an exception there is rethrown here, and the child is cancelled as the
 * scope unwinds — including when this coroutine is itself cancelled on a disconnect.
 */
private suspend fun guardWhitelistLeg(
    server: VpnServer,
    quota: WhitelistQuotaRepository,
    controller: () -> VpnController,
    pollInterval: Duration,
) {
    coroutineScope {
        val poll = launch {
            while (true) {
                // The delay comes first, so the first refresh runs one interval after the leg
                // connects; the quota state already held is checked straight away.
                delay(pollInterval)
                quota.refresh()
            }
        }
        // Suspend until a quota state shows the allowance used up, then stop polling.
        val refusal = quota.state.mapNotNull { quota.exhaustedRefusal() }.first()
        // Cancelling the polling loop is required: coroutineScope waits for all its children, so
        // without it the endless loop would keep this function from ever returning.
        poll.cancel()
        stopForUsedUpAllowance(server, refusal, quota, controller)
    }
}

/** Records the refusal, logs the teardown and disconnects the tunnel on the main thread. */
private suspend fun stopForUsedUpAllowance(
    server: VpnServer,
    refusal: AppError.Vpn.WhitelistQuotaExceeded,
    quota: WhitelistQuotaRepository,
    controller: () -> VpnController,
) {
    // The refusal is recorded before the tunnel goes down.
    quota.noteTeardown(refusal)
    DiagnosticLog.log(
        DiagnosticLevel.WARNING, DiagnosticCategory.VPN,
        "Whitelist allowance used up — tunnel stopped",
        mapOf("leg" to server.whitelistLegName()),
    )
    try {
        withContext(Dispatchers.Main) {
            UiLog.d("Whitelist allowance used up — stopping the tunnel")
            controller().disconnect()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a watcher cancelled by a disconnect or server change is
        // not swallowed by the general catch below.
        throw e
    } catch (e: Exception) {
        // A failed disconnect is only logged, so the outer collectors keep running and watch the
        // next connection.
        UiLog.e(e, "Disconnect on a used-up whitelist allowance failed")
    }
}

/** The diagnostic label for a whitelist leg, without naming the individual server. */
private fun VpnServer.whitelistLegName(): String = when {
    // The first matching flag wins, so a server with several flags is labelled by the earliest
    // one.
    isXdrive -> "xdrive"
    isWhitelistBypass -> "bypass"
    isWebSocket -> "websocket"
    else -> "other"
}
