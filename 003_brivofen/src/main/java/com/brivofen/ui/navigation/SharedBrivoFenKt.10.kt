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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.PurchaseChannel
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
    onSignIn: () -> Unit,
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
                    isOnMapPage = pagerState.currentPage == 0,
                    mapBottomReserved = mapBottomReserved,
                    mapExpanded = mapExpanded,
                    onMapExpandedChange = onMapExpandedChange,
                    onOpenSearch = { openSearchFromMap(coroutineScope, focusSearchToken, pagerState) },
                    onMapFilterCountry = { onRequestFilter(ServersFilter.COUNTRY) },
                    onMapFilterDoubleVpn = { onRequestFilter(ServersFilter.DOUBLE_VPN) },
                    onMapFilterWhitelist = { onRequestFilter(ServersFilter.WHITELIST) },
                    onUpgrade = { mapUpgradeAction(canUpgrade, coroutineScope, showMapPaywall, pagerState) },
                    onOpenWebProfile = if (canUseWebCommerce) {
                        { authViewModel.openWebProfile("/overview") }
                    } else null,
                ),
            )

            // The paywall is composed after the map slot, so it sits above the map in the same
            // page.
            if (isMapPaywallShown(showMapPaywall)) {
                PaywallScreen(
                    onDismiss = { setMapPaywall(showMapPaywall, false) },
                    onOpenReferrals = { openReferralsFromPaywall(onOpenReferrals, showMapPaywall) },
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
            // connectedIsMultiHop is true if a connecting route exists, or if the state is
            // Connected and reports multi-hop. Any other state with no route gives false.
            // onUpgrade sets the paywall flag only when canUpgrade is true, which matches
            // showUpgrade. onScrollToTop moves the pager to the map page, not to the top of the
            // list.
            ServersListScreen(
                modifier = Modifier.fillMaxSize(),
                state = ServersListScreenState(
                    connectionState = readConnectionState(connectionState),
                    selectedServer = readSelectedServer(selectedServer),
                    connectedIsMultiHop = readConnectingRoute(connectingRoute) != null
                        || (readConnectionState(connectionState) as? VpnConnectionState.Connected)?.isMultiHop == true,
                    onSelectServer = { server ->
                        selectServerAction(mainViewModel, coroutineScope, pagerState, server)
                    },
                    onSelectCountry = { group ->
                        selectCountryAction(mainViewModel, coroutineScope, pagerState, group)
                    },
                    onUpgrade = { if (canUpgrade) writeUpgradePaywall(showUpgradePaywall, true) },
                    showUpgrade = canUpgrade,
                    onRefresh = mainViewModel::refresh,
                    onScrollToTop = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
                    focusSearchToken = readFocusSearchToken(focusSearchToken),
                    requestedFilter = requestedFilter,
                    filterRequestToken = filterRequestToken,
                    isPage1 = pagerState.currentPage == 1,
                ),
            )
            // This follows the same pattern as the map paywall, with its own flag. The referrals
            // callback receives both onOpenReferrals and that flag.
            if (readUpgradePaywall(showUpgradePaywall)) {
                PaywallScreen(
                    onDismiss = { writeUpgradePaywall(showUpgradePaywall, false) },
                    onOpenReferrals = { openReferralsFromUpgrade(onOpenReferrals, showUpgradePaywall) },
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
                    showUpgrade = canUpgrade,
                    showWebCheckout = canUseWebCommerce,
                    signedIn = hasSession,
                    onOpenFamilyDevices = onOpenFamilyDevices,
                    onSignIn = onSignIn,
                    onOpenReferrals = onOpenReferrals,
                )
            }
            // isVisible is true only while page 2 is the pager's current page, not just whenever
            // it is composed next to the current page.
            ProductsScreen(
                modifier = Modifier.fillMaxSize(),
                contentPadding = paddingValues,
                isVisible = pagerState.currentPage == 2,
                hooks = productsHooks,
            )
        }

        // Settings
        3 -> {
            // The web cabinet entry needs both a shell view and a channel that allows external
            // payment. It does not depend on the session or on canUpgrade.
            val webCabinetAvailable = shell.webCabinetView != null && purchaseChannel.allowsExternalPayment
            SettingsTab(
                viewModel = authViewModel,
                showWebCabinet = webCabinetAvailable,
                onNavigateToAppSettings = onNavigateToAppSettings,
                onNavigateToVpnSettings = onNavigateToVpnSettings,
                onNavigateToSupport = onNavigateToSupport,
                onOpenFamilyDevices = onOpenFamilyDevices,
                onSignIn = onSignIn,
                onBuy = if (purchaseChannel.sellsOnlyThroughStore || purchaseChannel.sellsOnWebsite) {
                    // onBuy is non-null only when the channel sells through the store or the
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
                referralsContent = referralSection,
            )
        }
    }
}
