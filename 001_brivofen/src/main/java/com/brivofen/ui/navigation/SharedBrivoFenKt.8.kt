/*
 * Builds the signed-in home screen: HomeContent owns the tab pager state and a set of saveable
 * flags, and each flag swaps the tab pager for one full screen or shows the paywall dialog. A back
 * handler clears those flags one per press and then returns the pager to its starting page.
 * HomePager draws each pager page by index and reports tab changes, filter requests and search
 * focus back through callbacks and state holders created in HomeContent. Because both functions
 * move the same PagerState, a scroll started in either one moves the one pager.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivofen.data.VpnServer
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.launch

/**
 * Until isDataReady is true only a loading message is drawn; after that the Scaffold and the
 * optional paywall dialog take its place.
 */
@Composable
private fun HomeContent(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouter: PushRouterViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    onSignIn: () -> Unit,
) {
    // Read from the composition local and passed only to the floating connect island.
    val sessionGate = LocalVpnSessionGate.current
    val coroutineScope = rememberCoroutineScope()
    // Docked layouts start on page 0 and other layouts on page 1; the back handler treats this
    // page as home and scrolls back to it.
    val initialPage = if (shell.isDockedLayout) 0 else 1
    // pageCount comes from HomeTabItem.entries, so an entry's ordinal is also its page index,
    // which onTabSelected relies on.
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { HomeTabItem.entries.size },
    )
    // Reading currentPage here makes this function recompose when the pager settles on another
    // page, and that updates the bottom bar and the back handler.
    val currentPage = pagerState.currentPage
    // Remembered once and passed to FeedbackHost as the Scaffold's snackbar host.
    val connectFailureHost = remember { SnackbarHostState() }
    val showSplitTunneling = rememberSaveable { mutableStateOf(false) }
    // getOrElse covers a page index with no matching entry by using the SERVERS route, so the
    // bottom bar always has a selected route.
    val currentRoute = HomeTabItem.entries
        .getOrElse(currentPage) { HomeTabItem.SERVERS }
        .route
    // A route that matches no entry is ignored, because firstOrNull returns null; a match jumps to
    // its page at once, without the scroll animation used elsewhere.
    val onTabSelected: (String) -> Unit = { route ->
        HomeTabItem.entries.firstOrNull { it.route == route }
            ?.let { coroutineScope.launch { pagerState.scrollToPage(it.ordinal) } }
    }

    // Docked layouts pass an empty mainHeader slot; other layouts use the default
    // ReferralHostSlots().
    val referralSlots = if (shell.isDockedLayout) {
        ReferralHostSlots(mainHeader = {})
    } else {
        ReferralHostSlots()
    }

    // Each flag chooses one overlay screen; rememberSaveable keeps it across configuration
    // changes, so an open screen stays open after rotation.
    val showAppSettings = rememberSaveable { mutableStateOf(false) }
    val showVpnSettings = rememberSaveable { mutableStateOf(false) }
    val showSupport = rememberSaveable { mutableStateOf(false) }
    val showReferrals = rememberSaveable { mutableStateOf(false) }
    val showFamilyDevices = rememberSaveable { mutableStateOf(false) }
    val showPaywall = rememberSaveable { mutableStateOf(false) }

    // The handler is enabled only when there is something to undo, so on the home page with no
    // overlay open, back is passed on to the platform.
    PlatformBackHandler(
        enabled =
            showAppSettings.value ||
                showVpnSettings.value ||
                showSupport.value ||
                showReferrals.value ||
                showFamilyDevices.value ||
                showPaywall.value ||
                showSplitTunneling.value ||
                currentPage != initialPage,
    ) {
        // Each press clears only the first true flag in this order; when no flag is set and the
        // pager is away from initialPage, it scrolls back, e.g. on a phone from page 2 back to 1.
        when {
            showAppSettings.value -> showAppSettings.value = false
            showVpnSettings.value -> showVpnSettings.value = false
            showSupport.value -> showSupport.value = false
            showReferrals.value -> showReferrals.value = false
            showFamilyDevices.value -> showFamilyDevices.value = false
            showPaywall.value -> showPaywall.value = false
            showSplitTunneling.value -> showSplitTunneling.value = false
            // currentPage here is the value captured at the last recomposition, and that
            // recomposition also set enabled.
            currentPage != initialPage -> coroutineScope.launch {
                pagerState.animateScrollToPage(initialPage)
            }
        }
    }

    // Keyed on pushRouter, so collection starts over only when the router instance changes; a
    // Support request opens the help screen over whatever is shown.
    LaunchedEffect(pushRouter) {
        pushRouter.requests.collect { request ->
            when (request) {
                is PushNavigationRequest.Support -> showSupport.value = true
            }
        }
    }

    // False only for a tablet that is not docked: tablet and undocked gives false, and a phone or
    // any docked layout gives true.
    val canHandOffUpgrade = !(shell.isTablet && !shell.isDockedLayout)

    // A composable lambda, so ReferralSection reads showReferrals at the point where HomePager
    // places it, not when the lambda is built.
    val referralSection: @Composable () -> Unit = {
        ReferralSection(
            graph = graph,
            viewModel = mainViewModel,
            slots = referralSlots,
            showDetails = showReferrals.value,
            onShowDetails = { showReferrals.value = true },
            onHideDetails = { showReferrals.value = false },
            canHandOffUpgrade = canHandOffUpgrade,
            onShowUpgradeFlow = { showPaywall.value = true },
        )
    }

    // Phones and docked layouts first scroll to page 0; undocked tablets stay on their page. In
    // every layout the flag is set, so ReferralScreen then replaces the pager.
    val openReferralsSection: () -> Unit = {
        if (!shell.isTablet || shell.isDockedLayout) {
            coroutineScope.launch { pagerState.animateScrollToPage(0) }
        }
        showReferrals.value = true
    }

    // Phone-wide map full-screen state hoisted out of the Servers tab so the bottom nav/
    // connect bar can be suppressed even when the Map tab is on screen. Docked layouts pin
    // this to false so the nav bar stays visible.
    val mapExpanded = rememberSaveable { mutableStateOf(false) }
    // The map can ask to expand on any layout, but only non-docked layouts hide the bottom bar for
    // it; on docked layouts this stays false.
    val mapFullscreen = mapExpanded.value && !shell.isDockedLayout

    // The counter shows a new request even when the same segment is asked for twice in a row; it
    // is remembered but not saved, so it returns to 0 after recreation.
    val filterRequestToken = remember { mutableIntStateOf(0) }
    val requestedFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // For example, requestServersFilter("x") sets requestedFilter to "x", raises the token from 0
    // to 1 and animates to page 0; ServersScreen then calls onExternalFilterApplied, which sets
    // the filter back to null and leaves the token at 1.
    val requestServersFilter: (String) -> Unit = { segment ->
        requestedFilter.value = segment
        filterRequestToken.intValue += 1
        coroutineScope.launch { pagerState.animateScrollToPage(0) }
    }

    // Before the data is ready none of the overlays or the paywall dialog are composed, but their
    // saved flags remain for later.
    if (isDataReady) {
        // Tablet paints its own screen background; other layouts use the theme's.
        Surface(
            color =
                if (shell.isTablet && !shell.isDockedLayout) ScreenBg
                else AppTheme.themeColors.screenBg,
        ) {
            // The bottom bar and the floating connect island are phone-only.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                bottomBar = {
                    if (!shell.isDockedLayout && !mapFullscreen) {
                        // The connect island and the navigation bar are stacked in one column so
                        // the Scaffold gives them a single bottom inset.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.sm),
                        ) {
                            // Floating connect island, only on the servers and map tabs.
                            if (currentPage == 0 || currentPage == 1) {
                                // Drawn only on pages 0 and 1; onOpenServers animates to page 0.
                                com.brivofen.ui.components.FloatingConnectIsland(
                                    mainViewModel = mainViewModel,
                                    sessionGate = sessionGate,
                                    onOpenServers = {
                                        coroutineScope.launch { pagerState.animateScrollToPage(0) }
                                    },
                                    modifier = Modifier.padding(start = 16.dp, end = 16.dp),
                                )
                            }
                            // The selected tab follows currentRoute, which comes from the settled
                            // page, so a swipe also moves the highlight.
                            AppBottomNavigation(
                                items = HomeTabItem.entries,
                                selectedRoute = currentRoute,
                                onSelected = onTabSelected,
                            )
                        }
                    }
                },
                snackbarHost = { FeedbackHost(hostState = connectFailureHost) },
                containerColor = Color.Transparent,
            ) { paddingValues ->
                if (showSplitTunneling.value) {
                    // Checked first, so split tunneling opened from the VPN settings covers them,
                    // and closing it shows those settings again because showVpnSettings is still
                    // true.
                    SplitTunnelingScreen(
                        viewModel = graph.productContainer.splitTunnelingViewModel(installedAppsProvider),
                        onBackPress = { showSplitTunneling.value = false },
                        modifier = Modifier.padding(paddingValues),
                    )
                } else if (showAppSettings.value) {
                    // The open-source, terms and privacy actions all close app settings before
                    // opening support; support comes later in this chain, so it would not show
                    // while showAppSettings is still true.
                    AppSettingsScreen(
                        shell = shell,
                        currentTheme = themeOption,
                        onThemeSelected = onThemeSelected,
                        gdprViewModel = graph.gdprViewModel,
                        onViewOpenSource = {
                            showAppSettings.value = false
                            showSupport.value = true
                        },
                        onViewTerms = {
                            showAppSettings.value = false
                            showSupport.value = true
                        },
                        onViewPrivacyPolicy = {
                            showAppSettings.value = false
                            showSupport.value = true
                        },
                        onBackPress = { showAppSettings.value = false },
                        modifier = Modifier.padding(paddingValues),
                    )
                } else if (showVpnSettings.value) {
                    // onNavigateToSplitTunneling only sets showSplitTunneling, and the first
                    // branch above then takes over.
                    SettingsScreen(
                        currentTheme = themeOption,
                        onThemeSelected = onThemeSelected,
                        viewModel = settingsViewModel,
                        onBackPress = { showVpnSettings.value = false },
                        onNavigateToSplitTunneling = { showSplitTunneling.value = true },
                        shell = shell,
                    )
                } else if (showSupport.value) {
                    // Padded for the status bar, not by the Scaffold's padding values.
                    HelpSupportScreen(
                        supportApi = graph.supportApi,
                        gdprViewModel = graph.gdprViewModel,
                        onBackPress = { showSupport.value = false },
                        modifier = Modifier.statusBarsPadding(),
                        shell = shell,
                    )
                } else if (showReferrals.value) {
                    // Its upgrade action sets showPaywall, which opens the dialog over this screen
                    // without closing it.
                    ReferralScreen(
                        graph = graph,
                        viewModel = mainViewModel,
                        slots = referralSlots,
                        shell = shell,
                        onBackPress = { showReferrals.value = false },
                        onShowUpgradeFlow = { showPaywall.value = true },
                        modifier = Modifier.statusBarsPadding(),
                    )
                } else if (showFamilyDevices.value) {
                    // Gets onSignIn from the caller, so signing in is handled outside this
                    // function.
                    FamilyDevicesScreen(
                        authViewModel = authViewModel,
                        mainViewModel = mainViewModel,
                        onSignIn = onSignIn,
                        onBackPress = { showFamilyDevices.value = false },
                        modifier = Modifier.statusBarsPadding(),
                    )
                } else {
                    // Shown only when no overlay flag is set; FreemiumProvider can open the
                    // paywall dialog or the family devices screen through its two callbacks.
                    FreemiumProvider(
                        viewModel = mainViewModel,
                        authViewModel = authViewModel,
                        onShowPaywall = { showPaywall.value = true },
                        onShowFamilyDevices = { showFamilyDevices.value = true },
                    ) {
                        // Gets the pagerState and the filter and map state holders created above,
                        // so what the pages change is visible here.
                        HomePager(
                            shell = shell,
                            graph = graph,
                            mainViewModel = mainViewModel,
                            pagerState = pagerState,
                            canUpgrade = canHandOffUpgrade,
                            referralSection = referralSection,
                            mapExpanded = mapExpanded,
                            requestServersFilter = requestServersFilter,
                            requestedFilter = requestedFilter,
                            filterRequestToken = filterRequestToken,
                            themeOption = themeOption,
                            onThemeSelected = onThemeSelected,
                            onOpenSettings = { showVpnSettings.value = true },
                            onOpenSplitTunneling = { showSplitTunneling.value = true },
                            onOpenReferrals = openReferralsSection,
                            modifier = Modifier.padding(paddingValues),
                        )
                    }
                }
            }
        }
        // Composed outside the Scaffold in a Dialog, so it overlays any screen; the referral
        // action closes it before calling openReferralsSection.
        if (showPaywall.value) {
            Dialog(onDismissRequest = { showPaywall.value = false }) {
                PaywallScreen(
                    viewModel = mainViewModel,
                    onDismiss = { showPaywall.value = false },
                    onOpenReferrals = {
                        showPaywall.value = false
                        openReferralsSection()
                    },
                )
            }
        }
    } else {
        // Shown in place of the whole home UI while isDataReady is false.
        Box(modifier = Modifier.fillMaxSize()) {
            LoadingMessage(
                message = "Loading application data...",
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/**
 * Swipeable home tabs. The map and servers pages each keep their own paywall state;
 * a locked server reports that premium is required instead of being selected.
 */
@Composable
private fun HomePager(
    shell: PlatformShell,
    graph: UiGraph,
    mainViewModel: SharedMainViewModel,
    pagerState: PagerState,
    canUpgrade: Boolean,
    referralSection: @Composable () -> Unit,
    mapExpanded: MutableState<Boolean>,
    requestServersFilter: (String) -> Unit,
    requestedFilter: MutableState<String?>,
    filterRequestToken: MutableIntState,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSplitTunneling: () -> Unit,
    onOpenReferrals: () -> Unit,
    modifier: Modifier,
) {
    // This scope belongs to HomePager, and its scroll calls act on the same pager that HomeContent
    // moves.
    val coroutineScope = rememberCoroutineScope()
    // Raised by the map page's search action and handed to ServersScreen as
    // externalFocusSearchToken; a change in the count asks it to focus search again.
    val focusSearchToken = remember { mutableIntStateOf(0) }
    // Page indices must match HomeTabItem ordinals: 0 is servers, 1 is the map, 2 is quick
    // connect, and any other index is settings.
    HorizontalPager(state = pagerState, modifier = modifier) { page ->
        when (page) {
            1 -> {
                // Remembered inside this page's content, so it is kept apart from the servers page
                // flag and from showPaywall in HomeContent.
                val showMapPaywall = remember { mutableStateOf(false) }
                MapScreen(
                    viewModel = graph.productContainer.mapViewModel(
                        serverSelectionViewModel = graph.productContainer.serverSelectionViewModel,
                    ),
                    mainViewModel = mainViewModel,
                    onBackPress = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
                    onFocusSearch = {
                        focusSearchToken.intValue += 1
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(0)
                        }
                    },
                    onRequestServersFilter = requestServersFilter,
                    onOpenSettings = onOpenSettings,
                    onOpenReferrals = onOpenReferrals,
                    onUpgrade = {
                        if (canUpgrade) {
                            // Opens this page's own paywall when upgrading can be handed off here.
                            showMapPaywall.value = true
                        } else {
                            // On an undocked tablet the upgrade action goes to the servers page
                            // instead of opening a paywall.
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(0)
                            }
                        }
                    },
                    onExpandedChange = { mapExpanded.value = it },
                    overlayUi = true,
                    referralSection = referralSection,
                    modifier = Modifier.fillMaxSize(),
                )
                // Drawn inside the page rather than in a Dialog, and it closes before the referral
                // callback runs.
                if (showMapPaywall.value) {
                    PaywallScreen(
                        viewModel = mainViewModel,
                        onDismiss = { showMapPaywall.value = false },
                        onOpenReferrals = {
                            showMapPaywall.value = false
                            onOpenReferrals()
                        },
                    )
                }
            }
            // The servers page uses the same serverSelectionViewModel for both its own parameter
            // and the map view model it builds.
            0 -> {
                val showUpgradePaywall = remember { mutableStateOf(false) }
                ServersScreen(
                    mapViewModel = graph.productContainer.mapViewModel(
                        serverSelectionViewModel = graph.productContainer.serverSelectionViewModel,
                    ),
                    serverSelectionViewModel = graph.productContainer.serverSelectionViewModel,
                    mainViewModel = mainViewModel,
                    shell = shell,
                    externalFocusSearchToken = focusSearchToken.intValue,
                    onServerSelected = { server: VpnServer ->
                        if (server.locked) {
                            // A locked server is not selected and the pager stays put; the main
                            // view model only records that premium is required.
                            mainViewModel.reportPremiumRequired()
                        } else {
                            // An unlocked server is selected first and the pager then animates to
                            // the map page, so the map opens on the new choice.
                            mainViewModel.selectServerWithFocus(server)
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(1)
                            }
                        }
                    },
                    onOpenSettings = onOpenSettings,
                    onNavigateToMap = {
                        coroutineScope.launch {
                            // Scrolls to page 1 without changing the selected server.
                            pagerState.animateScrollToPage(1)
                        }
                    },
                    onOpenReferrals = onOpenReferrals,
                    onNavigateToUpgrade = { showUpgradePaywall.value = true },
                    externalRequestedFilter = requestedFilter.value,
                    externalFilterToken = filterRequestToken.intValue,
                    onExternalFilterApplied = { requestedFilter.value = null },
                    modifier = Modifier.fillMaxSize(),
                )
                // Same behavior as the map page's paywall but with a separate flag, so each page's
                // paywall opens and closes on its own.
                if (showUpgradePaywall.value) {
                    PaywallScreen(
                        viewModel = mainViewModel,
                        onDismiss = { showUpgradePaywall.value = false },
                        onOpenReferrals = {
                            showUpgradePaywall.value = false
                            onOpenReferrals()
                        },
                    )
                }
            }
            // Page 2 builds its view model from the product container, and every other index shows
            // SettingsScreen without a view model argument.
            2 -> QuickConnectScreen(
                graph.productContainer.quickConnectViewModel(),
                mainViewModel,
            )
            else -> SettingsScreen(
                currentTheme = themeOption,
                onThemeSelected = onThemeSelected,
                onNavigateToSplitTunneling = onOpenSplitTunneling,
                shell = shell,
            )
        }
    }
}
