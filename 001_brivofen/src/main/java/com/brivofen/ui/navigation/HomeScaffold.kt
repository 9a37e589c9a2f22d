/*
 * The frame of the home screen. HomeChrome places the scaffold beside the navigation rail where the
 * shell uses side navigation. HomeScaffold stacks the home pane (the pager, or the overlay screen a
 * flag selects) under the connection dock, with the kill-switch banner and the connect-failure
 * snackbar above the dock. The pane is laid out full size; the pages reserve the dock's height
 * themselves.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.VpnNavigationRail
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.VpnSessionGate
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.CoroutineScope

/** Side navigation puts the rail left of the scaffold; the rail steps aside for a fullscreen map. */
@Composable
internal fun HomeChrome(
    shell: PlatformShell,
    scaffold: @Composable () -> Unit,
    mapFullscreen: Boolean,
    currentRoute: String,
    onTabSelected: (String) -> Unit,
) {
    // Each branch calls scaffold() at a different place in the composition, so when
    // usesSideNavigation changes, the state remembered inside the scaffold is dropped and built
    // again rather than carried over.
    if (shell.usesSideNavigation) {
        Row(Modifier.fillMaxSize()) {
            // When mapFullscreen turns true the rail leaves the composition altogether, so the
            // weighted box below takes the whole row width.
            if (!mapFullscreen) VpnNavigationRail(currentRoute, onTabSelected)
            // Weight 1f gives the scaffold whatever width the rail leaves, so the rail keeps its
            // own width and the scaffold never pushes it off the row.
            Box(Modifier.weight(1f)) { scaffold() }
        }
    } else {
        // Without side navigation no rail is drawn at all, so mapFullscreen and the tab callbacks
        // have no effect here; the dock in HomeScaffold handles them instead.
        scaffold()
    }
}

/**
 * Splits its parameters three ways: the tab, pager and connection arguments go to
 * HomeConnectionDock, graph and the snackbar host state go to HomeTopOverlay, and everything else
 * goes to homeContentPane. The show flags, mapExpanded, requestedFilter and filterRequestToken are
 * passed as mutable state holders, not plain values, so whoever receives them can both read them
 * and set them for the caller.
 */
@Composable
internal fun HomeScaffold(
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
    graph: UiGraph,
    connectFailureHost: SnackbarHostState,
    showSplitTunneling: MutableState<Boolean>,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    showAppSettings: MutableState<Boolean>,
    showDnsSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    referralSlots: ReferralHostSlots,
    showReferrals: MutableState<Boolean>,
    authViewModel: SharedAuthViewModel,
    showFamilyDevices: MutableState<Boolean>,
    onSignIn: (() -> Unit)?,
    showPaywall: MutableState<Boolean>,
    canHandOffUpgrade: Boolean,
    canCheckout: Boolean,
    referralSection: @Composable () -> Unit,
    mapExpanded: MutableState<Boolean>,
    requestServersFilter: (ServersFilter) -> Unit,
    openReferralsSection: () -> Unit,
    requestedFilter: MutableState<ServersFilter?>,
    filterRequestToken: MutableIntState,
) {
    // The transparent container leaves whatever is drawn behind the scaffold visible. The
    // paddingValues the scaffold measures from the dock are passed on to homeContentPane and not
    // applied as padding here.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            HomeConnectionDock(
                shell, mapFullscreen, currentRoute, onTabSelected, currentPage, mainViewModel,
                connectionHaptics, sessionGate, coroutineScope, pagerState,
            )
        },
        snackbarHost = { HomeTopOverlay(graph, mainViewModel, connectFailureHost) },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        homeContentPane(
            pagerState = pagerState,
            paddingValues = paddingValues,
            shell = shell,
            graph = graph,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            settingsViewModel = settingsViewModel,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            mapExpanded = mapExpanded,
            requestServersFilter = requestServersFilter,
            showAppSettings = showAppSettings,
            showVpnSettings = showVpnSettings,
            showDnsSettings = showDnsSettings,
            referralSection = referralSection,
            referralSlots = referralSlots,
            showSupport = showSupport,
            showFamilyDevices = showFamilyDevices,
            showReferrals = showReferrals,
            showSplitTunneling = showSplitTunneling,
            requestedFilter = requestedFilter,
            filterRequestToken = filterRequestToken,
            connectionHaptics = connectionHaptics,
            canHandOffUpgrade = canHandOffUpgrade,
            canCheckout = canCheckout,
            showPaywall = showPaywall,
            openReferralsSection = openReferralsSection,
            onSignIn = onSignIn,
        )
    }
}
