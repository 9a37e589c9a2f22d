/*
 * Renders one page of the home pager, chosen by index: 0 is the map slot supplied by the shell, 1
 * the server list, 2 the products screen and 3 settings. Three purchase flags are worked out once
 * at the top and passed down to every page. The map and servers pages each keep their own paywall
 * flag in rememberSaveable state, so an open paywall survives recreation. Moves between pages run
 * as pagerState animations launched on the caller's coroutine scope.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.VpnServer
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.PaywallScreen
import com.brivofen.ui.products.ProductsHooks
import com.brivofen.ui.products.ProductsScreen
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.servers.ServersListScreen
import com.brivofen.ui.servers.ServersListScreenState
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Content of one page of the home pager: picks the map, servers, products or settings screen
 * for the given page.
 */
@Composable
internal fun HomePagerPage(
    page: Int,
    pagerState: androidx.compose.foundation.pager.PagerState,
    shell: PlatformShell,
    graph: UiGraph,
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    hasSession: Boolean,
    purchaseChannel: PurchaseChannel,
    themeOption: ThemeOption,
    coroutineScope: CoroutineScope,
    requestedFilter: ServersFilter?,
    filterRequestToken: Int,
    focusSearchToken: MutableIntState,
    onRequestFilter: (ServersFilter) -> Unit,
    onOpenReferrals: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)?,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    referralSection: @Composable () -> Unit,
    mapExpanded: Boolean,
    onMapExpandedChange: (Boolean) -> Unit,
    mapBottomReserved: Dp,
    paddingValues: androidx.compose.foundation.layout.PaddingValues,
) {
    // The flags form a chain: canUseWebCommerce implies canUpgrade, and canUpgrade implies
    // showPurchaseUi. A scoped session forces all three to false. Example: a purchase-capable
    // channel with no session gives showPurchaseUi true, canUpgrade false and canUseWebCommerce
    // false.
    val showPurchaseUi = purchaseCapable(purchaseChannel, shell, graph) && !LocalIsScoped.current
    val canUpgrade = showPurchaseUi && hasSession
    val canUseWebCommerce = canUpgrade && purchaseChannel.allowsExternalPayment
    // An index outside 0..3 matches no branch and composes nothing.
    when (page) {
        // Map
        0 -> {
            // This flag is separate from the servers page flag, so a paywall opened on one page
            // does not appear on the other.
            val showMapPaywall = rememberSaveable { mutableStateOf(false) }
            val mapScreen = shell.mapScreen
            // isOnMapPage reads the pager's current page rather than this page's index, so it is
            // true only while the map is the current page. onOpenWebProfile is null unless web
            // commerce is allowed, which lets the slot leave that action out.
            mapScreen(
                MapScreenSlotState(
                    themeOption = themeOption,
                    isCurrentPage = pagerState.currentPage == 0,
                    navBarBottomPadding = mapBottomReserved,
                    mapExpanded = mapExpanded,
                    onMapExpandedChange = onMapExpandedChange,
                    onNavigateToCountries = { openSearchFromMap(coroutineScope, focusSearchToken, pagerState) },
                    onNavigateToCountryServers = { onRequestFilter(ServersFilter.COUNTRY) },
                    onNavigateToDoubleVpn = { onRequestFilter(ServersFilter.DOUBLE_VPN) },
                    onNavigateToWhitelist = { onRequestFilter(ServersFilter.WHITELIST) },
                    onViewPlans = { mapUpgradeAction(canUpgrade, coroutineScope, showMapPaywall, pagerState) },
                    onOpenWebProfile = if (canUseWebCommerce) {
                        { authViewModel.openWebProfile("/overview") }
                    } else null,
                ),
            )

            // The paywall is composed after the map slot, so it sits above the map in the same
            // page.
            if (readShowMapPaywall(showMapPaywall)) {
                PaywallScreen(
                    onDismiss = { writeShowMapPaywall(showMapPaywall, false) },
                    onInviteFriend = { openReferralsFromPaywall(onOpenReferrals, showMapPaywall) },
                )
            }
        }

        // Servers
        1 -> {
            // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
            val connectionState = mainViewModel.connectionState.collectAsStateWithLifecycle()
            val selectedServer = mainViewModel.selectedServer.collectAsStateWithLifecycle()
            val connectingRoute = mainViewModel.connectingRoute.collectAsStateWithLifecycle()
            val showUpgradePaywall = rememberSaveable { mutableStateOf(false) }
            // isOnDoubleVpn is true if a connecting route exists, or if the state is Connected and
            // reports multi-hop. Any other state with no route gives false. onUpgradeClick sets
            // the paywall flag only when canUpgrade is true, which matches showUpgradeBanner.
            ServersListScreen(
                modifier = Modifier.fillMaxSize(),
                state = ServersListScreenState(
                    connectionState = readConnectionState(connectionState),
                    selectedServer = readSelectedServer(selectedServer),
                    isOnDoubleVpn = readConnectingRoute(connectingRoute) != null
                        || (readConnectionState(connectionState) as? VpnConnectionState.Connected)?.isMultiHop == true,
                    onServerSelected = { server ->
                        selectServerAction(mainViewModel, coroutineScope, pagerState, server)
                    },
                    onCountrySelected = { group ->
                        selectCountryAction(mainViewModel, coroutineScope, pagerState, group)
                    },
                    onUpgradeClick = { if (canUpgrade) writeShowUpgradePaywall(showUpgradePaywall, true) },
                    showUpgradeBanner = canUpgrade,
                    onPremiumRequired = mainViewModel::reportPremiumRequired,
                    onMultiHopConnected = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
                    focusSearchToken = readFocusSearchToken(focusSearchToken),
                    requestedFilter = requestedFilter,
                    filterRequestToken = filterRequestToken,
                    isActive = pagerState.currentPage == 1,
                ),
            )
            // This follows the same pattern as the map paywall, with its own flag. The referrals
            // callback receives both onOpenReferrals and that flag.
            if (readShowUpgradePaywall(showUpgradePaywall)) {
                PaywallScreen(
                    onDismiss = { writeShowUpgradePaywall(showUpgradePaywall, false) },
                    onInviteFriend = { openReferralsFromUpgrade(onOpenReferrals, showUpgradePaywall) },
                )
            }
        }

        // Products tab, hidden in scoped sessions.
        2 -> if (!LocalIsScoped.current) {
            // The keys cover every input, so the hooks object is rebuilt only when one of them
            // changes. The lambdas are compared as instances, so a caller that passes a new lambda
            // on each composition rebuilds the hooks every time.
            val productsHooks = remember(
                canUpgrade, canUseWebCommerce, hasSession,
                onOpenFamilyDevices, onSignIn, onOpenReferrals,
            ) {
                ProductsHooks(
                    webCheckoutAvailable = canUpgrade,
                    externalPaymentsAvailable = canUseWebCommerce,
                    canReadBilling = hasSession,
                    onOpenDevices = onOpenFamilyDevices,
                    onSignIn = onSignIn,
                    onInviteFriend = onOpenReferrals,
                )
            }
            // isActive is true only while page 2 is the pager's current page, not just whenever
            // it is composed next to the current page.
            ProductsScreen(
                modifier = Modifier.fillMaxSize(),
                contentPadding = paddingValues,
                isActive = pagerState.currentPage == 2,
                hooks = productsHooks,
            )
        }

        // Settings
        3 -> {
            // The web cabinet entry needs both a shell view and a channel that allows external
            // payment. It does not depend on the session or on canUpgrade.
            val webCabinetAvailable = shell.webCabinetView != null && purchaseChannel.allowsExternalPayment
            SettingsTab(
                authViewModel = authViewModel,
                supportsWebCabinet = webCabinetAvailable,
                onNavigateToAppSettings = onNavigateToAppSettings,
                onNavigateToVpnSettings = onNavigateToVpnSettings,
                onNavigateToSupport = onNavigateToSupport,
                onOpenFamilyDevices = onOpenFamilyDevices,
                onSignIn = onSignIn,
                onOpenProductsPage = if (purchaseChannel.sellsOnlyThroughStore || purchaseChannel.sellsOnWebsite) {
                    // onOpenProductsPage is non-null only when the channel sells through the store or the
                    // website and canUpgrade holds. It then scrolls to the products page instead
                    // of opening a paywall. Scoped sessions make canUpgrade false, so no buy
                    // action points at the hidden products page.
                    if (canUpgrade) {
                        {
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(2)
                            }
                        }
                    } else null
                } else null,
                referralSection = referralSection,
            )
        }
    }
}

/** The map's search button: asks the server list to focus its search field and shows it. */
private fun openSearchFromMap(coroutineScope: CoroutineScope, focusSearchToken: MutableIntState, pagerState: PagerState) {
    writeFocusSearchToken(focusSearchToken, readFocusSearchToken(focusSearchToken) + 1)
    coroutineScope.launch { pagerState.animateScrollToPage(1) }
}

/** The map's upgrade action: the paywall where an upgrade is possible, otherwise the products page. */
private fun mapUpgradeAction(
    canUpgrade: Boolean,
    coroutineScope: CoroutineScope,
    showMapPaywall: MutableState<Boolean>,
    pagerState: PagerState,
) {
    if (canUpgrade) writeShowMapPaywall(showMapPaywall, true)
    else coroutineScope.launch { pagerState.animateScrollToPage(2) }
}

/** Closes the map paywall, then opens the referrals section. */
private fun openReferralsFromPaywall(onOpenReferrals: () -> Unit, showMapPaywall: MutableState<Boolean>) {
    writeShowMapPaywall(showMapPaywall, false)
    onOpenReferrals()
}

/** Closes the servers page paywall, then opens the referrals section. */
private fun openReferralsFromUpgrade(onOpenReferrals: () -> Unit, showUpgradePaywall: MutableState<Boolean>) {
    writeShowUpgradePaywall(showUpgradePaywall, false)
    onOpenReferrals()
}

/** A server row tap: picks the server and returns to the map, where the choice is shown. */
private fun selectServerAction(
    mainViewModel: SharedMainViewModel,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    server: VpnServer,
) {
    mainViewModel.pickServer(server)
    coroutineScope.launch { pagerState.animateScrollToPage(0) }
}

/** A country row tap: picks the country's server and returns to the map. */
private fun selectCountryAction(
    mainViewModel: SharedMainViewModel,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    group: CountryGroup,
) {
    mainViewModel.pickCountry(group)
    coroutineScope.launch { pagerState.animateScrollToPage(0) }
}
