/*
 * Builds the app's root navigation host. It creates the settings and redeem view models and turns
 * the auth flows (login, token cache, lock, inside-app, device limit) into Compose state. From
 * these it derives two gates: canDrawOwnUi, which dismisses the splash, and isDataReady, which
 * gates navigation, prompts and overlays. Once data is ready, a saveable start gate resets the
 * back stack to the web auth prompt or Home, and each route's callbacks drive the one shared
 * NavController. The web cabinet request and its closed flag are written by the shell's request
 * flow and read and cleared by the web cabinet sheet. VpnNavHostContent draws the NavHost and,
 * above it in the same Surface, the redeem, device-limit and web cabinet overlays.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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
import androidx.navigation.NavDestination.Companion.hasRoute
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
import com.brivofen.ui.resources.error_session_revoked
import com.brivofen.ui.resources.scoped_device_unlinked
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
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
        initializer = { VpnNavHostSettingsViewModelFactory(graph) },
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
    val isLoggedIn by authViewModel.isLoggedIn.collectAsStateWithLifecycle(initialValue = false)
    // Subscription tokens come from a cache; the splash stays until its first read completes.
    val isTokenCacheReady by authViewModel.isTokenCacheReady.collectAsStateWithLifecycle(initialValue = false)
    // No initial value is given, so this flow must be a StateFlow. Its current value is used from
    // the first composition.
    val isAuthCheckInProgress by authViewModel.isAuthCheckInProgress.collectAsStateWithLifecycle()
    // Holds back data readiness while the app is locked.
    val isAppLocked by authViewModel.isAppLocked.collectAsStateWithLifecycle()
    SessionCheckEffect(authViewModel = authViewModel, isLoggedIn = isLoggedIn)
    val isInsideApp by authViewModel.isInsideApp.collectAsStateWithLifecycle()

    // A non-null response means a device-limit flow is pending. It hides the notification prompt
    // and the auth gate, and it is handed to the cleanup overlay.
    val pendingDeviceLimitResponse by authViewModel.pendingDeviceLimit.collectAsStateWithLifecycle(initialValue = null)
    val isCleaningUpSlot by authViewModel.isCleaningUpSlot.collectAsStateWithLifecycle()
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

    val currentIsLoggedIn = rememberUpdatedState(isLoggedIn)
    val currentIsAppLocked = rememberUpdatedState(isAppLocked)
    val currentIsInsideApp = rememberUpdatedState(isInsideApp)
    // Going to the background is reported on ON_STOP, not ON_PAUSE, so a brief pause without the
    // app leaving the screen does not trigger it.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        authViewModel.onAppBackgrounded()
    }
    // The flags passed here are the ones from the latest composition at the moment of resume, not
    // those from when the effect was first set up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        VpnNavHostOnResume(
            mainViewModel = mainViewModel,
            authViewModel = authViewModel,
            shell = shell,
            isLoggedIn = currentIsLoggedIn,
            isAppLocked = currentIsAppLocked,
            isInsideApp = currentIsInsideApp,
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
        graph = graph,
        canShow = isDataReady && pairingStep is PairingStep.None && pendingDeviceLimitResponse == null && webCabinetRequest.value == null,
    )

    // Signed-out referral codes, active once data is ready and the user is signed out.
    SignedOutReferralCodesEffect(
        graph = graph,
        active = isDataReady && !isLoggedIn,
    )

    // Once data is ready, report each pending logout reason through the snackbar.
    val isReadyState = rememberUpdatedState(isDataReady)
    // The collector suspends until isDataReady is first true and then collects for as long as the
    // host lives, even if readiness later drops. rememberUpdatedState lets this single launch see
    // the current value.
    LaunchedEffect(Unit) {
        snapshotFlow { isReadyState.value }.first { it }
        // Each reason is consumed before its snackbar shows, so it is not re-emitted while the
        // message is on screen; the snackbars run in child coroutines and queue.
        authViewModel.pendingLogoutReason.filterNotNull().collect(
            LogoutReasonCollector(authViewModel, scopedUnlinkedMessage, sessionRevokedMessage, this, snackbarHostState),
        )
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
    // true, the gate becomes "home" and the stack is replaced once more. A gate whose route is
    // already on screen (home, the start destination, at a signed-in cold start) replaces nothing,
    // so the home content first composed is kept with its state.
    LaunchedEffect(isDataReady, isInsideApp) {
        if (!isDataReady) return@LaunchedEffect
        val targetGate = if (!isInsideApp) "web_auth_prompt" else "home"
        if (targetGate == appliedGate.value) return@LaunchedEffect
        appliedGate.value = targetGate
        val targetRoute: Any = if (targetGate == "web_auth_prompt") WebAuthPromptRoute else HomeRoute
        if (navController.currentDestination?.hasRoute(targetRoute::class) == true) return@LaunchedEffect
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
    // The flag is read once per composition and handed to the content's transitions. When it is
    // true, every navigation change is instant.
    val reducedMotion = LocalReducedMotion.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = vpnColors.background,
    ) {
        // The content takes State holders, so it reads the latest values the flows above have
        // delivered.
        VpnNavHostContent(
            navController = navController,
            reduced = reducedMotion,
            isInsideApp = currentIsInsideApp,
            mainViewModel = mainViewModel,
            graph = graph,
            platformShell = shell,
            authViewModel = authViewModel,
            settingsViewModel = settingsViewModel,
            pushRouterViewModel = pushRouter,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            isDataReady = isDataReady,
            isLoggedIn = currentIsLoggedIn,
            redeemRouter = redeemRouter,
            colors = vpnColors,
            snackbarHostState = snackbarHostState,
            pairingStep = rememberUpdatedState(pairingStep),
            isAppLocked = currentIsAppLocked,
            pendingDeviceLimit = rememberUpdatedState(pendingDeviceLimitResponse),
            isCleaningUpSlot = rememberUpdatedState(isCleaningUpSlot),
            webCabinetRequest = webCabinetRequest,
            webCabinetClosedNotifiedOnce = webCabinetClosedNotified,
            platformWebCabinetScope = webCabinetScope,
        )
    }
}
