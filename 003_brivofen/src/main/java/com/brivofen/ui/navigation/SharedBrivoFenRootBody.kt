/*
 * Sets up the root of the shared app UI: it resolves a dark or light theme from the stored
 * preference and the system setting, tells the platform shell how to draw the system bars, and
 * collects auth, lock and billing state into the themed content. Around that root sit small
 * helpers for the navigation host. They build the settings view model from the dependency graph,
 * pair billing-surface shown and hidden notices, reset web cabinet state on dispose, run resume
 * checks, define fade transitions, and give the home destination its optional sign-in entry point.
 */
package com.brivofen.ui.navigation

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.settings.SharedSettingsViewModel

/**
 * Root body of [SharedBrivoFenRoot]: resolves the theme, applies the system bars and
 * collects the session state handed to the themed app content.
 */
@Composable
internal fun SharedBrivoFenRootBody(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onSplashDismiss: () -> Unit,
) {
    // The scope lives as long as this composition and is handed down to the content, so coroutines
    // launched through it are cancelled when the root leaves composition.
    val scope = rememberCoroutineScope()
    val apiEndpointResolver = graph.apiEndpointResolver
    LaunchedEffect(apiEndpointResolver) { SharedBrivoFenRootResolverEffectBlock(graph) }
    LaunchedEffect(graph) { SharedBrivoFenRootGraphEffectBlock(graph) }

    // Until the preference flow emits, the option starts as DARK, so the first frames always
    // render with the dark theme.
    val themeOption by graph.themePreferences.themeFlow.collectAsStateWithLifecycle(initialValue = ThemeOption.DARK)
    val isSystemDark = isSystemInDarkTheme()

    // For example, SYSTEM while the device is in light mode gives false, and the light theme is
    // used; DARK and LIGHT ignore the system setting.
    val useDarkTheme = when (themeOption) {
        ThemeOption.SYSTEM -> isSystemDark
        ThemeOption.DARK -> true
        ThemeOption.LIGHT -> false
    }
    // The bar callback is optional, so shells without it skip this step; it runs on every
    // recomposition of this body, not only when the theme changes.
    shell.applySystemBars?.invoke(useDarkTheme)

    // Scope and owner start as false and null until their flows emit, while lock state and
    // purchase channel take their current state value directly.
    val isScoped by authViewModel.isScoped.collectAsStateWithLifecycle(initialValue = false)
    val ownerUserId by authViewModel.ownerUserId.collectAsStateWithLifecycle(initialValue = null)
    val isAppLocked by authViewModel.isAppLocked.collectAsStateWithLifecycle()
    val purchaseChannel by graph.paymentRegion.purchaseChannel.collectAsStateWithLifecycle()

    VpnTheme(useDarkTheme) {
        SharedBrivoFenRootContent(
            shell,
            authViewModel,
            graph,
            isScoped,
            ownerUserId,
            purchaseChannel,
            mainViewModel,
            scope,
            onSplashDismiss,
            themeOption,
            isAppLocked,
        )
    }
}

private suspend fun SharedBrivoFenRootResolverEffectBlock(
    graph: UiGraph,
) = Unit

private suspend fun SharedBrivoFenRootGraphEffectBlock(
    graph: UiGraph,
) = Unit

/** Announces the billing surface while a paywall is requested by the notice layer. */
internal fun DisposableEffectScope.InAppNoticeLayerBillingSurfaceEffect(
    paywallRequested: Boolean,
    center: InAppNoticeCenter,
): DisposableEffectResult {
    // The dispose callback captures the same flag, so a hidden notice is sent only when a shown
    // notice was sent for it.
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
 * Builds the settings view model straight from graph dependencies; the vpn controller serves as
 * its disconnect action, and the planner's MASQUE leg flag decides whether that protocol is
 * allowed.
 */
internal fun CreationExtras.VpnNavHostSettingsViewModelFactory(graph: UiGraph): SharedSettingsViewModel =
    SharedSettingsViewModel(
        autoConnectPreferences = graph.autoConnectPreferences,
        biometricPreferences = graph.biometricPreferences,
        protocolPreferences = graph.protocolPreferences,
        vaultDnsPreferences = graph.vaultDnsPreferences,
        vpnController = graph.vpnController,
        masqueOffered = graph.connectionCandidatePlanner.masqueLegAllowed,
    )

/** Clears the web cabinet request state when the destination leaves the composition. */
private fun <T> DisposableEffectScope.VpnNavHostWebCabinetEffect(
    webCabinetRequest: MutableState<T?>,
    webCabinetClosedNotified: MutableState<Boolean>,
): DisposableEffectResult = onDispose {
    // Clearing both values on dispose means a later visit starts with no pending cabinet request
    // and the closed notice not yet sent.
    webCabinetRequest.value = null
    webCabinetClosedNotified.value = false
}

internal fun VpnNavHostOnResume(
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    shell: PlatformShell,
    isLoggedIn: State<Boolean>,
    isAppLocked: State<Boolean>,
    isInsideApp: State<Boolean>,
) {
    // Geolocation is refreshed only for signed-in users, while the biometric check below runs on
    // every resume.
    if (isLoggedIn.value) mainViewModel.refreshGeolocation()

    authViewModel.checkBiometricOnResume()

    // The unlock prompt is shown only when the app is locked and the user is inside it; unlockApp
    // is passed to the shell as its callback.
    if (isAppLocked.value && isInsideApp.value) {
        shell.requestAppUnlock { authViewModel.unlockApp() }
    }
}

/**
 * Forward and pop transitions share the same timings: entering screens fade in over 220 ms and
 * leaving screens fade out over 160 ms, each passing the reduced flag to fadeSpec.
 */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.VpnNavHostEnterTransition(
    reduced: Boolean,
): EnterTransition = fadeIn(fadeSpec(durationMs = 220, reduced = reduced))

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.VpnNavHostExitTransition(
    reduced: Boolean,
): ExitTransition = fadeOut(fadeSpec(durationMs = 160, reduced = reduced))

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.VpnNavHostPopEnterTransition(
    reduced: Boolean,
): EnterTransition = fadeIn(fadeSpec(durationMs = 220, reduced = reduced))

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.VpnNavHostPopExitTransition(
    reduced: Boolean,
): ExitTransition = fadeOut(fadeSpec(durationMs = 160, reduced = reduced))

/** Home destination; signed-out users get an entry point to the web auth prompt. */
@Composable
internal fun VpnNavHostHomeRoute(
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
    isLoggedIn: State<Boolean>,
) {
    // Signed-in users get null, so HomeContent receives no sign-in entry; for signed-out users the
    // lambda is remembered per nav controller so recompositions reuse the same callback.
    val onOpenWebAuth: (() -> Unit)? = if (isLoggedIn.value) {
        null
    } else {
        remember(navController) {
            { navController.navigate(WebAuthPromptRoute) }
        }
    }
    HomeContent(
        graph,
        shell,
        authViewModel,
        mainViewModel,
        settingsViewModel,
        pushRouter,
        themeOption,
        onThemeSelected,
        isDataReady,
        onOpenWebAuth,
    )
}
