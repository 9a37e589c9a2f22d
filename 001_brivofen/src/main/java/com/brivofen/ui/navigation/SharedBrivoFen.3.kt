/*
 * Builds the home shell: a four-page pager for map, servers, products and settings, plus a set of
 * saveable overlay flags such as settings screens, support, referrals, paywall and family devices.
 * Pager state and the flags are created here and passed down to HomeScaffoldContent, which draws
 * the pages. Side effects turn push taps and incoming referral codes into tab selections once data
 * is ready and a session exists. The paywall, referral claim form and family-device screen are
 * drawn inside the outer Box after the scaffold, so they sit on top of it.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.push.PushDestination
import com.brivofen.data.settings.ThemeOption
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.BottomNavItem
import com.brivofen.ui.components.VpnNavigationRail
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.family.FamilyDevicesScreen
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.products.ColdStartPaywallOffer
import com.brivofen.ui.products.LocalPaymentsOffered
import com.brivofen.ui.products.PaywallScreen
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.referral.ReferralClaimForm
import com.brivofen.ui.referral.ReferralClaimStart
import com.brivofen.ui.referral.ReferralClaimStartSaver
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Owns all home navigation state. Tabs change only through onTabSelected and the pager, and
 * overlays open and close by flipping their MutableState flags.
 */
@Composable
private fun HomeContent(graph: UiGraph,
                shell: PlatformShell,
                authViewModel: SharedAuthViewModel,
                mainViewModel: SharedMainViewModel,
                settingsViewModel: SharedSettingsViewModel,
                pushRouter: PushRouterViewModel,
                themeOption: ThemeOption,
                onThemeSelected: (ThemeOption) -> Unit,
                isDataReady: Boolean,
                onSignIn: (() -> Unit)?) {
    // A non-null sign-in callback means there is no session yet, so every session-gated branch
    // below treats onSignIn as the signal.
    val hasSession = onSignIn == null
    // The upgrade hand-off applies on TV with a session, when payments are offered.
    val canHandOffUpgrade = shell.isTv() && hasSession &&
        LocalPaymentsOffered.current
    val coroutineScope = rememberCoroutineScope()
    // Four pages; index 0 is MAP, 1 SERVERS, 2 PRODUCTS and 3 SETTINGS, matching the route mapping
    // below.
    val pagerState = rememberPagerState(pageCount = { 4 })
    val mapExpanded = rememberSaveable { mutableStateOf(false) }

    // Bumped on every request, so asking twice for an equal filter still changes a value the
    // receiver can observe.
    val filterRequestToken = remember { mutableIntStateOf(0) }
    val requestedFilter = remember { mutableStateOf<ServersFilter?>(null) }
    // Asks the Servers page to apply a filter and scrolls the pager there.
    val requestServersFilter: (ServersFilter) -> Unit = { filter ->
        requestedFilter.value = filter
        filterRequestToken.intValue++
        coroutineScope.launch { pagerState.animateScrollToPage(1) }
    }

    // Leaving the map page collapses the expanded map.
    val currentPage = pagerState.currentPage
    // Keyed on the page, so it runs on every page change and clears the expanded flag as soon as
    // the pager settles anywhere but 0.
    LaunchedEffect(currentPage) {
        if (currentPage != 0) mapExpanded.value = false
    }

    // Re-checks the referral while the Settings page is shown on a non-TV device.
    ReferralRevalidateEffect(
        !shell.isTv() && isDataReady && currentPage == 3,
    )

    // Back from any other page returns to the map page, unless side navigation is used.
    BackHandler(enabled = currentPage != 0 && !shell.usesSideNavigation) {
        // Runs in the remembered scope because scrolling the pager suspends; scrollHomePager
        // chooses how the pager moves.
        coroutineScope.launch { scrollHomePager(pagerState) }
    }

    // Derive the currently selected route from the pager for the nav bar highlight.
    val currentRoute = when (currentPage) {
        0 -> BottomNavItem.MAP.route
        1 -> BottomNavItem.SERVERS.route
        2 -> BottomNavItem.PRODUCTS.route
        3 -> BottomNavItem.SETTINGS.route
        else -> BottomNavItem.MAP.route
    }
    val sessionGate = rememberVpnSessionGate()

    // Each overlay flag gets its own BackHandler, enabled only while the flag is true, so Back
    // clears that flag.
    val showAppSettings = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showAppSettings.value) { showAppSettings.value = false }
    val showVpnSettings = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showVpnSettings.value) { showVpnSettings.value = false }
    val showReferrals = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showReferrals.value) { showReferrals.value = false }
    // Saved like the rest of this shell's route state.
    val referralClaimStart = rememberSaveable(stateSaver = ReferralClaimStartSaver) {
        mutableStateOf<ReferralClaimStart?>(null)
    }
    val showSupport = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showSupport.value) { showSupport.value = false }
    val showSplitTunneling = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showSplitTunneling.value) { showSplitTunneling.value = false }

    // Navigate only by animating the pager so swipe input and programmatic navigation
    // converge on the same page state.
    val onTabSelected: (String) -> Unit = { route ->
        selectTab(
            coroutineScope, showAppSettings, showVpnSettings, showSupport, showSplitTunneling,
            showReferrals, referralClaimStart, mapExpanded,
            pagerState, route,
        )
    }

    // A scoped session sends SUBSCRIPTION taps to Settings instead of Products and skips opening
    // the referrals section.
    val isScoped = LocalIsScoped.current
    val showFamilyDevices = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showFamilyDevices.value) { showFamilyDevices.value = false }

    // Push-tap routing: navigate once data is ready and a session exists, then consume the tap.
    val pendingPushTap by pushRouter.pending.collectAsStateWithLifecycle()
    // Any key change cancels the running body and starts it again, so a wait in progress is
    // dropped when data readiness, session or scope changes.
    LaunchedEffect(pendingPushTap, isDataReady, hasSession, isScoped) {
        val tap = pendingPushTap ?: return@LaunchedEffect
        if (!isDataReady || !hasSession) return@LaunchedEffect
        // Suspends until the pager has laid out at least one page, so tab selection is not issued
        // before the pager has a size.
        snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }.first { it }

        when (tap.destination) {
            PushDestination.HOME -> onTabSelected(BottomNavItem.MAP.route)
            PushDestination.SUBSCRIPTION -> onTabSelected(if (isScoped) BottomNavItem.SETTINGS.route else BottomNavItem.PRODUCTS.route)
            PushDestination.ACCOUNT_SECURITY -> onTabSelected(BottomNavItem.SETTINGS.route)
            PushDestination.DEVICES -> {
                onTabSelected(BottomNavItem.SETTINGS.route)
                showFamilyDevices.value = true
            }
            // For a scoped session only the Settings tab is selected; the referrals section stays
            // closed.
            PushDestination.REFERRALS -> onTabSelected(BottomNavItem.SETTINGS.route).also { if (!isScoped) showReferrals.value = true }
        }

        // Example: a DEVICES tap opens Settings, so the wait below resumes once currentPage
        // reaches the page destinationPage returns for it.
        val targetPage = destinationPage(tap.destination, isScoped)
        snapshotFlow { pagerState.currentPage }
            .first { it == targetPage }
        // Consume only if the pager is still on the destination after a short delay.
        delay(1_200)
        // If the user has swiped away within the 1,200 ms, the tap is not consumed and stays in
        // pushRouter.pending.
        if (pagerState.currentPage == targetPage) pushRouter.consume(tap)
    }
    // Incoming referral codes are handled once data is ready and a session exists.
    LaunchedEffect(isDataReady, hasSession, isScoped) {
        // When data is not ready or there is no session, the effect ends at once and starts again
        // when a key changes. collectLatest cancels the handling of an older code when a newer one
        // arrives.
        if (isDataReady && hasSession) {
            val referrals = graph.referralRepository
            referrals.incomingCodes.collectLatest { code ->
                handleIncomingReferral(
                    code, isScoped, shell, referrals,
                    onTabSelected, pagerState,
                ) { referralClaimStart.value = it }
            }
        }
    }

    val showPaywall = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showPaywall.value) { showPaywall.value = false }
    // Whether the paywall was opened automatically. Reset below when the paywall closes so
    // the next open counts as a manual one.
    val paywallAutoOffered = rememberSaveable { mutableStateOf(false) }
    // Example: a cold-start open sets both flags to true. Dismissing sets showPaywall to false,
    // this effect resets paywallAutoOffered, and a later manual open then spends the offer.
    LaunchedEffect(showPaywall.value) {
        if (!showPaywall.value) paywallAutoOffered.value = false
    }
    // Checkout goes through the web cabinet and is never offered to a scoped session.
    val canCheckout = shell.webCabinetView != null && !isScoped && hasSession &&
        LocalPaymentsOffered.current

    // Opens the Settings tab with the referrals section shown.
    val openReferralsSection: () -> Unit = {
        onTabSelected(BottomNavItem.SETTINGS.route)
        showReferrals.value = true
    }
    // Reads the same showReferrals and referralClaimStart states the scaffold and the claim form
    // use.
    val referralSection: @Composable () -> Unit = { referralSectionContent(showReferrals, referralClaimStart) }
    // Rebuilt only when the shell or checkout availability changes, so onUpgrade is null exactly
    // while checkout is unavailable.
    val referralSlots = remember(shell, canCheckout) {
        ReferralHostSlots(
            isTv = shell.isTv(),
            shareText = shell.shareText,
            onUpgrade = if (canCheckout) ({ showPaywall.value = true }) else null,
        )
    }
    val connectFailureHost = remember { SnackbarHostState() }

    // Passed as State so the snackbar effect can read the latest readiness without being restarted
    // on each change.
    val snackbarState: State<Boolean> = rememberUpdatedState(isDataReady)
    // TV gets no Contact-support action.
    ConnectFailureSnackbarEffect(
        mainViewModel = mainViewModel,
        snackbarHostState = connectFailureHost,
        isDataReady = snackbarState,
        onSupport = if (shell.isTv()) null else ({ showSupport.value = true }),
        showSupport = !shell.isTv(),
    )

    // Fullscreen only on non-TV, on page 0 with the map expanded, and while none of the listed
    // overlays is open. It hides the navigation rail and is handed to the scaffold.
    val mapFullscreen = !shell.isTv() && mapExpanded.value && currentPage == 0 &&
        !showSplitTunneling.value && !showAppSettings.value && !showVpnSettings.value &&
        !showSupport.value && !showReferrals.value

    val scaffoldContent: @Composable () -> Unit = {
        HomeScaffoldContent(
            shell = shell,
            mapFullscreen = mapFullscreen,
            currentRoute = currentRoute,
            onTabSelected = onTabSelected,
            currentPage = currentPage,
            mainViewModel = mainViewModel,
            sessionGate = sessionGate,
            coroutineScope = coroutineScope,
            pagerState = pagerState,
            connectFailureHost = connectFailureHost,
            showSplitTunneling = showSplitTunneling,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            settingsViewModel = settingsViewModel,
            showAppSettings = showAppSettings,
            showVpnSettings = showVpnSettings,
            graph = graph,
            showSupport = showSupport,
            referralSlots = referralSlots,
            showReferrals = showReferrals,
            authViewModel = authViewModel,
            showFamilyDevices = showFamilyDevices,
            onSignIn = onSignIn,
            showPaywall = showPaywall,
            canHandOffUpgrade = canHandOffUpgrade,
            referralSection = referralSection,
            mapExpanded = mapExpanded,
            requestServersFilter = requestServersFilter,
            openReferralsSection = openReferralsSection,
            requestedFilter = requestedFilter,
            filterRequestToken = filterRequestToken,
        )
    }
    // The scaffold is emitted first, so everything composed after it in this Box is drawn above
    // it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (shell.usesSideNavigation) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                // The rail is dropped while the map is fullscreen, and the content box then takes
                // the full width.
                if (!mapFullscreen) VpnNavigationRail(currentRoute, onTabSelected)
                // Weight 1 gives the content whatever width the rail leaves.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    scaffoldContent()
                }
            }
        } else {
            scaffoldContent()
        }

        // Tier and critical connect state decide whether the cold-start paywall is offered.
        val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
        val tierConfirmed by graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle()
        val criticalConnectEvent by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()

        // Cold start: once data is ready, checkout is available, the tier is confirmed to be
        // Free and no critical connect event is pending, present the local paywall.
        val offerColdStartPaywall = isDataReady && canCheckout &&
            tier is Tier.Free && tierConfirmed && criticalConnectEvent == null
        // The flag alone is not enough: ColdStartPaywallOffer.consume() must also return true
        // before the paywall opens and is marked as automatic.
        LaunchedEffect(offerColdStartPaywall) {
            if (offerColdStartPaywall && ColdStartPaywallOffer.consume()) {
                paywallAutoOffered.value = true
                showPaywall.value = true
            }
        }

        val openFamilyDevices: () -> Unit = { showFamilyDevices.value = true }
        // A null callback leaves the refusal dialogs without a direct checkout action.
        val openCheckout: (() -> Unit)? = if (canCheckout) {
            { authViewModel.openWebProfile("/overview") }
        } else {
            null
        }

        // The paywall action is offered when either web checkout or the TV upgrade hand-off is
        // possible, and is null otherwise.
        CriticalConnectDialogs(
            mainViewModel = mainViewModel,
            authViewModel = authViewModel,
            actions = ConnectRefusalActions(
                onOpenFamilyDevices = openFamilyDevices,
                onUpgrade = openCheckout,
                onOpenPaywall = if (canCheckout || canHandOffUpgrade) ({ showPaywall.value = true }) else null,
            ),
        )

        // spendColdStartOffer is true only for manual opens, so an automatic open does not spend
        // the offer a second time.
        if (showPaywall.value) {
            PaywallScreen(
                onDismiss = { showPaywall.value = false },
                onOpenReferrals = {
                    showPaywall.value = false
                    openReferralsSection()
                },
                spendColdStartOffer = !paywallAutoOffered.value,
            )
        }

        // The claim form is never drawn on TV, even when a claim start has been set or restored.
        // Finishing clears the start, which removes the form.
        referralClaimStart.value?.takeIf { !shell.isTv() }?.let { start ->
            ReferralClaimForm(
                start = start,
                onFinished = { referralClaimStart.value = null },
                onUpgrade = if (canCheckout) ({ showPaywall.value = true }) else null,
            )
        }

        // Family-device management is drawn over the home content.
        if (showFamilyDevices.value) {
            // A scoped session opens this screen in its child-shell form.
            FamilyDevicesScreen(
                isChildShell = isScoped,
                onBack = { showFamilyDevices.value = false },
            )
        }
    }

}
