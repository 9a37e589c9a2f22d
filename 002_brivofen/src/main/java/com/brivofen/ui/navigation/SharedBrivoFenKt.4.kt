/*
 * Renders the home screen's five pages inside a pager that only changes page through navigation,
 * with the same app header above each page. Whether a session exists is read from whether a
 * sign-in callback was passed in. That flag decides whether servers refresh, whether the
 * recommended section shows and what the account tab shows. A counter kept in composition state
 * lets the header's search button reach the server list. Session expiry on the list or map marks
 * the main view model invalid before the auth view model handles it.
 */
package com.brivofen.ui.navigation

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.navBarRowHeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.servers.ServersFilter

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
    // A null sign-in callback means the user is signed in. Passing a lambda makes page 4 show the
    // signed-out tab, which then receives that lambda.
    val hasSession = onSignIn == null
    val graph = LocalUiGraph.current
    val purchaseChannel = LocalPurchaseChannel.current
    val coroutineScope = rememberCoroutineScope()
    // Each search click bumps this counter, and its current value goes to the server list as a
    // token. Only a change in the value counts as a new focus request; the number itself means
    // nothing.
    val focusSearchTokenDelegate = remember { mutableIntStateOf(0) }
    // This is the bottom system navigation-bar inset in Dp. It is read here so the map can reserve
    // that space.
    val navBarsBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // With a bottom bar the map also has to leave room for the bar row itself.
    val mapBottomReserved: Dp = if (LocalUsesSideNavigation.current) {
        navBarsBottom
    } else {
        // For example, with a 24dp inset the map reserves the bar row height plus 24dp.
        navBarRowHeight + navBarsBottom
    }

    // Neighbouring pages stay composed; swiping is disabled, pages change only through navigation.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 3,
        userScrollEnabled = false,
    ) { page ->
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The menu is shown on every page, but clicks on pages 1 and 3 do nothing. On page 2
            // the map is collapsed before the app settings open. On page 4 the sign-in callback
            // runs only when it is non-null, that is, when signed out.
            AppHeader(
                showMenu = true,
                onMenuClick = {
                    if (page == 2) onMapExpandedChange(false)

                    when (page) {
                        0 -> onNavigateToVpnSettings()
                        2 -> onNavigateToAppSettings()
                        4 -> onSignIn?.invoke()
                    }
                },
                showSearch = page == 1,
                onSearchClick = { focusSearchTokenDelegate.intValue++ },
            )
            // The outer padding applies only to the page body, so the header above it is drawn
            // without it.
            Box(
               modifier = Modifier
                   .fillMaxSize()
                   .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Crossfade(targetState = page) { page ->
                    when (page) {
                        0 -> {
                            VpnHomeScreen(
                                onImportConfig = shell.onPickVpnConfig,
                                onNavigateToVpnSettings = onNavigateToVpnSettings,
                                onSendDiagnostics = shell.onSendDiagnostics,
                                onScanQrCode = shell.onScanQrCode,
                            )
                        }

                        1 -> {
                            // Both expiry handlers call markSessionInvalid before
                            // handleSessionExpired. The list refreshes when a session exists or
                            // when the shell supplies a diagnostics handler.
                            ServerListScreen(
                                onSessionExpired = {
                                    mainViewModel.markSessionInvalid()
                                    authViewModel.handleSessionExpired()
                                },
                                refreshServers = shell.onSendDiagnostics != null || hasSession,
                                showRecommendedSection = hasSession,
                                filterRequest = requestedFilter,
                                filterRequestToken = filterRequestToken,
                                focusSearchRequestToken = focusSearchTokenDelegate.value,
                                themeOption = themeOption,
                            )
                        }

                        // Neighbouring pages stay composed off-screen. isActive compares the
                        // pager's current page with 2, so the map can tell when it is actually
                        // showing.
                        2 -> VpnMapScreen(
                            onSessionExpired = {
                                mainViewModel.markSessionInvalid()
                                authViewModel.handleSessionExpired()
                            },
                            isActive = pagerState.currentPage == 2,
                            bottomReservedPadding = mapBottomReserved,
                            themeOption = themeOption,
                            isExpanded = mapExpanded,
                            onExpandedChange = onMapExpandedChange,
                            onRequestFilter = onRequestFilter,
                        )

                        // Page 3 shows no content of its own. It only runs the graph's
                        // notification-permission request when the page is entered.
                        3 -> graph.bindingFactory.RequestNotificationsPermissionOnEntry()
                        4 -> {
                            // A signed-in user gets the full account section, with the purchase
                            // channel and the family-devices callback.
                            if (hasSession) {
                                AccountSection(
                                    graph = graph,
                                    purchaseChannel = purchaseChannel,
                                    shell = shell,
                                    viewModel = authViewModel,
                                    onOpenFamilyDevices = onOpenFamilyDevices,
                                )
                            } else {
                                SignedOutAccountTab(onSignIn = onSignIn)
                            }
                        }
                    }
                }
            }
        }
    }
}
