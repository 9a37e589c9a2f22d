/*
 * Bundles a server list screen's inputs into one immutable value: VPN connection state, selected
 * server, display flags, focus and filter requests, and callbacks.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.focus.FocusRequester
import com.brivofen.data.VpnServer
import com.brivofen.vpn.VpnConnectionState

/**
 * Every callback defaults to an empty lambda, and the nullable fields default to null, so a caller
 * sets only what it needs.
 */
data class ServersListScreenState(
    val connectionState: VpnConnectionState = VpnConnectionState.Disconnected,
    val selectedServer: VpnServer? = null,
    val isOnDoubleVpn: Boolean = false,
    val onServerSelected: (VpnServer) -> Unit = {},
    val onUpgradeClick: () -> Unit = {},
    val showUpgradeBanner: Boolean = true,
    val onPremiumRequired: () -> Unit = {},
    val onMultiHopConnected: () -> Unit = {},
    val focusSearchToken: Int = 0,
    val requestedFilter: ServersFilter? = null,
    val filterRequestToken: Int = 0,
    val entryFocusRequester: FocusRequester? = null,
    val isActive: Boolean = true
)
