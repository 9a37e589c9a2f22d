package com.brivofen.ui.map

import com.brivofen.data.VpnServer

/**
 * Animation state of the map camera relative to VPN servers.
 */
sealed class MapAnimationState {
    /**
     * One state holds at a time; the server states carry the server they concern.
     */
    data object Idle : MapAnimationState()
    data class AnimatingToServer(val targetServer: VpnServer) : MapAnimationState()
    data class AtServer(val connectedServer: VpnServer) : MapAnimationState()
}
