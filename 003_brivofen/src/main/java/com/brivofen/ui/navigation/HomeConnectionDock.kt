/*
 * Connects the home pager and connection dock to state owned by the caller. Tab presses and
 * servers-filter requests write into the Compose state holders they are given and launch pager
 * scrolls on the supplied coroutine scope. The dock reads the main view model's connection flows
 * into a mini bar whose taps reach toggleConnection only through the session gate. Page 0 holds
 * the map and page 1 the servers list, and the helpers here hard-code those indices.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.components.BottomNavItem
import com.brivofen.ui.components.ConnectionDock
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.haptics.performToggleTap
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.VpnSessionGate
import com.brivofen.ui.referral.ReferralClaimStart
import com.brivofen.ui.referral.ReferralSettingsSection
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.servers.components.ConnectionMiniBar
import com.brivofen.ui.servers.serversViewModel
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.multiHopTargetOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Semantics of the web cabinet drag handle: announces it with the close label. */
private fun webCabinetDragHandleSemantics(closeLabel: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = closeLabel
}

/** Stores the requested servers filter, bumps the request token and moves the pager to the servers page. */
private fun requestServersFilter(
    coroutineScope: CoroutineScope,
    requestedFilter: MutableState<ServersFilter?>,
    filterRequestToken: MutableIntState,
    pagerState: PagerState,
    filter: ServersFilter,
) {
    requestedFilter.value = filter
    // The token rises even when the same filter is requested twice, so an observer keyed on it can
    // react to a repeat request that leaves requestedFilter unchanged.
    filterRequestToken.intValue = filterRequestToken.intValue + 1
    // animateScrollToPage suspends, so it runs in a coroutine, and the filter and token are
    // written before the scroll starts.
    coroutineScope.launch {
        pagerState.animateScrollToPage(1)
    }
}

/** Closes every overlay screen and scrolls the pager to the page of the selected tab route. */
private fun onTabSelected(
    coroutineScope: CoroutineScope,
    showAppSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showDnsSettings: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    showSplitTunneling: MutableState<Boolean>,
    showReferrals: MutableState<Boolean>,
    referralClaimStart: MutableState<ReferralClaimStart?>,
    mapExpanded: MutableState<Boolean>,
    pagerState: PagerState,
    route: String,
) {
    // Clearing every overlay flag and the pending claim means a tab press always returns to the
    // pager itself, whichever overlay was open.
    showAppSettings.value = false
    showVpnSettings.value = false
    showDnsSettings.value = false
    showSupport.value = false
    showSplitTunneling.value = false
    showReferrals.value = false
    referralClaimStart.value = null
    // A route that matches no BottomNavItem falls back to page 0. For example, an unknown route
    // gives a null item, so targetPage is 0 and an expanded map stays expanded.
    val item = BottomNavItem.entries.firstOrNull { it.route == route }
    val targetPage = item?.pageIndex ?: 0
    // Only the first page shows the map, so leaving it collapses an expanded map.
    if (targetPage != 0) {
        mapExpanded.value = false
    }
    coroutineScope.launch {
        pagerState.animateScrollToPage(targetPage)
    }
}

/** Referral section of the home settings: opens the referrals screen or starts a referral claim. */
@Composable
internal fun HomeReferralSection(
    showReferrals: MutableState<Boolean>,
    referralClaimStart: MutableState<ReferralClaimStart?>,
) {
    // The first callback only raises the referrals flag. The second starts a claim with a null
    // argument, and onTabSelected clears that claim by setting it back to null.
    ReferralSettingsSection(
        { showReferrals.value = true },
        { referralClaimStart.value = ReferralClaimStart(null) },
    )
}

/** Plays the toggle haptic for the current state, then toggles the connection once the session is prepared. */
private fun toggleConnectionFromMiniBar(
    connectionHaptics: ConnectionHaptics,
    sessionGate: VpnSessionGate,
    connectionState: VpnConnectionState,
    mainViewModel: SharedMainViewModel,
) {
    // The haptic runs before the prepare step and uses the state passed in, so the feedback
    // matches the state the user tapped.
    connectionHaptics.performToggleTap(connectionState)
    // toggleConnection is called only from inside the ensurePrepared block, so toggling waits on
    // the gate.
    sessionGate.ensurePrepared {
        mainViewModel.toggleConnection()
    }
}

/** Connection mini bar shown inside the home dock. */
@Composable
private fun HomeMiniBar(
    mainViewModel: SharedMainViewModel,
    connectionHaptics: ConnectionHaptics,
    sessionGate: VpnSessionGate,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    miniBarModifier: Modifier,
) {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val connectionDuration by mainViewModel.connectionDuration.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    // The fastest-server preview comes from the servers view model rather than the main one.
    val fastestPreview by serversViewModel().predictedFastestServer.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    // While no route is being connected, fall back to the multi-hop route of the live connection.
    val route = connectingRoute
        ?: (connectionState as? VpnConnectionState.Connected)?.multiHopTargetOrNull()
    // The toggle lambda captures connectionState from this composition, so the haptic reflects the
    // state the bar last showed.
    ConnectionMiniBar(
        connectionState,
        selectedServer,
        connectionDuration,
        isChangingRegion,
        { toggleConnectionFromMiniBar(connectionHaptics, sessionGate, connectionState, mainViewModel) },
        {
            // Tapping the bar body scrolls back to page 0, where the map is.
            coroutineScope.launch {
                pagerState.animateScrollToPage(0)
            }
        },
        miniBarModifier,
        fastestPreview,
        route,
    )
}

/** Bottom connection dock with the mini bar; hidden on TV and while the map is fullscreen. */
@Composable
internal fun HomeConnectionDock(
    shell: PlatformShell,
    mapFullscreen: Boolean,
    currentRoute: String,
    onTabSelected: (String) -> Unit,
    currentPage: Int,
    mainViewModel: SharedMainViewModel,
    connectionHaptics: ConnectionHaptics,
    sessionGate: VpnSessionGate,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
) {
    // On TV or with the map fullscreen, neither the dock nor the mini bar is composed, so none of
    // the mini bar's flows are collected.
    if (!shell.isTv && !mapFullscreen) {
        // The third argument is true on every page except page 0. The fifth is true only when the
        // shell does not use side navigation.
        ConnectionDock(
            currentRoute,
            onTabSelected,
            currentPage != 0,
            Modifier,
            !shell.usesSideNavigation,
        ) { miniBarModifier ->
            HomeMiniBar(
                mainViewModel,
                connectionHaptics,
                sessionGate,
                coroutineScope,
                pagerState,
                miniBarModifier,
            )
        }
    }
}
