/*
 * Bundles a VPN connection state with its matching map card status info.
 */
package com.brivofen.ui.tv

import com.brivofen.ui.servers.MapCardStatusInfo
import com.brivofen.vpn.VpnConnectionState

data class TvHeroState(
    val connectionState: VpnConnectionState,
    val status: MapCardStatusInfo,
)
