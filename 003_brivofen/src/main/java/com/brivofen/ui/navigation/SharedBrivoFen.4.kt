/*
 * Builds the home screen as a horizontal pager with three fixed pages, chosen by HomeTab ordinal:
 * the map, the server list and settings. Swiping is turned off, so pages change only through
 * callbacks that launch animateScrollToPage in a coroutine scope remembered here. When the map
 * asks for a server filter, the request goes out through onRequestFilter and comes back as
 * requestedFilter and filterRequestToken, which the server list receives. Session state is taken
 * from whether onSignIn is null, not from a view model. Each page learns whether it is visible by
 * comparing its own ordinal with pagerState.currentPage.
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
import androidx.compose.ui.unit.dp
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.NavBarRowHeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.servers.ServersFilter
import kotlinx.coroutines.launch

/**
 * Callers own pagerState, the map-expanded flag and the filter request state. This composable
 * forwards them and reads the UI graph and purchase channel from composition locals.
 */
@Composable
private fun HomePager(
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
    // With three pages, a beyondViewportPageCount of 3 keeps every page composed while off-screen,
    // so each page keeps its state across tab switches. Because userScrollEnabled is false, only
    // the callbacks below can change the page.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 3,
        userScrollEnabled = false,
    ) { page ->
        when (page) {
            // mainShellVisible is true only while the map is the current page, even though the
            // other pages stay composed.
            HomeTab.Map.ordinal -> HomePagerMapContent(
                shell = shell,
                hasSession = hasSession,
                themeOption = themeOption,
                mainShellVisible = pagerState.currentPage == HomeTab.Map.ordinal,
                mapBottomReserved = mapBottomReserved,
                mapExpanded = mapExpanded,
                onMapExpandedChange = onMapExpandedChange,
                onOpenList = {
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(
                            HomeTab.Servers.ordinal,
                        )
                    }
                },
                onOpenFavorites = {
                    onRequestFilter(ServersFilter.FAVORITES)
                    coroutineScope.launch {
                        // The filter is requested first, and the animated scroll to the server
                        // list is launched after it.
                        pagerState.animateScrollToPage(
                            HomeTab.Servers.ordinal,
                        )
                    }
                },
                onOpenRecommended = {
                    onRequestFilter(ServersFilter.RECOMMENDED)
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(
                            HomeTab.Servers.ordinal,
                        )
                    }
                },
                onOpenSuggested = {
                    onRequestFilter(ServersFilter.SUGGESTED)
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(
                            HomeTab.Servers.ordinal,
                        )
                    }
                },
                onSignIn = onSignIn,
            )

            // The list's bottom padding adds 12 dp to the map reserve. For example, a 24 dp
            // reserve gives 36 dp of padding.
            HomeTab.Servers.ordinal -> HomePagerServersContent(
                shell = shell,
                hasSession = hasSession,
                themeOption = themeOption,
                isTabActive = pagerState.currentPage == HomeTab.Servers.ordinal,
                bottomContentPadding = mapBottomReserved + 12.dp,
                initialFilter = requestedFilter,
                filterRequestToken = filterRequestToken,
                onOpenMapMode = {
                    onMapExpandedChange(false)
                    coroutineScope.launch {
                        // Going back to the map first sets the expanded flag to false through
                        // onMapExpandedChange, so the map page opens collapsed.
                        pagerState.animateScrollToPage(
                            HomeTab.Map.ordinal,
                        )
                    }
                },
                onOpenFamilyDevices = onOpenFamilyDevices,
                onTriggerSearchFocus = { focusSearchToken.intValue += 1 },
            )

            // Settings receives pagerState itself and a general onNavigateToTab, so it can move to
            // any HomeTab. Its other destinations come either from the shell or from callbacks
            // supplied by the caller.
            HomeTab.Settings.ordinal -> HomePagerSettingsContent(
                graph = graph,
                shell = shell,
                purchaseChannel = purchaseChannel,
                hasSession = hasSession,
                themeOption = themeOption,
                showNavBar = pagerState.currentPage == HomeTab.Settings.ordinal,
                pagerState = pagerState,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                onSignIn = onSignIn,
                onNavigateToTab = { tab ->
                    coroutineScope.launch {
                        // The ordinal of the tab doubles as its page index, the same mapping the
                        // when branches above rely on.
                        pagerState.animateScrollToPage(tab.ordinal)
                    }
                },
                onNavigateToOnboarding = shell::navigateToOnboarding,
                onNavigateToHelp = shell::navigateToHelp,
                onNavigateToAppearance = onNavigateToAppSettings,
                onNavigateToVpnSettings = onNavigateToVpnSettings,
                onNavigateToProducts = shell::navigateToProducts,
                onNavigateToContact = shell::navigateToContactSupport,
                onNavigateToFamily = onOpenFamilyDevices,
                onNavigateToReferrals = onOpenReferrals,
                onNavigateToHistory = shell::navigateToConnectionHistory,
                onNavigateToSupport = onNavigateToSupport,
                paddingValues = paddingValues,
                referralSection = referralSection,
            )
        }
    }
}
