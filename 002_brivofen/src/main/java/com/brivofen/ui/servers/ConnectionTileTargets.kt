package com.brivofen.ui.servers

import com.brivofen.data.VpnServer

/**
 * The per-tile targets derived from the server-screen state.
 *
 * [displayServer] is what the connect tile draws; [connectAutomatic] is
 * true when no server is explicitly selected; [linkPinnedServer] is the
 * concrete server the link is tied to.
 */
internal fun connectionTileTargets(
    visibleServers: List<VpnServer>,
    selectedServer: VpnServer?,
    predictedFastest: VpnServer?,
    tunnelServer: VpnServer? = null,
): ConnectionTileTargets {
    // A server the user may connect to: unlocked, active and not whitelist-only.
    val admitted = { server: VpnServer -> !server.locked && server.isActive && !server.isWhitelist }
    // Also skips rows whose latency is unavailable. The linkPinnedServer fallback below does not
    // apply this filter.
    val firstOfferable = visibleServers.firstOrNull { admitted(it) && !it.isLatencyUnavailable() }
    // Prefer the listed copy of the predicted server, falling back to the prediction itself.
    val currentPrediction = predictedFastest?.let { predicted ->
        visibleServers.firstOrNull { it.id == predicted.id } ?: predicted
    }
    // A selection is shown even if locked or inactive. displayServer is null only when there is no
    // selection, no usable prediction and no offerable row. connectAutomatic ignores tunnelServer.
    // linkPinnedServer is null only when the list is empty and no tunnel or selection is given.
    return ConnectionTileTargets(
        displayServer = selectedServer
            // Without a selection, show the prediction if it is usable...
            ?: currentPrediction?.takeIf { !it.locked && it.isActive }
            // ...otherwise the list's first offerable row.
            ?: firstOfferable,
        connectAutomatic = selectedServer == null,
        // The active link's server when known, else the selection, else the
        // first admitted row, else simply the first row.
        linkPinnedServer = tunnelServer ?: selectedServer
            ?: visibleServers.firstOrNull(admitted) ?: visibleServers.firstOrNull(),
    )
}
