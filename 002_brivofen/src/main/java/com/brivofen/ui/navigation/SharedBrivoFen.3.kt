package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.products.ColdStartPaywallOffer
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.products.PaywallScreen
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.referral.ReferralClaimForm
import com.brivofen.ui.referral.ReferralClaimStart
import com.brivofen.ui.referral.ReferralClaimStartSaver
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.referral.ReferralRevalidateEffect
import com.brivofen.ui.referral.ReferralSection
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.trial.rememberTrialEndedCardPending
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Home screen: the tab pager, its overlays and back handlers, push and referral routing, and
// the paywall.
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
    onSignIn: (() -> Unit)?,
) {
    // A sign-in action is only offered when there is no session.
    val hasSession = onSignIn == null

    // External-payment channels on TV hand the upgrade off instead of checking out in the app.
    val purchaseChannel = LocalPurchaseChannel.current
    // An upgrade hand-off needs all three: a TV shell, a session and a channel that allows
    // external payment.
    val canHandOffUpgrade = shell.isTv && hasSession && purchaseChannel.allowsExternalPayment
    val coroutineScope = rememberCoroutineScope()
    // Pages are 0 Home/map, 1 Servers, 2 Products and 3 Settings. The route mappings below and
    // destinationPage must agree with this order.
    val pagerState = rememberPagerState(pageCount = { 4 })
    // Map-tab expansion: while expanded the map takes the whole screen.
    var mapExpanded by rememberSaveable { mutableStateOf(false) }
    var filterRequestToken by remember { mutableIntStateOf(0) }
    var requestedFilter by remember { mutableStateOf<ServersFilter?>(null) }
    val requestServersFilter: (ServersFilter) -> Unit = remember(coroutineScope, pagerState) {
        { filter: ServersFilter ->
            requestedFilter = filter
            // The token changes even when the same filter is requested twice in a row. This lets
            // the Servers page react to a repeated request that leaves requestedFilter unchanged.
            filterRequestToken++
            coroutineScope.launch { pagerState.animateScrollToPage(1) }
        }
    }
    val currentPage = pagerState.currentPage
    // Leaving the Home page collapses the expanded map.
    LaunchedEffect(currentPage) {
        // The map collapses whenever the pager leaves page 0, including by swiping.
        if (currentPage != 0) mapExpanded = false
    }
    // This is never true on TV or before data is ready, so neither effect below does work there.
    val settingsPageShown = !shell.isTv && isDataReady && currentPage == 3
    ReferralRevalidateEffect(settingsPageShown)
    val trialRepository = graph.trialRepository
    LaunchedEffect(trialRepository, settingsPageShown) {
        // This runs again each time the Settings page becomes shown, so a stale trial state is
        // refreshed on every visit.
        if (settingsPageShown) graph.trialRepository.refreshIfStale()
    }
    // Back on any other page returns to Home, unless the shell has side navigation.
    val backToHome = currentPage != 0 && !shell.usesSideNavigation
    // Back jumps straight to Home without animating.
    BackHandler(enabled = backToHome) { coroutineScope.launch { pagerState.scrollToPage(0) } }

    // Derive the active sidebar tab from the pager page.
    val currentRoute = when (currentPage) {
        0 -> BottomNavItem.MAP.route
        1 -> BottomNavItem.SERVERS.route
        2 -> BottomNavItem.PRODUCTS.route
        3 -> BottomNavItem.SETTINGS.route
        else -> BottomNavItem.MAP.route
    }

    val sessionGate = rememberVpnSessionGate()
    var showAppSettings by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showAppSettings) { showAppSettings = false }
    var showVpnSettings by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showVpnSettings) { showVpnSettings = false }
    var showDnsSettings by rememberSaveable { mutableStateOf(false) }
    var showReferrals by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showReferrals) { showReferrals = false }
    var referralClaimStart by rememberSaveable(stateSaver = ReferralClaimStartSaver) {
        mutableStateOf<ReferralClaimStart?>(null)
    }
    var showSupport by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showSupport) { showSupport = false }
    var showSplitTunneling by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showSplitTunneling) { showSplitTunneling = false }
    // Selecting a tab closes the open overlays and collapses the map before moving the pager.
    val onTabSelected: (String) -> Unit = { route ->
        showAppSettings = false
        showVpnSettings = false
        showDnsSettings = false
        showSupport = false
        showSplitTunneling = false
        showReferrals = false
        referralClaimStart = null
        mapExpanded = false
        val page = when (route) {
            // This is the inverse of the route mapping above. Unknown routes go to page 0.
            BottomNavItem.SERVERS.route -> 1
            BottomNavItem.PRODUCTS.route -> 2
            BottomNavItem.SETTINGS.route -> 3
            else -> 0
        }
        coroutineScope.launch { pagerState.animateScrollToPage(page) }
    }
    val isScoped = LocalIsScoped.current
    var showFamilyDevices by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showFamilyDevices) { showFamilyDevices = false }

    // Push deep-link router: a pending tap is handled once data is ready and a session exists.
    val pendingPushTap by pushRouter.pending.collectAsStateWithLifecycle()
    LaunchedEffect(pendingPushTap, isDataReady, hasSession, isScoped) {
        // The effect restarts whenever a key changes, so a tap that arrives before data is ready
        // or before sign-in is handled once both hold.
        val tap = pendingPushTap ?: return@LaunchedEffect
        if (!isDataReady || !hasSession) return@LaunchedEffect
        // Wait until the pager has laid out its pages.
        snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }.first { it }
        when (tap.destination) {
            PushDestination.HOME -> onTabSelected(BottomNavItem.MAP.route)
            // Scoped sessions land on Settings instead of Products.
            PushDestination.SUBSCRIPTION -> onTabSelected(
                if (isScoped) BottomNavItem.SETTINGS.route else BottomNavItem.PRODUCTS.route,
            )
            PushDestination.ACCOUNT_SECURITY -> onTabSelected(BottomNavItem.SETTINGS.route)
            // Devices opens Settings first, then the family devices screen on top of it.
            PushDestination.DEVICES -> {
                onTabSelected(BottomNavItem.SETTINGS.route)
                showFamilyDevices = true
            }
            PushDestination.REFERRALS -> {
                onTabSelected(BottomNavItem.SETTINGS.route)
                // The referrals overlay is only opened outside scoped sessions.
                if (!isScoped) showReferrals = true
            }
        }
        // Consume the tap only once the pager has reached the destination page and stayed there.
        val page = destinationPage(tap.destination, isScoped)
        // Consume the tap only if the pager still shows the destination page 1200 ms after
        // reaching it. If the user has moved away by then, the tap stays pending instead of being
        // consumed.
        snapshotFlow { pagerState.currentPage }.first { it == page }
        delay(1200L)
        if (pagerState.currentPage != page) return@LaunchedEffect
        pushRouter.consume(tap)
    }

    // Incoming referral codes open the claim form once data is ready and the user is signed in.
    LaunchedEffect(isDataReady, hasSession, isScoped) {
        // Codes are collected only once data is ready and a session exists. Changing isScoped
        // restarts the collection.
        if (!isDataReady || !hasSession) return@LaunchedEffect
        graph.referralRepository.incomingCodes.collectLatest { code ->
            if (isScoped) return@collectLatest
            onTabSelected(BottomNavItem.SETTINGS.route)
            referralClaimStart = ReferralClaimStart(code)
        }
    }

    // Paywall overlay.
    var showPaywall by rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = showPaywall) { showPaywall = false }
    // Whether the open paywall was opened automatically rather than by the user.
    var paywallAutoOffered by rememberSaveable { mutableStateOf(false) }
    // Clearing this on close means a paywall the user opens later is not treated as automatically
    // offered.
    LaunchedEffect(showPaywall) { if (!showPaywall) paywallAutoOffered = false }
    // Checkout needs a purchase-capable channel, a session that is not scoped, and a signed-in
    // user.
    val canCheckout = purchaseCapable(purchaseChannel, shell, graph) && !isScoped && hasSession
    // Opens the Settings tab with the referrals section shown.
    val openReferralsSection: () -> Unit = {
        onTabSelected(BottomNavItem.SETTINGS.route)
        showReferrals = true
    }
    val referralSection: @Composable () -> Unit = {
        ReferralSection(showReferrals, referralClaimStart)
    }
    // The callback is rebuilt when canCheckout changes, so the paywall action disappears when
    // checkout is unavailable.
    val referralSlots = remember(shell, canCheckout) {
        ReferralHostSlots(shell.isTv, shell.shareText, if (canCheckout) ({ showPaywall = true }) else null)
    }
    val connectFailureHost = remember { SnackbarHostState() }
    // Snackbar for failed connection attempts; outside TV it can open support.
    val isDataReadyState = rememberUpdatedState(isDataReady)
    // On TV the snackbar gets no support action.
    val onShowSupport: (() -> Unit)? = if (shell.isTv) null else ({ showSupport = true })
    ConnectFailureSnackbarEffect(mainViewModel, connectFailureHost, isDataReadyState, onShowSupport, !shell.isTv)
    // The map only goes fullscreen on the Home page while no overlay is open.
    val mapFullscreen = !shell.isTv && mapExpanded && currentPage == 0 && !showSplitTunneling &&
        !showAppSettings && !showVpnSettings && !showDnsSettings && !showSupport && !showReferrals
    // The same scaffold content is hosted either beside the rail or on its own.
    val homeScaffold: @Composable () -> Unit = {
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
            showDnsSettings = showDnsSettings,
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

    // Children of this Box draw in order, so the paywall, claim form and family devices screen
    // cover the scaffold. Family devices goes on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Side-navigation shells show a navigation rail next to the scaffold, hidden while the
        // map is fullscreen.
        if (shell.usesSideNavigation) {
            Row(modifier = Modifier.fillMaxSize()) {
                if (!mapFullscreen) {
                    VpnNavigationRail(currentRoute, onTabSelected)
                }
                // The scaffold takes whatever width the rail leaves.
                Box(modifier = Modifier.weight(1f)) {
                    homeScaffold()
                }
            }
        } else {
            homeScaffold()
        }

        // The cold-start offer uses both flows. A Free tier alone is not enough until
        // tierConfirmed is true.
        val paywallTier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
        val paywallTierConfirmed by graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle()
        val criticalEvent by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()
        val trial by graph.trialRepository.state.collectAsStateWithLifecycle()
        val trialEndedCardPending = rememberTrialEndedCardPending()
        // Cold-start paywall offer: only for confirmed free accounts on an external-payment channel,
        // with no critical connect dialog open, a settled trial state, no trial seen active in this
        // process and no pending trial-ended card.
        val offerColdStartPaywall = isDataReady && canCheckout && purchaseChannel.allowsExternalPayment &&
            paywallTier is Tier.Free && paywallTierConfirmed && criticalEvent == null &&
            trial.settled && !trial.seenActiveThisProcess && !trialEndedCardPending
        // Once the trial-ended notice is showing, the cold-start offer is spent.
        val noticeCenter = LocalInAppNoticeCenter.current
        val trialEndedCardShownFlow = remember(noticeCenter) {
            // Without a notice center this is a constant false, so the trial-ended card never
            // counts as shown.
            noticeCenter?.notice?.map { it != null } ?: flowOf(false)
        }
        val trialEndedCardShown by trialEndedCardShownFlow.collectAsStateWithLifecycle(initialValue = false)
        LaunchedEffect(trialEndedCardShown) {
            // Once the notice shows, the cold-start offer is spent even if the paywall never
            // opened.
            if (trialEndedCardShown) ColdStartPaywallOffer.consume()
        }
        LaunchedEffect(offerColdStartPaywall) {
            if (offerColdStartPaywall && ColdStartPaywallOffer.consume()) {
                paywallAutoOffered = true
                showPaywall = true
            }
        }

        // Purchase target: external-payment channels open the web profile, others the paywall.
        val buyPremium: (() -> Unit)? = if (!canCheckout) {
            null
        } else if (purchaseChannel.allowsExternalPayment) {
            ({ authViewModel.openWebProfile("/overview") })
        } else {
            ({ showPaywall = true })
        }
        // Dialogs for connect attempts the server refused, with their follow-up actions.
        CriticalConnectDialogs(
            mainViewModel,
            authViewModel,
            ConnectRefusalActions(
                { showFamilyDevices = true },
                buyPremium,
                if (canCheckout || canHandOffUpgrade) ({ showPaywall = true }) else null,
                if (shell.isTv) null else ({ requestServersFilter(ServersFilter.COUNTRY) }),
            ),
        )

        if (showPaywall) {
            // The last argument is true only for a paywall the user opened, not for the cold-start
            // offer.
            PaywallScreen(
                { showPaywall = false },
                {
                    // onTabSelected leaves showPaywall alone, so the paywall has to be closed here
                    // before switching to the referrals section.
                    showPaywall = false
                    openReferralsSection()
                },
                !paywallAutoOffered,
            )
        }

        // Referral claim form, not shown on TV.
        referralClaimStart?.takeIf { !shell.isTv }?.let { start ->
            ReferralClaimForm(
                start,
                { referralClaimStart = null },
                if (canCheckout) ({ showPaywall = true }) else null,
            )
        }
        if (showFamilyDevices) {
            FamilyDevicesScreen(
                isScoped,
                { showFamilyDevices = false },
            )
        }
    }
}
