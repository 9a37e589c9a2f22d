/*
 * Builds the navigation graph's home and web-auth destinations, plus a redeem confirm host. The
 * home route wraps VpnRoot in a free-allowance composition local taken from the main view model.
 * It routes platform switches to the shell and reads VPN logs by reflection for each target
 * platform. The web-auth route keeps the back stack in step with the login state and picks the
 * device-auth or web prompt screen depending on the graph.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
                    onWatchAd = mainViewModel::onWatchAdTapped,
                )
            }
            CompositionLocalProvider(LocalFreeAllowanceEntry provides freeAllowanceEntry) {
                VpnRoot(
                    mainViewModel = mainViewModel,
                    shell = shell,
                    authViewModel = authViewModel,
                    settingsViewModel = settingsViewModel,
                    pushRouter = pushRouter,
                    onSelectPlatform = { selectedPlatform ->
                        val currentTarget = shell.targetPlatform
                        if (selectedPlatform != currentTarget) {
                            // Starts a migration only when the chosen platform differs from the
                            // shell's current target, so picking the current one does nothing.
                            shell.startAdaptiveMigration(selectedPlatform)
                        }
                    },
                    backend = graph.backend,
                    getLogs = {
                        when (shell.targetPlatform) {
                            // Every branch calls a static getAppLogs with a null receiver. A
                            // missing class or method, or any thrown exception, gives the fallback
                            // text, and so does a null or non-String result through the as? cast.
                            TargetPlatform.DESKTOP -> try {
                                val startMethod = WgPtyService::class.java.getMethod("getAppLogs")
                                startMethod.invoke(null) as? String ?: "Nessun log della VPN disponibile."
                            } catch (_: Exception) { "Nessun log della VPN disponibile." }
                            TargetPlatform.TV -> try {
                                // Looked up by name, so this builds even when the TV service class
                                // is not on the classpath; a missing class lands in the catch.
                                val cls = Class.forName("com.brivofen.tv.vpn.WgVpnService")
                                val startMethod = cls.getMethod("getAppLogs")
                                startMethod.invoke(null) as? String ?: "Nessun log della VPN disponibile."
                            } catch (_: Exception) { "Nessun log della VPN disponibile." }
                            else -> try {
                                // Any platform other than DESKTOP or TV falls through to this
                                // service class name.
                                val cls = Class.forName("com.brivofen.vpn.WgVpnService")
                                val startMethod = cls.getMethod("getAppLogs")
                                startMethod.invoke(null) as? String ?: "Nessun log della VPN disponibile."
                            } catch (_: Exception) { "Nessun log della VPN disponibile." }
                        }
                    },
                    themeOption = themeOption,
                    onThemeSelected = onThemeSelected,
                    isDataReady = isDataReady
                )
            }
        }
    }
    composable(WebAuthPromptRoute::class) {
        // Captured once, on first composition, so later back stack changes do not alter it for
        // this entry.
        val canGoBack = remember { navController.previousBackStackEntry != null }
        // Runs again whenever the login flag changes. Once logged in, the prompt pops itself if
        // something lies below it. If logged out with nothing below, it navigates to the prompt
        // again without restoring state.
        LaunchedEffect(isLoggedIn.value) {
            if (isLoggedIn.value) {
                if (canGoBack) navController.popBackStack()
            } else if (!canGoBack) {
                navController.navigateToWebAuthPromptScreen(restoreState = false)
            }
        }
        // Device auth login when the graph provides a device auth repository.
        if (graph.deviceAuthRepository != null) {
            // The device-auth screen takes no arguments here, so it gets its state some other way.
            TvDeviceAuthLoginScreen()
        } else {
            val authState by authViewModel.uiState.collectAsStateWithLifecycle()
            // onBackClick is null when no entry lies below, so the prompt can offer no back action
            // at the root.
            WebAuthPromptScreen(
                isLoading = authState.isLoading,
                errorMessage = authState.error,
                onContinueClick = authViewModel::launchWebAuth,
                onBackClick = if (canGoBack) ({ navController.popBackStack() }) else null,
                onRedeemClick = redeemRouter::openEntry,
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
        prefillKey = prefill,
        onDismiss = redeemRouter::dismiss,
        onRedeemSuccess = { redeemRouter.dismiss() },
        onOpenScanner = if (graph.qrScannerOverlay != null) ({ redeemRouter.openScanner() }) else null,
    )
}
