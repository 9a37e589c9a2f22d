/*
 * Shows the home area as three fixed pages in a horizontal pager: map at 0, servers at 1 and
 * account at 2. Swiping is turned off, so pages change only when a screen callback launches an
 * animated scroll. Map actions move to the servers page and then either expand the map and bump a
 * local search-focus counter, or pass a filter request up through onRequestFilter. The filter
 * comes back down as requestedFilter with its token. Picking a server or choosing home on the
 * account page returns to the map.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.NavBarRowHeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.servers.ServersFilter
import kotlinx.coroutines.launch

// ── Home pager ──────────────────────────────────────────────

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
    // A null sign-in callback is read as "already signed in", so session state follows from
    // whether onSignIn was given.
    val hasSession = onSignIn == null
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Each search tap from the map adds one to this counter. ServersScreen therefore gets a new
    // focusSearchRequestToken value even when the same request is made twice in a row.
    val focusSearchToken = remember { mutableIntStateOf(0) }
    // Bottom reserve for the map so the view ends at the nav bar. Without side
    // navigation the bottom nav row is added on top of the system inset; with
    // side navigation only the system inset is reserved.
    val navBarsBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val usesSideNavigation = LocalUsesSideNavigation.current
    val mapBottomReserved = if (usesSideNavigation) {
        navBarsBottom
    } else {
        NavBarRowHeight + navBarsBottom
    }

    // With swiping disabled, the animateScrollToPage calls below are the only way to change page.
    // A beyondViewportPageCount of 3 covers every page, so all three screens stay composed while
    // off screen.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 3,
        userScrollEnabled = false,
    ) { page ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Any page index other than 0, 1 or 2 leaves the Box empty.
            when (page) {
                // Because off-screen pages stay composed, each screen is told whether it is the
                // current page. mapStyle uses DARK until the settings flow gives a value other
                // than null.
                0 -> MapScreen(
                    contentPadding = PaddingValues(bottom = mapBottomReserved),
                    isActuallyOnCurrentPage = pagerState.currentPage == 0,
                    isExpanded = mapExpanded,
                    onSearchClick = {
                        coroutineScope.launch {
                            // animateScrollToPage suspends until the scroll ends. The map is
                            // expanded and the focus token bumped only once the servers page is
                            // current.
                            pagerState.animateScrollToPage(1)
                            onMapExpandedChange(true)
                            focusSearchToken.intValue++
                        }
                    },
                    onFilterClick = {},
                    onOpenFamilyFilter = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(1)
                            // The filter is requested only after the scroll to the servers page
                            // finishes. The same pattern is used for the gaming and virtual
                            // filters below.
                            onRequestFilter(ServersFilter.FAMILY_FRIENDLY)
                        }
                    },
                    onOpenGamingFilter = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(1)
                            onRequestFilter(ServersFilter.GAMING)
                        }
                    },
                    onOpenVirtualFilter = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(1)
                            onRequestFilter(ServersFilter.VIRTUAL_LOCATIONS)
                        }
                    },
                    onSignIn = onSignIn,
                    authViewModel = authViewModel,
                    onOpenAccount = onNavigateToAppSettings,
                    mapStyle = shell.settings.mapStyle.collectAsState(null).value
                        ?: MapStyleOption.DARK,
                )
                // When the search field gains or loses focus, the new state is passed up as the
                // map-expanded flag that page 0 reads.
                1 -> ServersScreen(
                    onSearchFocusChanged = { expanded ->
                        onMapExpandedChange(expanded)
                    },
                    onItemSelected = {
                        coroutineScope.launch { pagerState.animateScrollToPage(0) }
                    },
                    isActuallyOnCurrentPage = pagerState.currentPage == 1,
                    contentPadding = PaddingValues(bottom = mapBottomReserved),
                    focusSearchRequestToken = focusSearchToken.intValue,
                    requestedFilter = requestedFilter,
                    filterRequestToken = filterRequestToken,
                )
                // AccountScreen takes a non-null sign-in action, so when a session exists it gets
                // a no-op. Its onGoHome scrolls back to the map page.
                2 -> AccountScreen(
                    paddingValues = paddingValues,
                    onNavigateToAppSettings = onNavigateToAppSettings,
                    onNavigateToVpnSettings = onNavigateToVpnSettings,
                    onNavigateToSupport = onNavigateToSupport,
                    onOpenFamilyDevices = onOpenFamilyDevices,
                    hasSession = hasSession,
                    onSignIn = onSignIn ?: {},
                    authViewModel = authViewModel,
                    onGoHome = {
                        coroutineScope.launch { pagerState.animateScrollToPage(0) }
                    },
                    referralSection = referralSection,
                    onOpenReferrals = onOpenReferrals,
                )
            }
        }
    }
}
