package com.brivofen.ui.platform.menubar

import com.brivofen.data.VpnServer
import com.brivofen.ui.servers.MapCardStatusInfo
import com.brivofen.vpn.VpnConnectionState

/**
 * Снимок входных данных для состояния меню-бара.
 */
internal class MenuBarInputs(
    val connection: VpnConnectionState,
    val pin: VpnServer?,
    val changingRegion: Boolean,
    val onDoubleVpn: Boolean,
    val insideApp: Boolean,
    val loggedIn: Boolean,
    val killSwitchBlocking: Boolean,
    val status: MapCardStatusInfo,
) {
    /**
     * Kill switch блокирует трафик, пока туннель покоится
     * (отключён или упал с ошибкой).
     */
    val holdAtRest: Boolean
        get() = killSwitchBlocking && (connection is VpnConnectionState.Error ||
            connection is VpnConnectionState.Disconnected)
}
