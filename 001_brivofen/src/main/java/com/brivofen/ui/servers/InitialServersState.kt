package com.brivofen.ui.servers

import com.brivofen.network.NetworkMonitor

// Sampling periods and entitlement resync timings, in milliseconds.
private const val PING_REBUILD_SAMPLE_MS = 150L

private const val REAL_DELAY_SORTED_SAMPLE_MS = 1000L

private const val PREDICTION_SAMPLE_MS = 300L

private const val ENTITLEMENT_RESYNC_SETTLE_MS = 500L

private const val ENTITLEMENT_RESYNC_FOLLOW_UP_MS = 10_000L

/** Initial picker state; it starts offline when the network is currently unavailable. */
internal fun initialServersState(networkMonitor: NetworkMonitor): ServersUiState {
    // Only the current value is read; later connectivity changes are not reflected in this initial
    // state.
    val startsOffline: Boolean = !networkMonitor.isNetworkAvailable.value
    return ServersUiState(isOffline = startsOffline)
}
