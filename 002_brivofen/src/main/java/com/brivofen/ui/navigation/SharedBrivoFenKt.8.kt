/*
 * Holds helpers for a pager-based home screen: action functions that clear or set shared
 * MutableState flags and scroll the PagerState, plus small composables for the bottom dock, the
 * connection mini bar and the snackbar host. The caller owns the state holders, the coroutine
 * scope and the pager, and passes them in. Each helper reads or writes them directly and keeps no
 * state of its own. Pager scrolls are launched in the given scope because animateScrollToPage
 * suspends.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import com.brivofen.ui.designsystem.tvSafeVertical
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

// Stores the requested filter, bumps the request token so the servers page reacts, then scrolls there.
private fun homeContentRequestServersFilterAction(
    coroutineScope: CoroutineScope,
    requestedFilter: MutableState<ServersFilter>,
    filterRequestToken: MutableIntState,
    pagerState: PagerState,
    filter: ServersFilter,
) {
    requestedFilter.value = filter
    // The counter changes on every call. So a repeat request for the filter already stored still
    // counts as a new request, even where writing an equal value to the filter state would not.
    filterRequestToken.intValue = filterRequestToken.intValue + 1
    // The servers page is fixed at index 1 here, whatever tab is currently selected.
    coroutineScope.launch { pagerState.animateScrollToPage(1) }
}

// Closes every overlay sheet and moves the pager to the page of the selected tab.
private fun homeContentTabSelectedAction(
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
    // All sheet flags are cleared before the page changes, so no overlay stays open over the newly
    // selected tab.
    showAppSettings.value = false
    showVpnSettings.value = false
    showDnsSettings.value = false
    showSupport.value = false
    showSplitTunneling.value = false
    showReferrals.value = false
    referralClaimStart.value = null
    // A route that matches no BottomNavItem gives null and falls back to page 0.
    val item = BottomNavItem.entries.firstOrNull { it.route == route }
    val targetPage = item?.pageIndex ?: 0
    // The map expansion is reset only when leaving for a page other than 0. Selecting page 0 keeps
    // whatever expansion the map had.
    if (targetPage != 0) {
        mapExpanded.value = false
    }
    // currentPage is checked when the coroutine runs, so re-selecting the tab already shown starts
    // no animation.
    coroutineScope.launch { if (pagerState.currentPage != targetPage) pagerState.animateScrollToPage(targetPage) }
}

@Composable
private fun HomeContentReferralSection(
    showReferrals: MutableState<Boolean>,
    referralClaimStart: MutableState<ReferralClaimStart?>,
) {
    // The first callback opens the referrals sheet. The second starts a claim flow with a null
    // argument.
    ReferralSettingsSection(
        { showReferrals.value = true },
        { referralClaimStart.value = ReferralClaimStart(null) },
    )
}

@Composable
private fun HomeContentMiniBar(
    mainViewModel: SharedMainViewModel,
    sessionGate: VpnSessionGate,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    miniBarModifier: Modifier,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so the bar stops
    // updating in the background.
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val connectionDuration by mainViewModel.connectionDuration.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    // The fastest-server preview comes from the servers view model, not from mainViewModel.
    val fastestPreview by serversViewModel().predictedFastestServer.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    // While no route is being connected, show the multi-hop route of the live connection, if any.
    val route = connectingRoute
        ?: (connectionState as? VpnConnectionState.Connected)?.multiHopTargetOrNull()
    // Toggling runs only through sessionGate.ensurePrepared, so the connection changes only once
    // the gate invokes its callback. Tapping the bar scrolls back to page 0.
    ConnectionMiniBar(
        connectionState,
        selectedServer,
        connectionDuration,
        isChangingRegion,
        { sessionGate.ensurePrepared { mainViewModel.toggleConnection() } },
        { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
        miniBarModifier,
        fastestPreview,
        route,
    )
}

@Composable
private fun HomeContentBottomBar(
    shell: PlatformShell,
    mapFullscreen: Boolean,
    currentRoute: String,
    onTabSelected: (String) -> Unit,
    currentPage: Int,
    mainViewModel: SharedMainViewModel,
    sessionGate: VpnSessionGate,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
) {
    // TV and the fullscreen map have no bottom dock.
    if (!shell.isTv && !mapFullscreen) {
        // The third argument is true whenever the pager is off page 0. The last argument is the
        // inverse of usesSideNavigation.
        ConnectionDock(
            currentRoute,
            onTabSelected,
            currentPage != 0,
            Modifier,
            !shell.usesSideNavigation,
        ) { miniBarModifier ->
            HomeContentMiniBar(mainViewModel, sessionGate, coroutineScope, pagerState, miniBarModifier)
        }
    }
}

@Composable
private fun HomeContentSnackbarHost(connectFailureHost: SnackbarHostState) {
    // The bottom padding comes from tvSafeVertical, which keeps the snackbar off the lower screen
    // edge.
    SnackbarHost(connectFailureHost, Modifier.padding(bottom = tvSafeVertical()))
}

/**
 * Plain setter passed as the map's expand-change callback.
 */
private fun homeContentOnMapExpandedChange(mapExpanded: MutableState<Boolean>, expanded: Boolean) { mapExpanded.value = expanded }

/**
 * Gives the drag handle the close label as its content description for accessibility services.
 */
private fun webCabinetDragHandleSemantics(closeLabel: String, semantics: SemanticsPropertyReceiver) { semantics.contentDescription = closeLabel }
