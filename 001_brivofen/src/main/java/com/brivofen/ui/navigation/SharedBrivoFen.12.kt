/*
 * Draws one page of the home pager, chosen by index: the map slot from the shell, the server list,
 * the products screen or the settings tab. Each page builds its callbacks with remember, so their
 * identity holds until a key changes. Navigation goes through the shared pagerState and
 * coroutineScope. canUpgrade, worked out once per call, decides whether the paywalls, the upgrade
 * actions and paid servers are offered. The map page and the server page each keep a saveable flag
 * that lays a PaywallScreen over that page.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.VpnServer
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.LocalPaymentsOffered
import com.brivofen.ui.products.PaywallScreen
import com.brivofen.ui.products.ProductsHooks
import com.brivofen.ui.products.ProductsScreen
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.servers.ServersListScreen
import com.brivofen.ui.servers.ServersListScreenState
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.launch

// Page content of the home pager: picks the page by index and draws the map, servers,
// products or settings tab, with the remembered callbacks they need.
@Composable
private fun PagerScope.homePagerPage(
    shell: PlatformShell,
    hasSession: Boolean,
    themeOption: ThemeOption,
    pagerState: PagerState,
    mapBottomReserved: Float,
    mapExpanded: Boolean,
    onMapExpandedChange: (Boolean) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onRequestFilter: (ServersFilter) -> Unit,
    authViewModel: SharedAuthViewModel,
    onOpenReferrals: () -> Unit,
    mainViewModel: SharedMainViewModel,
    requestedFilter: ServersFilter,
    filterRequestToken: Int,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: () -> Unit,
    paddingValues: PaddingValues,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    referralSection: @Composable () -> Unit,
    focusSearchToken: MutableIntState,
    page: Int
) {
    // All four must hold: a web cabinet view exists, the UI is not scoped, there is a session and
    // payments are offered. For example, a signed-in user in scoped mode gets false, so the map
    // gets no upgrade callback, paid servers cannot start and upgrade requests on the server list
    // do nothing.
    val canUpgrade = shell.webCabinetView != null && !LocalIsScoped.current && hasSession && LocalPaymentsOffered.current
    // Only indexes 0 to 3 are handled. Any other page index draws nothing.
    when (page) {
        0 -> {
            // rememberSaveable keeps the paywall flag through activity recreation, so an open
            // paywall stays open after, for example, a rotation.
            val showMapPaywall = rememberSaveable { mutableStateOf(false) }
            val mapScreen = shell.mapScreen
            // The pager can compose pages that are not current, so the map is told whether it is
            // really the page on screen.
            val isOnMapPage = pagerState.currentPage == 0
            // The lambda is rebuilt only when the scope or pager state changes, which keeps the
            // same instance across recompositions.
            val onSearch = remember(coroutineScope, pagerState) {
                { requestSearchFocus(coroutineScope, focusSearchToken, pagerState) }
            }
            // The country, double VPN and whitelist callbacks differ only in the filter they pass
            // to onRequestFilter. Each is rebuilt only when onRequestFilter changes.
            val onCountry = remember(onRequestFilter) { { onRequestFilter(ServersFilter.COUNTRY) } }
            val onDoubleVpn = remember(onRequestFilter) { { onRequestFilter(ServersFilter.DOUBLE_VPN) } }
            val onWhitelist = remember(onRequestFilter) { { onRequestFilter(ServersFilter.WHITELIST) } }
            // canUpgrade is a key because the lambda captures it. Without it, the callback would
            // keep the value from its first composition.
            val onMapPaywall = remember(canUpgrade, showMapPaywall, coroutineScope, pagerState) {
                { openMapPaywallOrUpgrade(canUpgrade, coroutineScope, showMapPaywall, pagerState) }
            }
            // A null callback, rather than a no-op, when upgrading is not allowed lets the map
            // slot tell that the action is missing.
            val onUpgrade =
                if (canUpgrade) remember(authViewModel) { { authViewModel.openWebProfile("/overview") } } else null
            mapScreen(
                MapScreenSlotState(
                    themeOption = themeOption,
                    isOnMapPage = isOnMapPage,
                    bottomContentInset = mapBottomReserved,
                    isExpanded = mapExpanded,
                    onExpandedChange = onMapExpandedChange,
                    onRequestSearch = onSearch,
                    onRequestCountries = onCountry,
                    onRequestDoubleVpn = onDoubleVpn,
                    onRequestWhitelist = onWhitelist,
                    onRequestPaywall = onMapPaywall,
                    onRequestUpgrade = onUpgrade
                )
            )
            // The paywall is drawn after the map in the same page, so it appears on top.
            // Dismissing it clears the flag. Opening referrals calls onOpenReferrals and hides the
            // paywall.
            if (isMapPaywallShown(showMapPaywall)) {
                val close = remember(showMapPaywall) { { setMapPaywallShown(showMapPaywall, false) } }
                val referrals = remember(showMapPaywall, onOpenReferrals) {
                    { openReferralsAndHideMapPaywall(onOpenReferrals, showMapPaywall) }
                }
                PaywallScreen(onDismiss = close, onOpenReferrals = referrals)
            }
        }
        1 -> {
            // These flows are collected only while the lifecycle is at least STARTED, and each one
            // is read through its own helper.
            val connectionState = mainViewModel.connectionState.collectAsStateWithLifecycle()
            val selectedServer = mainViewModel.selectedServer.collectAsStateWithLifecycle()
            val connectingRoute = mainViewModel.connectingRoute.collectAsStateWithLifecycle()
            // This flag is separate from the map page's paywall flag, so each page's paywall opens
            // and closes on its own.
            val showUpgradePaywall = rememberSaveable { mutableStateOf(false) }
            // connectingRoute is true while a route is connecting, or when the current state is
            // Connected with isMultiHop. For example, Connected(isMultiHop = true) with no
            // connecting route still gives true. Upgrade requests set the paywall flag only when
            // canUpgrade is true.
            ServersListScreen(
                modifier = Modifier.fillMaxSize(),
                state = ServersListScreenState(
                    connectionState = connectionStateValue(connectionState),
                    selectedServer = selectedServerValue(selectedServer),
                    connectingRoute = connectingRouteValue(connectingRoute) != null ||
                        (connectionStateValue(connectionState) as? VpnConnectionState.Connected)?.isMultiHop == true,
                    onServerSelected = remember(mainViewModel, coroutineScope, pagerState) {
                        { selected: VpnServer -> selectServer(mainViewModel, coroutineScope, pagerState, selected) }
                    },
                    onUpgradeRequest = remember(canUpgrade, showUpgradePaywall) {
                        { if (canUpgrade) setUpgradePaywallShown(showUpgradePaywall, true) }
                    },
                    canStartPaidServers = canUpgrade,
                    onToggleVpn = remember(mainViewModel) { mainViewModel::toggleVpn },
                    onOpenDashboard = remember(coroutineScope, pagerState) {
                        { coroutineScope.launch { pagerState.animateScrollToPage(0) } }
                    },
                    focusSearchToken = focusSearchTokenValue(focusSearchToken),
                    requestedFilter = requestedFilter,
                    filterRequestToken = filterRequestToken,
                    isActive = pagerState.currentPage == 1
                )
            )
            if (isUpgradePaywallShown(showUpgradePaywall)) {
                val close = remember(showUpgradePaywall) { { setUpgradePaywallShown(showUpgradePaywall, false) } }
                val referrals = remember(showUpgradePaywall, onOpenReferrals) {
                    { openReferralsAndHideUpgradePaywall(onOpenReferrals, showUpgradePaywall) }
                }
                PaywallScreen(onDismiss = close, onOpenReferrals = referrals)
            }
        }
        2 -> {
            // In scoped mode the products page stays empty.
            if (!LocalIsScoped.current) {
                // The hooks object is rebuilt when any of these five inputs changes, so
                // ProductsScreen always sees current session and upgrade rights.
                val hooks = remember(canUpgrade, hasSession, onOpenFamilyDevices, onSignIn, onOpenReferrals) {
                    ProductsHooks(
                        canUpgrade = canUpgrade,
                        hasSession = hasSession,
                        onOpenFamilyDevices = onOpenFamilyDevices,
                        requestSignIn = onSignIn,
                        onOpenReferrals = onOpenReferrals
                    )
                }
                ProductsScreen(
                    modifier = Modifier.fillMaxSize(),
                    navBarPadding = paddingValues,
                    tabIsActive = pagerState.currentPage == 2,
                    hooks = hooks
                )
            }
        }
        // Page 3 is drawn by the check that follows, outside this when.
        3 -> Unit
    }
    if (page == 3) {
        // The settings tab gets only whether a web cabinet exists, not canUpgrade, so session and
        // payment state do not change what it is given here.
        SettingsTab(
            authViewModel = authViewModel,
            hasWebCabinet = shell.webCabinetView != null,
            onNavigateToAppSettings = onNavigateToAppSettings,
            onNavigateToVpnSettings = onNavigateToVpnSettings,
            onNavigateToSupport = onNavigateToSupport,
            onOpenFamilyDevices = onOpenFamilyDevices,
            onSignIn = onSignIn,
            referralSection = referralSection
        )
    }
}
