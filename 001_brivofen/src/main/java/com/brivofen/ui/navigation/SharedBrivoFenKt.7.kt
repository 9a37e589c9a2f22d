/*
 * Lays out the VPN app's root screen as one full-size Box whose children stack in declaration
 * order, so each later child draws above the navigation graph. The NavHost starts at HomeRoute and
 * hands the view models and shared state to the graph builder. Once data is ready, the current
 * pairing step picks a full-screen overlay; before that, a blocking cover and possibly an unlock
 * prompt hide the graph. The snackbar host, device-limit dialog and web cabinet sheet read the
 * passed State holders on each recomposition. The sheet writes back to the request and
 * closed-notified holders when it is dismissed.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

import com.brivofen.core.error.AppError
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.components.NavRailWidth
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.devices.LimitExceededDialog
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemRouterViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.PushRouterViewModel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_lock_tap_to_unlock
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

// Content of the VPN navigation host: the nav graph, the pairing overlays,
// the loading and app lock layers, the snackbar host, the device limit dialog
// and the web cabinet sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VpnNavHostContent(
    navController: NavHostController,
    reduced: Boolean,
    isInsideApp: State<Boolean>,
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouter: PushRouterViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    isLoggedIn: State<Boolean>,
    redeemRouter: RedeemRouterViewModel,
    colors: VpnColors,
    snackbarHostState: SnackbarHostState,
    pairingStep: State<PairingStep?>,
    isAppLocked: State<Boolean>,
    pendingDeviceLimit: State<AppError.Vpn.DeviceLimitExceeded?>,
    isCleaningUpSlot: State<Boolean>,
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: MutableState<Boolean>,
    webCabinetScope: CoroutineScope,
) {
    // Order inside this Box sets z-order, so moving the SnackbarHost, dialog or sheet above the
    // covers in the source would leave them hidden beneath the covers.
    Box(modifier = Modifier.fillMaxSize()) {
        // Each transition lambda runs per navigation event and passes the same reduced flag, so
        // all four directions switch together.
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
            modifier = Modifier.fillMaxSize(),
            enterTransition = { vpnEnterTransition(reduced) },
            exitTransition = { vpnExitTransition(reduced) },
            popEnterTransition = { vpnPopEnterTransition(reduced) },
            popExitTransition = { vpnPopExitTransition(reduced) },
        ) {
            // Arguments are positional, and isInsideApp and isLoggedIn share the type
            // State<Boolean>, so swapping them against vpnNavGraph's parameter order would still
            // compile.
            vpnNavGraph(
                graph,
                shell,
                authViewModel,
                mainViewModel,
                settingsViewModel,
                pushRouter,
                themeOption,
                onThemeSelected,
                isDataReady,
                navController,
                isInsideApp,
                isLoggedIn,
                redeemRouter,
            )
        }

        if (isDataReady) {
            // Reading pairingStep.value here subscribes this composable, so a step change
            // recomposes and swaps the overlay.
            if (pairingStep.value is PairingStep.Entry) {
                PairingOverlay(colors.background) {
                    PairingEntryContent(redeemRouter, graph)
                }
            }
            (pairingStep.value as? PairingStep.Confirm)?.let { confirm ->
                PairingOverlay(colors.background) {
                    // The safe cast both tests for Confirm and hands that instance, with its data,
                    // to the content.
                    PairingConfirmContent(confirm, redeemRouter)
                }
            }
            if (pairingStep.value is PairingStep.Scan) {
                // A null scanner sends the Scan step down the fallback branch instead of showing
                // an overlay.
                val scanner = graph.qrScannerOverlay
                if (scanner != null) {
                    PairingOverlay(colors.background) {
                        PairingScanContent(scanner, redeemRouter)
                    }
                } else {
                    // No scanner on this platform
                    LaunchedEffect(pairingStep.value) {
                        // Keyed on the step value, the effect runs once per distinct value rather
                        // than on every recomposition; it is cancelled if the step leaves Scan.
                        onScannerUnavailable(redeemRouter)
                    }
                }
            }
        }

        // The empty pointerInput makes the cover a hit target, so taps stop there instead of
        // reaching the graph drawn beneath it. clearAndSetSemantics leaves the cover itself with
        // no accessibility content.
        if (!isDataReady) {
            // Covers the content while data loads
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .pointerInput(Unit) {}
                    .clearAndSetSemantics {},
            )
            // The unlock prompt exists only in this not-ready branch and only when the app is both
            // locked and inside the app. The tap hands unlockApp to the shell as a callback, so
            // the shell decides when unlocking happens.
            if (isAppLocked.value && isInsideApp.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { shell.requestAppUnlock { authViewModel.unlockApp() } },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(Res.string.app_lock_tap_to_unlock),
                        color = colors.textSecondary,
                    )
                }
            }
        }

        // Keeps the snackbar clear of the side navigation rail
        val navRailWidth = if (shell.usesSideNavigation) NavRailWidth else 0.dp
        // Paddings stack inward in order: rail width first, then navigation bar insets, then the
        // TV-safe margins.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = navRailWidth)
                .navigationBarsPadding()
                .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical()),
        )

        // While isCleaningUpSlot is true the dialog is hidden but the pending limit stays set, so
        // the dialog returns when cleanup ends unless the limit has been cleared.
        pendingDeviceLimit.value?.let { limit ->
            if (!isCleaningUpSlot.value) {
                LimitExceededDialog(
                    limit,
                    { deviceId -> removeDeviceForLimit(authViewModel, deviceId) },
                    { authViewModel.dismissDeviceLimit() },
                )
            }
        }

        // Both a platform web cabinet view and a pending request are needed; setting the request
        // to null removes the sheet from composition.
        val webCabinet = shell.webCabinetView
        val webCabinetRequestValue = webCabinetRequest.value
        if (webCabinet != null && webCabinetRequestValue != null) {
            // skipPartiallyExpanded makes the sheet open straight to full height.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // The dismiss handler notifies before clearing the request, so notifyWebCabinetClosed
            // still sees the request holder set. With gestures off and no drag handle, the sheet
            // cannot be dragged closed.
            ModalBottomSheet(
                onDismissRequest = {
                    notifyWebCabinetClosed(webCabinetRequest, webCabinetClosedNotified)
                    webCabinetRequest.value = null
                },
                sheetState = sheetState,
                sheetGesturesEnabled = false,
                shape = RectangleShape,
                containerColor = Color.Transparent,
                tonalElevation = 0.dp,
                dragHandle = null,
                contentWindowInsets = { WindowInsets(0) },
                properties = ModalBottomSheetProperties(false, false),
            ) {
                // The content gets both the captured request value and the mutable holders, so it
                // can close the sheet through the same state the dismiss handler uses.
                WebCabinetSheetContent(
                    webCabinetScope,
                    sheetState,
                    webCabinetRequestValue,
                    webCabinetRequest,
                    webCabinetClosedNotified,
                    webCabinet,
                )
            }
        }
    }
}
