package com.brivofen.ui.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.brivofen.core.error.AppError
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.core.error.toAppError
import com.brivofen.data.VpnServer
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.server.FreePoolGate
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.ui.platform.tunnel.CoreExitedException
import com.brivofen.ui.platform.tunnel.CoreStallException
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.platform.tunnel.TunnelProbeException
import com.brivofen.ui.platform.tunnel.XrayStartException
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop [VpnController] backed by a [DesktopTunnel].
 */
@StabilityInferred(parameters = 0)
class DesktopVpnController(
    /** The desktop tunnel, or `null` when none is available on this host. */
    private val tunnel: DesktopTunnel?,
    private val serverRepository: ServerRepository,
    private val subscriptionSource: SubscriptionSource,
) : VpnController {

    private val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)

    private val _connectedServer = MutableStateFlow<VpnServer?>(null)

    /**
     * No replay, so a collector that subscribes later never receives an old refusal; the one-slot
     * buffer lets tryEmit succeed without suspending.
     */
    private val _connectRefusals = MutableSharedFlow<AppError.Vpn>(extraBufferCapacity = 1)

    /** The multi-hop target of the current connection, or null for a direct route. */
    private val _multiHopTarget = MutableStateFlow<MultiHopTarget?>(null)

    /** Serializes tunnel start/stop work. */
    private val engineLock = Mutex()

    /** The multi-hop route held by the current connection, if any. */
    @Volatile
    private var activeRoute: MultiHopRoute? = null

    /**
     * Stops [tunnel] after a failed connect, clears the connected server and multi-hop target and
     * publishes the failure as an error state.
     */
    private suspend fun failConnect(
        tunnel: DesktopTunnel,
        error: Throwable,
        fallback: String,
        logContext: String,
    ) {
        // Cancellation is rethrown before any cleanup so a cancelled connect is never reported as
        // an error state.
        if (error is CancellationException) throw error
        // Stop the tunnel under the engine lock, non-cancellably, so the cleanup always completes.
        engineLock.withLock {
            withContext(NonCancellable + Dispatchers.IO) { tunnel.stop() }
        }
        // Cleared only after the stop completes, so observers never see a cleared server while the
        // tunnel may still run.
        _connectedServer.value = null
        _multiHopTarget.value = null
        UiLog.e(error, "DesktopVpnController: $logContext failed: ${error.message}")
        _state.value = VpnConnectionState.Error(
            error.message ?: fallback,
            toConnectAppError(error),
        )
    }

    /** Names a thrown failure as a connect error: a typed [AppError] verbatim; a
     *  [TunnelProbeException] as [AppError.Vpn.NoTunnelTraffic]; a core start/stall/exit
     *  as [AppError.Vpn.ConnectionFailed]; anything else through [toAppError]. */
    private fun toConnectAppError(e: Throwable): AppError = when {
        // Order matters: a typed AppError must pass through verbatim before the tunnel-specific
        // types are mapped.
        e is AppError -> e
        e is TunnelProbeException -> AppError.Vpn.NoTunnelTraffic
        e is CoreStallException ||
            e is XrayStartException ||
            e is CoreExitedException -> AppError.Vpn.ConnectionFailed
        else -> e.toAppError()
    }

    /**
     * Handles the core exiting: lets the tunnel handle the loss under the engine lock and, if the
     * connection was live, ends it with [AppError.Vpn.ConnectionLost].
     */
    private suspend fun onCoreLost(exitCode: Int, lastLines: String, coreAlive: Boolean = false) {
        val t = tunnel ?: return
        // The tunnel handles the loss whatever the published state is; only the error reporting
        // below depends on being connected.
        engineLock.withLock { withContext(Dispatchers.IO) { t.handleCoreLoss(coreAlive) } }
        // Only a connection that was actually live ends with an error; otherwise the current
        // state stands and nothing is surfaced.
        if (_state.value !is VpnConnectionState.Connected) return
        UiLog.w("DesktopVpnController: the core died while connected (exit $exitCode): $lastLines")
        // The held route is released before the reference is dropped, so it is not left claimed
        // after the core dies.
        activeRoute?.let(::releaseMultiHopRoute)
        activeRoute = null
        _connectedServer.value = null
        _multiHopTarget.value = null
        _state.value = VpnConnectionState.Error(
            AppError.Vpn.ConnectionLost.message,
            AppError.Vpn.ConnectionLost,
        )
    }

    /**
     * Asks [FreePoolGate] whether this connect is refused. Never refuses while a tunnel is already
     * live. Emits the refusal when there is one, and refreshes the catalogue after a refusal or
     * when the cached catalogue is missing or older than 30 minutes.
     */
    private suspend fun refusedByFreePool(hadLiveTunnel: Boolean): Boolean {
        // A switch while a tunnel is live is not gated, so an existing connection is never blocked
        // mid-use.
        if (hadLiveTunnel) return false
        val age = serverRepository.catalogueAgeMillis()
        val refusal = FreePoolGate.refusal(
            pool = serverRepository.cachedServers(),
            tier = subscriptionSource.tier.value,
            tierConfirmed = subscriptionSource.tierConfirmed.value,
            catalogueAgeMillis = age,
        ) ?: run {
            // 30 * 60 * 1000 = 1,800,000 ms. A null age means no catalogue is cached, which also
            // triggers a refresh.
            if (age == null || age > 30 * 60 * 1000L) refreshCatalogueAfterRefusal()
            return false
        }
        emitRefusal(refusal)
        refreshCatalogueAfterRefusal()
        return true
    }

    /**
     * Delivers [refusal] to a live collector; falls back to the error state only while nothing is
     * collecting.
     */
    private fun emitRefusal(refusal: AppError.Vpn) {
        // The collector count is read before emitting because with no replay a refusal emitted
        // without subscribers is dropped; the error state then carries it instead.
        val hasCollector = _connectRefusals.subscriptionCount.value > 0
        _connectRefusals.tryEmit(refusal)
        if (!hasCollector) _state.value = VpnConnectionState.Error(refusal.message, refusal)
    }

    /**
     * Refuses the connect when the host will not route system traffic through the tunnel. Never
     * refuses while a tunnel is already live.
     */
    private suspend fun refusedBySystemProxy(tunnel: DesktopTunnel, hadLiveTunnel: Boolean): Boolean {
        if (hadLiveTunnel) return false
        // A null reason means the host will route system traffic, so the connect goes ahead.
        val reason: SystemProxyReason = withContext(Dispatchers.IO) {
            tunnel.systemProxyReason()
        } ?: return false
        UiLog.w("DesktopVpnController: connect refused \u2014 the host will not route system traffic ($reason)")
        emitRefusal(AppError.Vpn.SystemProxyUnavailable(reason))
        return true
    }

}
