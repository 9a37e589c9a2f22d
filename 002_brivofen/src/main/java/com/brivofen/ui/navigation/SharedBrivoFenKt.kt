/*
 * Composes the app's root screen: a navigation host whose back stack is reset to a home or a
 * web-auth-prompt gate once auth data is ready, with overlays for a device-limit rescue and a web
 * cabinet. Flows from the auth view model are collected into state, and that state drives several
 * effects: lifecycle hooks, app unlock requests, splash dismissal, and snackbars for cleanup
 * errors and pending logout reasons. Web cabinet requests come from the platform shell's flow and
 * stay in local state until the cabinet's close callback clears them. Register, login and password
 * reset move between one another by replacing their own entries rather than stacking them.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brivofen.core.error.showAppError
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SessionCheckEffect
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.install.rememberRedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.NotificationPermissionPromptHost
import com.brivofen.ui.push.PushForegroundSyncEffect
import com.brivofen.ui.push.PushRouterViewModel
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
 * Root navigation host: wires up navigation, view models, collected state and side effects.
 */
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun VpnNavHost(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onSplashDismiss: () -> Unit,
) {
    val navController = rememberNavController()
    // One settings view model is shared by the register, login, password reset and main-stack
    // destinations.
    val settingsViewModel: SharedSettingsViewModel = viewModel { SharedSettingsViewModel(graph) }
    val redeemRouter: RedeemRouterViewModel = rememberRedeemRouterViewModel()
    // The pairing step gates the scanner back handler and the notification permission prompt.
    val pairingStep by redeemRouter.step.collectAsStateWithLifecycle()
    val pushRouter: PushRouterViewModel = rememberPushRouterViewModel()
    PushForegroundSyncEffect(graph)
    // Both flows start as false, so until they first emit, the user counts as logged out with no
    // token cache, which keeps the splash up.
    val isLoggedIn by authViewModel.isLoggedIn.collectAsStateWithLifecycle(initialValue = false)
    val isTokenCacheReady by authViewModel.isTokenCacheReady.collectAsStateWithLifecycle(initialValue = false)
    val isAuthCheckInProgress by authViewModel.isAuthCheckInProgress.collectAsStateWithLifecycle()
    val isAppLocked by authViewModel.isAppLocked.collectAsStateWithLifecycle()
    SessionCheckEffect(authViewModel, isLoggedIn)
    val isInsideApp by authViewModel.isInsideApp.collectAsStateWithLifecycle()
    // Null means no device-limit rescue is pending, and no rescue overlay is drawn.
    val pendingDeviceLimit by authViewModel.pendingDeviceLimit
        .collectAsStateWithLifecycle(initialValue = null)
    val isCleaningUpSlot by authViewModel.isCleaningUpSlot.collectAsStateWithLifecycle()
    val deviceLimitCleanupError by authViewModel.deviceLimitCleanupError.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here because stringResource only works in composition; the logout-reason effect
    // below uses these values.
    val scopedUnlinkedMessage = stringResource(Res.string.scoped_device_unlinked)
    val sessionRevokedMessage = stringResource(Res.string.error_session_revoked)
    var webCabinetRequest by remember { mutableStateOf<WebCabinetRequest?>(null) }
    // Guards the current request's onClosed callback so it runs at most once per request.
    var webCabinetClosedNotified by remember { mutableStateOf(false) }
    val webCabinetScope = rememberCoroutineScope()
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            webCabinetRequest = null
            webCabinetClosedNotified = false
        }
    }
    // Runs only when the shell exposes a request flow. Each new request replaces the one showing
    // and re-arms the close notification.
    shell.webCabinetRequests?.let { requests ->
        androidx.compose.runtime.LaunchedEffect(requests) {
            requests.collect { request ->
                webCabinetClosedNotified = false
                webCabinetRequest = request
            }
        }
    }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_STOP,
    ) { authViewModel.onAppBackgrounded() }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME,
    ) {
        // Reads the latest composed values. The main view model is told about the return to the
        // foreground only for a logged-in, unlocked session inside the app.
        if (isLoggedIn && !isAppLocked && isInsideApp) mainViewModel.onAppForegrounded()
        authViewModel.onAppForegrounded()
        // This covers returning to the foreground while already locked. The keyed effect below
        // does not rerun then, because its keys have not changed.
        if (isAppLocked && isInsideApp) {
            shell.requestAppUnlock { authViewModel.unlockApp() }
        }
    }
    androidx.compose.runtime.LaunchedEffect(
        isAppLocked,
        isInsideApp,
        isTokenCacheReady,
    ) {
        // Inside the app a locked session asks the platform to unlock; outside it
        // the lock is released once the token cache is ready.
        when {
            isAppLocked && isInsideApp ->
                shell.requestAppUnlock { authViewModel.unlockApp() }
            // Reached only when the session is not inside the app, since the first branch failed.
            isAppLocked && isTokenCacheReady ->
                authViewModel.releaseAppLockIfOutsideApp()
        }
    }
    androidx.compose.runtime.LaunchedEffect(deviceLimitCleanupError) {
        // Clearing the error resets the key to null, so the same error arriving again changes the
        // key and is shown again.
        deviceLimitCleanupError?.let { error ->
            snackbarHostState.showAppError(error)
            authViewModel.clearDeviceLimitCleanupError()
        }
    }
    // Example: the auth check has finished and the token cache is ready, so the splash can go even
    // while the app is locked. isDataReady also requires the app to be unlocked.
    val canDrawOwnUi = !isAuthCheckInProgress && isTokenCacheReady
    val isDataReady = canDrawOwnUi && !isAppLocked
    // The prompt is held back while pairing, a device-limit rescue or the web cabinet is on
    // screen, so it never stacks on them.
    NotificationPermissionPromptHost(
        graph,
        isDataReady &&
            pairingStep is PairingStep.None &&
            pendingDeviceLimit == null &&
            webCabinetRequest == null,
    )
    SignedOutReferralCodesEffect(
        graph,
        isDataReady && !isLoggedIn,
    )
    // The Unit-keyed effect below reads the latest readiness through this holder without
    // restarting.
    val dataReadyState = androidx.compose.runtime.rememberUpdatedState(newValue = isDataReady)
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Wait until the data is ready, then report every pending logout reason.
        snapshotFlow { dataReadyState.value }
            .first { it }
        // Once the first ready value is seen, collection continues even if the app locks later.
        authViewModel.pendingLogoutReason.filterNotNull().collect { reason ->
            val message = when (reason) {
                com.brivofen.ui.auth.PendingLogoutReason.SignedOut -> scopedUnlinkedMessage
                com.brivofen.ui.auth.PendingLogoutReason.BiometricKeyInvalidated -> sessionRevokedMessage
            }
            // Launching keeps showSnackbar's suspension from delaying consumption, so several
            // reasons queue in the snackbar host.
            launch { snackbarHostState.showSnackbar(message) }
            authViewModel.consumePendingLogoutReason(reason)
        }
    }
    // Runs again whenever canDrawOwnUi turns from false to true.
    androidx.compose.runtime.LaunchedEffect(canDrawOwnUi) {
        if (canDrawOwnUi) onSplashDismiss()
    }
    // Last gate the back stack was reset to; survives process recreation.
    val appliedGate = rememberSaveable { mutableStateOf<String?>(null) }
    // Example: data becomes ready inside the app, so the gate is "home" and the stack becomes
    // HomeRoute alone. If isInsideApp later turns false, the gate becomes "web_auth_prompt". A
    // repeat of the applied gate does nothing, so the user's own navigation is not reset.
    androidx.compose.runtime.LaunchedEffect(isDataReady, isInsideApp) {
        if (!isDataReady) return@LaunchedEffect
        val gate = if (isInsideApp) "home" else "web_auth_prompt"
        if (gate != appliedGate.value) {
            appliedGate.value = gate
            navController.navigate(if (gate == "web_auth_prompt") WebAuthPromptRoute else HomeRoute) {
                // popUpTo(0) inclusive empties the whole back stack before the gate route is
                // pushed.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // While the scanner is showing, back leaves the scanner through the redeem router instead of
    // popping a navigation entry.
    BackHandler(enabled = pairingStep is PairingStep.Scan) {
        redeemRouter.backFromScanner()
    }
    val colors = vpnColors()
    // With reduced motion on, all four transitions below become None.
    val reduced = LocalReducedMotion.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.background,
    ) {
        // RegisterRoute shows until the gate effect replaces the stack.
        NavHost(
            navController = navController,
            startDestination = RegisterRoute,
            enterTransition = {
                if (reduced) androidx.compose.animation.EnterTransition.None else androidx.compose.animation.fadeIn()
            },
            exitTransition = {
                if (reduced) androidx.compose.animation.ExitTransition.None else androidx.compose.animation.fadeOut()
            },
            popEnterTransition = {
                if (reduced) androidx.compose.animation.EnterTransition.None else androidx.compose.animation.fadeIn()
            },
            popExitTransition = {
                if (reduced) androidx.compose.animation.ExitTransition.None else androidx.compose.animation.fadeOut()
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Switching discards any pairing session. Popping an existing login entry inclusively
            // keeps the stack from holding two login screens.
            composable<RegisterRoute> {
                RegisterScreen(
                    graph = graph,
                    settingsViewModel = settingsViewModel,
                    onSwitchToLogin = {
                        redeemRouter.discardPairingSession()
                        navController.navigate(LoginRoute) {
                            popUpTo(LoginRoute) { inclusive = true }
                        }
                    },
                )
            }
            // Mirrors the register destination: register replaces any earlier register entry.
            composable<LoginRoute> {
                LoginScreen(
                    graph = graph,
                    settingsViewModel = settingsViewModel,
                    shell = shell,
                    onSwitchToRegister = {
                        redeemRouter.discardPairingSession()
                        navController.navigate(RegisterRoute) {
                            popUpTo(RegisterRoute) { inclusive = true }
                        }
                    },
                    onForgotPassword = { navController.navigate(PasswordResetRoute) },
                )
            }
            // Back returns to the existing login entry. A successful reset clears the whole stack
            // so that only login remains.
            composable<PasswordResetRoute> {
                PasswordResetScreen(
                    graph = graph,
                    settingsViewModel = settingsViewModel,
                    onBack = {
                        navController.navigate(LoginRoute) {
                            popUpTo(LoginRoute) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                    onResetSuccess = {
                        navController.navigate(LoginRoute) {
                            popUpTo(0) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }
            // The main destinations are registered by a helper that shares this host's snackbar
            // state and push router.
            registerMainStack(
                graph = graph,
                shell = shell,
                mainViewModel = mainViewModel,
                settingsViewModel = settingsViewModel,
                snackbarHostState = snackbarHostState,
                pushRouter = pushRouter,
                navController = navController,
                themeOption = themeOption,
                onThemeSelected = onThemeSelected,
            )
            // Email goes to register without clearing the stack, so back returns to this prompt.
            composable<WebAuthPromptRoute> {
                com.brivofen.ui.auth.WebAuthPromptScreen(
                    graph = graph,
                    onEmailClick = {
                        navController.navigate(RegisterRoute) {
                            launchSingleTop = true
                        }
                    },
                )
            }
        }
        // Declared after the NavHost in the Surface, so the rescue is drawn over every
        // destination.
        pendingDeviceLimit?.let { pending ->
            DeviceLimitRescueContent(
                graph = graph,
                pending = pending,
                isCleaningUp = isCleaningUpSlot,
                onCleanup = { authViewModel.cleanupDeviceSlotAndRetry(pending) },
                onCancel = { authViewModel.cancelDeviceLimitRescue() },
            )
        }
        // The web cabinet is drawn last, over everything else. Closing it tells the request once
        // and drops it, which removes the cabinet and frees the permission prompt.
        val cabinetRequest = webCabinetRequest
        // The shell may not provide a cabinet view; without one, requests are kept but nothing is
        // drawn.
        val webCabinet = shell.webCabinetView
        if (webCabinet != null && cabinetRequest != null) {
            webCabinet(cabinetRequest) {
                if (!webCabinetClosedNotified) {
                    webCabinetClosedNotified = true
                    cabinetRequest.onClosed?.invoke()
                }
                // The request is dropped on every close, even when onClosed has already been
                // called.
                webCabinetRequest = null
            }
        }
    }
}
