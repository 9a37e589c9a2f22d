/*
 * Builds the home screen as a horizontal pager with four fixed pages (the map, the server list,
 * products and settings), each drawn by HomePagerPage. Swiping is turned off, so pages change only
 * through callbacks that launch animateScrollToPage in a coroutine scope remembered here. When the
 * map asks for a server filter, the request goes out through onRequestFilter and comes back as
 * requestedFilter and filterRequestToken, which the server list receives. Session state is taken
 * from whether onSignIn is null, not from a view model. Each page learns whether it is visible by
 * comparing its own index with pagerState.currentPage.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.NavBarRowHeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.servers.ServersFilter

/**
 * Callers own pagerState, the map-expanded flag and the filter request state. This composable
 * forwards them and reads the UI graph and purchase channel from composition locals.
 */
@Composable
internal fun HomePager(
    pagerState: PagerState,
    paddingValues: PaddingValues,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    themeOption: ThemeOption,
    mapExpanded: Boolean,
    onMapExpandedChange: (Boolean) -> Unit,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)?,
    requestedFilter: ServersFilter?,
    filterRequestToken: Int,
    onRequestFilter: (ServersFilter) -> Unit,
    referralSection: @Composable () -> Unit,
    onOpenReferrals: () -> Unit,
) {
    // A non-null onSignIn means sign-in is still needed, so a null one is read as an active
    // session. Every page receives this same flag.
    val hasSession = onSignIn == null
    val graph = LocalUiGraph.current
    val purchaseChannel = LocalPurchaseChannel.current
    // The scope is tied to this composition, so page animations started by the callbacks are
    // cancelled if the pager leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val focusSearchToken = remember { mutableIntStateOf(0) }
    // Map reserve uses the bottom-nav row height plus the system nav bars inset.
    val systemNavBottomPx = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With side navigation there is no bottom nav bar, so only the system
    // navigation-bar inset is reserved.
    val usesSideNavigation = LocalUsesSideNavigation.current
    // For example, with a 24 dp system inset, side navigation reserves 24 dp, while bottom
    // navigation reserves NavBarRowHeight plus 24 dp.
    val mapBottomReserved = if (usesSideNavigation) systemNavBottomPx
    else NavBarRowHeight + systemNavBottomPx
    // With four pages, a beyondViewportPageCount of 3 keeps every page composed while off-screen,
    // so each page keeps its state across tab switches. Because userScrollEnabled is false, only
    // the callbacks below can change the page.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 3,
        userScrollEnabled = false,
    ) { page ->
        HomePagerPage(
            page = page,
            pagerState = pagerState,
            shell = shell,
            graph = graph,
            mainViewModel = mainViewModel,
            authViewModel = authViewModel,
            hasSession = hasSession,
            purchaseChannel = purchaseChannel,
            themeOption = themeOption,
            coroutineScope = coroutineScope,
            requestedFilter = requestedFilter,
            filterRequestToken = filterRequestToken,
            focusSearchToken = focusSearchToken,
            onRequestFilter = onRequestFilter,
            onOpenReferrals = onOpenReferrals,
            onOpenFamilyDevices = onOpenFamilyDevices,
            onSignIn = onSignIn,
            onNavigateToAppSettings = onNavigateToAppSettings,
            onNavigateToVpnSettings = onNavigateToVpnSettings,
            onNavigateToSupport = onNavigateToSupport,
            referralSection = referralSection,
            mapExpanded = mapExpanded,
            onMapExpandedChange = onMapExpandedChange,
            mapBottomReserved = mapBottomReserved,
            paddingValues = paddingValues,
        )
    }
}
