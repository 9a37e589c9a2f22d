package com.brivofen.ui.platform

import com.brivofen.data.VpnServer
import com.brivofen.data.multihop.MultiHopRoute
import com.brivofen.data.realdelay.RealDelayInterlock
import com.brivofen.data.server.ServerRepository
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopVpnController(
    internal val tunnel: DesktopTunnel?,
    private val serverRepository: ServerRepository,
    private val scope: CoroutineScope,
) : VpnController {

    internal val _state = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)

    private val _connectedServer = MutableStateFlow<VpnServer?>(null)

    private val _multiHopTarget = MutableStateFlow<MultiHopTarget?>(null)

    // Serialises engine start/stop work.
    private val engineLock = Mutex()

    @Volatile
    private var connectJob: Job? = null

    @Volatile
    private var activeRoute: MultiHopRoute? = null

    override suspend fun reconnectMultiHop(entryCountry: String, exitCountry: String) {
        val tunnel = tunnel ?: run {
            engineUnavailable("reconnectMultiHop($entryCountry -> $exitCountry)")
            return
        }
        launchConnect("multi-hop reconnect") {
            startMultiHop(tunnel, entryCountry, exitCountry)
        }
    }

    override fun disconnect() {
        RealDelayInterlock.connectPathEntered("disconnect")
        val tunnel = tunnel ?: run {
            stubbed("disconnect()")
            return
        }
        UiLog.d("DesktopVpnController: disconnect")
        // Cancel the pending connect and abort the tunnel start before releasing server resources.
        connectJob?.cancel()
        connectJob = null
        tunnel.abortStart()
        _connectedServer.value = null
        _multiHopTarget.value = null
        // Clear activeRoute before releasing so the route is released only once; without a route,
        // the single-server config is released instead.
        val route = activeRoute
        activeRoute = null
        if (route != null) releaseMultiHopRoute(route) else serverRepository.releaseServerConfig()
        // An idle controller stays Disconnected rather than passing through Disconnecting.
        if (_state.value !is VpnConnectionState.Disconnected) {
            _state.value = VpnConnectionState.Disconnecting
        }
        scope.launch {
            // Engine stop runs under engineLock on the IO dispatcher, off the caller's thread.
            engineLock.withLock {
                withContext(Dispatchers.IO) {
                    stopEngine(tunnel)
                }
            }
            // Only finish if still Disconnecting, so a connect started after this disconnect does
            // not get its state overwritten with Disconnected.
            if (_state.value is VpnConnectionState.Disconnecting) {
                _state.value = VpnConnectionState.Disconnected
            }
        }
    }

    private fun launchConnect(logContext: String, block: suspend () -> Unit) {
        RealDelayInterlock.connectPathEntered(logContext)
        // Capture the previous job before connectJob is replaced.
        val prev = connectJob
        val job = scope.launch {
            runConnect(prev, block, this@DesktopVpnController, logContext)
        }
        connectJob = job
    }

}
