/*
 * Builds the home screen: a four-page pager (pages 0 to 3 are MAP, SERVERS, PRODUCTS and
 * SETTINGS), plus saveable flags for settings sub-screens, support, referrals, the paywall, family
 * devices and whitelist top-up dialogs. These flags are shared by the back handlers, the effects,
 * and the HomeScaffold and HomeChrome composables that receive them. Requests from notification
 * taps, incoming referral codes and connect refusals go through onTabSelected, which clears every
 * overlay before scrolling the pager, so any flag set after that call stays set. Dialogs drawn
 * after HomeChrome inside the Box sit above the scaffold.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.push.PushDestination
import com.brivofen.data.settings.ThemeOption
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.BottomNavItem
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.family.FamilyDevicesScreen
import com.brivofen.ui.haptics.ConnectionOutcomeHapticsEffect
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
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.trial.rememberTrialEndedCardPending
import com.brivofen.ui.whitelist.LocalWhitelistTrafficTopUp
import com.brivofen.ui.whitelist.WhitelistPacksDialog
import com.brivofen.ui.whitelist.WhitelistTrafficTopUp
import com.brivofen.ui.whitelist.WhitelistWebTopUpDialog
import com.brivofen.ui.whitelist.rememberWhitelistTrafficTopUp
import com.brivofen.ui.whitelist.whitelistPacksHostOpen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
internal fun HomeContent(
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
    // A caller that passes a sign-in callback is signed out, so a null callback means signed in.
    val isAuthenticated = onSignIn == null
    val paymentsOffered = LocalPurchaseChannel.current

    // On TV an upgrade can be handed off to an external checkout.
    val showPurchaseSection = shell.isTv && isAuthenticated && paymentsOffered.allowsExternalPayment

    val scope = rememberCoroutineScope()
    // With pageCount fixed at 4, currentPage stays within 0..3. The same index-to-route mapping is
    // repeated in sidebarSelectedRoute and onTabSelected, and the referral effect waits for page
    // 3.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { 4 })
    val mapExpanded = rememberSaveable { mutableStateOf(false) }
    // The counter goes up on every filter request, so two requests for the same filter still
    // produce different values.
    val filterRequestToken = remember { mutableIntStateOf(0) }
    val requestedFilter = remember { mutableStateOf<ServersFilter?>(null) }
    // Keyed on scope and pagerState, so the lambda stays the same object across recompositions. It
    // stores the filter and then animates to page 1, the Servers page.
    val requestServersFilter = remember(scope, pagerState) {
        { filter: ServersFilter ->
            filterRequestToken.intValue += 1
            requestedFilter.value = filter
            scope.launch { pagerState.animateScrollToPage(1) }
            // The explicit Unit makes the lambda return Unit instead of the Job that launch
            // returns.
            Unit
        }
    }
    val currentPage = pagerState.currentPage

    LaunchedEffect(currentPage) {
        // Leaving the Map page collapses the map, so coming back to page 0 always starts
        // collapsed.
        if (currentPage != 0) mapExpanded.value = false
    }
    // Only while the Settings page is on screen (never on TV).
    val onSettingsPage = !shell.isTv && isDataReady && currentPage == 3
    ReferralRevalidateEffect(onSettingsPage)
    // Refresh the trial state when the Settings page comes on screen.
    LaunchedEffect(graph.trialRepository, onSettingsPage) {
        // The effect restarts each time onSettingsPage flips, so each arrival on page 3 triggers
        // one refreshIfStale call. Leaving the page does nothing.
        if (onSettingsPage) graph.trialRepository.refreshIfStale()
    }

    // Back from any other page returns to the Map page (bottom navigation only).
    BackHandler(currentPage != 0 && !shell.usesSideNavigation) {
        scope.launch { pagerState.animateScrollToPage(0) }
    }

    // The else branch only keeps the when exhaustive, since currentPage is always 0..3.
    val sidebarSelectedRoute = when (currentPage) {
        0 -> BottomNavItem.MAP.route
        1 -> BottomNavItem.SERVERS.route
        2 -> BottomNavItem.PRODUCTS.route
        3 -> BottomNavItem.SETTINGS.route
        else -> BottomNavItem.MAP.route
    }

    val vpnSessionGate = rememberVpnSessionGate()
    // Connect requests raised by a free-allowance claim go through the session gate.
    LaunchedEffect(mainViewModel, vpnSessionGate) {
        // Each request toggles the connection once the session gate has prepared the tunnel.
        mainViewModel.freeClaimConnectRequests.collect(ConnectToggleCollector(vpnSessionGate, mainViewModel))
    }

    val connectionHaptics = rememberConnectionHaptics(graph, shell)

    val showAppSettings = rememberSaveable { mutableStateOf(false) }
    BackHandler(showAppSettings.value) { showAppSettings.value = false }
    val showVpnSettings = rememberSaveable { mutableStateOf(false) }
    BackHandler(showVpnSettings.value) { showVpnSettings.value = false }
    val showDnsSettings = rememberSaveable { mutableStateOf(false) }
    val showReferrals = rememberSaveable { mutableStateOf(false) }
    BackHandler(showReferrals.value) { showReferrals.value = false }
    // The pending referral claim form, if any.
    val referralClaimStart = rememberSaveable(stateSaver = ReferralClaimStartSaver) {
        mutableStateOf<ReferralClaimStart?>(null)
    }
    val showSupport = rememberSaveable { mutableStateOf(false) }
    BackHandler(showSupport.value) { showSupport.value = false }
    val showSplitTunneling = rememberSaveable { mutableStateOf(false) }
    BackHandler(showSplitTunneling.value) { showSplitTunneling.value = false }

    // Switching tabs closes the overlays and scrolls the pager to the tab's page.
    val onTabSelected: (String) -> Unit = remember(
        showAppSettings, showVpnSettings, showDnsSettings, showSupport, showSplitTunneling,
        showReferrals, referralClaimStart, mapExpanded, scope, pagerState,
    ) {
        { route: String ->
            showAppSettings.value = false
            showVpnSettings.value = false
            showDnsSettings.value = false
            showSupport.value = false
            showSplitTunneling.value = false
            showReferrals.value = false
            referralClaimStart.value = null
            mapExpanded.value = false
            // Any route that is not SERVERS, PRODUCTS or SETTINGS, including MAP, maps to page 0.
            // For example, SETTINGS gives page 3.
            val page = when (route) {
                BottomNavItem.SERVERS.route -> 1
                BottomNavItem.PRODUCTS.route -> 2
                BottomNavItem.SETTINGS.route -> 3
                else -> 0
            }
            scope.launch { pagerState.animateScrollToPage(page) }
            Unit
        }
    }

    val showFamilyDevices = rememberSaveable { mutableStateOf(false) }
    BackHandler(showFamilyDevices.value) { showFamilyDevices.value = false }

    // Notification-tap navigation: open the tapped destination and consume the tap
    // only once its page is actually on screen.
    val pendingPush by pushRouter.pending.collectAsStateWithLifecycle()
    val isScoped = LocalIsScoped.current
    // Any change in the pending tap, readiness, sign-in or scope cancels the running wait and
    // starts over. A tap that arrives while data is not ready is picked up once isDataReady turns
    // true.
    LaunchedEffect(pendingPush, isDataReady, isAuthenticated, isScoped) {
        val tap = pendingPush ?: return@LaunchedEffect
        if (!isDataReady || !isAuthenticated) return@LaunchedEffect
        // Wait until the pager has laid out its pages.
        snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }.first { it }
        when (tap.destination) {
            PushDestination.HOME -> onTabSelected(BottomNavItem.MAP.route)
            // Scoped sessions are sent to Settings instead of Products for subscription taps.
            PushDestination.SUBSCRIPTION -> onTabSelected(
                if (isScoped) BottomNavItem.SETTINGS.route else BottomNavItem.PRODUCTS.route
            )
            PushDestination.ACCOUNT_SECURITY -> onTabSelected(BottomNavItem.SETTINGS.route)
            PushDestination.DEVICES -> {
                // onTabSelected has already cleared showFamilyDevices, so setting it here, after
                // that call, is what keeps the screen open.
                onTabSelected(BottomNavItem.SETTINGS.route)
                showFamilyDevices.value = true
            }
            PushDestination.REFERRALS -> {
                onTabSelected(BottomNavItem.SETTINGS.route)
                if (!isScoped) showReferrals.value = true
            }
        }
        val targetPage = destinationPage(tap.destination, isScoped)
        // For a DEVICES tap the target is page 3: the effect waits for the pager to reach it,
        // waits 1200 ms, and checks again. If the user has moved away by then, the tap is not
        // consumed and stays pending in pushRouter.
        snapshotFlow { pagerState.currentPage }.first { it == targetPage }
        delay(1200)
        if (pagerState.currentPage != targetPage) return@LaunchedEffect
        pushRouter.consume(tap)
    }

    // Incoming referral codes open the claim form once data is ready and signed in.
    LaunchedEffect(isDataReady, isAuthenticated, isScoped) {
        if (!isDataReady || !isAuthenticated) return@LaunchedEffect
        val referrals = graph.referralRepository
        // collectLatest cancels the handling of an earlier code if a newer one arrives before page
        // 3 is reached, so only the latest code opens the form. Scoped sessions ignore codes. On
        // TV the pager still moves to Settings, but no form is set.
        referrals.incomingCodes.collectLatest { code ->
            if (isScoped) return@collectLatest
            onTabSelected(BottomNavItem.SETTINGS.route)
            // Waiting for page 3 makes the claim form open over the Settings page and not during
            // the scroll.
            snapshotFlow { pagerState.currentPage }.first { it == 3 }
            if (!shell.isTv) referralClaimStart.value = ReferralClaimStart(code.code)
        }
    }

    val showPaywall = rememberSaveable { mutableStateOf(false) }
    BackHandler(showPaywall.value) { showPaywall.value = false }
    // Whether the open paywall was offered automatically on cold start.
    val paywallAutoOffered = rememberSaveable { mutableStateOf(false) }
    // Clearing the auto-offered mark whenever the paywall closes means a later manual open is not
    // treated as the cold-start offer.
    LaunchedEffect(showPaywall.value) {
        // Reset once the paywall is dismissed.
        if (!showPaywall.value) paywallAutoOffered.value = false
    }
    // Checkout needs the platform capability, an unscoped session and a signed-in user, all three.
    val canCheckout = purchaseCapable(paymentsOffered, shell, graph) && !isScoped && isAuthenticated

    // Whitelist traffic top-up.
    val canBuyPackOnSite = graph.webCheckout != null
    val showWhitelistPacks = rememberSaveable { mutableStateOf(false) }
    val showWhitelistWebTopUp = rememberSaveable { mutableStateOf(false) }
    val whitelistPacksHost = whitelistPacksHostOpen(
        shell, paymentsOffered, isAuthenticated, isScoped, canBuyPackOnSite,
    )
    // Close both top-up dialogs when the host can no longer offer them.
    LaunchedEffect(whitelistPacksHost) {
        if (!whitelistPacksHost) {
            showWhitelistPacks.value = false
            showWhitelistWebTopUp.value = false
        }
    }
    // Chosen on every composition, in this order: the website top-up dialog when payments are sold
    // on the website; otherwise the web profile page when plans live on the website; otherwise the
    // in-app packs dialog.
    val openWhitelistTopUp: () -> Unit = when {
        paymentsOffered.sellsOnWebsite -> ({ showWhitelistWebTopUp.value = true })
        shell.plansOnWebsite -> ({ authViewModel.openWebProfile("/settings/whitelist-traffic") })
        else -> ({ showWhitelistPacks.value = true })
    }
    val whitelistTopUp: WhitelistTrafficTopUp = rememberWhitelistTrafficTopUp(
        whitelistPacksHost, openWhitelistTopUp,
    )

    // Opens the Referrals section of the Settings page.
    val openReferralsSection = {
        onTabSelected(BottomNavItem.SETTINGS.route)
        showReferrals.value = true
    }
    val referralSection: @Composable () -> Unit = {
        HomeReferralSection(showReferrals, referralClaimStart)
    }
    // Rebuilt only when shell or canCheckout change. The paywall callback is null whenever
    // checkout is impossible.
    val referralSlots = remember(shell, canCheckout) {
        ReferralHostSlots(
            shell.isTv,
            shell.shareText,
            if (canCheckout) ({ showPaywall.value = true }) else null,
        )
    }
    // Connect failures show a snackbar; off TV it offers to contact support.
    val connectFailureHost = remember { SnackbarHostState() }
    // The effect reads the current readiness through this State, so a change in isDataReady does
    // not restart it.
    val isDataReadyState = rememberUpdatedState(isDataReady)
    // On TV there is no support action, and the final argument below is false as well.
    val connectFailureRetry: (() -> Unit)? = if (shell.isTv) null else ({ showSupport.value = true })
    ConnectFailureSnackbarEffect(mainViewModel, connectFailureHost, isDataReadyState, connectFailureRetry, !shell.isTv)
    ConnectionOutcomeHapticsEffect(mainViewModel, connectionHaptics)
    // The map fills the screen when expanded on the Map page with no overlay open.
    val mapFullscreen = !shell.isTv && mapExpanded.value &&
        currentPage == 0 && !showSplitTunneling.value &&
        !showAppSettings.value && !showVpnSettings.value &&
        !showDnsSettings.value && !showSupport.value &&
        !showReferrals.value

    // Wrapped in a lambda so HomeChrome decides where the scaffold is placed, for example with
    // side or bottom navigation.
    val homeScaffold: @Composable () -> Unit = {
        HomeScaffold(
            shell, mapFullscreen, sidebarSelectedRoute, onTabSelected, currentPage, mainViewModel,
            connectionHaptics, vpnSessionGate, scope, pagerState, graph, connectFailureHost,
            showSplitTunneling, themeOption, onThemeSelected, settingsViewModel, showAppSettings,
            showDnsSettings, showVpnSettings, showSupport, referralSlots, showReferrals, authViewModel,
            showFamilyDevices, onSignIn, showPaywall, showPurchaseSection, canCheckout, referralSection,
            mapExpanded, requestServersFilter, openReferralsSection, requestedFilter, filterRequestToken,
        )
    }

    Box(Modifier.fillMaxSize()) {
        // The top-up provider reaches only the chrome subtree. The dialogs below use
        // whitelistTopUp directly.
        CompositionLocalProvider(LocalWhitelistTrafficTopUp provides whitelistTopUp) {
            HomeChrome(shell, homeScaffold, mapFullscreen, sidebarSelectedRoute, onTabSelected)
        }

        // Cold-start paywall offer.
        val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
        val tierConfirmed by graph.subscriptionSource.tierConfirmed.collectAsStateWithLifecycle()
        val criticalEvent by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()
        val trial by graph.trialRepository.state.collectAsStateWithLifecycle()
        val trialEndedCardPending = rememberTrialEndedCardPending()
        // Every condition must hold. For example, a confirmed Free tier, a settled trial not seen
        // active in this process, no critical event and no pending trial-ended card give true, as
        // long as the checkout and external-payment checks pass.
        val offerColdStartPaywall = isDataReady && !shell.plansOnWebsite && canCheckout &&
            paymentsOffered.allowsExternalPayment && tier is Tier.Free && tierConfirmed &&
            criticalEvent == null && trial.settled && !trial.seenActiveThisProcess &&
            !trialEndedCardPending
        val noticeCenter = LocalInAppNoticeCenter.current
        val trialEndedCardShown by remember(noticeCenter) {
            // Without a notice center the flow is a constant false, so the card never counts as
            // shown. Otherwise any non-null notice counts.
            noticeCenter?.notice?.map { it != null } ?: flowOf(false)
        }.collectAsStateWithLifecycle(false)
        // A shown trial-ended card uses up the cold-start offer.
        LaunchedEffect(trialEndedCardShown) {
            // This shares its consume call with the offer effect below, so a shown trial-ended
            // card can leave no offer to take.
            if (trialEndedCardShown) ColdStartPaywallOffer.consume()
        }
        LaunchedEffect(offerColdStartPaywall) {
            // The paywall opens automatically only when offerColdStartPaywall turns true and
            // consume() returns true. The auto-offered mark is set first so PaywallScreen gets
            // false as its last argument.
            if (offerColdStartPaywall && ColdStartPaywallOffer.consume()) {
                paywallAutoOffered.value = true
                showPaywall.value = true
            }
        }

        // Null on TV or when checkout is impossible. With external payment it opens the web
        // profile overview; otherwise it opens the in-app paywall.
        val buyPremium: (() -> Unit)? = if (canCheckout && !shell.isTv) {
            if (paymentsOffered.allowsExternalPayment) {
                { authViewModel.openWebProfile("/overview") }
            } else {
                { showPaywall.value = true }
            }
        } else null
        // Plans can be shown either when checkout is possible or when the TV purchase section is
        // shown.
        val viewPlans: (() -> Unit)? = if (!canCheckout && !showPurchaseSection) null else ({ showPaywall.value = true })

        // Critical connect refusals.
        CriticalConnectDialogs(
            mainViewModel,
            authViewModel,
            ConnectRefusalActions(
                { showFamilyDevices.value = true },
                buyPremium,
                viewPlans,
                if (shell.isTv) null else ({ requestServersFilter(ServersFilter.COUNTRY) }),
                whitelistTopUp.open,
            ),
        )

        // Free allowance exhausted: claim prompt.
        FreeAllowanceClaimHost(mainViewModel)

        // Free allowance running low; not shown while a critical refusal is up.
        if (criticalEvent == null) {
            FreeAllowanceLowHost(mainViewModel, viewPlans)
        }

        // Whitelist traffic packs dialog.
        if (showWhitelistPacks.value && whitelistPacksHost && paymentsOffered.allowsExternalPayment) {
            WhitelistPacksDialog({ showWhitelistPacks.value = false })
        }

        // Whitelist top-up on the website.
        if (showWhitelistWebTopUp.value && whitelistPacksHost && paymentsOffered.sellsOnWebsite) {
            WhitelistWebTopUpDialog({ showWhitelistWebTopUp.value = false })
        }

        // Paywall.
        if (showPaywall.value) {
            // The second callback closes the paywall and then opens the Referrals section. The
            // third argument is true only when the user opened the paywall.
            PaywallScreen(
                { showPaywall.value = false },
                {
                    showPaywall.value = false
                    openReferralsSection()
                },
                !paywallAutoOffered.value,
            )
        }

        // Referral claim form (not on TV).
        val claimStart = referralClaimStart.value
        // The form is never shown on TV, even if a claim value is set.
        if (claimStart != null && !shell.isTv) {
            ReferralClaimForm(
                claimStart,
                { referralClaimStart.value = null },
                if (canCheckout) ({ showPaywall.value = true }) else null,
            )
        }

        // Family devices.
        if (showFamilyDevices.value) {
            // isScoped is passed through, so the devices screen can act differently for scoped
            // sessions.
            FamilyDevicesScreen(
                isScoped,
                { showFamilyDevices.value = false },
            )
        }
    }
}
