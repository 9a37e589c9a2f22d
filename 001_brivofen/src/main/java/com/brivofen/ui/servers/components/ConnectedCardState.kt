package com.brivofen.ui.servers.components

import com.brivofen.data.VpnServer

/**
 * Immutable UI state for the connected VPN card.
 */
data class ConnectedCardState(
    val server: VpnServer,
    val durationSeconds: Long,
    val onDisconnectClick: () -> Unit,
    val onChangeRegionClick: () -> Unit,
    val isChangingRegion: Boolean = false,
    val isMultiHop: Boolean = false,
    val multiHopDisplayName: String? = null
)
