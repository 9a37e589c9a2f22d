/*
 * Renders one page of a four-page home pager. Page 0 is a map supplied by the platform shell, page
 * 1 the server list, page 2 the products screen and page 3 settings. One upgrade-eligibility flag,
 * computed on each composition, gates the map and list paywalls, the free-server filter, the
 * product hooks and the settings upgrade button. Pages 0 and 1 each keep their own saveable
 * paywall flag and draw PaywallScreen over their content while it is set. Moves to other pages run
 * as coroutines in the caller's scope against the shared PagerState, and each page is told whether
 * it is the current one.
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
import com.brivofen.ui.scoped.localIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.servers.ServersListScreen
import com.brivofen.ui.servers.ServersListScreenState
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of a single page of the home pager, chosen by the page index. The members below
// are declared elsewhere in this file and are used here:
//   private fun isMapPaywallShown(showMapPaywall: MutableState<Boolean>): Boolean
//   private fun currentConnectionState(connectionState: State<VpnConnectionState>): VpnConnectionState
//   private fun setUpgradePaywallShown(showUpgradePaywall: MutableState<Boolean>, shown: Boolean)
//   private fun currentFocusSearchToken(focusSearchToken: MutableIntState): Int
// By name only: requestMapFocus, mapUpgradeAction, setMapPaywallShown, openReferralsWithPaywall,
// selectServer, selectCountry, openReferralsFromUpgrade, currentSelectedServer,
// currentConnectingRoute, isUpgradePaywallShown, mainViewModelRefresh, scrollPagerTask,
// scrollPagerToUpgrade, purchaseCapable, SettingsTab
@Composable
private fun PagerScope.HomePagerPage(
    page: Int,
    pagerState: PagerState,
    mainViewModel: SharedMainViewModel,
    shell: PlatformShell,
    hasSession: Boolean,
    authViewModel: SharedAuthViewModel,
    themeOption: ThemeOption,
    mapBottomReserved: Dp,
    mapExpanded: Boolean,
    onMapExpandedChange: (Boolean) -> Unit,
    onRequestFilter: (ServersFilter) -> Unit,
    requestedFilter: ServersFilter,
    filterRequestToken: Int,
    focusSearchToken: MutableIntState,
    coroutineScope: CoroutineScope,
    purchaseChannel: PurchaseChannel,
    graph: UiGraph,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: () -> Unit,
    onOpenReferrals: () -> Unit,
    referralSection: @Composable () -> Unit,
    paddingValues: PaddingValues,
) {
    // All three conditions must hold. For example, a signed-out user gets false even when the
    // purchase channel is capable, and so does any composition where localIsScoped is true.
    val canUpgrade = purchaseCapable(purchaseChannel, shell, graph) &&
        !localIsScoped.current && hasSession
    // This is a strict subset of canUpgrade. If canUpgrade is true but the channel disallows
    // external payment, the result is false, so the map gets no profile action.
    val canUseWebCommerce = canUpgrade && purchaseChannel.allowsExternalPayment
    // The when has no else branch, so any page index outside 0..3 emits nothing.
    when (page) {
        0 -> {
            // Because the flag is saved, an open map paywall is restored after recreation. It is
            // separate from page 1's flag, so each page's paywall opens and closes independently.
            val showMapPaywall = rememberSaveable { mutableStateOf(false) }
            // isActive is recomputed from currentPage, so the map is told whether it is the
            // current page even while it stays composed. onOpenProfile is null unless web commerce
            // is allowed, and otherwise opens the fixed "/overview" path.
            shell.mapScreen(
                MapScreenSlotState(
                    themeOption = themeOption,
                    isActive = pagerState.currentPage == 0,
                    bottomContentPadding = mapBottomReserved,
                    mapExpanded = mapExpanded,
                    onMapExpandedChange = onMapExpandedChange,
                    onOpenSearchFilter = {
                        requestMapFocus(coroutineScope, focusSearchToken, pagerState)
                    },
                    onOpenCountryFilter = { onRequestFilter(ServersFilter.COUNTRY) },
                    onOpenDoubleVpnFilter = { onRequestFilter(ServersFilter.DOUBLE_VPN) },
                    onOpenWhitelistFilter = { onRequestFilter(ServersFilter.WHITELIST) },
                    onUpgradeClick = { mapUpgradeAction(canUpgrade, coroutineScope, showMapPaywall, pagerState) },
                    onOpenProfile = if (canUseWebCommerce) { { authViewModel.openWebProfile("/overview") } } else null,
                ),
            )
            // PaywallScreen is emitted after the map in the same page, so it is drawn over it.
            // Dismissing it clears the saved flag, and the next recomposition removes it.
            if (isMapPaywallShown(showMapPaywall)) {
                PaywallScreen(
                    onDismiss = { setMapPaywallShown(showMapPaywall, false) },
                    onOpenReferrals = { openReferralsWithPaywall(onOpenReferrals, showMapPaywall) },
                )
            }
        }
        1 -> {
            // With lifecycle-aware collection, collection of these flows stops while the lifecycle
            // is below its active state and resumes afterwards.
            val connectionState = mainViewModel.connectionState.collectAsStateWithLifecycle()
            val selectedServer = mainViewModel.selectedServer.collectAsStateWithLifecycle()
            val connectingRoute = mainViewModel.connectingRoute.collectAsStateWithLifecycle()
            val showUpgradePaywall = rememberSaveable { mutableStateOf(false) }
            // Because && binds tighter than ||, connectingRoute reads as "route non-null OR
            // (Connected AND multi-hop)". A null route with a multi-hop Connected state gives
            // true, and a null route while Disconnected gives false. The cast only runs after the
            // is check has succeeded. showFreeServersOnly simply mirrors canUpgrade. onReloadClick
            // receives the value mainViewModelRefresh returns during composition.
            ServersListScreen(
                modifier = Modifier.fillMaxSize(),
                state = ServersListScreenState(
                    connectionState = currentConnectionState(connectionState),
                    selectedServer = currentSelectedServer(selectedServer),
                    connectingRoute = currentConnectingRoute(connectingRoute) != null
                        || currentConnectionState(connectionState) is VpnConnectionState.Connected &&
                        (currentConnectionState(connectionState) as VpnConnectionState.Connected).isMultiHop(),
                    onSelectServer = { server: VpnServer ->
                        selectServer(mainViewModel, coroutineScope, pagerState, server)
                    },
                    onSelectCountry = { country: CountryGroup ->
                        selectCountry(mainViewModel, coroutineScope, pagerState, country)
                    },
                    onUpgradeClick = {
                        if (canUpgrade) {
                            // When canUpgrade is false the click does nothing, so this paywall can
                            // only open for eligible users.
                            setUpgradePaywallShown(showUpgradePaywall, true)
                        }
                    },
                    showFreeServersOnly = canUpgrade,
                    onReloadClick = mainViewModelRefresh(mainViewModel),
                    onAllCountriesClick = { coroutineScope.launch { scrollPagerTask(pagerState) } },
                    focusSearchToken = currentFocusSearchToken(focusSearchToken),
                    requestedFilter = requestedFilter,
                    requestedFilterToken = filterRequestToken,
                    isPageActive = pagerState.currentPage == 1,
                ),
            )
            // This mirrors the map page's overlay but uses this page's own flag and referral
            // handler.
            if (isUpgradePaywallShown(showUpgradePaywall)) {
                PaywallScreen(
                    onDismiss = { setUpgradePaywallShown(showUpgradePaywall, false) },
                    onOpenReferrals = { openReferralsFromUpgrade(onOpenReferrals, showUpgradePaywall) },
                )
            }
        }
        2 -> {
            // In a scoped composition this page renders nothing, even though the pager still has a
            // slot for it.
            if (!localIsScoped.current) {
                ProductsScreen(
                    modifier = Modifier.fillMaxSize(),
                    paddingValues = paddingValues,
                    isPageActive = pagerState.currentPage == 2,
                    hooks = remember(canUpgrade, canUseWebCommerce, hasSession, onOpenFamilyDevices, onSignIn, onOpenReferrals) {
                        // The hooks object is rebuilt only when one of the six remember keys
                        // changes. If the caller passes new lambda instances on every
                        // recomposition, it will be rebuilt each time.
                        ProductsHooks(
                            canUpgrade = canUpgrade,
                            canUseWebCommerce = canUseWebCommerce,
                            hasSession = hasSession,
                            onOpenFamilyDevices = onOpenFamilyDevices,
                            onSignIn = onSignIn,
                            onOpenReferrals = onOpenReferrals,
                        )
                    },
                )
            }
        }
        // canOpenWebProfile uses its own test, a non-null webCabinetView plus external payment,
        // and ignores session and scoping. The upgrade button exists only for the GOOGLE_PLAY
        // channel with canUpgrade true. On any other channel it is null even when the user is
        // eligible.
        3 -> SettingsTab(
            viewModel = authViewModel,
            canOpenWebProfile = shell.webCabinetView != null && purchaseChannel.allowsExternalPayment,
            onNavigateToAppSettings = onNavigateToAppSettings,
            onNavigateToVpnSettings = onNavigateToVpnSettings,
            onNavigateToSupport = onNavigateToSupport,
            onOpenFamilyDevices = onOpenFamilyDevices,
            onSignIn = onSignIn,
            referralSection = referralSection,
            onUpgradeClick = if (purchaseChannel == PurchaseChannel.GOOGLE_PLAY && canUpgrade) {
                { coroutineScope.launch { scrollPagerToUpgrade(pagerState) } }
            } else null,
        )
    }
}
