/*
 * Lays out the home screen's scaffold and the small handlers its pager pages call. These handlers
 * pick servers or countries, focus search, handle map taps and close paywalls before opening
 * referrals. They share state only through the MutableState flags, the int token, the view model
 * and the PagerState passed in by the caller. Page changes are launched on the caller's coroutine
 * scope, so they animate after the state writes made just before them.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.VpnSessionGate
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps the home body in a full-size Scaffold with a transparent container. Every state holder and
 * callback passes straight through to homeContentPage, and the only value added is the scaffold's
 * paddingValues. Because the bottom bar is built only when mapFullscreen is false, toggling
 * fullscreen removes it and puts it back.
 */
@Composable
private fun homeContentScaffold(
    shell: PlatformShell, mapFullscreen: Boolean, currentRoute: String,
    onTabSelected: (String) -> Unit, currentPage: Int, mainViewModel: SharedMainViewModel,
    sessionGate: com.brivofen.ui.platform.VpnSessionGate,
    coroutineScope: kotlinx.coroutines.CoroutineScope, pagerState: androidx.compose.foundation.pager.PagerState,
    connectFailureHost: SnackbarHostState,
    showSplitTunneling: MutableState<Boolean>,
    themeOption: ThemeOption, onThemeSelected: (ThemeOption) -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    showAppSettings: MutableState<Boolean>, showDnsSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>, graph: UiGraph, showSupport: MutableState<Boolean>,
    referralSlots: ReferralHostSlots, showReferrals: MutableState<Boolean>,
    authViewModel: SharedAuthViewModel, showFamilyDevices: MutableState<Boolean>,
    onSignIn: () -> Unit, showPaywall: MutableState<Boolean>, canHandOffUpgrade: Boolean,
    referralSection: @Composable () -> Unit,
    mapExpanded: MutableState<Boolean>, requestServersFilter: (String) -> Unit,
    openReferralsSection: () -> Unit, requestedFilter: MutableState<String?>,
    filterRequestToken: MutableIntState,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            // The bottom bar is hidden while the map is fullscreen.
            if (!mapFullscreen) {
                shell.BottomBar(
                    currentRoute = currentRoute,
                    onTabSelected = onTabSelected,
                    currentPage = currentPage,
                    mainViewModel = mainViewModel,
                    sessionGate = sessionGate,
                    onServerPicked = { server ->
                        coroutineScope.launch {
                            // pickServer is called inside the launched coroutine, so the scroll
                            // back to page 0 starts only after it returns.
                            mainViewModel.pickServer(server)
                            pagerState.animateScrollToPage(0)
                        }
                    },
                )
            }
        },
        snackbarHost = { homeContentSnackbar(connectFailureHost) },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        homeContentPage(showSplitTunneling = showSplitTunneling, shell = shell, themeOption = themeOption, onThemeSelected = onThemeSelected, settingsViewModel = settingsViewModel, showAppSettings = showAppSettings, showDnsSettings = showDnsSettings, showVpnSettings = showVpnSettings, graph = graph, showSupport = showSupport, referralSlots = referralSlots, showReferrals = showReferrals, authViewModel = authViewModel, mainViewModel = mainViewModel, showFamilyDevices = showFamilyDevices, onSignIn = onSignIn, showPaywall = showPaywall, canHandOffUpgrade = canHandOffUpgrade, referralSection = referralSection, pagerState = pagerState, mapExpanded = mapExpanded, requestServersFilter = requestServersFilter, openReferralsSection = openReferralsSection, requestedFilter = requestedFilter, filterRequestToken = filterRequestToken, paddingValues = paddingValues)
    }
}

/**
 * Clears the paywall flag before opening the referral section, so the referral section opens with
 * that paywall already dismissed.
 */
private fun homeContentOpenReferrals(openReferralsSection: () -> Unit, showPaywall: MutableState<Boolean>) {
    showPaywall.value = false
    openReferralsSection()
}

/**
 * Takes the caller's token and pager, so the search field must watch that same token for the bump
 * to have any effect.
 */
private fun homePagerFocusSearch(coroutineScope: kotlinx.coroutines.CoroutineScope, focusSearchToken: MutableIntState, pagerState: androidx.compose.foundation.pager.PagerState) {
    // Bumping the token signals the search field to request focus.
    focusSearchToken.intValue = focusSearchToken.intValue + 1
    // The token write happens at once, but the scroll is launched and only animates after this
    // function returns.
    coroutineScope.launch {
        pagerState.animateScrollToPage(1)
    }
}

/**
 * When canUpgrade is true, the map paywall is shown and the pager stays on its current page.
 * Otherwise, it scrolls to page 2 and no paywall flag is touched.
 */
private fun homePagerMapClick(canUpgrade: Boolean, coroutineScope: kotlinx.coroutines.CoroutineScope, showMapPaywall: MutableState<Boolean>, pagerState: androidx.compose.foundation.pager.PagerState) {
    if (canUpgrade) {
        showMapPaywall.value = true
    } else {
        coroutineScope.launch {
            pagerState.animateScrollToPage(2)
        }
    }
}

/**
 * Same order as homeContentOpenReferrals, but for the map paywall flag: dismiss it first, then run
 * onOpenReferrals.
 */
private fun homePagerMapReferrals(onOpenReferrals: () -> Unit, showMapPaywall: MutableState<Boolean>) {
    showMapPaywall.value = false
    onOpenReferrals()
}

/**
 * A locked server is never picked: the view model only reports that premium is required, and the
 * pager does not move. An unlocked server is picked synchronously, and then the return scroll is
 * launched.
 */
private fun homePagerPickServer(mainViewModel: SharedMainViewModel, coroutineScope: kotlinx.coroutines.CoroutineScope, pagerState: androidx.compose.foundation.pager.PagerState, server: VpnServer) {
    if (server.locked) {
        mainViewModel.reportPremiumRequired()
    } else {
        mainViewModel.pickServer(server)
        // Return to the pager's Home page.
        coroutineScope.launch {
            pagerState.animateScrollToPage(0)
        }
    }
}

private fun homePagerPickCountry(mainViewModel: SharedMainViewModel, coroutineScope: kotlinx.coroutines.CoroutineScope, pagerState: androidx.compose.foundation.pager.PagerState, group: CountryGroup) {
    // Locking is judged by the group's tappableServer alone. For example, if that server is
    // locked, pickCountry is skipped and reportPremiumRequired runs instead.
    if (group.tappableServer.locked) {
        mainViewModel.reportPremiumRequired()
    } else {
        mainViewModel.pickCountry(group)
        coroutineScope.launch {
            pagerState.animateScrollToPage(0)
        }
    }
}

/**
 * Dismisses the upgrade paywall before calling onOpenReferrals, the same order used for the map
 * paywall.
 */
private fun homePagerUpgradeReferrals(onOpenReferrals: () -> Unit, showUpgradePaywall: MutableState<Boolean>) {
    showUpgradePaywall.value = false
    onOpenReferrals()
}
