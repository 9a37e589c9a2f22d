package com.brivofen.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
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
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the sign-in destination and leaves it on its own once the user is signed in, choosing
 * device-code login or the web prompt depending on whether the graph supplies a device auth
 * repository.
 */
@Composable
private fun webAuthEntry(
        isLoggedIn: androidx.compose.runtime.State<Boolean>,
        navController: NavHostController,
        graph: UiGraph,
        authViewModel: SharedAuthViewModel,
        redeemRouter: RedeemRouterViewModel,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Read once on first composition and kept, so later back-stack changes do not flip this
        // flag while the screen is shown.
        val canGoBack = remember { navController.previousBackStackEntry != null }
        
        // Used as the effect key below, so the auto-leave check runs again each time the signed-in
        // value changes.
        val loggedInState = isLoggedInValue(isLoggedIn)
        // Leave the prompt once signed in.
        val autoLoginEffect: suspend CoroutineScope.() -> Unit = remember(isLoggedIn, navController) {
            {
                // Popping requires an entry underneath; when the prompt is the only destination it
                // stays put even after sign-in.
                if (isLoggedInValue(isLoggedIn) && canGoBack) {
                    navController.popBackStack()
                }
            }
        }
        // Keyed on loggedInState, not on the lambda's contents: a change from false to true
        // restarts the block, which then pops the prompt.
        LaunchedEffect(loggedInState, autoLoginEffect)
        if (graph.deviceAuthRepository != null) {
            // Device-code login when a device auth repository is available.
            TvDeviceAuthLoginScreen()
        } else {
            // Web sign-in prompt
            val authUiState by authViewModel.uiState.collectAsStateWithLifecycle()
            // When there is no earlier entry the screen receives a null back action rather than
            // one that would pop nothing.
            val onBack = if (canGoBack) {
                // Calling remember inside this branch is stable because canGoBack is fixed for the
                // life of the composition, so the branch never switches between recompositions.
                remember(navController) { { navController.popBackStack(); Unit } }
            } else null
            // The trailing Unit makes the lambda's type () -> Unit, so it matches the screen's
            // click callback.
            val onLoginClick = remember(authViewModel) { { authViewModel.launchWebAuth(); Unit } }
            val onRedeemCode = remember(redeemRouter) { { redeemRouter.openEntry() } }
            WebAuthPromptScreen(
                isLoading = authUiState.isLoading,
                error = authUiState.error,
                onLoginClick = onLoginClick,
                onBack = onBack,
                onRedeemCode = onRedeemCode
            )
        }
    }
/**
 * Registers the home and sign-in destinations, passing each one the shared view models and the
 * State holders, so every screen reads the same login and in-app values.
 */
private fun NavGraphBuilder.registerNavGraph(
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
    isInsideApp: androidx.compose.runtime.State<Boolean>,
    isLoggedIn: androidx.compose.runtime.State<Boolean>,
    redeemRouter: RedeemRouterViewModel,
) {
    // Here `this` is the destination's AnimatedContentScope, handed down together with the
    // back-stack entry.
    composable<HomeRoute> { entry ->
        homeEntry(graph, shell, authViewModel, mainViewModel, settingsViewModel, pushRouter, themeOption, onThemeSelected, isDataReady, navController, isInsideApp, isLoggedIn, this, entry)
    }
    composable<WebAuthPromptRoute> { entry ->
        webAuthEntry(isLoggedIn, navController, graph, authViewModel, redeemRouter, this, entry)
    }
}

// ── Redeem ──────────────────────────────────────────────────────────────
// Confirm screen opened without a code; the scan shortcut is offered only
// when a QR scanner overlay is available.

@Composable
private fun redeemSheet(redeemRouter: RedeemRouterViewModel, graph: UiGraph) {
        // Dismissing and cancelling both call dismiss on the redeem router, so the two actions end
        // the same way.
        val onDismiss = remember(redeemRouter) { { redeemRouter.dismiss() } }
        val onCancel = remember(redeemRouter) { { redeemRouter.dismiss() } }
        // With no QR scanner overlay, onScan is null and the screen gets no scan action.
        val onScan = if (graph.qrScannerOverlay != null) remember(redeemRouter) { { redeemRouter.openScanner() } } else null
        // An empty rawCode opens the confirm screen with no code filled in.
        RedeemConfirmScreen(
            rawCode = "",
            onDismiss = onDismiss,
            onCancel = onCancel,
            onScan = onScan,
        )
    }

/**
 * Confirms a code already captured in the Confirm pairing step. No scan action is passed here,
 * unlike the sheet above.
 */
@Composable
private fun redeemConfirmEntry(
        confirm: PairingStep.Confirm,
        redeemRouter: RedeemRouterViewModel,
    ) {
        val rawCode = confirm.rawCode
        val onDismiss = remember(redeemRouter) { { redeemRouter.dismiss() } }
        val onCancel = remember(redeemRouter) { { redeemRouter.dismiss() } }
        RedeemConfirmScreen(
            rawCode = rawCode,
            onDismiss = onDismiss,
            onCancel = onCancel,
        )
    }

/**
 * Passes an accepted code straight to the redeem router, which is left to handle it.
 */
private fun handleCodeAccepted(
        redeemRouter: RedeemRouterViewModel,
        code: String,
    ) {
        redeemRouter.acceptCode(code)
    }
