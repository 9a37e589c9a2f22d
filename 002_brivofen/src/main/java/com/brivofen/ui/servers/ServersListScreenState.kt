package com.brivofen.ui.servers

import androidx.compose.ui.focus.FocusRequester
import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.vpn.VpnConnectionState

/**
 * By default a country tap forwards the group's tappableServer to onServerSelected. That default
 * reads an earlier parameter, so onServerSelected must stay declared above onCountrySelected.
 * Lambdas are compared by reference in equals().
 */
data class ServersListScreenState(
    val connectionState: VpnConnectionState = VpnConnectionState.Disconnected,
    val selectedServer: VpnServer? = null,
    val isOnDoubleVpn: Boolean = false,
    val onServerSelected: (VpnServer) -> Unit = {},
    val onCountrySelected: (CountryGroup) -> Unit = { group -> onServerSelected(group.tappableServer) },
    val onUpgradeClick: () -> Unit = {},
    val showUpgradeBanner: Boolean = true,
    val onPremiumRequired: () -> Unit = {},
    val onMultiHopConnected: () -> Unit = {},
    /**
     * Counter that is bumped to ask the screen to focus its search bar.
     */
    val focusSearchToken: Int = 0,
    val requestedFilter: ServersFilter? = null,
    val filterRequestToken: Int = 0,
    /**
     * Focus requester for the screen's entry focus target, supplied by
     * the host.
     */
    val entryFocusRequester: FocusRequester? = null,
    /**
     * True while this screen is the user-visible route. Defaults to true.
     */
    val isActive: Boolean = true,
)
