/*
 * Builds the root of the shared VPN UI by resolving dark or light from the stored theme choice and
 * the system setting, collecting auth and payment flows into Compose State, and passing them with
 * the graph to the root body inside VpnTheme. The navigation helpers read those State holders only
 * when they run, so they see current values. The resume handler re-checks biometrics and the
 * unlock, and the destination draws HomeContent only inside the app. Two disposable effects react
 * to their composition leaving, and the fade helpers pair a 220 enter argument with a 160 exit
 * argument.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.settings.SharedSettingsViewModel

// Root content, in-app notice effects, the settings view model factory, and the navigation
// host's resume, transition and destination helpers of the shared VPN app.

@Composable
private fun sharedBrivoFenRootContent(graph: UiGraph, shell: PlatformShell, authViewModel: SharedAuthViewModel, mainViewModel: SharedMainViewModel, onSplashDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val apiEndpointResolver: ApiEndpointResolver = graph.apiEndpointResolver
    // Each effect restarts only when its key changes; the resolver effect is keyed on the resolver
    // instance rather than the whole graph.
    LaunchedEffect(apiEndpointResolver) { sharedBrivoFenRootResolverEffect(graph) }
    LaunchedEffect(graph) { sharedBrivoFenRootGraphEffect(graph) }
    // Until the preference flow first emits, the theme is treated as DARK, so the first frame is
    // dark regardless of the stored choice.
    val themeOption = graph.themePreferences.themeFlow.collectAsStateWithLifecycle(initialValue = ThemeOption.DARK)
    val isSystemDark = isSystemInDarkTheme()
    // For example, SYSTEM with the device in light mode gives false, while DARK and LIGHT ignore
    // the system setting.
    val useDarkTheme = when (sharedBrivoFenRootThemeOption(themeOption)) {
        ThemeOption.SYSTEM -> isSystemDark
        ThemeOption.DARK -> true
        ThemeOption.LIGHT -> false
    }
    // Runs on every recomposition of this function; it is skipped when the shell provides no
    // system-bar callback.
    shell.applySystemBars?.invoke(useDarkTheme)
    val isScoped = authViewModel.isScoped.collectAsStateWithLifecycle(initialValue = false)
    val ownerUserId = authViewModel.ownerUserId.collectAsStateWithLifecycle(initialValue = null)
    val isAppLocked = authViewModel.isAppLocked.collectAsStateWithLifecycle()
    val purchaseChannel = graph.paymentRegion.purchaseChannel.collectAsStateWithLifecycle()
    VpnTheme(useDarkTheme) {
        sharedBrivoFenRootBody(shell, isScoped, ownerUserId, purchaseChannel, graph, authViewModel, mainViewModel, scope, onSplashDismiss, themeOption, isAppLocked)
    }
}

/**
 * When a paywall was requested, the notice center is told a billing surface was shown both when
 * the effect starts and again when it is disposed; otherwise the center is never called.
 */
private fun DisposableEffectScope.inAppNoticeDisposable(paywallRequested: Boolean, center: InAppNoticeCenter): DisposableEffectResult {
    if (paywallRequested) center.billingSurfaceShown()
    return onDispose {
        if (paywallRequested) center.billingSurfaceShown()
    }
}

/**
 * Builds the settings view model directly from five graph dependencies, with no saved state taken
 * from the extras.
 */
private fun CreationExtras.vpnNavHostSettingsViewModel(graph: UiGraph): SharedSettingsViewModel {
    return SharedSettingsViewModel(graph.autoConnectPreferences, graph.biometricPreferences, graph.protocolPreferences, graph.vaultDnsPreferences, graph.vpnController)
}

/**
 * On dispose, a still-pending web cabinet request is cleared and the closed flag set, so a true
 * request becomes false and the notified flag true; a false request leaves both unchanged.
 */
private fun DisposableEffectScope.vpnNavHostWebCabinetEffect(webCabinetRequest: MutableState<Boolean>, webCabinetClosedNotified: MutableState<Boolean>): DisposableEffectResult = onDispose {
    if (webCabinetRequest.value) {
        webCabinetRequest.value = false
        webCabinetClosedNotified.value = true
    }
}

/**
 * Geolocation refreshes only for a logged-in user and the biometric check always runs; the unlock
 * prompt appears only when the app is locked and the user is inside it, with unlockApp called back
 * from the shell.
 */
private fun vpnNavHostOnResume(mainViewModel: SharedMainViewModel, authViewModel: SharedAuthViewModel, shell: PlatformShell, isLoggedIn: State<Boolean>, isAppLocked: State<Boolean>, isInsideApp: State<Boolean>) {
    if (vpnNavHostIsLoggedIn(isLoggedIn)) mainViewModel.refreshGeolocation()
    authViewModel.checkBiometricOnResume()
    if (vpnNavHostIsAppLocked(isAppLocked) && vpnNavHostIsInsideApp(isInsideApp)) shell.requestAppUnlock { authViewModel.unlockApp() }
}

/**
 * Enter fades pass 220 to fadeSpec and exit fades pass 160, each forwarding the reduced flag.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostEnterFadeIn(reduced: Boolean): EnterTransition =
    fadeIn(fadeSpec(220, reduced))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostExitFadeOut(reduced: Boolean): ExitTransition =
    fadeOut(fadeSpec(160, reduced))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostEnterFadeIn2(reduced: Boolean): EnterTransition =
    fadeIn(fadeSpec(220, reduced))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.vpnNavHostExitFadeOut2(reduced: Boolean): ExitTransition =
    fadeOut(fadeSpec(160, reduced))

@Composable
private fun AnimatedContentScope.vpnNavHostDestination(isInsideApp: State<Boolean>, isLoggedIn: State<Boolean>, navController: NavHostController, graph: UiGraph, shell: PlatformShell, authViewModel: SharedAuthViewModel, mainViewModel: SharedMainViewModel, settingsViewModel: SharedSettingsViewModel, pushRouter: PushRouterViewModel, themeOption: ThemeOption, onThemeSelected: (ThemeOption) -> Unit, isDataReady: Boolean, entry: NavBackStackEntry) {
    if (vpnNavHostIsInsideApp(isInsideApp)) {
        // Logged-in users get no web sign-in prompt action.
        val openWebAuth: (() -> Unit)? = if (vpnNavHostIsLoggedIn(isLoggedIn)) null else remember(navController) { { navController.navigate(WebAuthPromptRoute) } }
        // Outside the app this destination composes nothing.
        HomeContent(graph, shell, authViewModel, mainViewModel, settingsViewModel, pushRouter, themeOption, onThemeSelected, isDataReady, openWebAuth)
    }
}
