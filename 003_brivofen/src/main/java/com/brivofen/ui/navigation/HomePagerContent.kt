/*
 * Builds two private pieces of the home screen. One is an overlay with a kill-switch banner and a
 * connect-failure snackbar. The other is a wrapper that turns caller-owned state holders into
 * plain values and callbacks for HomePager. The overlay collects the VPN controller's flows with
 * lifecycle awareness, so it recomposes whenever the blocking flag or the tunnel state emits. The
 * wrapper reads the holders during composition and builds remembered lambdas around their write
 * helpers.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.KillSwitchBlockingBanner
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.vpn.VpnConnectionState

/**
 * The banner needs both conditions at once. If the kill switch is blocking but the tunnel is in
 * any state other than Error or Disconnected, nothing shows and only the snackbar host remains.
 */
@Composable
internal fun HomeTopOverlay(
    graph: UiGraph,
    mainViewModel: SharedMainViewModel,
    connectFailureHost: SnackbarHostState,
) {
    Column(
        // Bottom padding keeps the banner and snackbar clear of the TV safe area.
        modifier = Modifier.padding(bottom = tvSafeVertical()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Kill-switch blocking banner, shown only while the tunnel is at rest
        // (Disconnected or Error). Its action toggles the connection.
        val killSwitchBlocking by graph.vpnController.killSwitchBlocking.collectAsStateWithLifecycle()
        val tunnelState by graph.vpnController.state.collectAsStateWithLifecycle()
        // For example, an Error state gives atRest true, and so does Disconnected. Every other
        // state gives false.
        val atRest = tunnelState is VpnConnectionState.Error || tunnelState is VpnConnectionState.Disconnected
        if (killSwitchBlocking && atRest) {
            // Each remembered lambda is keyed on its receiver, so the banner gets the same
            // callback instance across recompositions. A new lambda is built only when the view
            // model or graph changes.
            KillSwitchBlockingBanner(
                onReconnect = remember(mainViewModel) { { mainViewModel.toggleConnection() } },
                // Unblocking disconnects the tunnel.
                onUnblock = remember(graph) { { graph.vpnController.disconnect() } },
            )
        }
        // Snackbar host for connect failures.
        SnackbarHost(hostState = connectFailureHost)
    }
}

/**
 * HomePager never receives a MutableState here. It gets current values plus one-way callbacks, so
 * all writes go through the write helpers over the caller's holders.
 */
@Composable
internal fun HomePagerContent(
    pagerState: PagerState,
    paddingValues: PaddingValues,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    themeOption: ThemeOption,
    mapExpandedState: MutableState<Boolean>,
    showAppSettingsState: MutableState<Boolean>,
    showVpnSettingsState: MutableState<Boolean>,
    showSupportState: MutableState<Boolean>,
    showFamilyDevicesState: MutableState<Boolean>,
    onSignIn: (() -> Unit)?,
    requestServersFilter: (ServersFilter) -> Unit,
    referralSection: @Composable () -> Unit,
    onOpenReferralsSection: () -> Unit,
    requestedFilterState: MutableState<ServersFilter?>,
    filterRequestTokenState: MutableIntState,
) {
    val mapExpanded = readMapExpanded(mapExpandedState)
    // Keying on the holder keeps each callback stable. It is rebuilt only if the caller passes a
    // different state object.
    val onMapExpandedChange = remember(mapExpandedState) { { expanded: Boolean -> writeMapExpanded(mapExpandedState, expanded) } }
    // These open callbacks only ever write true. Setting the flags back to false is left to the
    // caller that owns the holders.
    val onShowAppSettings = remember(showAppSettingsState) { { writeShowAppSettings(showAppSettingsState, true) } }
    val onShowVpnSettings = remember(showVpnSettingsState) { { writeShowVpnSettings(showVpnSettingsState, true) } }
    val onShowSupport = remember(showSupportState) { { writeShowSupport(showSupportState, true) } }
    val onShowFamilyDevices = remember(showFamilyDevicesState) { { writeShowFamilyDevices(showFamilyDevicesState, true) } }
    // The requested filter and its token are read on each recomposition and passed by value, with
    // the filter request callback forwarded unchanged.
    HomePager(
        pagerState = pagerState,
        paddingValues = paddingValues,
        shell = shell,
        authViewModel = authViewModel,
        mainViewModel = mainViewModel,
        themeOption = themeOption,
        mapExpanded = mapExpanded,
        onMapExpandedChange = onMapExpandedChange,
        onNavigateToAppSettings = onShowAppSettings,
        onNavigateToVpnSettings = onShowVpnSettings,
        onNavigateToSupport = onShowSupport,
        onOpenFamilyDevices = onShowFamilyDevices,
        onSignIn = onSignIn,
        requestedFilter = readRequestedFilter(requestedFilterState),
        filterRequestToken = readFilterRequestToken(filterRequestTokenState),
        onRequestFilter = requestServersFilter,
        referralSection = referralSection,
        onOpenReferrals = onOpenReferralsSection,
    )
}
