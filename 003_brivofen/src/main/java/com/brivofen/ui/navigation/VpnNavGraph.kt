/*
 * Builds the navigation graph's home and web-auth destinations, plus a redeem confirm host. The
 * home route wraps the home content in a free-allowance composition local taken from the main view
 * model. The web-auth route keeps the back stack in step with the login state and picks the
 * device-auth or web prompt screen depending on the graph.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import com.brivofen.ui.install.RedeemConfirmScreen
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.whitelist.FreeAllowanceEntry
import com.brivofen.ui.whitelist.LocalFreeAllowanceEntry

// Navigation destinations for the home and web-auth routes.
internal fun NavGraphBuilder.vpnNavHost(
    navController: NavHostController,
    graph: UiGraph,
    shell: PlatformShell,
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouter: PushRouterViewModel,
    isLoggedIn: State<Boolean>,
    isInsideApp: State<Boolean>,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    redeemRouter: RedeemRouterViewModel
): Unit {
    // Draws nothing while isInsideApp is false, so the home destination stays blank until that
    // state turns true.
    composable(HomeRoute::class) {
        if (isInsideApp.value) {
            // Keyed on mainViewModel, so the entry is rebuilt only when the view model instance
            // changes; the offer is read once, at that moment.
            val freeAllowanceEntry = remember(mainViewModel) {
                FreeAllowanceEntry(
                    offer = mainViewModel.freeAllowance.offer,
                    connect = connectFreeAllowanceAction(mainViewModel),
                )
            }
            CompositionLocalProvider(LocalFreeAllowanceEntry provides freeAllowanceEntry) {
                VpnNavHostHomeRoute(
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
                    isLoggedIn = isLoggedIn,
                )
            }
        }
    }
    composable(WebAuthPromptRoute::class) {
        // Captured once, on first composition, so later back stack changes do not alter it for
        // this entry.
        val canGoBack = remember { navController.previousBackStackEntry != null }
        // Runs again whenever the login flag changes. Once logged in, the prompt pops itself if
        // something lies below it. Logged out again with nothing below, it navigates to the prompt
        // again without restoring state; not on its first run, where that would re-open itself on
        // every composition of the new entry.
        val seenLoggedIn = remember { mutableStateOf(false) }
        LaunchedEffect(isLoggedIn.value) {
            if (isLoggedIn.value) {
                seenLoggedIn.value = true
                if (canGoBack) navController.popBackStack()
            } else if (!canGoBack && seenLoggedIn.value) {
                navController.navigate(WebAuthPromptRoute) { launchSingleTop = true }
            }
        }
        // Device auth login when the graph provides a device auth repository.
        if (graph.deviceAuthRepository != null) {
            // The device-auth screen takes no arguments here, so it gets its state some other way.
            TvDeviceAuthLoginScreen()
        } else {
            val authState by authViewModel.uiState.collectAsStateWithLifecycle()
            // onBack is null when no entry lies below, so the prompt can offer no back action at
            // the root.
            WebAuthPromptScreen(
                isLoading = authState.isLoading,
                error = authState.error,
                onSignInClick = authViewModel::launchWebAuth,
                onBack = if (canGoBack) ({ navController.popBackStack() }) else null,
                onDeviceSignIn = redeemRouter::openEntry,
            )
        }
    }
}

/**
 * Redeem confirm overlay. The scan action is offered only when the graph
 * provides a QR scanner overlay.
 */
@Composable
internal fun RedeemRouterHost(
    redeemRouter: RedeemRouterViewModel,
    graph: UiGraph,
) {
    val prefill = ""
    // A successful redeem closes the overlay through the same dismiss call as a manual dismissal.
    RedeemConfirmScreen(
        rawCode = prefill,
        onSuccess = { redeemRouter.dismiss() },
        onBack = redeemRouter::dismiss,
        onScan = if (graph.qrScannerOverlay != null) ({ redeemRouter.openScanner() }) else null,
    )
}
