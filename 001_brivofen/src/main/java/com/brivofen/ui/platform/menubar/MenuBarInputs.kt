package com.brivofen.ui.platform.menubar

import com.brivofen.data.VpnServer
import com.brivofen.ui.servers.MapCardStatusInfo
import com.brivofen.vpn.VpnConnectionState

/**
 * Bundle of the state the menu-bar window reads.
 */
internal class MenuBarInputs(
    val connection: VpnConnectionState,
    val pin: VpnServer?,
    val changingRegion: Boolean,
    val onDoubleVpn: Boolean,
    val insideApp: Boolean,
    val loggedIn: Boolean,
    val status: MapCardStatusInfo,
)
