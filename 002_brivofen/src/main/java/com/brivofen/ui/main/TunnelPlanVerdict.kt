package com.brivofen.ui.main

import com.brivofen.data.VpnServer
import com.brivofen.vpn.VpnConnectionState

/**
 * Чистое решение подключения по плану. [tunnel] — сервер живого туннеля
 * или null, если его нет. При multi-hop он не учитывается, и до выхода
 * из переходных состояний решение остаётся [TunnelPlanVerdict.Unsettled].
 * Сервер, который [inadmissible] признаёт недопустимым, даёт
 * [TunnelPlanVerdict.Closed].
 */
internal fun tunnelPlanVerdict(
    state: VpnConnectionState,
    tunnel: VpnServer?,
    servers: List<VpnServer>,
    inadmissible: (VpnServer) -> Boolean,
): TunnelPlanVerdict = when (state) {
    VpnConnectionState.Disconnected,
    is VpnConnectionState.Error,
    -> TunnelPlanVerdict.Open

    is VpnConnectionState.Connected -> {
        // Multi-hop ignores the tunnel server. Otherwise the row with the same id is taken from
        // servers, so admissibility sees list data, falling back to the live server when absent.
        val row = tunnel
            ?.takeIf { !state.isMultiHop }
            ?.let { live -> servers.firstOrNull { it.id == live.id } ?: live }
        when {
            row == null -> TunnelPlanVerdict.Unsettled
            inadmissible(row) -> TunnelPlanVerdict.Closed(row.id)
            else -> TunnelPlanVerdict.Open
        }
    }

    VpnConnectionState.Connecting,
    VpnConnectionState.Disconnecting,
    -> TunnelPlanVerdict.Unsettled
}
