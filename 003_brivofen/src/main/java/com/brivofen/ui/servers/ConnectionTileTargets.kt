/*
 * Picks the servers behind the Quick Connect and Fast Connect tiles from the visible list, the
 * current selection, a predicted fastest server and the live tunnel server. Both chains share the
 * admitted check, but only Quick Connect applies the protocol and latency checks. Fast Connect is
 * non-null whenever the list is non-empty, because its last fallback is the first row.
 */
package com.brivofen.ui.servers

import com.brivofen.data.VpnServer

/**
 * The destinations behind the two home-screen connection tiles.
 *
 * [quickConnect] is separate from [fastConnect]: its fallback is the first
 * server that is admitted, serves the active protocol and has a latency
 * reading, not merely the first row in the list. The flag records whether no
 * server was selected when the targets were worked out.
 */
data class ConnectionTileTargets(
    val quickConnect: VpnServer?,
    val quickConnectReflectsSelection: Boolean,
    val fastConnect: VpnServer?,
)

/**
 * Works out what the two connection tiles connect to.
 */
fun connectionTileTargets(
    visibleServers: List<VpnServer>,
    selectedServer: VpnServer?,
    predictedFastest: VpnServer?,
    /**
     * The server the current tunnel was brought up for. Fast Connect points
     * at this before the selected server.
     */
    tunnelServer: VpnServer? = null,
    /**
     * Whether only servers that serve MASQUE count as offerable
     * (see [VpnServer.servesMasque]).
     */
    masqueOnly: Boolean = false,
): ConnectionTileTargets {
    /** Enabled, active and not a whitelist entry. */
    val admitted: (VpnServer) -> Boolean = { server ->
        !server.locked && server.isActive && !server.isWhitelist
    }
    /** In MASQUE-only mode, a server must serve MASQUE. */
    val offersProtocol: (VpnServer) -> Boolean = { server -> !masqueOnly || server.servesMasque }
    /**
     * For example, with rows [locked A, admitted B without a latency reading, admitted C], the
     * result is C. An empty list or no match gives null.
     */
    val firstOfferable = visibleServers.firstOrNull {
        admitted(it) && offersProtocol(it) && !it.isLatencyUnavailable
    }
    /**
     * Swaps in the listed instance with the same id, so the flag checks below read the row as
     * shown; the passed object is used only when it is not visible.
     */
    val predicted = predictedFastest?.let { fast ->
        visibleServers.firstOrNull { it.id == fast.id } ?: fast
    }
    /**
     * A selection wins without any check. The prediction must only be unlocked and active, so a
     * whitelist prediction still passes. Example: no selection and a locked prediction fall
     * through to firstOfferable.
     */
    val quickConnect = selectedServer
        ?: predicted?.takeIf { !it.locked && it.isActive }
        ?: firstOfferable
    // Fast Connect follows the live tunnel, then the selection, then the first admitted row.
    return ConnectionTileTargets(
        quickConnect = quickConnect,
        quickConnectReflectsSelection = selectedServer == null,
        fastConnect = tunnelServer
            ?: selectedServer
            ?: visibleServers.firstOrNull(admitted)
            ?: visibleServers.firstOrNull(),
    )
}
