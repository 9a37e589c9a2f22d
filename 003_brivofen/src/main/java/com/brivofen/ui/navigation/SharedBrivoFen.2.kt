/*
 * Builds the app's root navigation host. It creates the settings and redeem view models and turns
 * the auth flows (login, token cache, lock, inside-app, device limit) into Compose state. From
 * these it derives two gates: canDrawOwnUi, which dismisses the splash, and isDataReady, which
 * gates navigation, prompts and overlays. Once data is ready, a saveable start gate resets the
 * back stack to the web auth prompt or Home, and each route's callbacks drive the one shared
 * NavController. The web cabinet request and its closed flag are written by the shell's request
 * flow and read and cleared by Home. The redeem, auth gate, revocation and device-limit overlays
 * are composed after the NavHost inside the same Surface, so they layer over it.
 */
package com.brivofen.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import androidx.navigation.toRoute
import com.brivofen.core.error.showAppError
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SessionCheckEffect
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.rememberRedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.NotificationPermissionPromptHost
import com.brivofen.ui.push.PushForegroundSyncEffect
import com.brivofen.ui.push.rememberPushRouterViewModel
import com.brivofen.ui.resources.error_session_revoked
import com.brivofen.ui.resources.scoped_device_unlinked
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import com.brivofen.ui.resources.Res

/**
 * themeOption and onThemeSelected are passed straight to the Settings route. onSplashDismiss is
 * invoked each time canDrawOwnUi turns true.
 */
@Composable
internal fun VpnNavHost(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onSplashDismiss: () -> Unit,
) {
    // Every route callback and every overlay below shares this one controller, so a navigate call
    // from an overlay changes the same back stack the screens use.
    val navController = rememberNavController()
    // The initializer runs only when the current ViewModelStoreOwner has no
    // SharedSettingsViewModel yet, so the graph dependencies are captured once and reused across
    // recompositions. Only the Settings route receives this instance.
    val settingsViewModel: SharedSettingsViewModel = viewModel(
        initializer = {
            SharedSettingsViewModel(
                connectionClient = graph.connectionClient,
                serverConfigProvider = graph.serverConfigProvider,
                getSubscriptionTokens = graph.getSubscriptionTokens,
                getSubscriptionStatus = graph.getSubscriptionStatus,
                logout = graph.logout,
                saveLastServer = graph.saveLastServer,
                getLastServerRepository = graph.getLastServerRepository,
            )
        },
    )
    val redeemRouter = rememberRedeemRouterViewModel()
    // The pairing step gates other UI. PairingStep.None is required before the notification prompt
    // and the auth gate can show, and PairingStep.Scan enables the back handler.
    val pairingStep by redeemRouter.step.collectAsStateWithLifecycle()
    val pushRouter = rememberPushRouterViewModel()
    // Push foreground sync, mounted at the host level.
    PushForegroundSyncEffect(graph)

    // With initialValue false the user counts as signed out until the flow emits. The auth gate
    // and the referral effect still wait, because both also require isDataReady.
    val isLoggedIn by authViewModel.isLoggedIn().collectAsStateWithLifecycle(initialValue = false)
    // Subscription tokens come from a cache; the splash stays until its first read completes.
    val isTokenCacheReady by authViewModel.isTokenCacheReady().collectAsStateWithLifecycle(initialValue = false)
    // No initial value is given, so this flow must be a StateFlow. Its current value is used from
    // the first composition.
    val isAuthCheckInProgress by authViewModel.isAuthCheckInProgress().collectAsStateWithLifecycle()
    // Holds back data readiness while the app is locked.
    val isAppLocked by authViewModel.isAppLocked().collectAsStateWithLifecycle()
    SessionCheckEffect(authViewModel = authViewModel, isLoggedIn = isLoggedIn)
    val isInsideApp by authViewModel.isInsideApp().collectAsStateWithLifecycle()

    // A non-null response means a device-limit flow is pending. It hides the notification prompt
    // and the auth gate, and it is handed to the cleanup overlay.
    val pendingDeviceLimitResponse by authViewModel.pendingDeviceLimit.collectAsStateWithLifecycle(initialValue = null)
    val isCleaningUpSlot by authViewModel.isCleaningUpSlot().collectAsStateWithLifecycle()
    val deviceLimitCleanupError by authViewModel.deviceLimitCleanupError.collectAsStateWithLifecycle()

    // Host-level Snackbar for transient, non-dialog errors (e.g. device-limit cleanup failures).
    val snackbarHostState = remember { SnackbarHostState() }

    // Both strings are resolved here because stringResource is composable and cannot be called
    // from the pending-logout coroutine, which only reads these captured values.
    val scopedUnlinkedMessage = stringResource(Res.string.scoped_device_unlinked)
    val sessionRevokedMessage = stringResource(Res.string.error_session_revoked)
    // Shared web cabinet surface state.
    val webCabinetRequest = remember { mutableStateOf<WebCabinetRequest?>(null) }
    // This flag becomes true only in Home's close callback. It goes back to false when a new
    // request arrives or when this host leaves composition.
    val webCabinetClosedNotified = remember { mutableStateOf(false) }
    val webCabinetScope = rememberCoroutineScope()

    // On leaving composition, both web cabinet values are reset so no stale request or closed flag
    // is left behind.
    DisposableEffect(Unit) {
        onDispose {
            webCabinetRequest.value = null
            webCabinetClosedNotified.value = false
        }
    }

    // If the shell exposes no request flow, nothing is collected and the request stays null. The
    // effect is keyed on the flow, so a new flow instance restarts collection. Each emission
    // replaces the current request, even one that is still open.
    shell.webCabinetRequests?.let { requests ->
        LaunchedEffect(requests) {
            requests.collect { request ->
                webCabinetRequest.value = request
                webCabinetClosedNotified.value = false
            }
        }
    }

    // Going to the background is reported on ON_STOP, not ON_PAUSE, so a brief pause without the
    // app leaving the screen does not trigger it.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        authViewModel.onAppBackgrounded()
    }
    // The flags passed here are the ones from the latest composition at the moment of resume, not
    // those from when the effect was first set up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        onAppResumed(
            mainViewModel = mainViewModel,
            authViewModel = authViewModel,
            shell = shell,
            isLoggedIn = isLoggedIn,
            isAppLocked = isAppLocked,
            isInsideApp = isInsideApp,
        )
    }

    // While locked, ask the platform to unlock inside the app; otherwise release the lock
    // once the token cache is ready.
    LaunchedEffect(isAppLocked, isInsideApp, isTokenCacheReady) {
        // Example: locked and inside the app asks the shell to unlock, and unlockApp runs from its
        // callback. Locked, outside the app, with the cache ready releases the lock directly.
        // Locked, outside the app, with the cache not ready does nothing until isTokenCacheReady
        // changes and restarts this effect.
        if (isAppLocked && isInsideApp) {
            shell.requestAppUnlock { authViewModel.unlockApp() }
        } else if (isAppLocked && isTokenCacheReady) {
            authViewModel.releaseAppLockIfOutsideApp()
        }
    }

    // Surface device-limit cleanup failures via the shared snackbar (transient feedback).
    LaunchedEffect(deviceLimitCleanupError) {
        // The error is cleared after it is passed to the snackbar. Clearing it sets the key to
        // null, which restarts the effect into its no-op branch. A new error arriving earlier
        // cancels and restarts the effect with the new value.
        deviceLimitCleanupError?.let {
            snackbarHostState.showAppError(it)
            authViewModel.clearDeviceLimitCleanupError()
        }
    }

    // Example: auth check finished and cache ready but app locked gives canDrawOwnUi true and
    // isDataReady false. The splash is dismissed so the unlock step can show, while navigation,
    // prompts and overlays keep waiting.
    val canDrawOwnUi = !isAuthCheckInProgress && isTokenCacheReady
    val isDataReady = canDrawOwnUi && !isAppLocked

    // Prompt for notification permission once data is ready and no pairing, device-limit or
    // web cabinet overlay is active.
    NotificationPermissionPromptHost(
        uiGraph = graph,
        isReady = isDataReady && pairingStep is PairingStep.None && pendingDeviceLimitResponse == null && webCabinetRequest.value == null,
    )

    // Signed-out referral codes, active once data is ready and the user is signed out.
    SignedOutReferralCodesEffect(
        uiGraph = graph,
        isTarget = isDataReady && !isLoggedIn,
    )

    // Once data is ready, report each pending logout reason through the snackbar.
    val isReadyState = rememberUpdatedState(isDataReady)
    // The collector suspends until isDataReady is first true and then collects for as long as the
    // host lives, even if readiness later drops. rememberUpdatedState lets this single launch see
    // the current value.
    LaunchedEffect(Unit) {
        snapshotFlow { isReadyState.value }.first { it }
        authViewModel.pendingLogoutReason.filterNotNull().collect { reason ->
            val message = when (reason) {
                // when is used as an expression, so every LogoutReason must map to a message. A
                // new reason will not compile until it is mapped here.
                com.brivofen.domain.model.LogoutReason.USER_LOGOUT -> scopedUnlinkedMessage
                com.brivofen.domain.model.LogoutReason.SESSION_REVOKED -> sessionRevokedMessage
            }
            // The reason is cleared before the snackbar shows, so the same reason is not
            // re-emitted while the message is on screen.
            authViewModel.clearPendingLogoutReason()
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a child
            // coroutine to keep the collector free. SnackbarHostState shows one snackbar at a time
            // and queues the rest.
            launch { snackbarHostState.showSnackbar(message = message, withDismissAction = true) }
        }
    }

    // Dismiss the shell splash once this host can draw its own UI.
    LaunchedEffect(canDrawOwnUi) {
        // The effect runs only when the key changes. If canDrawOwnUi drops to false and later
        // returns to true, onSplashDismiss is called again.
        if (canDrawOwnUi) {
            onSplashDismiss()
        }
    }

    // Last applied start gate, saved across recreation; navigation happens only when it changes.
    val appliedGate = rememberSaveable { mutableStateOf<String?>(null) }
    // Example: data ready and outside the app gives "web_auth_prompt". appliedGate is null, so it
    // navigates to WebAuthPromptRoute and stores the gate. A later recomposition or recreation
    // with the same gate returns early and leaves the user's stack alone. Once isInsideApp turns
    // true, the gate becomes "home" and the stack is replaced once more.
    LaunchedEffect(isDataReady, isInsideApp) {
        if (!isDataReady) return@LaunchedEffect
        val targetGate = if (!isInsideApp) "web_auth_prompt" else "home"
        if (targetGate == appliedGate.value) return@LaunchedEffect
        appliedGate.value = targetGate
        val targetRoute: Any = if (targetGate == "web_auth_prompt") WebAuthPromptRoute else HomeRoute
        navController.navigate(targetRoute) {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    // System back during QR scanning leaves the scanner.
    val isScanning = pairingStep is PairingStep.Scan
    // The handler is enabled only while scanning, so outside the scanner system back goes to the
    // NavHost as usual.
    BackHandler(enabled = isScanning) {
        redeemRouter.backFromScanner()
    }

    val vpnColors = vpnColors()
    // The flag is read once per composition and captured by all four transition lambdas. When it
    // is true, every navigation change is instant.
    val reducedMotion = localReducedMotion.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = vpnColors.background,
    ) {
    // Forward navigation slides and fades to the left and pops slide to the right, each lasting
    // 300 ms. SplashRoute is where the back stack starts before the start gate replaces it.
    NavHost(
        navController = navController,
        startDestination = SplashRoute,
        enterTransition = {
            if (reducedMotion) EnterTransition.None
            else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) + fadeIn(tween(300))
        },
        exitTransition = {
            if (reducedMotion) ExitTransition.None
            else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) + fadeOut(tween(300))
        },
        popEnterTransition = {
            if (reducedMotion) EnterTransition.None
            else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) + fadeIn(tween(300))
        },
        popExitTransition = {
            if (reducedMotion) ExitTransition.None
            else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) + fadeOut(tween(300))
        },
    ) {
        // This route is a blank placeholder that stays until the start gate navigates away from
        // it.
        composable<SplashRoute> {
            Box(modifier = Modifier.fillMaxSize())
        }
        composable<HomeRoute> {
            HomeScreen(
                uiGraph = graph,
                onNavigateToServerSelection = { navController.navigate(ServerSelectionRoute) },
                onNavigateToProviderSelection = { locationId ->
                    navController.navigate(
                        ProviderSelectionRoute(locationId = locationId),
                    ) {
                        // launchSingleTop keeps a repeated request from stacking a second provider
                        // selection directly on top of an existing one.
                        launchSingleTop = true
                    }
                },
                onNavigateToAuth = { navController.navigate(WebAuthPromptRoute) },
                onNavigateToSettings = { navController.navigate(SettingsRoute) },
                onNavigateToSubscription = { navController.navigate(SubscriptionRoute) },
                onNavigateToReferralRedeem = { navController.navigate(ReferralRoute(startWithRedeem = true)) },
                onNavigateToRefer = { navController.navigate(ReferralRoute(startWithRedeem = false)) },
                isLoggedIn = isLoggedIn,
                onIssueLogout = { reason -> authViewModel.logout(reason) },
                mainViewModel = mainViewModel,
                webCabinetRequest = webCabinetRequest.value,
                webCabinetClosed = webCabinetClosedNotified.value,
                onCloseWebCabinet = {
                    webCabinetClosedNotified.value = true
                    webCabinetRequest.value = null
                },
            )
        }
        // This route's logout callback calls handleForcedLogout with USER_LOGOUT and ignores the
        // reason, while the other screens call logout.
        composable<ServerSelectionRoute> {
            ServerSelectionScreen(
                uiGraph = graph,
                onBack = { navController.popBackStack() },
                onNavigateToProviders = { locationId ->
                    navController.navigate(
                        ProviderSelectionRoute(locationId = locationId),
                    ) {
                        launchSingleTop = true
                    }
                },
                isLoggedIn = isLoggedIn,
                onIssueLogout = { authViewModel.handleForcedLogout(com.brivofen.domain.model.LogoutReason.USER_LOGOUT) },
            )
        }
        // After authentication the whole stack is replaced by Home. appliedGate is not changed
        // here; it updates only when the start-gate effect runs again.
        composable<WebAuthPromptRoute> {
            WebAuthPromptScreen(
                onAuthenticated = { navController.navigate(HomeRoute) { popUpTo(0) { inclusive = true } } },
            )
        }
        composable<SettingsRoute> {
            SettingsScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateToSubscription = { navController.navigate(SubscriptionRoute) },
                onNavigateToSubscriptionManage = { locationId ->
                    navController.navigate(SubscriptionManageRoute(locationId = locationId))
                },
                onNavigateToAccountPanel = { navController.navigate(AccountPanelRoute) },
                onNavigateToServers = { navController.navigate(ServerSelectionRoute) },
                onNavigateToReferral = { navController.navigate(ReferralRoute()) },
                isLoggedIn = isLoggedIn,
                mainViewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                onIssueLogout = { reason -> authViewModel.logout(reason) },
                themeOption = themeOption,
                onThemeSelected = onThemeSelected,
            )
        }
        composable<SubscriptionRoute> {
            SubscriptionScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateToSubscriptionManage = { locationId ->
                    navController.navigate(SubscriptionManageRoute(locationId = locationId))
                },
                onNavigateToSettings = { navController.navigate(SettingsRoute) {
                    // launchSingleTop keeps Settings and Servers from being pushed twice when they
                    // are already on top.
                    launchSingleTop = true
                } },
                mainViewModel = mainViewModel,
                onNavigateToServers = { navController.navigate(ServerSelectionRoute) {
                    launchSingleTop = true
                } },
                onIssueLogout = { reason -> authViewModel.logout(reason) },
            )
        }
        // toRoute decodes the typed arguments from this back stack entry, so locationId comes from
        // whatever SubscriptionManageRoute was navigated with.
        composable<SubscriptionManageRoute> { backStack ->
            val routeArgs = backStack.toRoute<SubscriptionManageRoute>()
            SubscriptionManageScreen(
                locationId = routeArgs.locationId,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToProviderSelection = { locationId ->
                    navController.navigate(
                        ProviderSelectionRoute(
                            locationId = locationId,
                            isRenewal = true,
                        ),
                    )
                },
                mainViewModel = mainViewModel,
            )
        }
        composable<AccountPanelRoute> {
            AccountPanelScreen(
                onNavigateBack = { navController.popBackStack() },
                isLoggedIn = isLoggedIn,
                onLogout = { authViewModel.logout() },
            )
        }
        // Retry pops provider selection first, then opens server selection as single-top. Back
        // from servers then skips the failed checkout.
        composable<ProviderSelectionRoute> { backStack ->
            val routeArgs = backStack.toRoute<ProviderSelectionRoute>()
            ProviderSelectionScreen(
                uiGraph = graph,
                locationId = routeArgs.locationId,
                onNavigateBack = { navController.popBackStack() },
                onRetryFromCheckout = {
                    navController.popBackStack()
                    navController.navigate(ServerSelectionRoute) { launchSingleTop = true }
                },
                isLoggedIn = isLoggedIn,
                onIssueLogout = { authViewModel.logout(com.brivofen.domain.model.LogoutReason.USER_LOGOUT) },
                mainViewModel = mainViewModel,
            )
        }
        composable<ReferralRoute> { backStack ->
            val routeArgs = backStack.toRoute<ReferralRoute>()
            // startWithRedeem picks the initial mode: Home passes true for redeem and false for
            // refer, and Settings uses the route's default.
            ReferralScreen(
                onNavigateBack = { navController.popBackStack() },
                startWithRedeem = routeArgs.startWithRedeem,
                onNavigateToProviderSelection = { locationId ->
                    navController.navigate(
                        ProviderSelectionRoute(locationId = locationId, isRenewal = true),
                        navOptions {
                            // Before provider selection opens, the stack is popped back to
                            // ReferralRoute() inclusive.
                            popUpTo(ReferralRoute()) { inclusive = true }
                            launchSingleTop = true
                        },
                    )
                },
                isLoggedIn = isLoggedIn,
                onIssueLogout = { reason -> authViewModel.logout(reason) },
            )
        }
    }

    // Redeem and pairing flow overlay.
    RedeemFlowOverlay(
        router = redeemRouter,
        uiGraph = graph,
        colors = vpnColors,
        onNavigateToProviderSelection = { locationId ->
            navController.navigate(
                ProviderSelectionRoute(locationId = locationId, isRenewal = true),
            )
        },
        onNavigateToDeepLinkedSubscription = { locationId ->
            navController.navigate(SubscriptionManageRoute(locationId = locationId)) {
                // Snap the stack to Home before the deep-linked panel.
                popUpTo(HomeRoute)
                // popUpTo(HomeRoute) without inclusive keeps Home and drops everything above it.
                // The subscription panel then sits directly on Home.
                launchSingleTop = true
            }
        },
        onNavigateToSubscriptionInvoiceHistory = { locationId, launchToken ->
            navController.navigate(
                SubscriptionManageRoute(
                    locationId = locationId,
                    launchToken = launchToken,
                    openInvoiceHistory = true,
                ),
            ) {
                // This path works the same way as the deep-linked subscription one. It also
                // carries the launch token and asks the panel to open its invoice history.
                popUpTo(HomeRoute)
                launchSingleTop = true
            }
        },
        snackbarHostState = snackbarHostState,
    )

    // Signed-out auth gate shows only once data is ready and no pairing or device-limit flow is active.
    val showAuthGate = !isLoggedIn
        && pairingStep is PairingStep.None
        && pendingDeviceLimitResponse == null
        && isDataReady

    // The gate receives the controller directly as well as a callback that replaces the stack with
    // Home. authGateEnabled follows showAuthGate.
    SignedOutAuthGate(
        uiGraph = graph,
        shell = shell,
        isLoggedIn = isLoggedIn,
        isInsideApp = isInsideApp,
        navController = navController,
        onNavigateToHome = { navController.navigate(HomeRoute) { popUpTo(0) { inclusive = true } } },
        authGateEnabled = showAuthGate,
    )

    // isDataReady is passed through, so this effect sees the same readiness gate as the overlays.
    EffectiveYouLogoutByRevocation(
        terminalSync = shell.effectiveYouTerminalSync,
        authViewModel = authViewModel,
        isDataReady = isDataReady,
    )

    // Device-limit overlay, shown only once data is ready.
    if (isDataReady) {
        // This overlay is composed last, so it draws above the NavHost and the other overlays. If
        // isDataReady turns false, the overlay leaves composition and its remembered state is
        // lost.
        DeviceLimitCleanupOverlay(
            authViewModel = authViewModel,
            snackbarHostState = snackbarHostState,
            pendingDeviceLimit = pendingDeviceLimitResponse,
            isCleaningUpSlot = isCleaningUpSlot,
        )
    }
    }
}
