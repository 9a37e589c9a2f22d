/*
 * Turns VPN connection states into diagnostic log entries and measures how long each connection
 * lasted. The two refs belong to the caller, so the first-state flag and the connect time persist
 * across emissions. Errors are also stored as the last error on DiagnosticEventRecorder before
 * being logged.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.platform.VpnController
import com.brivofen.vpn.VpnConnectionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs tunnel state transitions, adding the connection's duration on disconnect.
 * A [VpnConnectionState.Disconnected] arriving as the very first state is not logged.
 */
internal class TunnelStateCollector(
    private val first: Ref.BooleanRef,
    private val controller: VpnController,
    private val connectedAt: Ref.ObjectRef<Long?>,
) : FlowCollector<VpnConnectionState> {

    override suspend fun emit(state: VpnConnectionState) {
        // Computed before the flag is cleared, so only a Disconnected that is the very first state
        // is skipped; later ones are logged.
        val skipInherited = first.element && state is VpnConnectionState.Disconnected
        first.element = false
        when (state) {
            VpnConnectionState.Connecting ->
                DiagnosticLog.info(
                    DiagnosticCategory.VPN,
                    "Connecting",
                    connectingFields(controller, DiagnosticEventRecorder.protocolSetting),
                )
            is VpnConnectionState.Connected -> {
                connectedAt.element = nowMillis()
                val fields = linkedMapOf("server" to state.serverName)
                // Single-hop connections log only the server name.
                if (state.isMultiHop) fields["route"] = "${state.entryCountry} → ${state.exitCountry}"
                DiagnosticLog.info(DiagnosticCategory.VPN, "Connected", fields)
            }
            VpnConnectionState.Disconnecting ->
                DiagnosticLog.info(DiagnosticCategory.VPN, "Disconnecting")
            VpnConnectionState.Disconnected -> {
                val since = connectedAt.element
                // Reset even when the entry is skipped, so a repeated Disconnected reports no
                // duration.
                connectedAt.element = null
                if (!skipInherited) {
                    DiagnosticLog.info(
                        DiagnosticCategory.VPN,
                        "Disconnected",
                        since?.let { mapOf("duration" to "${(nowMillis() - it) / 1000}s") }.orEmpty(),
                    )
                }
            }
            is VpnConnectionState.Error -> {
                DiagnosticEventRecorder._lastError.value = SupportLastError(nowMillis(), state.appError, state.message)
                DiagnosticLog.error(DiagnosticCategory.VPN, "Connection failed", errorFields(state))
            }
        }
    }
}
