/*
 * Shows the TV home screen: a navigation rail beside a content area that switches between a home
 * page, a servers list and settings, all driven by one section value held here. The rail and the
 * content both write that value, and each also sets `enteredFromContent`, so the `LaunchedEffect`
 * can tell which side made the change before it moves focus. Each visit to a servers list page
 * bumps a token that goes to the list. Picking a server prepares the VPN session, then either
 * connects or switches region, and returns to Home.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.realdelay.RealDelayDemand
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalTvSafeAreaApplied
import com.brivofen.ui.designsystem.requestFocusWithRetry
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.navigation.PlatformShell
import com.brivofen.ui.navigation.SettingsTab
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.servers.RealDelayDemandEffect
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.servers.ServersListScreen
import com.brivofen.ui.servers.ServersListScreenState
import com.brivofen.ui.servers.ServersViewModel
import com.brivofen.ui.servers.serversViewModel
import com.brivofen.vpn.VpnConnectionState

/**
 * Android TV home: a [TvNavRail] beside a content area that shows the selected section.
 *
 * - Back moves any non-Home section back to Home.
 * - Selecting a section from content moves focus into the section's entry item; Home takes
 *   focus on its entry item unless the rail currently holds focus.
 * - All sections render under [LocalTvSafeAreaApplied], with the TV safe-area margins
 *   ([tvSafeHorizontal]/[tvSafeVertical]) applied here once.
 */
@Composable
internal fun TvHomeScreen(
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    paddingValues: PaddingValues,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)?,
    onUpgrade: () -> Unit,
    canUpgrade: Boolean,
    referralSection: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One servers view model is shared by the home page, both list sections and
    // `rememberHasCountries`, so they all read the same `uiState`.
    val serversViewModel = serversViewModel()
    // Passive real-delay demand while the TV home is composed.
    RealDelayDemandEffect(serversViewModel, RealDelayDemand.PASSIVE)
    // The selected rail section; which content shows is derived from it.
    val sectionState = remember { mutableStateOf(TvSection.HOME) }
    // Focus entry target of the Home page.
    val homeEntry = remember { FocusRequester() }
    // This value is recomputed whenever the servers `uiState` changes. It also decides whether the
    // rail gets `homeEntry` as its focus target.
    val hasCountries = rememberHasCountries(serversViewModel)
    // Focus entry target of the servers list pages.
    val listEntryFocus = remember { FocusRequester() }
    // Whether the current section was opened from the content area rather than the rail.
    val enteredFromContent = remember { mutableStateOf(false) }
    // Whether the rail currently holds focus.
    val railFocused = remember { mutableStateOf(false) }
    // Bumped on every visit of a servers list page.
    val filterToken = remember { mutableIntStateOf(0) }

    // The effect reruns whenever the section or `hasCountries` changes. If groups first arrive
    // while Home is shown, Home's entry focus is requested again. If the flag flips while a list
    // page is open, the token is bumped once more.
    LaunchedEffect(sectionState.value, hasCountries) {
        when (sectionState.value) {
            TvSection.HOME -> {
                // Skipped while the rail holds focus, so moving along the rail onto Home does not
                // pull focus out of the rail.
                if (!railFocused.value) homeEntry.requestFocusWithRetry()
            }
            TvSection.COUNTRIES, TvSection.SPECIALTY -> {
                // Because the effect runs after composition, the list first sees the old token and
                // gets the new one on the next recomposition. For example, Countries then
                // Specialty moves the token from 0 to 1 and then from 1 to 2.
                filterToken.intValue++
                if (enteredFromContent.value) listEntryFocus.requestFocusWithRetry()
            }
            // Settings makes no focus request here.
            TvSection.SETTINGS -> Unit
        }
    }

    // This is enabled only away from Home, so Back pressed on Home is left to handlers further
    // out.
    BackHandler(enabled = sectionState.value != TvSection.HOME) {
        sectionState.value = TvSection.HOME
    }
    // The flag is true only while Settings is the selected section.
    ReferralRevalidateEffect(sectionState.value == TvSection.SETTINGS)

    val safeHorizontal = tvSafeHorizontal()
    val safeVertical = tvSafeVertical()
    // The content area is padded at its start by this width so it begins beside the rail. The
    // width is computed from the horizontal safe margin.
    val railFootprint = TvNavRailDefaults.collapsedWidth(safeHorizontal)
    // There is no start padding here, because the start offset already comes from `railFootprint`.
    val sectionSafeArea = Modifier
        .fillMaxSize()
        .padding(top = safeVertical, end = safeHorizontal, bottom = safeVertical)

    // The parent's padding applies to both the content box and the rail inside it.
    Box(modifier.fillMaxSize().padding(paddingValues)) {
        // `focusGroup` makes the content area one focus group, separate from the rail.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = railFootprint)
                .focusGroup(),
        ) {
            // Every section below reads this as true, so the safe-area margins in
            // `sectionSafeArea` are the only ones applied.
            CompositionLocalProvider(LocalTvSafeAreaApplied provides true) {
                when (sectionState.value) {
                    TvSection.HOME -> TvHomePage(
                        mainViewModel,
                        serversViewModel,
                        { target ->
                            enteredFromContent.value = true
                            // `enteredFromContent` is set before the section changes, so when the
                            // effect runs it sees true and moves focus to the list's entry item.
                            sectionState.value = target
                        },
                        homeEntry,
                        sectionSafeArea,
                    )
                    // Countries and Specialty share one list screen. Only the filter from
                    // `listFilter` and the token differ, and its return-home callback sets the
                    // section back to Home.
                    TvSection.COUNTRIES, TvSection.SPECIALTY -> TvServersSection(
                        request = TvServersRequest(
                            sectionState.value.listFilter(),
                            filterToken.intValue,
                            listEntryFocus,
                        ),
                        mainViewModel = mainViewModel,
                        serversViewModel = serversViewModel,
                        callbacks = TvServersCallbacks(
                            onUpgrade,
                            canUpgrade,
                            { sectionState.value = TvSection.HOME },
                        ),
                        modifier = sectionSafeArea,
                    )
                    TvSection.SETTINGS -> Box(sectionSafeArea) {
                        // The second argument is true exactly when the shell has a
                        // `webCabinetView`.
                        SettingsTab(
                            authViewModel,
                            shell.webCabinetView != null,
                            onNavigateToAppSettings,
                            onNavigateToVpnSettings,
                            onNavigateToSupport,
                            onOpenFamilyDevices,
                            onSignIn,
                            referralSection,
                        )
                    }
                }
            }
        }
        // The rail is composed after the content box in the same `Box`, so it is drawn on top of
        // the content's start padding.
        TvNavRail(
            sectionState.value.railSection(),
            { target ->
                enteredFromContent.value = false
                // `enteredFromContent` is cleared, so list pages opened from the rail leave focus
                // on the rail.
                sectionState.value = target
            },
            if (sectionState.value == TvSection.HOME && hasCountries) homeEntry else null,
            { focused -> railFocused.value = focused },
            Modifier.align(Alignment.CenterStart),
        )
    }
}

/**
 * `SPECIALTY` maps to `DOUBLE_VPN`, and every other section maps to `COUNTRY`. It is only called
 * for the two list sections.
 */
private fun TvSection.listFilter(): ServersFilter =
    if (this == TvSection.SPECIALTY) ServersFilter.DOUBLE_VPN else ServersFilter.COUNTRY

/**
 * Collects connection state, selected server and connecting route in a lifecycle-aware way and
 * builds the list screen's state from them. `isOnDoubleVpn` is true while a route is connecting,
 * or while connected with `isMultiHop`. A plain single-hop connection with no connecting route
 * gives false.
 */
@Composable
private fun TvServersSection(
    request: TvServersRequest,
    mainViewModel: SharedMainViewModel,
    serversViewModel: ServersViewModel,
    callbacks: TvServersCallbacks,
    modifier: Modifier = Modifier,
) {
    val connectionState by mainViewModel.connectionState.collectAsStateWithLifecycle()
    val selectedServer by mainViewModel.selectedServer.collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.connectingRoute.collectAsStateWithLifecycle()
    val vpnSessionGate = rememberVpnSessionGate()
    ServersListScreen(
        modifier,
        serversViewModel,
        ServersListScreenState(
            connectionState = connectionState,
            selectedServer = selectedServer,
            isOnDoubleVpn = connectingRoute != null ||
                (connectionState as? VpnConnectionState.Connected)?.isMultiHop == true,
            onServerSelected = { serverItem ->
                // A locked server upsells instead of being selected.
                if (serverItem.locked) {
                    // A locked server is not selected at all, so none of the VPN preparation below
                    // runs.
                    mainViewModel.reportPremiumRequired()
                } else if (mainViewModel.selectServer(serverItem)) {
                    // Prepare the VPN session first: a live tunnel switches region,
                    // otherwise the connection is started.
                    if (connectionState is VpnConnectionState.Connected) {
                        // `connectionState` is the value from the latest recomposition, so a live
                        // tunnel is moved to the new region instead of being toggled off.
                        vpnSessionGate.ensurePrepared { mainViewModel.changeRegion(serverItem) }
                    } else {
                        vpnSessionGate.ensurePrepared { mainViewModel.toggleConnection() }
                    }
                    // Home is reached only when `selectServer` returned true. A rejected selection
                    // keeps the list on screen.
                    callbacks.onReturnHome()
                }
            },
            onUpgradeClick = callbacks.onUpgrade,
            showUpgradeBanner = callbacks.canUpgrade,
            onPremiumRequired = mainViewModel::reportPremiumRequired,
            onMultiHopConnected = callbacks.onReturnHome,
            requestedFilter = request.filter,
            filterRequestToken = request.token,
            entryFocusRequester = request.entryFocus,
        ),
    )
}

/**
 * Returns true when any of the free, premium or whitelist group lists is non-empty. Whitelist
 * groups alone also count, and it is false only when all three lists are empty.
 */
@Composable
private fun rememberHasCountries(serversViewModel: ServersViewModel): Boolean {
    val uiState by serversViewModel.uiState.collectAsStateWithLifecycle()
    return uiState.freeGroups.isNotEmpty() ||
        uiState.premiumGroups.isNotEmpty() ||
        uiState.whitelistGroups.isNotEmpty()
}
