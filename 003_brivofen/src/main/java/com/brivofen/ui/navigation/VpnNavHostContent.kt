/*
 * Draws the VPN app's root screen as one full-size Box whose children stack in declaration order.
 * The navigation host comes first, then pairing overlays driven by the redeem router's pairing
 * step, then a loading blocker, and finally the snackbar, the device-limit dialog and the web
 * cabinet sheet. All state arrives as parameters, mostly State or MutableState holders whose
 * .value is read during composition, so a change to any of them recomposes this content. The web
 * cabinet request is the only holder written back here: the sheet clears it when dismissed.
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

// Content of the VPN navigation host: the NavHost, the pairing overlays,
// the loading blocker with the app lock cover, the snackbar host,
// the device limit dialog and the web cabinet bottom sheet.
@Composable
@Suppress("LongParameterList")
@OptIn(ExperimentalMaterial3Api::class)
internal fun VpnNavHostContent(
    navController: NavHostController,
    reduced: Boolean,
    isInsideApp: State<Boolean>,
    mainViewModel: SharedMainViewModel,
    graph: UiGraph,
    platformShell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouterViewModel: PushRouterViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    isLoggedIn: State<Boolean>,
    redeemRouter: RedeemRouterViewModel,
    colors: VpnColors,
    snackbarHostState: SnackbarHostState,
    pairingStep: State<PairingStep>,
    isAppLocked: State<Boolean>,
    pendingDeviceLimit: State<AppError.Vpn.DeviceLimitExceeded?>,
    isCleaningUpSlot: State<Boolean>,
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotifiedOnce: MutableState<Boolean>,
    platformWebCabinetScope: CoroutineScope,
) {
    // Box draws later children over earlier ones. The blocker therefore hides the NavHost, while
    // the snackbar, dialog and sheet come after the blocker and stay visible above it.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // All four transition directions go through helpers that receive the reduced flag and the
        // current transition scope.
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
            modifier = Modifier
                .fillMaxSize(),
            enterTransition = { VpnNavHostEnterTransition(reduced) },
            exitTransition = { VpnNavHostExitTransition(reduced) },
            popEnterTransition = { VpnNavHostPopEnterTransition(reduced) },
            popExitTransition = { VpnNavHostPopExitTransition(reduced) },
        ) {
            // Named, so the two State<Boolean> holders cannot be swapped.
            vpnNavHost(
                navController = navController,
                graph = graph,
                shell = platformShell,
                mainViewModel = mainViewModel,
                authViewModel = authViewModel,
                settingsViewModel = settingsViewModel,
                pushRouter = pushRouterViewModel,
                isLoggedIn = isLoggedIn,
                isInsideApp = isInsideApp,
                themeOption = themeOption,
                onThemeSelected = onThemeSelected,
                isDataReady = isDataReady,
                redeemRouter = redeemRouter,
            )
        }

        // Pairing overlays cover the main content once data is ready.
        if (isDataReady) {
            RedeemFlowOverlay(pairingStep.value, redeemRouter, graph, colors)
        }

        // This is the exact opposite of the overlay branch above, so the pairing overlays and the
        // loading blocker are never composed together.
        if (!isDataReady) {
            // Full-screen blocker swallows touches and hides the content below from accessibility.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .pointerInput(Unit) {}
                    .clearAndSetSemantics { },
            )

            // App lock cover over the app content.
            if (isAppLocked.value && isInsideApp.value) {
                // The cover sits inside the not-ready branch and is drawn over the blocker. It
                // needs both the lock flag and isInsideApp to be true.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable {
                            // Any tap asks the platform to unlock the app
                            platformShell.requestAppUnlock {
                                // unlockApp is handed over as a callback instead of being called
                                // directly, so the platform shell decides whether and when it
                                // runs.
                                authViewModel.unlockApp()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The hint is the only visible content of the cover; the clickable on the
                    // surrounding Box makes the whole screen the tap target.
                    Text(
                        text = stringResource(Res.string.app_lock_tap_to_unlock),
                        color = colors.textSecondary,
                    )
                }
            }
        }

        // Global snackbar, kept clear of the side navigation rail.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = if (platformShell.usesSideNavigation) NavRailWidth else 0.dp)
                .navigationBarsPadding()
                .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical()),
        )

        // Device limit dialog, hidden while a stale slot is being cleaned up.
        pendingDeviceLimit.value?.let { limitData ->
            if (!isCleaningUpSlot.value) {
                // The first callback receives the id of the device to remove, and the second
                // dismisses the limit. Once the view model sets the pending limit back to null,
                // the let block is skipped and the dialog leaves composition.
                LimitExceededDialog(
                    limitData,
                    cleanupDeviceLimitAction(authViewModel),
                    { authViewModel.dismissDeviceLimit() },
                )
            }
        }

        // Web cabinet sheet: no drag handle, no sheet gestures,
        // no dismiss on back press or outside tap.
        val webCabinetView = platformShell.webCabinetView
        // Reading both values into locals lets the null checks smart-cast them. It also ensures
        // the sheet content gets the same request object that this composition checked.
        val cabinetRequest = webCabinetRequest.value
        if (webCabinetView != null && cabinetRequest != null) {
            // skipPartiallyExpanded makes the sheet open straight to full height with no
            // half-height stop. This state is remembered only inside the if, so it is discarded
            // when the request becomes null, and a fresh state is created for the next request.
            val sheetState =
                rememberModalBottomSheetState(
                    skipPartiallyExpanded = true,
                )
            // Notifying comes first because it runs while the request is still set. Clearing the
            // request then makes the if above false, which removes the sheet on the next
            // recomposition. The transparent container, rectangular shape, zero elevation and zero
            // insets leave all drawing and inset handling to WebCabinetSheetContent.
            ModalBottomSheet(
                onDismissRequest = {
                    // Tell the cabinet the sheet was closed, then drop the request.
                    notifyWebCabinetClosed(webCabinetRequest, webCabinetClosedNotifiedOnce)
                    webCabinetRequest.value = null
                },
                sheetState = sheetState,
                sheetGesturesEnabled = false,
                shape = RectangleShape,
                containerColor = Color.Transparent,
                tonalElevation = 0.dp,
                dragHandle = null,
                contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
                properties = ModalBottomSheetProperties(false, false),
                content = {
                    WebCabinetSheetContent(
                        platformWebCabinetScope,
                        sheetState,
                        cabinetRequest,
                        webCabinetRequest,
                        webCabinetClosedNotifiedOnce,
                        webCabinetView,
                    )
                },
            )
        }
    }
}
