/*
 * Builds the app's root screen as one full-size Box whose children stack in code order, so later
 * ones draw over earlier ones: the navigation host, then pairing overlays picked by the current
 * PairingStep, then a loading cover, the snackbar host, the device-limit dialog and the web
 * cabinet sheet. Each layer reads its own State or flag, so it appears and disappears on
 * recomposition without the others changing. Every pairing overlay waits for isDataReady. The web
 * cabinet sheet is cleared by writing null into the shared webCabinetRequest state, after
 * notifyWebCabinetClosed has been called with that state.
 */
package com.brivofen.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Lays out the VPN navigation host with its pairing overlays, app lock cover, device limit
// dialog and web cabinet sheet.
@Composable
private fun VpnNavHostContent(
    navController: NavHostController,
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    pushRouter: PushRouterViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    isDataReady: Boolean,
    pairingStep: State<PairingStep>,
    redeemRouter: RedeemRouterViewModel,
    isLoggedIn: State<Boolean>,
    isInsideApp: State<Boolean>,
    isAppLocked: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingDeviceLimit: State<AppError.Vpn.DeviceLimitExceeded?>,
    isCleaningUpSlot: State<Boolean>,
    reduced: Boolean,
    colors: VpnColors,
    webCabinetRequest: androidx.compose.runtime.MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: androidx.compose.runtime.MutableState<Boolean>,
    webCabinetScope: kotlinx.coroutines.CoroutineScope,
) {
        // TopStart only positions children that do not fill the Box; the snackbar host sets its
        // own alignment below.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            // When reduced is true, all four transitions are None, so screens switch with no
            // slide. Otherwise a forward navigation slides the new screen in from the right and
            // the old one out to the left, and a back navigation runs the mirror of that.
            NavHost(
                navController = navController,
                startDestination = HomeRoute,
                modifier = Modifier.fillMaxSize(),
                enterTransition = {
                    if (reduced) EnterTransition.None
                    else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
                },
                popEnterTransition = {
                    if (reduced) EnterTransition.None
                    else slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right)
                },
                exitTransition = {
                    if (reduced) ExitTransition.None
                    else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left)
                },
                popExitTransition = {
                    if (reduced) ExitTransition.None
                    else slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
                },
            ) {
                // The graph gets isDataReady as deepLinksReady, so its screens and the overlays
                // here go by the same readiness flag.
                vpnGraph(
                    graph, shell, authViewModel, mainViewModel, settingsViewModel,
                    pushRouter, themeOption, onThemeSelected,
                    deepLinksReady = isDataReady,
                    navController = navController,
                    isInsideApp = isInsideApp,
                    isLoggedIn = isLoggedIn,
                    redeemRouter = redeemRouter,
                )
            }

            // Pairing overlays sit above every navigation screen, but only once data is ready, so
            // no pairing UI flashes over the loading cover.
            if (isDataReady && pairingStep.value is PairingStep.Entry) {
                PairingOverlay(colors.background) { VpnInstallEntryScreen(redeemRouter, graph) }
            }

            // The safe cast both picks this case and gives the confirm screen the step's own data.
            if (isDataReady) {
                (pairingStep.value as? PairingStep.Confirm)?.let { step ->
                    PairingOverlay(colors.background) { VpnInstallConfirmScreen(step, redeemRouter) }
                }
            }

            if (isDataReady && pairingStep.value is PairingStep.Scan) {
                // The scanner overlay is optional in the graph. A null value means this platform
                // has none, which leads to the fallback branch below.
                val scanner = graph.qrScannerOverlay
                if (scanner != null) {
                    PairingOverlay(colors.background) {
                        // The first callback sends each scanned code to the router and the second
                        // ends scanning. Both go through the router, which moves pairingStep on.
                        scanner({ code -> redeemRouter.onQrScanned(code) }, { redeemRouter.stopScan() })
                    }
                } else {
                    // No scanner on this platform: leave the scan step right away.
                    LaunchedEffect(pairingStep.value) {
                        // Keyed on the step value, so stopScan runs once each time a new Scan
                        // value arrives, not on every recomposition.
                        redeemRouter.stopScan()
                    }
                }
            }

            // While data is not ready, an opaque cover hides everything drawn below it, including
            // the navigation host's first screen.
            if (!isDataReady) {
                // The endless awaitPointerEvent loop keeps this layer a pointer target, so touches
                // land on it and not on the screens beneath. The empty clearAndSetSemantics block
                // hides it from accessibility services.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(colors.background)
                        .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
                        .clearAndSetSemantics {},
                )
                // The unlock prompt only appears on top of the loading cover, and only when the
                // app is both locked and inside the app, so the two flags must be true together.
                if (isAppLocked.value && isInsideApp.value) {
                    // Remembered on shell and authViewModel so the click handler stays the same
                    // lambda across recompositions. A tap asks the shell for unlock and passes
                    // unlockApp as the callback it hands over.
                    val onCoverTap = remember(shell, authViewModel) {
                        { shell.requestAppUnlock { authViewModel.unlockApp() } }
                    }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clickable(onClick = onCoverTap),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(Res.string.app_lock_tap_to_unlock),
                            color = colors.textSecondary,
                        )
                    }
                }
            }

            // On side-navigation shells the start padding of NavRailWidth moves snackbars clear of
            // the rail. Navigation-bar insets and TV safe margins then keep them inside the
            // visible area.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = if (shell.usesSideNavigation) NavRailWidth else 0.dp)
                    .navigationBarsPadding()
                    .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical()),
            )

            // The dialog shows only while a limit error is pending and no slot cleanup is running.
            // For example, with a pending error and isCleaningUpSlot true, takeUnless gives null
            // and the dialog is hidden. It comes back if the error is still set when cleanup ends.
            pendingDeviceLimit.value
                ?.takeUnless { isCleaningUpSlot.value }
                ?.let { limitExceeded ->
                    val onDeviceSelect = remember(authViewModel) {
                        { code: String -> authViewModel.cleanupDevice(code) }
                    }
                    // Picking a device calls cleanupDevice with its code, and dismissing calls
                    // dismissDeviceLimit. Both are remembered on the view model so the dialog gets
                    // stable callbacks.
                    val onDeviceDismiss = remember(authViewModel) {
                        { authViewModel.dismissDeviceLimit() }
                    }
                    LimitExceededDialog(
                        exceeded = limitExceeded,
                        onDeviceSelectedForRemoval = onDeviceSelect,
                        onDismiss = onDeviceDismiss,
                    )
                }

            // No sheet is built at all when the shell has no web cabinet view, even if a request
            // is pending.
            shell.webCabinetView?.let { webCabinet ->
                val req = webCabinetRequest.value
                if (req != null) {
                    // skipPartiallyExpanded makes the sheet open straight to full height, with no
                    // half-open stop.
                    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
                        skipPartiallyExpanded = true,
                    )
                    // Back press, outside taps and sheet gestures are all disabled, and there is
                    // no drag handle, so the cabinet normally closes through its own close
                    // callback below. onDismissRequest still runs the same two steps.
                    androidx.compose.material3.ModalBottomSheet(
                        onDismissRequest = remember {
                            {
                                // notifyWebCabinetClosed is called while webCabinetRequest still
                                // holds the request, and the request is cleared only after it.
                                notifyWebCabinetClosed(webCabinetRequest, webCabinetClosedNotified)
                                webCabinetRequest.value = null
                            }
                        },
                        sheetState = sheetState,
                        sheetGesturesEnabled = false,
                        shape = RectangleShape,
                        containerColor = Color.Transparent,
                        tonalElevation = 0.dp,
                        dragHandle = null,
                        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
                        properties = androidx.compose.material3.ModalBottomSheetProperties(
                            shouldDismissOnBackPress = false,
                            shouldDismissOnClickOutside = false,
                        ),
                    ) {
                        // The cabinet view gets the request and a close callback.
                        webCabinet(req) {
                            // The sheet's hide animation runs first. invokeOnCompletion then fires
                            // whether the hide finished or was cancelled, so the close steps still
                            // happen if the animation is cut short.
                            webCabinetScope.launch {
                                sheetState.hide()
                            }.invokeOnCompletion {
                                // Setting the request to null afterwards takes the sheet out of
                                // composition on the next recomposition.
                                notifyWebCabinetClosed(webCabinetRequest, webCabinetClosedNotified)
                                webCabinetRequest.value = null
                            }
                        }
                    }
                }
            }
        }


}
