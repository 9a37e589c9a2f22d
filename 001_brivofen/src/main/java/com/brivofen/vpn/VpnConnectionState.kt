package com.brivofen.vpn

import com.brivofen.core.error.AppError

/**
 * The tunnel's lifecycle as the controller publishes it. [Connecting] and [Disconnecting] are the
 * transitions between the two resting states, [Disconnected] and [Error].
 */
sealed interface VpnConnectionState {

    data object Disconnected : VpnConnectionState

    data object Connecting : VpnConnectionState

    /**
     * A live tunnel. A single-server session leaves the multi-hop fields unset; a multi-hop
     * session names both countries and the route it holds.
     */
    data class Connected(
        val serverName: String,
        /** Epoch milliseconds of the moment the tunnel came up. */
        val connectedAt: Long,
        val isMultiHop: Boolean = false,
        val entryCountry: String? = null,
        val exitCountry: String? = null,
        val routeId: String? = null,
    ) : VpnConnectionState

    data object Disconnecting : VpnConnectionState

    /** A failed or lost connection; [appError] is its typed cause, `null` when none is known. */
    data class Error(
        val message: String,
        val appError: AppError? = null,
    ) : VpnConnectionState
}

/** The entry and exit countries of a multi-hop session, or `null` for a single-server one. */
fun VpnConnectionState.Connected.multiHopTargetOrNull(): MultiHopTarget? {
    if (!isMultiHop) return null
    return MultiHopTarget(entryCountry ?: return null, exitCountry ?: return null)
}
