/*
 * Builds the callbacks and small composables of the home shell, which is driven by one PagerState.
 * Tab selection and servers-filter requests both write shared MutableState holders first and then
 * launch an animated pager scroll in the given CoroutineScope. Filter requests always land on page
 * 1. The bottom dock hosts a mini bar that reads the connection flows of SharedMainViewModel and
 * sends its connect toggle through VpnSessionGate.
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
import androidx.compose.runtime.remember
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
import com.brivofen.ui.servers.serversViewModel
import com.brivofen.ui.servers.components.ConnectionMiniBar
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.multiHopTargetOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Semantics of the cabinet drag handle: announces the close label.
private fun closeLabelSemantics(closeLabel: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = closeLabel
}

// Stores the requested servers filter, bumps the request token and moves the pager.
private fun serversFilterRequester(
    coroutineScope: CoroutineScope,
    requestedFilter: MutableState<ServersFilter>,
    filterRequestToken: MutableIntState,
    pagerState: PagerState,
): (ServersFilter) -> Unit = { filter ->
    requestedFilter.value = filter
    filterRequestToken.intValue = filterRequestToken.intValue + 1
    coroutineScope.launch { pagerState.animateScrollToPage(1) }
}

// Closes every overlay and scrolls the pager to the page of the selected tab.
private fun tabSelectionHandler(
    coroutineScope: CoroutineScope,
    showAppSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    showSplitTunneling: MutableState<Boolean>,
    showReferrals: MutableState<Boolean>,
    referralClaimStart: MutableState<ReferralClaimStart?>,
    mapExpanded: MutableState<Boolean>,
    pagerState: PagerState,
): (String) -> Unit = { route ->
    showAppSettings.value = false
    showVpnSettings.value = false
    showSupport.value = false
    showSplitTunneling.value = false
    showReferrals.value = false
    referralClaimStart.value = null
    val targetPage = BottomNavItem.entries.firstOrNull { it.route == route }?.pageIndex ?: 0
    if (targetPage != 0) {
        // Only a move away from page 0 collapses the map. A route that matches no BottomNavItem
        // resolves to page 0, so the map keeps whatever expanded state it had.
        mapExpanded.value = false
    }
    coroutineScope.launch { pagerState.animateScrollToPage(targetPage) }
}

/**
 * Hands the referral section two callbacks: one raises the showReferrals flag, and the other
 * starts a claim with ReferralClaimStart(null). Each lambda is remembered against its state
 * holder, so recomposition passes the same instance.
 */
@Composable
private fun HomeReferralSection(
    showReferrals: MutableState<Boolean>,
    referralClaimStart: MutableState<ReferralClaimStart?>,
) {
    ReferralSettingsSection(
        remember(showReferrals) { { showReferrals.value = true } },
        remember(referralClaimStart) { { referralClaimStart.value = ReferralClaimStart(null) } },
    )
}

/**
 * Collects the view-model flows with collectAsStateWithLifecycle, so values update only while the
 * lifecycle is at least started. It passes them to ConnectionMiniBar by position, so the argument
 * order must follow that signature.
 */
@Composable
private fun HomeMiniBar(
    mainViewModel: SharedMainViewModel,
    sessionGate: VpnSessionGate,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    miniBarModifier: Modifier,
) {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val connectionDuration by mainViewModel.connectionDuration.collectAsStateWithLifecycle()
    val isChangingRegion by mainViewModel.isChangingRegion.collectAsStateWithLifecycle()
    val fastestPreview by serversViewModel().predictedFastestServer.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    // While no route is being connected, fall back to the multi-hop route of the live connection.
    val route = connectingRoute
        ?: (connectionState as? VpnConnectionState.Connected)?.multiHopTargetOrNull()
    // The connect toggle runs only inside sessionGate.ensurePrepared. The second callback is typed
    // as () -> Unit because launch returns a Job, and it scrolls the pager back to page 0.
    ConnectionMiniBar(
        connectionState,
        selectedServer,
        connectionDuration,
        isChangingRegion,
        remember(sessionGate, mainViewModel) {
            { sessionGate.ensurePrepared { mainViewModel.toggleConnection() } }
        },
        remember<() -> Unit>(coroutineScope, pagerState) {
            { coroutineScope.launch { pagerState.animateScrollToPage(0) } }
        },
        miniBarModifier,
        fastestPreview,
        route,
    )
}

/**
 * When the dock is shown, it gets the current route and the tab handler. It also gets a flag that
 * is true off page 0 (page 2 gives true, page 0 gives false) and a flag that is false when the
 * shell uses side navigation.
 */
@Composable
private fun HomeBottomBar(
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
    // TV and the fullscreen map show no dock.
    if (!shell.isTv && !mapFullscreen) {
        // The trailing lambda receives the modifier the dock supplies and builds a HomeMiniBar
        // with it.
        ConnectionDock(
            currentRoute,
            onTabSelected,
            currentPage != 0,
            Modifier,
            !shell.usesSideNavigation,
        ) { miniBarModifier ->
            HomeMiniBar(mainViewModel, sessionGate, coroutineScope, pagerState, miniBarModifier)
        }
    }
}

@Composable
private fun HomeConnectFailureHost(connectFailureHost: SnackbarHostState) {
    // Bottom padding comes from tvSafeVertical(), which lifts the snackbar by that amount.
    SnackbarHost(connectFailureHost, Modifier.padding(bottom = tvSafeVertical()))
}

/**
 * Writes the flag directly, with no pager scroll. tabSelectionHandler is the other writer shown
 * here, and it only ever sets the flag to false.
 */
private fun mapExpandedSetter(mapExpanded: MutableState<Boolean>): (Boolean) -> Unit = {
    mapExpanded.value = it
}
