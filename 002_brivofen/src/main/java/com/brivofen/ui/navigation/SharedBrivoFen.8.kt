/*
 * Registers the home and web-auth-prompt destinations on a navigation graph and supplies the
 * composables those routes and the redeem flow render. vpnNavHostRoutes hands the shared view
 * models, theme state and the isLoggedIn State down to each destination. The web-auth prompt
 * reruns a login check whenever the logged-in key changes, then shows either a TV device-auth
 * screen or the web prompt. The redeem composables route both success and back through
 * redeemRouter.dismiss().
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.auth.TvDeviceAuthLoginScreen
import com.brivofen.ui.auth.WebAuthPromptScreen
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemConfirmScreen
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.settings.SharedSettingsViewModel

@Composable
private fun vpnNavHostWebAuthPrompt(
    isLoggedIn: State<Boolean>,
    navController: NavHostController,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    redeemRouter: RedeemRouterViewModel,
) {
    // Captured once, when this destination is first composed.
    val canGoBack = remember {
        navController.previousBackStackEntry != null
    }
    // Keyed on loggedInValue(isLoggedIn), so the check is cancelled and relaunched each time that
    // key changes; canGoBack stays frozen at its first-composition value across relaunches.
    LaunchedEffect(loggedInValue(isLoggedIn)) {
        vpnNavHostLoginCheck(
            isLoggedIn = isLoggedIn,
            canGoBack = canGoBack,
            navController = navController,
        )
    }
    // Because the effect is declared before this early return, the login check still runs on the
    // TV path, while the auth view model's UI state is never collected there.
    if (graph.deviceAuthRepository != null) {
        TvDeviceAuthLoginScreen()
        return
    }
    // Collecting with lifecycle awareness stops updates while the destination's lifecycle is below
    // STARTED.
    val authUiState by authViewModel.uiState.collectAsStateWithLifecycle()
    // Each callback is remembered against its receiver, so the lambda keeps the same identity
    // across recompositions until the view model or controller instance changes.
    WebAuthPromptScreen(
        isLoading = authUiState.isLoading,
        errorMessage = authUiState.error,
        onLaunchWebAuth =
            remember(authViewModel) {
                { authViewModel.launchWebAuth() }
            },
        onSetupDevice = remember(redeemRouter) {
            { redeemRouter.openEntry() }
        },
        onBack = if (canGoBack) {
            remember(navController) {
                { navController.popBackStack() }
            }
        } else {
            // With no previous back-stack entry at first composition, onBack is passed as null
            // rather than as a lambda.
            null
        },
    )
}

@Composable
private fun vpnNavHostRedeemOverlay(
    redeemRouter: RedeemRouterViewModel,
    graph: UiGraph,
) {
    // A successful redeem and back both end the redeem flow the same way.
    RedeemConfirmScreen(
        rawCode = "",
        onSuccess = {
            redeemRouter.dismiss()
        },
        onBack = {
            redeemRouter.dismiss()
        },
        onScan =
            if (graph.qrScannerOverlay != null) {
                { redeemRouter.openScanner() }
            } else {
                // onScan is non-null only when the graph provides a QR scanner overlay, in which
                // case it opens the scanner through the redeem router.
                null
            },
    )
}

@Composable
private fun vpnNavHostConfirm(
    confirm: PairingStep.Confirm,
    redeemRouter: RedeemRouterViewModel,
) {
    // Unlike the overlay, this screen gets the code carried by the Confirm step and no scan
    // callback.
    RedeemConfirmScreen(
        rawCode = confirm.rawCode,
        onSuccess = {
            redeemRouter.dismiss()
        },
        onBack = {
            redeemRouter.dismiss()
        },
    )
}

/**
 * Only two destinations are registered: HomeRoute receives the full set of shared dependencies,
 * while WebAuthPromptRoute receives a subset plus redeemRouter.
 */
private fun NavGraphBuilder.vpnNavHostRoutes(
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
    isInsideApp: State<Boolean?>,
    isLoggedIn: State<Boolean>,
    redeemRouter: RedeemRouterViewModel,
) {
    composable<HomeRoute> {
        vpnNavHostHome(
            graph = graph,
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            settingsViewModel = settingsViewModel,
            pushRouter = pushRouter,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            isDataReady = isDataReady,
            navController = navController,
            isInsideApp = isInsideApp,
            isLoggedIn = isLoggedIn,
        )
    }
    composable<WebAuthPromptRoute> {
        vpnNavHostWebAuthPrompt(
            isLoggedIn = isLoggedIn,
            navController = navController,
            graph = graph,
            authViewModel = authViewModel,
            redeemRouter = redeemRouter,
        )
    }
}
