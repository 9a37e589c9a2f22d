/*
 * Builds the app's root Compose UI. It starts startup work once, picks dark or light from the
 * stored theme preference and the system setting, collects auth and payment flows as
 * lifecycle-aware state, and passes them into the themed content inside VpnTheme. The private
 * helpers supply parts of the navigation host: fade transitions, a settings view-model factory,
 * dispose-time effects for billing notices and the web cabinet, a resume handler, and the
 * home-route entry. State holders are passed down instead of their values, so each value is read
 * where it is used.
 */
package com.brivofen.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.settings.SharedSettingsViewModel

@Composable
fun SharedBrivoFenRoot(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onSplashDismiss: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Keyed on the resolver, so the block runs on first composition and again only if the graph
    // supplies a different resolver instance. Inside the launched coroutine, endpoint resolution
    // comes before the update check and push setup.
    LaunchedEffect(graph.apiEndpointResolver) {
        graph.apiEndpointResolver.resolve()
        graph.updateService.checkForUpdateAsync()
        graph.pushNotificationManager.initialize()
        graph.pushNotificationManager.ensurePermissionRequested()
    }

    // DARK is used until the preference flow first emits, so the first frame is dark whatever the
    // system setting is.
    val themeOptionState = graph.themePreferences.themeFlow.collectAsStateWithLifecycle(
        initialValue = ThemeOption.DARK,
    )
    val isSystemDark = isSystemInDarkTheme()
    val themeOption = sharedBrivoFenRootThemeOption(themeOptionState)
    // For example, SYSTEM with the system in light mode gives darkTheme = false, while DARK and
    // LIGHT ignore the system setting.
    val darkTheme = when (themeOption) {
        ThemeOption.SYSTEM -> isSystemDark
        ThemeOption.DARK -> true
        ThemeOption.LIGHT -> false
    }
    // The hook is optional, so a shell without one applies nothing. When present, it is invoked on
    // every recomposition of this function with the current darkTheme.
    shell.applySystemBars?.invoke(darkTheme)
    // isScoped starts as false and ownerUserId as null until their flows emit. The two collections
    // below pass no initial value, so their sources are StateFlows that supply their own current
    // value.
    val isScopedState = authViewModel.isScoped().collectAsStateWithLifecycle(initialValue = false)
    val ownerUserIdState = authViewModel.ownerUserId.collectAsStateWithLifecycle(initialValue = null)
    val isAppLockedState = authViewModel.isAppLocked().collectAsStateWithLifecycle()
    val paymentsOfferedState = graph.paymentRegion.paymentsOffered.collectAsStateWithLifecycle()

    VpnTheme(darkTheme = darkTheme) {
        sharedBrivoFenRootContent(
            shell = shell,
            isScoped = isScopedState,
            ownerUserId = ownerUserIdState,
            paymentsOffered = paymentsOfferedState,
            graph = graph,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            scope = scope,
            onSplashDismiss = onSplashDismiss,
            themeOption = themeOptionState,
            isAppLocked = isAppLockedState,
        )
    }
}

/**
 * Shown and hidden calls are paired through the captured paywallRequested. When it is true at
 * effect start, billingSurfaceShown runs now and billingSurfaceHidden runs on dispose. When it is
 * false, neither is called.
 */
private fun DisposableEffectScope.inAppNoticeLayerEffect(
    paywallRequested: Boolean,
    center: InAppNoticeCenter,
): DisposableEffectResult {
    if (paywallRequested) {
        center.billingSurfaceShown()
    }
    return onDispose {
        if (paywallRequested) {
            center.billingSurfaceHidden()
        }
    }
}

/**
 * Wires the settings view model only from graph-held preferences and the VPN controller. The
 * CreationExtras receiver is not read.
 */
private fun CreationExtras.vpnNavHostSettingsViewModel(
    graph: UiGraph,
): SharedSettingsViewModel =
    SharedSettingsViewModel(
        autoConnectPrefs = graph.autoConnectPreferences,
        biometricPrefs = graph.biometricPreferences,
        preferredProtocolPrefs = graph.protocolPreferences,
        vaultDnsPreferences = graph.vaultDnsPreferences,
        vpnController = graph.vpnController,
    )

/**
 * On dispose, a close is recorded only if a web cabinet request is pending and no close token
 * exists yet. A fresh Any() then marks it, so repeated disposals do not replace an existing token.
 */
private fun DisposableEffectScope.vpnNavHostWebCabinetEffect(
    webCabinetRequest: MutableState<Any?>,
    webCabinetClosedNotified: MutableState<Any?>,
): DisposableEffectResult =
    onDispose {
        if (webCabinetRequest.value != null && webCabinetClosedNotified.value == null) {
            webCabinetClosedNotified.value = Any()
        }
    }

/**
 * Geolocation is refreshed only for signed-in users, while the biometric check runs on every
 * resume. The unlock prompt is requested only when the app is locked and the user is inside the
 * app, and unlockApp runs from the shell's callback.
 */
private fun vpnNavHostOnResume(
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    shell: PlatformShell,
    isLoggedIn: State<Boolean>,
    isAppLocked: State<Boolean>,
    isInsideApp: State<Boolean>,
) {
    if (vpnNavHostIsLoggedIn(isLoggedIn)) {
        mainViewModel.refreshGeolocation()
    }
    authViewModel.checkBiometricOnResume()
    if (vpnNavHostIsAppLocked(isAppLocked) && vpnNavHostIsInsideApp(isInsideApp)) {
        shell.requestAppUnlock {
            authViewModel.unlockApp()
        }
    }
}

/**
 * Entry fades in over 220 ms and exit fades out over 160 ms. Both go through fadeSpec, which also
 * receives reducedMotion.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostEnterTransition(
    reducedMotion: Boolean,
): EnterTransition = fadeIn(animationSpec = fadeSpec(durationMillis = 220, reducedMotion = reducedMotion))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostExitTransition(
    reducedMotion: Boolean,
): ExitTransition = fadeOut(animationSpec = fadeSpec(durationMillis = 160, reducedMotion = reducedMotion))

/**
 * Same 220 ms fade-in as vpnNavHostEnterTransition, and the exit variant below matches the 160 ms
 * fade-out.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.sharedTransitionCompat(
    reducedMotion: Boolean,
): EnterTransition =
    fadeIn(animationSpec = fadeSpec(durationMillis = 220, reducedMotion = reducedMotion))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.sharedTransitionOut(
    reducedMotion: Boolean,
): ExitTransition =
    fadeOut(animationSpec = fadeSpec(durationMillis = 160, reducedMotion = reducedMotion))

@Composable
private fun AnimatedContentScope.vpnNavHostEntry(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouter: PushRouterViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    navController: NavHostController,
    isInsideApp: State<Boolean>,
    isLoggedIn: State<Boolean>,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
) {
    // Outside the app this entry renders nothing.
    if (vpnNavHostIsInsideApp(isInsideApp)) {
        // Signed-out users get a shortcut to the web sign-in prompt.
        val onWebAuthPrompt: (() -> Unit)? =
            if (vpnNavHostIsLoggedIn(isLoggedIn)) {
                // A null callback tells HomeContent that no web sign-in prompt is offered.
                null
            } else {
                { navController.navigate(WebAuthPromptRoute) }
            }
        // isLoggedIn is read during composition, so the callback choice follows sign-in changes on
        // recomposition.
        HomeContent(
            graph = graph,
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            settingsViewModel = settingsViewModel,
            pushRouter = pushRouter,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            isDataReady = isDataReady,
            onWebAuthPrompt = onWebAuthPrompt,
        )
    }
}
