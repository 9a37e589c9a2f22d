/*
 * Builds the app's navigation root: it collects the auth view model's flows into Compose state,
 * derives two readiness gates from them, and uses those gates to dismiss the splash, allow the
 * notification prompt, show logout-reason snackbars and pick the first real route. `canDrawOwnUi`
 * needs the auth check to be finished and the token cache ready. `dataReady` also needs the app to
 * be unlocked. Web-cabinet request state lives above the `NavHost` and is filled from the platform
 * shell's request flow. That state, the routers, view models and snackbar host are all handed to
 * `vpnNavHostContent`, which builds the destinations.
 */
package com.brivofen.ui.navigation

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brivofen.core.error.showAppError
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SessionCheckEffect
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.rememberRedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.NotificationPermissionPromptHost
import com.brivofen.ui.push.PushForegroundSyncEffect
import com.brivofen.ui.push.rememberPushRouterViewModel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_session_revoked
import com.brivofen.ui.resources.scoped_device_unlinked
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Hosts every route under one `NavController`, and calls `onSplashDismiss` whenever `canDrawOwnUi`
 * turns true.
 */
@Composable
private fun VpnNavHost(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onSplashDismiss: () -> Unit,
) {
    // The same controller is used by the auth-gate navigation below and by the destinations built
    // in `vpnNavHostContent`.
    val navController: NavHostController = rememberNavController()
    // Remembered per `graph` so a stable initializer is passed to `viewModel()`, which only runs
    // it when the current owner holds no `SharedSettingsViewModel` yet.
    val settingsInitializer: CreationExtras.() -> SharedSettingsViewModel = remember(graph) {
        { SharedSettingsViewModel(graph) }
    }
    // Resolved against LocalViewModelStoreOwner.current; throws when no owner is provided.
    val settingsViewModel: SharedSettingsViewModel = viewModel(initializer = settingsInitializer)

    val redeemRouter = rememberRedeemRouterViewModel()
    // A `Scan` step turns on the back handler below. Any step other than `None` keeps the
    // notification prompt hidden.
    val pairingStepState = redeemRouter.step.collectAsStateWithLifecycle()

    // Wire push notification deep link handling.
    val pushRouter = rememberPushRouterViewModel()

    PushForegroundSyncEffect(
        graph = graph,
    )

    // Starts as false until the flow emits, so the app counts as logged out on the first frames.
    val isLoggedInState = authViewModel.isLoggedIn().collectAsStateWithLifecycle(
        initialValue = false,
    )
    // Starts as false, which keeps both readiness gates closed until the cache reports ready.
    val isTokenCacheReadyState = authViewModel.isTokenCacheReady().collectAsStateWithLifecycle(
        initialValue = false,
    )
    val isAuthCheckInProgressState = authViewModel.isAuthCheckInProgress().collectAsStateWithLifecycle()
    val isAppLockedState = authViewModel.isAppLocked().collectAsStateWithLifecycle()

    // Receives the current value, so it recomposes whenever login state changes.
    SessionCheckEffect(authViewModel, isLoggedIn = isLoggedInState.value)

    val isInsideAppState = authViewModel.isInsideApp().collectAsStateWithLifecycle()
    // Starts as null, meaning no device-limit dialog is pending. Any non-null value blocks the
    // notification prompt.
    val pendingDeviceLimitState = authViewModel.pendingDeviceLimit.collectAsStateWithLifecycle(
        initialValue = null,
    )
    val isCleaningUpSlotState = authViewModel.isCleaningUpSlot().collectAsStateWithLifecycle()
    val deviceLimitCleanupErrorState = authViewModel.deviceLimitCleanupError.collectAsStateWithLifecycle()
    // Shared by the cleanup-error handler, the logout-reason messages and the destinations.
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved during composition because `stringResource` is composable and the coroutine below
    // cannot call it.
    val scopedUnlinkedMsg = stringResource(Res.string.scoped_device_unlinked)
    val sessionRevokedMsg = stringResource(Res.string.error_session_revoked)

    // Web-cabinet WebView state, kept above the NavHost.
    val webCabinetRequest = remember { mutableStateOf<WebCabinetRequest?>(null) }
    // Reset to false for every new request, so each opened cabinet starts out not yet notified as
    // closed.
    val webCabinetClosedNotified = remember { mutableStateOf(false) }
    val webCabinetScope = rememberCoroutineScope()
    // When this host leaves composition, any open request's `fileSelections` is completed with
    // null rather than left pending.
    DisposableEffect(Unit) {
        onDispose {
            webCabinetRequest.value?.fileSelections?.complete(null)
        }
    }
    val webCabinetRequests = shell.webCabinetRequests
    // Platforms whose shell exposes no request flow launch no collector here.
    if (webCabinetRequests != null) {
        // Keyed on the flow instance, so a different flow cancels the old collector and starts a
        // new one.
        LaunchedEffect(webCabinetRequests) {
            webCabinetRequests.collect { request ->
                webCabinetClosedNotified.value = false
                webCabinetRequest.value = request
            }
        }
    }

    // Runs on every stop, letting the auth view model react to the app going to the background.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        authViewModel.onAppBackgrounded()
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The `State` holders themselves are passed, so `onResumed` reads their values as they are
        // at resume time.
        onResumed(mainViewModel, authViewModel, shell, isLoggedInState, isAppLockedState, isInsideAppState)
    }

    // Locked inside the app: ask the platform to unlock. Locked outside the app
    // once the token cache is ready: release the lock.
    LaunchedEffect(isAppLockedState.value, isInsideAppState.value, isTokenCacheReadyState.value) {
        // Being inside the app wins. For example, locked and inside asks the shell to unlock.
        // Locked, outside and cache ready releases the lock. Locked, outside and cache not ready
        // does nothing until a key changes.
        if (isAppLockedState.value && isInsideAppState.value) {
            shell.requestAppUnlock { authViewModel.unlockApp() }
        } else if (isAppLockedState.value && isTokenCacheReadyState.value) {
            authViewModel.releaseAppLockIfOutsideApp()
        }
    }

    // The error value is the effect key, so each new error restarts it once. Clearing it back to
    // null restarts it again with nothing to show.
    val deviceLimitCleanupErrorHandler = deviceLimitCleanupErrorState.value

    LaunchedEffect(deviceLimitCleanupErrorHandler) {
        deviceLimitCleanupErrorState.value?.let { error ->
            showAppError(snackbarHostState, error)
            authViewModel.clearDeviceLimitCleanupError()
        }
    }

    // Example: check finished and cache ready gives true, so the splash goes away even while the
    // app is locked.
    val canDrawOwnUi = !(isAuthCheckInProgressState.value) &&
        isTokenCacheReadyState.value
    // [dataReady] also requires that no app-lock prompt is active.
    val dataReady = canDrawOwnUi && !isAppLockedState.value

    // Shown only once auth data is ready and no pairing step, device-limit dialog
    // or web cabinet is on screen.
    NotificationPermissionPromptHost(
        graph = graph,
        enabled = dataReady &&
            pairingStepState.value is PairingStep.None &&
            pendingDeviceLimitState.value == null &&
            webCabinetRequest.value == null,
    )

    // Active only when the data is ready and the user is signed out.
    SignedOutReferralCodesEffect(graph, dataReady && !isLoggedInState.value)

    // Lets the `Unit`-keyed effect below see the latest `dataReady` without restarting.
    val dataReadyState = rememberUpdatedState(dataReady)
    LaunchedEffect(Unit) {
        // Suspends until `dataReady` is true for the first time. After that, reasons are handled
        // even if readiness drops again.
        snapshotFlow { dataReadyState.value }
            .first { it }
        // Each reason is cleared before it is handled, so the same reason is not processed twice.
        authViewModel.pendingLogoutReason
            .filterNotNull()
            .collect { reason ->
                authViewModel.clearPendingLogoutReason()
                when (reason) {
                    LOGOUT_REASON_SCOPED_DEVICE_UNLINKED,
                    com.brivofen.di.LOGOUT_REASON_SESSION_REVOKED,
                    -> {
                        // Tell the user the session was ended elsewhere; other reasons stay silent.
                        val message = if (reason == LOGOUT_REASON_SCOPED_DEVICE_UNLINKED)
                            scopedUnlinkedMsg else sessionRevokedMsg
                        // Launched separately because `showSnackbar` suspends until dismissed,
                        // which would otherwise stall the collection.
                        launch { snackbarHostState.showSnackbar(message) }
                    }
                }
            }
    }

    // Fires on every false-to-true change, not only the first one.
    LaunchedEffect(canDrawOwnUi) {
        if (canDrawOwnUi) {
            onSplashDismiss()
        }
    }

    // Last auth gate applied, so each gate navigates only once.
    var appliedGate by rememberSaveable { mutableStateOf<String?>(null) }

    // Apply the auth gate as soon as auth data is ready.
    LaunchedEffect(dataReady, isInsideAppState.value) {
        // Until data is ready, no navigation happens and `CoreRoute` stays on screen.
        if (!dataReady) return@LaunchedEffect

        // Example: data ready and not inside the app gives `web_auth_prompt`. If inside later
        // turns true, the effect reruns and gives `home`.
        val gate = if (!isInsideAppState.value) "web_auth_prompt" else "home"
        // `appliedGate` is saveable, so after a state restore the same gate is not navigated to a
        // second time.
        if (gate == appliedGate) return@LaunchedEffect
        appliedGate = gate

        val route = if (gate == "web_auth_prompt") WebAuthPromptRoute else HomeRoute
        // Clearing the whole back stack, start destination included, stops back from returning to
        // `CoreRoute` or the other gate.
        navController.navigate(route) {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    // While the scanner step is active, system back steps out of the scanner instead of leaving
    // the route.
    val scannerVisible = pairingStepState.value is PairingStep.Scan

    BackHandler(enabled = scannerVisible) {
        redeemRouter.backFromScanner()
    }

    // The palette is read once here and passed down to the destinations.
    val colors = vpnColors()
    // When reduced motion is on, all four transitions become `None`.
    val reduced = LocalReducedMotion.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.background,
    ) {
        // `CoreRoute` is only a starting point. The gate effect replaces it once data is ready.
        NavHost(
            navController = navController,
            startDestination = CoreRoute,
            modifier = Modifier.fillMaxSize(),
            enterTransition = {
                if (reduced) {
                    androidx.compose.animation.EnterTransition.None
                } else {
                    // Forward entry slides in from the start edge over 300 ms while fading in over
                    // 200 ms. Popping mirrors this, sliding out toward the end edge.
                    androidx.compose.animation.slideIntoContainer(
                        androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection.Start,
                        animationSpec = androidx.compose.animation.core.tween(300),
                    ) + androidx.compose.animation.fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(200),
                    )
                }
            },
            exitTransition = {
                if (reduced) {
                    androidx.compose.animation.ExitTransition.None
                } else {
                    androidx.compose.animation.fadeOut(
                        animationSpec = androidx.compose.animation.core.tween(200),
                    )
                }
            },
            popEnterTransition = {
                if (reduced) {
                    androidx.compose.animation.EnterTransition.None
                } else {
                    androidx.compose.animation.fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(200),
                    )
                }
            },
            popExitTransition = {
                if (reduced) {
                    androidx.compose.animation.ExitTransition.None
                } else {
                    androidx.compose.animation.slideOutOfContainer(
                        androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection.End,
                        animationSpec = androidx.compose.animation.core.tween(300),
                    ) + androidx.compose.animation.fadeOut(
                        animationSpec = androidx.compose.animation.core.tween(200),
                    )
                }
            },
        ) {
            // Most shared values go down as `State` holders, so the destinations read current
            // values where they use them rather than copies taken here.
            vpnNavHostContent(
                graph = graph,
                isLoggedInState = isLoggedInState,
                dataReady = dataReady,
                redeemRouter = redeemRouter,
                pairingStepState = pairingStepState,
                pendingDeviceLimitState = pendingDeviceLimitState,
                webCabinetRequest = webCabinetRequest,
                webCabinetClosedNotified = webCabinetClosedNotified,
                webCabinetScope = webCabinetScope,
                isInsideAppState = isInsideAppState,
                snackbarHostState = snackbarHostState,
                colors = colors,
                themeOption = themeOption,
                onThemeSelected = onThemeSelected,
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                pushRouter = pushRouter,
                isAppLockedState = isAppLockedState,
                isCleaningUpSlotState = isCleaningUpSlotState,
                navController = navController,
            )
        }
    }
}
